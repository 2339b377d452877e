/*
 * Map overlay that holds device markers, draws each marker's title under it and opens a details
 * dialog when one is tapped. Markers live in overlayItemList; addItem, addOverlayItem and Clear
 * change that list and call populate, so the base ItemizedOverlay re-reads it through size and
 * createItem. A tap runs onSingleTapUp, which hit-tests the touch against each marker and calls
 * onTap on the first match. onTap reads position JSON from SharedPreferences according to the type
 * set by SetTag, and reads the name from the stored device list. SetTag must receive TYPE_ONE or
 * TYPE_MULTIPLE first, otherwise onTap shows nothing.
 */
package com.app.rtt.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class Overlay_DevicePoint extends ItemizedOverlay<OverlayItem_Marker> {
	private ArrayList<OverlayItem_Marker> overlayItemList = new ArrayList<OverlayItem_Marker>();
	private Context context;
	/**
	 * Stays -1 until SetTag is called; onTap only handles Constants.TYPE_ONE and TYPE_MULTIPLE.
	 */
	private int type = -1;
	/**
	 * Set by onTap and cleared at each onSingleTapUp, so onTap acts at most once per single-tap
	 * gesture.
	 */
	private boolean tapped = false;
	
	public Overlay_DevicePoint(Drawable pDefaultMarker, ResourceProxy pResourceProxy, Context context) {
		super(pDefaultMarker, pResourceProxy);
		
		this.context = context;
	}
	
	public void addItem(GeoPoint p, String title, String snippet, String code){
		OverlayItem_Marker newItem = new OverlayItem_Marker(title, snippet, p, code);
		
		overlayItemList.add(newItem);
		
		// populate must follow every change to the list so the base class refreshes its items from
		// size and createItem.
		populate();
	}
	
	public void addOverlayItem(OverlayItem_Marker item){
		overlayItemList.add(item);
		populate();
	}

	/**
	 * Always false, so the map never snaps to a marker.
	 */
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView){
		return false;
	}
	
	@Override
	protected OverlayItem_Marker createItem(int i){
		return overlayItemList.get(i);
	}

	@Override
	public int size(){
		return overlayItemList.size();
	}
	
	public void Clear(){
		overlayItemList.clear();
		populate();
	}
	
	public void SetTag(int type){
		this.type = type;
	}
	
	/**
	 * A marker is hit when the touch lies within its intrinsic width plus 15 px horizontally and
	 * its minimum height plus 15 px vertically of the marker point. For a 32 px wide marker, a
	 * touch up to 47 px left or right counts. The first match in list order wins, and true is
	 * returned either way, so the tap is consumed.
	 */
	@Override
	public final boolean onSingleTapUp(MotionEvent event, MapView mapView){
		super.onSingleTapUp(event, mapView);
		Log.i("onTap","onSingleTapUp");
		tapped  = false;
  
	    MapView.Projection pj = mapView.getProjection();
	  
	    int eventX = (int) event.getX();
	    int eventY = (int) event.getY();
	      
	    final int markerWidth = mDefaultMarker.getIntrinsicWidth() + 15;
	    final int markerHeight = mDefaultMarker.getMinimumHeight() + 15;
	      
	    Point mCurScreenCoords = new Point();
	    Point mItemScreenCoords = new Point();
	      
	    for (int i = 0; i < size(); i++) {
	      final OverlayItem mItem = overlayItemList.get(i);
	      
	      // Both the marker and the touch point are brought into map-pixel coordinates so their
	      // differences can be compared directly.
	      mItemScreenCoords = pj.toMapPixels(mItem.getPoint(), mItemScreenCoords);
	      mCurScreenCoords = pj.fromMapPixels(eventX, eventY, mCurScreenCoords);
	      
	      int diffX= Math.abs(mItemScreenCoords.x - mCurScreenCoords.x);
	      int diffY= Math.abs(mItemScreenCoords.y - mCurScreenCoords.y);
	        
	      if ( diffX <= markerWidth && diffY <= markerHeight ) {
	        onTap(i);
	        break;
	      }
	    }
	    return true;
	}
	
	/**
	 * For TYPE_ONE, the first entry of DEVICE_POSITION's Data is shown regardless of index, and
	 * its name comes from CURRENT_DEVICE. For TYPE_MULTIPLE, the entry in
	 * MULTIPLE_DEVICES_POSITION whose code matches the tapped marker is shown. If parsing fails,
	 * dev stays null and no dialog opens. The method always returns true.
	 */
	@Override
	public boolean onTap(int index){
		Log.i("onTap","tap");
		if (tapped == false){
			tapped = true;
			OverlayItem_Marker item = overlayItemList.get(index);
				
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);			
				
			JSONObject dev = null;
			JSONObject obj = null;
			if (type == Constants.TYPE_ONE){
				try {
					// An empty or unset preference fails to parse, leaving obj null.
					obj = new JSONObject(settings.getString(Constants.DEVICE_POSITION, ""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (obj != null){
					JSONArray devices_arr;
					try {
						devices_arr = obj.getJSONArray("Data");
						dev = devices_arr.getJSONObject(0);
					}catch (JSONException e){} 
				}
			}
			else if (type == Constants.TYPE_MULTIPLE){
				try {
					obj = new JSONObject(settings.getString(Constants.MULTIPLE_DEVICES_POSITION, ""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (obj != null){
					JSONArray devices_arr;
					try {
						devices_arr = obj.getJSONArray("Data");
						dev = GetDeviceObject(devices_arr, item.GetHideCode());
					}catch (JSONException e){} 
				}
			}
			
			if (dev != null){
				String jstring = settings.getString(Constants.DEVICES_LIST, "");
				String code = "";
				if (type == Constants.TYPE_ONE)
					code = settings.getString(Constants.CURRENT_DEVICE, "");
				else if (type == Constants.TYPE_MULTIPLE)
					code = item.GetHideCode();
				String device_name = "";
			
				try {
					String[] array = Commons.FindDeviceObject(jstring, code);
					try{
						device_name = array[2];
						// When the device has no devname, its model (index 1) is shown instead.
						if (device_name.equals(""))
							device_name = array[1];
					}
					catch (IndexOutOfBoundsException e){
						device_name = "";
					}

				} catch (JSONException e) {
				
				}
			
				try {
					LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View dialogView = li.inflate(R.layout.device_info, null, false);
					
					TextView device_name_text =  (TextView) dialogView.findViewById(R.id.device_name_text);
					if (device_name != null)
						device_name_text.setText(device_name);
					
					TextView text_lat =  (TextView) dialogView.findViewById(R.id.text_lat);
					// Coordinates are rounded to 4 decimals away from zero, so 55.75581 shows as
					// 55.7559 and -37.81231 as -37.8124.
					text_lat.setText(String.valueOf(BigDecimal.valueOf(Double.valueOf(dev.getString("lat"))).setScale(4, RoundingMode.UP).doubleValue()));
					
					TextView text_lon = (TextView) dialogView.findViewById(R.id.text_lon);
					text_lon.setText(String.valueOf(BigDecimal.valueOf(Double.valueOf(dev.getString("lng"))).setScale(4, RoundingMode.UP).doubleValue()));
					
					TextView text_date = (TextView) dialogView.findViewById(R.id.text_date);
					text_date.setText(dev.getString("d") +" "+ dev.getString("t"));
					
					TextView text_battery = (TextView) dialogView.findViewById(R.id.text_battery);
					text_battery.setText(dev.getString("battery")+"%");
					
					TextView text_tracker = (TextView) dialogView.findViewById(R.id.text_tracker);
					// An act of "1", "2" or "3" maps to on, sleep or off; any other value shows
					// "-".
					String act = dev.getString("act");
					String tracker_state = "-";
					if (act.equals("1"))
						tracker_state = context.getResources().getString(R.string.device_info_on);
					else if (act.equals("2"))
						tracker_state = context.getResources().getString(R.string.device_info_sleep);
					else if (act.equals("3"))
						tracker_state = context.getResources().getString(R.string.device_info_off);
					text_tracker.setText(tracker_state);
					
					TextView text_speed = (TextView) dialogView.findViewById(R.id.text_speed);
					text_speed.setText(dev.getString("speed") +" "+ context.getResources().getString(R.string.device_info_spd));
					
					TextView text_azimuth = (TextView) dialogView.findViewById(R.id.text_azimuth);
					text_azimuth.setText(dev.getString("azimuth"));
					
					TextView text_altitude = (TextView) dialogView.findViewById(R.id.text_altitude);
					text_altitude.setText(dev.getString("altitude"));
					
					TextView text_mcc = (TextView) dialogView.findViewById(R.id.text_mcc);
					text_mcc.setText(dev.getString("mcc"));
					
					TextView text_mnc = (TextView) dialogView.findViewById(R.id.text_mnc);
					text_mnc.setText(dev.getString("mnc"));
					
					TextView text_lac = (TextView) dialogView.findViewById(R.id.text_lac);
					text_lac.setText(dev.getString("lac"));
					
					TextView text_cellid = (TextView) dialogView.findViewById(R.id.text_cellid);
					text_cellid.setText(dev.getString("cellid"));
					
					// The panel-themed dialog gets a transparent background; the back key closes
					// it but a touch outside does not. Any missing key above throws before show,
					// so no dialog appears.
					Dialog dlg = new Dialog(context, android.R.style.Theme_Panel);
					dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
					dlg.setContentView(dialogView);
					dlg.setCancelable(true);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}			
		
		return true;
	}
  
	/**
	 * Titles are drawn only in the non-shadow pass, centred on the marker and text_size*koef px
	 * below it. Size by screen class: normal 18/2, small 12/1.5, large 20/2, xlarge 22/2,
	 * otherwise 12/2. On a normal screen, 18 px text gets its baseline 36 px down.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		if (!shadow){
			for (int index=0; index<overlayItemList.size(); index++){
				OverlayItem item = overlayItemList.get(index);
				GeoPoint point = item.getPoint();
				Point ptScreenCoord = new Point();
				mapView.getProjection().toPixels(point, ptScreenCoord);
				int text_size = 12;
				float koef = 2f;
				//title size and offset depend on the screen size
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
					text_size = 18;
					koef = 2f;
				}
				else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
					text_size = 12;
					koef = 1.5f;
				}
				else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
					text_size = 20;
					koef = 2f;
				}
				else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
					text_size = 22;
					koef = 2f;
				}
				Paint paint = new Paint();
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(text_size);
				// Black text at alpha 200 of 255, slightly see-through.
				paint.setARGB(200, 0, 0, 0); //set the Alpha to 200.
				canvas.drawText(item.getTitle(), ptScreenCoord.x, ptScreenCoord.y + (text_size * koef), paint);
			}	

			// The markers are drawn after the titles, over them; the shadow pass draws nothing at
			// all.
			super.draw(canvas, mapView, shadow);
		}	
	}
	
	/**
	 * Returns the first element whose "code" equals code exactly, or null when none matches or any
	 * element fails to parse, which also stops the search.
	 */
	private JSONObject GetDeviceObject(JSONArray devices_arr, String code){
		JSONObject res = null;
		try {
			for (int i=0; i<devices_arr.length(); i++){
				JSONObject dev = devices_arr.getJSONObject(i);
				if (dev.getString("code").equals(code)){
					res = dev;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;		
	}
	
}
