/*
 * Adapts a list of device records to rows of the devices_row layout for single choice. Each row
 * shows username, model and device name, and the radio button is checked only on the row whose
 * position equals selectedIndex, which the caller sets through setSelectedIndex.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ArrayAdapter_ListDevices extends ArrayAdapter<Commons.DeviceInfo> 
{
	private ArrayList<Commons.DeviceInfo> items;
	private Context context;
	private int[] colors = new int[] { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC") };
	/**
	 * -1 means no row is selected, since no position is negative.
	 */
	private int selectedIndex = -1;
		
	public ArrayAdapter_ListDevices(Context context, int textViewResourceId,
			ArrayList<Commons.DeviceInfo> users) {
		super(context, textViewResourceId, users);
		this.items = users;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		View view = convertView;
        
        // Reuses a recycled row when the list supplies one and inflates a new row only otherwise.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.devices_row, null);
        }

        Commons.DeviceInfo o = items.get(position);
        if (o != null) {
        	TextView tt = (TextView) view.findViewById(R.id.textview_username);
            tt.setText(o.GetUsername());
            
            TextView bt = (TextView) view.findViewById(R.id.textview_model);
            bt.setText(o.GetModel());
            
            TextView dn = (TextView) view.findViewById(R.id.textview_device_name);
            dn.setText(o.GetDeviceName());
			
            TextView hc = (TextView) view.findViewById(R.id.textview_hide_code);
            hc.setText(o.GetHideCode());
            // The hide code is stored in the row but not shown.
            hc.setVisibility(View.GONE);
        }
        
        RadioButton rbSelect = (RadioButton) view.findViewById(R.id.radio_selected);
        CheckBox chekbox_selected = (CheckBox) view.findViewById(R.id.chekbox_selected);
        
        chekbox_selected.setVisibility(View.GONE);
        
        // Both branches are needed because a recycled row keeps the checked state of the position
        // it showed before.
        if (selectedIndex == position) {
        	rbSelect.setChecked(true);
        }
        else {
        	rbSelect.setChecked(false);
        }
                
		return view;
				
	}
	
	/**
	 * Changes only the field; rows pick it up when they are next drawn, for example after
	 * notifyDataSetChanged.
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
}
