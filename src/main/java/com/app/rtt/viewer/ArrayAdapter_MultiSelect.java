/*
 * Adapts device records to devices_row rows for multiple choice. Each row shows username, model
 * and device name with a checkbox that reflects the record's isChecked state, while the radio
 * button used for single choice is hidden. Each time a row is bound, its checked state is also
 * written into selected_devices under its position.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ArrayAdapter_MultiSelect extends ArrayAdapter<Commons.DeviceInfo> 
{
	private ArrayList<Commons.DeviceInfo> items;
	private Context context;	
	private int[] colors = new int[] { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")}; 
	/**
	 * Maps row position to checked state; it holds entries only for positions that have been drawn
	 * at least once.
	 */
	private SparseBooleanArray selected_devices = new SparseBooleanArray(); 
		
	public ArrayAdapter_MultiSelect(Context context, int textViewResourceId,
			ArrayList<Commons.DeviceInfo> users) 
	{
		super(context, textViewResourceId, users);
		this.items = users;
		this.context = context;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		View view = convertView;
        
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.devices_row, null);
        }

        Commons.DeviceInfo o = items.get(position);
        if (o != null) {
        	
        	Log.i("ArrayAdapter_MultiSelect", o.GetDeviceName() + " state - " + String.valueOf(o.isChecked()));
        	
        	TextView tt = (TextView) view.findViewById(R.id.textview_username);
            tt.setText(o.GetUsername());
            
            TextView bt = (TextView) view.findViewById(R.id.textview_model);
            bt.setText(o.GetModel());
            
            TextView dn = (TextView) view.findViewById(R.id.textview_device_name);
            dn.setText(o.GetDeviceName());
			
            TextView hc = (TextView) view.findViewById(R.id.textview_hide_code);
            hc.setText(o.GetHideCode()); 
            hc.setVisibility(View.GONE);
            
            CheckBox chekbox_selected = (CheckBox) view.findViewById(R.id.chekbox_selected);
            // Set on every bind so that a recycled row never keeps the tick of another device.
            chekbox_selected.setChecked(o.isChecked());
            
            // append acts like put when the key is not larger than all present keys, so a redrawn
            // position overwrites its earlier entry; drawing position 3 again, for example,
            // replaces its old value.
            selected_devices.append(position, o.isChecked());
        }
        
        RadioButton rbSelect = (RadioButton) view.findViewById(R.id.radio_selected);
        rbSelect.setVisibility(View.GONE);
                
		return view;
	}
	
}
