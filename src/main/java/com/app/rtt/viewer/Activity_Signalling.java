/*
 * Shows one tracked device on an osmdroid map and lets the user set or remove a rectangular alarm
 * zone around its last known position. The device code chosen in a list dialog is stored in shared
 * preferences, and every network call reads it back from there, so a device must be selected
 * before position, zone fetch or zone upload can work. A position fetch stores the server's JSON
 * in preferences, places a coloured marker and then chains a fetch of the current zone; zone
 * creation later reads that stored position to compute its bounds. Network work runs in AsyncTasks
 * whose results update the map, the progress bar and the option label colours on the UI thread.
 */
package com.app.rtt.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Implements AsyncTaskComplete so that Commons.TaskUpdateDevicesList can hand its raw response
 * back through processFinish once the device list has been downloaded.
 */
public class Activity_Signalling extends Activity implements AsyncTaskComplete {

	
	protected static final String Tag = "RTTViewer_Activity_Signalling";
	/**
	 * Preferences act as the shared store between steps: pref_current_devices holds the selected
	 * device code, pref_devices_list the device list JSON and pref_device_position the last
	 * position JSON, and later steps read these back instead of keeping them in fields.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;

	private ImageButton btn_select_device;
	/**
	 * Parsed device list backing the selection dialog; it is rebuilt by the select button and by
	 * processFinish, and it is replaced by an empty list whenever parsing leaves it null.
	 */
	private ArrayList<Commons.DeviceInfo> devices;
	/**
	 * Kept as a field so that processFinish can dismiss a dialog that is still open before it
	 * builds a fresh one with the new list.
	 */
	private Dialog devices_alert;
	/**
	 * Overlay for the device marker; it is cleared before each new marker is added, so this code
	 * shows at most one device marker at a time.
	 */
	private Overlay_DevicePoint my_overlay;
	private ProgressBar progress;	

	private MapView mMapView;
	private MapController mMapController;
	/**
	 * Created together with the activity on the main thread, so runnables posted to it from the
	 * timer thread run on the UI thread, where view visibility may be changed.
	 */
	public final Handler mHandler = new Handler();
	final Runnable close_zoom = new Runnable() {
		public void run() {
			// Clearing the timer reference lets the next ACTION_UP schedule a fresh hide instead
			// of assuming one is still pending.
			zoom_timer = null;
			zoomControls.setVisibility(View.GONE);
		}
	};

	private ZoomControls zoomControls;
	/**
	 * Non-null while a hide of the zoom controls is pending; ACTION_DOWN cancels it and ACTION_UP
	 * creates one only if none is pending, so repeated taps never stack several timers.
	 */
	private Timer zoom_timer;
	private TextView set_signalling_text;
	private TextView delete_signalling_text;
	private TextView update_data_text;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.signalling);
		
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		mMapView = (MapView) findViewById(R.id.signalling_mapview);
		mMapView.setTileSource(TileSourceFactory.MAPNIK);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setMultiTouchControls(true);
		mMapController = (MapController) mMapView.getController();
		mMapController.setZoom(15); 
		
		// When pref_offline_map is true, setUseDataConnection(false) stops the map from
		// downloading tiles over the network.
		boolean map_online = settings.getBoolean("pref_offline_map", false);
		mMapView.setUseDataConnection(!map_online);
		
		zoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
		zoomControls.setVisibility(View.GONE);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapController.zoomIn();
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapController.zoomOut();
			}
		});
		mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// A touch shows the zoom controls and cancels any pending hide, so the controls
				// stay visible for as long as the finger is down.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (zoom_timer != null) {
						zoom_timer.cancel();
						zoom_timer = null;
					}
					zoomControls.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_UP:
					// hide the zoom controls a few seconds after the touch ends
					if (zoom_timer == null) {
						zoom_timer = new Timer();
						zoom_timer.schedule(new HideZoomControls(Activity_Signalling.this), 5000L);
					}
					break;
				}
				// Returning false leaves the event unconsumed, so the MapView still handles
				// panning and multi-touch zoom itself.
				return false;
			}
		});
		
		
		ResourceProxy resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		// The red marker only sizes the overlay's default drawable; each device marker later sets
		// its own drawable according to the device state.
		Drawable drawable = getResources().getDrawable(R.drawable.sh_red);
		int markerWidth = drawable.getIntrinsicWidth();
		int markerHeight = drawable.getIntrinsicHeight();
		drawable.setBounds(0, markerHeight, markerWidth, 0);
		
		my_overlay = new Overlay_DevicePoint(drawable, resourceProxy, this);
		my_overlay.SetTag(Constants.TYPE_ONE);
		mMapView.getOverlays().add(my_overlay);

		
		
		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.GONE);

		
		// If a device was selected in an earlier session, its details are taken from the cached
		// list to fill the labels and its position is loaded at once; with no stored selection the
		// map stays empty until the user picks a device.
		String code = settings.getString("pref_current_devices", "");
		if (!code.equals("")){
			String j_devices_string = settings.getString("pref_devices_list", "");
			
			try {
				// The first three entries of the returned array fill the user, model and name
				// labels; a malformed cached list throws, which skips both the labels and the
				// position fetch.
				String[] device_info = Commons.FindDeviceObject(j_devices_string, code);
				TextView signalling_device_user = (TextView)findViewById(R.id.signalling_device_user_text);
				signalling_device_user.setText(device_info[0]);				
				TextView signalling_device_model = (TextView)findViewById(R.id.signalling_device_model_text);
				signalling_device_model.setText(device_info[1]);
				TextView signalling_device_name = (TextView)findViewById(R.id.signalling_device_name_text);
				signalling_device_name.setText(device_info[2]);
				
				progress.setVisibility(View.VISIBLE);
				TaskGetDevicesPosition task_get_position = new TaskGetDevicesPosition();
				task_get_position.execute();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		btn_select_device = (ImageButton)findViewById(R.id.signalling_btn_select_device);
		btn_select_device.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// A parse failure leaves devices as it was, and a null result is replaced with an
				// empty list so the size check below cannot throw. An empty list triggers a server
				// download whose answer reaches processFinish, which then opens the dialog;
				// otherwise the dialog opens directly.
				try {
					devices = Commons.ParseDevices(Activity_Signalling.this, settings.getString("pref_devices_list", ""), true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (devices == null)
					devices = new ArrayList<Commons.DeviceInfo>();
				
				if (devices.size() <= 0){
					progress.setVisibility(View.VISIBLE);
					Commons.TaskUpdateDevicesList new_task = new Commons.TaskUpdateDevicesList(Activity_Signalling.this);
					new_task.delegate = Activity_Signalling.this;
					new_task.execute();
				}
				else
					CreateDevicesList();
			}
		});
		
		
		set_signalling_text = (TextView)findViewById(R.id.set_signalling_text);
		delete_signalling_text = (TextView)findViewById(R.id.delete_signalling_text);
		update_data_text = (TextView)findViewById(R.id.update_data_text);
		LinearLayout set_signalling = (LinearLayout)findViewById(R.id.set_signalling);
		set_signalling.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Gray marks the request as in progress; the label turns white again when the zone
				// dialog is cancelled, when a zone size is picked, or when TaskSetGeoZone
				// finishes.
				set_signalling_text.setTextColor(Color.GRAY);
				
				String alert_type = settings.getString("pref_signalling_alert_type", "");
				if( alert_type.equalsIgnoreCase( getString(R.string.signalling_alert_type_custom) ) ){
					
					// The header is added as non-selectable, so list position 1 is Email and 2 is
					// SMS, which are the same codes the else branch below assigns.
					final String[] type = {"Email", "SMS"};
					LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View dialogView = li.inflate(R.layout.devices_list, null, false);
					View header = getLayoutInflater().inflate(R.layout.alerttype_list_title, null);
					
					//determining size of window
					final Rect displayRectangle = new Rect();
					Window window = getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

					
					final Dialog alert_dlg = new Dialog(Activity_Signalling.this, android.R.style.Theme_Panel);
					alert_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					alert_dlg.setContentView(dialogView);
					// The dialog takes 80% of the visible frame's width, for example 864 pixels on
					// a frame 1080 pixels wide, and wraps its height.
					int w = (int)(displayRectangle.width() * 0.8f);
					alert_dlg.getWindow().setLayout(w, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					alert_dlg.setCancelable(true);
					alert_dlg.setCanceledOnTouchOutside(false);

					View view_devider = alert_dlg.findViewById(R.id.view_devider);
					Button btn_apply_select = (Button)alert_dlg.findViewById(R.id.apply_select);
					view_devider.setVisibility(View.GONE);
					btn_apply_select.setVisibility(View.GONE);
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialogView.getContext(), R.layout.simple_list_row, type);
					ListView listdevices = (ListView)alert_dlg.findViewById(R.id.list_devices);
					listdevices.addHeaderView(header, null, false);
					listdevices.setAdapter(adapter);
					listdevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
						View arg1, int pos, long arg3){
							
							CreateZone(pos);
							alert_dlg.dismiss();						
						}
					});
					alert_dlg.show();				
				}
				else{
					// An empty or unrecognised alert type is sent as 0.
					int type = 0;
					if( alert_type.equalsIgnoreCase("Email") )
						type = 1;
					else if( alert_type.equalsIgnoreCase("SMS") )
						type = 2;
					
					CreateZone(type);
				}
			}
		});
				
		LinearLayout delete_signalling = (LinearLayout)findViewById(R.id.delete_signalling);
		delete_signalling.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// The zone is removed from the map before the server confirms; TaskSetGeoZone
				// started without arguments sends "0;0;0;0" as the zone.
				Commons.DeleteOverlay(Overlay_ZoneArea.class, mMapView);
				mMapView.invalidate();
				delete_signalling_text.setTextColor(Color.GRAY);
				progress.setVisibility(View.VISIBLE);
				TaskSetGeoZone set_geozone = new TaskSetGeoZone();
				set_geozone.execute();
			}
		});
		
		LinearLayout update_data = (LinearLayout)findViewById(R.id.update_data);
		update_data.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The label goes back to white in TaskGetDevicesPosition.onPostExecute, even when
				// the request fails.
				update_data_text.setTextColor(Color.GRAY);
				progress.setVisibility(View.VISIBLE);
				TaskGetDevicesPosition task_get_position = new TaskGetDevicesPosition();
				task_get_position.execute();
			}
		});
		
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	


	@Override
	public void onResume() {
		Log.i(Tag, "onResume");
		super.onResume();

	}
	
	@Override
	public void onPause() {
		Log.i(Tag, "onPause");
		super.onPause();

	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity__main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res_value = true;
		
		switch (item.getItemId())
		{
			
			case R.id.action_settings:
			{
				Intent intent = new Intent(this, Activity_Settings.class);
				startActivity(intent);
			} break;
			case R.id.action_info:
			{
				Intent intent = new Intent(this, Activity_Instruction.class);
				intent.putExtra("where_from", Constants.SIGNALLING);
				startActivity(intent);
			} break;
			default: {
				res_value = super.onOptionsItemSelected(item);
			} break;
		}
		
		
		return res_value;
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	    super.onConfigurationChanged(newConfig); 
	    switch (newConfig.orientation) {
	    case Configuration.ORIENTATION_LANDSCAPE:

	    	break; 
	    case Configuration.ORIENTATION_PORTRAIT:

	    	break; 
	    default:
	    }
	}
	
	
	
	/**
	 * Builds the device selection dialog from the current devices list, highlights the selected
	 * device, and wires up selection and refresh. Both callers make sure devices is non-null
	 * before calling.
	 */
	private void CreateDevicesList(){
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.devices_list, null, false);
		View header = getLayoutInflater().inflate(R.layout.devices_list_title, null);
		
		//determining size of window
		final Rect displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		
		
		
		devices_alert = new Dialog(this, android.R.style.Theme_Panel);
		devices_alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		devices_alert.setContentView(dialogView);
		
		// Landscape uses 70% of the visible width as width and 50% of that width as height;
		// portrait uses 90% of the width for both sides, for example 972 by 972 on a frame 1080
		// wide. Other orientations keep the dialog's default layout.
		int orientation = getResources().getConfiguration().orientation;
		Log.i(Tag, String.valueOf(orientation));
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			Log.i(Tag, "landscape");
			int w = (int)(displayRectangle.width() * 0.7f);
			devices_alert.getWindow().setLayout(w, (int)(displayRectangle.width() * 0.5f));
		}
		else
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				devices_alert.getWindow().setLayout((int)(displayRectangle.width() * 0.9f), (int)(displayRectangle.width() * 0.9f));
				Log.i(Tag, "portrait");
			}
		
		devices_alert.setCancelable(true);
		devices_alert.setCanceledOnTouchOutside(false);
		
		// Cancelling restores the normal button image that was swapped for the pressed look after
		// show.
		devices_alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				runOnUiThread(new Runnable() {
					public void run() {
						btn_select_device.setImageDrawable(getResources().getDrawable(R.drawable.select_button));
					}
				});
			}
		});		
		
		ArrayAdapter_ListDevices adapter = new ArrayAdapter_ListDevices(dialogView.getContext(), R.layout.devices_row, devices);

		String code = settings.getString("pref_current_devices", "");
		String j_devices_string = settings.getString("pref_devices_list", "");
		int selected = -1;
		try {
			// The index comes from the JSON order; it stays -1 when the code is absent, the result
			// is not "ok", or the stored string cannot be parsed.
			selected = FindIndex(j_devices_string, code);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		adapter.setSelectedIndex(selected);
		
		View view_devider = devices_alert.findViewById(R.id.view_devider);
		Button btn_apply_select = (Button)devices_alert.findViewById(R.id.apply_select);
		view_devider.setVisibility(View.GONE);
		btn_apply_select.setVisibility(View.GONE);
		
		ListView listdevices = (ListView)devices_alert.findViewById(R.id.list_devices);
		listdevices.addHeaderView(header);
		listdevices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listdevices.setAdapter(adapter);
		listdevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3){

				Log.i(Tag, "Item.click");
				// The old marker and zone are cleared first so that data from the previously
				// selected device is not shown while the new position loads.
				my_overlay.Clear();
				Commons.DeleteOverlay(Overlay_ZoneArea.class, mMapView);

				Commons.DeviceInfo device_info = (Commons.DeviceInfo) adapter.getItemAtPosition(pos);
				// The code must be committed before the task starts, because GetDevicesPosition
				// reads the device code from preferences rather than taking it as an argument.
				settings_editor.putString("pref_current_devices", device_info.GetHideCode());
				settings_editor.commit();

				TextView signalling_device_user = (TextView)findViewById(R.id.signalling_device_user_text);
				signalling_device_user.setText(device_info.GetUsername());
				
				TextView signalling_device_model = (TextView)findViewById(R.id.signalling_device_model_text);
				signalling_device_model.setText(device_info.GetModel());
				
				TextView signalling_device_name = (TextView)findViewById(R.id.signalling_device_name_text);
				signalling_device_name.setText(device_info.GetDeviceName());
				
				progress.setVisibility(View.VISIBLE);
				TaskGetDevicesPosition task_get_position = new TaskGetDevicesPosition();
				task_get_position.execute();
				
				runOnUiThread(new Runnable() {
					public void run() {
						btn_select_device.setImageDrawable(getResources().getDrawable(R.drawable.select_button));
					}
				});
				
				devices_alert.dismiss();
			}
		});		
		
		// Refresh downloads the list again; processFinish then dismisses this dialog and opens a
		// new one built from the fresh data.
		ImageButton btn_refresh = (ImageButton)header.findViewById(R.id.btn_refresh_clubs_list);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				Commons.TaskUpdateDevicesList new_task = new Commons.TaskUpdateDevicesList(Activity_Signalling.this);
				new_task.delegate = Activity_Signalling.this;
				new_task.execute();
			}
		});		
		
		devices_alert.show();
		
		// The pressed image stays while the dialog is open and is restored on cancel or on
		// selection.
		btn_select_device.setImageDrawable(getResources().getDrawable(R.drawable.select_button_up));
	}
	
	/**
	 * Shows a list of zone sizes; the chosen size and the alert type are turned into zone bounds
	 * around the stored device position and sent to the server. The type value (0, 1 or 2) is
	 * forwarded unchanged as the seventh task argument.
	 */
	private void CreateZone(final int type){
		
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.devices_list, null, false);
		View header = getLayoutInflater().inflate(R.layout.simple_list_title, null);
		
		//determining size of window
		final Rect displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		
		final Dialog zones_dlg = new Dialog(Activity_Signalling.this, android.R.style.Theme_Panel);
		zones_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		zones_dlg.setContentView(dialogView);
		zones_dlg.getWindow().setLayout((int)(displayRectangle.width() * 0.8f), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		
		zones_dlg.setCancelable(true);
		zones_dlg.setCanceledOnTouchOutside(false);
		
		zones_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				runOnUiThread(new Runnable() {
					public void run() {
						set_signalling_text.setTextColor(Color.WHITE);
					}
				});
			}
		});		

		View view_devider = zones_dlg.findViewById(R.id.view_devider);
		Button btn_apply_select = (Button)zones_dlg.findViewById(R.id.apply_select);
		view_devider.setVisibility(View.GONE);
		btn_apply_select.setVisibility(View.GONE);
		
		// The header is non-selectable, so positions start at 1 for the first entry of
		// R.array.zones; positions 1, 2 and 3 pick the sizes below, and any other position leaves
		// both offsets at 0.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialogView.getContext(), R.layout.simple_list_row, getResources().getStringArray(R.array.zones));
		ListView listdevices = (ListView)zones_dlg.findViewById(R.id.list_devices);
		listdevices.addHeaderView(header, null, false);
		listdevices.setAdapter(adapter);
		listdevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3){

				Log.i(Tag, "Item.click");
				
				// The zone is built around the position stored by the last successful position
				// fetch; if none is stored, nothing is sent, but the dialog still closes and the
				// label is restored.
				String position_json = settings.getString("pref_device_position", "");
				try {
					if(!position_json.equals("")){
						JSONObject obj = null;
						try {
							obj = new JSONObject(position_json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if (obj != null){
							try {
								JSONArray devices_arr = obj.getJSONArray("Data");
								JSONObject dev = devices_arr.getJSONObject(0);
								Double lat = Double.valueOf(dev.getString("lat"));
								Double lon = Double.valueOf(dev.getString("lng"));
								
								// half-height and half-width of the zone in degrees for the selected size
								double koef1 = 0, koef2 = 0;
								// For example, with the device at lat 55.0 and lon 37.0, position
								// 1 gives a top-left corner of (55.0023, 36.9955) and a
								// bottom-right corner of (54.9977, 37.0045).
								if( pos == 1 ){
									koef1 = 0.0023; koef2 = 0.0045;
								}
								else if( pos == 2 ){
									koef1 = 0.007; koef2 = 0.0135;
								}
								else if( pos == 3 ){
									koef1 = 0.014; koef2 = 0.027;
								}
								// Converting to microdegrees and back truncates the coordinates
								// before the offsets are applied, for example 55.1234567 becomes
								// 55123456 and then 55.123456; the raw lat and lon are still
								// passed as the zone centre.
								GeoPoint pnt = new GeoPoint((int)(lat * 1e6), (int)(lon * 1e6));
								double lat_tl = (pnt.getLatitudeE6() / 1e6) + koef1; 
								double lon_tl = (pnt.getLongitudeE6() / 1e6) - koef2; 
								double lat_rb = (pnt.getLatitudeE6() / 1e6) - koef1; 
								double lon_rb = (pnt.getLongitudeE6() / 1e6) + koef2;
								progress.setVisibility(View.VISIBLE);
								TaskSetGeoZone task_zone = new TaskSetGeoZone();
								// The argument order must match the indices read in
								// TaskSetGeoZone.doInBackground: centre, top-left, bottom-right,
								// then type.
								task_zone.execute(lat, lon, lat_tl, lon_tl, lat_rb, lon_rb, (double)type);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
				} catch (NullPointerException e) {

				}
				// This runs whether or not a request was started; TaskSetGeoZone also sets the
				// label back to white when it finishes.
				set_signalling_text.setTextColor(Color.WHITE);
				zones_dlg.dismiss();
			}
		});
		
		zones_dlg.show();
	}
	
	
	/**
	 * Find the index of the device with the given code in the devices list JSON
	 * @param jstring - devices list as JSON string
	 * @param code - current code
	 * @return index, or -1 if not found
	 * @throws JSONException
	 */
	private int FindIndex(String jstring, String code) throws JSONException{
		int position = -1;
		// An empty or malformed string throws here, and the caller keeps -1. Matching on code is
		// an exact, case-sensitive comparison, and the first match wins.
		JSONObject obj = new JSONObject(jstring);
		
		if (obj == null || !obj.getString("result").equalsIgnoreCase("ok"))
			return position;
		
		JSONArray devices_arr = obj.getJSONArray("Data");
		for (int i=0; i<devices_arr.length(); ++i){
			JSONObject dev = devices_arr.getJSONObject(i);
			String b_code = dev.getString("code");
			
			if (b_code.equals(code)){
				position = i;
				break;
			}
		}
		return position;
	}
	
	
	/**
	 * Blocking HTTP POST that sends the selected device code and returns the raw response body, or
	 * null when there is no entity or any I/O or protocol error occurs. It must run off the UI
	 * thread, which is why only TaskGetDevicesPosition calls it.
	 */
	private String GetDevicesPosition(){
		String answer = null;
		
		String code = settings.getString("pref_current_devices", "");

		HttpParams httpParameters = new BasicHttpParams();
		 
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		 
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		
		HttpClient client = new DefaultHttpClient(httpParameters);
		String postURL = "http://geoserver.example/viewer_coo.php";
		HttpPost post = new HttpPost(postURL);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("code", code));
		
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			StringBuilder builder = new StringBuilder();
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {

				InputStream content = resEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line = null;
			    // readLine drops line breaks, so a multi-line body is joined without separators;
			    // the JSON parsing later does not depend on those breaks.
			    while((line = reader.readLine()) != null) {
			        builder.append(line);
			    }
				content.close();
				answer = builder.toString();
				Log.i("Script", answer);
			} 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager in finally releases the connection whether the
			// request succeeded or threw.
			client.getConnectionManager().shutdown();
		}
		
		return answer;
	}
	
	/**
	 * Blocking POST that uploads the zone string b (four semicolon-separated corner coordinates,
	 * or "0;0;0;0") together with the alert type, the stored login, password and device code. It
	 * returns the raw status body, or null on failure, which TaskSetGeoZone.onPostExecute maps to
	 * messages.
	 */
	private String SetGeoZone(String b, int type){
		String answer = null;

		String login = settings.getString("pref_login", "");
		String password = settings.getString("pref_password", "");
		String code = settings.getString("pref_current_devices", "");
		
		HttpParams httpParameters = new BasicHttpParams();
		 
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		 
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		
		HttpClient client = new DefaultHttpClient(httpParameters);
		String postURL = "https://geoserver.example/viewer_set_alarm.php";
		HttpPost post = new HttpPost(postURL);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("username", login));
		nameValuePairs.add(new BasicNameValuePair("pass", password));
		nameValuePairs.add(new BasicNameValuePair("code", code));
		nameValuePairs.add(new BasicNameValuePair("b", b));
		nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(type)));
		
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		try {
			StringBuilder builder = new StringBuilder();
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {

				InputStream content = resEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line = null;
			    while((line = reader.readLine()) != null) {
			        builder.append(line);
			    }
				content.close();
				answer = builder.toString();
				Log.i("Script", answer);
			} 
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return answer;
	}

	/**
	 * Blocking POST that asks for the zone stored for the selected device, using the same
	 * credentials; the body is parsed by TaskGetGeoZoneInfo as either a status code or
	 * "lat_tl;lon_tl;lat_rb;lon_rb".
	 */
	private String GetGeoZoneInfo(){
		
		String answer = null;
		String login = settings.getString("pref_login", "");
		String password = settings.getString("pref_password", "");
		String code = settings.getString("pref_current_devices", "");
		
		HttpParams httpParameters = new BasicHttpParams();
		 
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		 
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		
		HttpClient client = new DefaultHttpClient(httpParameters);
		String postURL = "https://geoserver.example/viewer_get_alarm.php";
		HttpPost post = new HttpPost(postURL);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("username", login));
		nameValuePairs.add(new BasicNameValuePair("pass", password));
		nameValuePairs.add(new BasicNameValuePair("code", code));
		
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			StringBuilder builder = new StringBuilder();
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {

				InputStream content = resEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line = null;
			    while((line = reader.readLine()) != null) {
			        builder.append(line);
			    }
				content.close();
				answer = builder.toString();
				Log.i("Script", answer);
			} 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return answer;
	}

	/**
	 * Fetches the selected device's position in the background; on success it draws the marker,
	 * centres the map and then starts TaskGetGeoZoneInfo, so the zone always loads after the
	 * position.
	 */
	class TaskGetDevicesPosition extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			return GetDevicesPosition();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String request) {
			super.onPostExecute(request);
			progress.setVisibility(View.GONE);
			update_data_text.setTextColor(Color.WHITE);
			
			// A null result, meaning a network failure, only hides the progress bar and restores
			// the label; the map keeps whatever it showed before.
			if (request != null) {
				Log.i("TaskGetDevicesPosition", request);
				JSONObject jsonResponse = null;
				try {
					jsonResponse = new JSONObject(request);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				String res = "";
				if (jsonResponse != null) {
					try {
						res = jsonResponse.getString("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Only a response whose result field is "ok", in any case, is stored; unparsable
				// JSON leaves res empty and falls through to the error branch.
				if (res.equalsIgnoreCase("ok")){
					settings_editor.putString("pref_device_position", request);
					settings_editor.commit();					

					// onPostExecute already runs on the UI thread, so runOnUiThread executes this
					// runnable at once; it reads back the value just committed, which equals
					// request.
					runOnUiThread(new Runnable() {
						public void run() {

							String request = settings.getString("pref_device_position", "");
							
							JSONObject obj = null;
							try {
								obj = new JSONObject(request);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							if (obj != null){
								try {
									JSONArray devices_arr = obj.getJSONArray("Data");
									JSONObject dev = devices_arr.getJSONObject(0);
									Double lat = Double.valueOf(dev.getString("lat"));
									Double lon = Double.valueOf(dev.getString("lng"));

									// An act of 1 gives green, 2 gives yellow, and 3 or any other
									// number gives red; a non-numeric act keeps the default 3 and
									// therefore shows red.
									int icon_type = 3;
									try {
										icon_type = Integer.valueOf(dev.getString("act"));
									} catch (NumberFormatException e) {
									}
									
									Drawable drawable = getResources().getDrawable(R.drawable.sh_red);
									switch (icon_type){
									case 1:
										drawable = getResources().getDrawable(R.drawable.sh_green);
										break;
									case 2:
										drawable = getResources().getDrawable(R.drawable.sh_yellow);
										break;
									case 3:
										drawable = getResources().getDrawable(R.drawable.sh_red);
										break;
									}
									
									GeoPoint dev_pnt = new GeoPoint((int)(lat * 1e6), (int)(lon * 1e6));
									OverlayItem_Marker newItem = new OverlayItem_Marker("", "", dev_pnt, "");
									newItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
									newItem.setMarker(drawable);
									
									// Clearing before adding keeps exactly one device marker on
									// the overlay.
									my_overlay.Clear();
									my_overlay.addOverlayItem(newItem);
									mMapController.setCenter(dev_pnt);
									mMapController.animateTo(dev_pnt);

									// The progress bar is shown again because the chained zone
									// task hides it when it finishes.
									progress.setVisibility(View.VISIBLE);
									TaskGetGeoZoneInfo task_zone = new TaskGetGeoZoneInfo();
									task_zone.execute();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
						}
					});
				}
				else{
					// Any answer other than "ok" removes both the marker and the zone so that no
					// stale location is shown, then reports the error.
					my_overlay.Clear();
					Commons.DeleteOverlay(Overlay_ZoneArea.class, mMapView);
					mMapView.invalidate();
					Commons.ShowToast(Activity_Signalling.this, getText(R.string.signalling_error_device_position).toString());
				}
			}
		}
	}
	
	/**
	 * Loads the zone already stored on the server for the selected device and draws it; it is
	 * started only after a successful position fetch.
	 */
	class TaskGetGeoZoneInfo extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			return GetGeoZoneInfo();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String request) {
			super.onPostExecute(request);

			progress.setVisibility(View.GONE);
			
			if (request != null){
				Log.i("TaskGetGeoZoneInfo", request);
				
				// "1001" is reported with the login error message, and "0;0;0;0" leaves the map
				// unchanged; any other body is treated as four coordinates.
				if (request.equals("1001")){
					Commons.ShowToast(Activity_Signalling.this, getResources().getString(R.string.signalling_error_zone_login));
				}
				else
					if (request.equals("0;0;0;0")){

						
					}
					else{
						try {
							// For example, "55.0023;36.9955;54.9977;37.0045" gives a top-left
							// corner of (55.0023, 36.9955) and a bottom-right corner of (54.9977,
							// 37.0045); a non-numeric part throws NumberFormatException, which is
							// swallowed, and no zone is drawn.
							String[] coords = request.split(";");
							double lat_tl = Double.valueOf(coords[0]);
							double lon_tl = Double.valueOf(coords[1]); 
							double lat_rb = Double.valueOf(coords[2]); 
							double lon_rb = Double.valueOf(coords[3]); 
							
							GeoPoint top_left = new GeoPoint((int)(lat_tl * 1E6), (int)(lon_tl * 1E6));
							GeoPoint right_bottom = new GeoPoint((int)(lat_rb * 1E6), (int)(lon_rb * 1E6));
							
							// Any previous zone overlay is removed first, so only one zone is
							// shown at a time.
							Commons.DeleteOverlay(Overlay_ZoneArea.class, mMapView);
							Drawable drawable = getResources().getDrawable(R.drawable.empty_marker);
							Overlay_ZoneArea zone = new Overlay_ZoneArea(drawable, Activity_Signalling.this);
							// The top-left corner is passed as the item's point, because the
							// server answer carries no centre.
							OverlayItem_Zone overlayitem = new OverlayItem_Zone(top_left, top_left, right_bottom);
							zone.addOverlay(overlayitem);
							
							mMapView.getOverlays().add(zone);
							mMapView.invalidate();
						} catch (NumberFormatException e) {
						}
						
						
					}
			}
		}
	}
	
	/**
	 * Uploads a new zone when it is given seven values, or deletes the zone when it is given none,
	 * then reports the server's status and draws the zone on success.
	 */
	class TaskSetGeoZone extends AsyncTask<Double, Void, String> {

		/**
		 * These fields are written in doInBackground and read in onPostExecute; AsyncTask makes
		 * background writes visible to onPostExecute.
		 */
		private double lat = 0, lon = 0, lat_tl = 0, lon_tl = 0, lat_rb = 0, lon_rb = 0;
		private String b = "";
		private double type = 0;
		
		@Override
		protected String doInBackground(Double... coordinates) {
			
			// no coordinates means the zone is deleted
			b = "";
			try {
				// A creation needs all seven values; with fewer, the index exception is caught, b
				// stays empty and type stays at 0 or its earlier value, and that empty b is what
				// gets sent.
				if(coordinates.length > 0){
					lat = coordinates[0]; 
					lon = coordinates[1];
					lat_tl = coordinates[2];
					lon_tl = coordinates[3];
					lat_rb = coordinates[4];
					lon_rb = coordinates[5];
					type = coordinates[6];
					
					// For the example bounds above, b becomes "55.0023;36.9955;54.9977;37.0045",
					// the same format that TaskGetGeoZoneInfo parses.
					b = String.valueOf(lat_tl) +";"+ String.valueOf(lon_tl) +";"+ String.valueOf(lat_rb) +";"+ String.valueOf(lon_rb);				
				}
				else
					b = "0;0;0;0";
			} catch (IndexOutOfBoundsException e) {}

			return SetGeoZone(b, (int)type);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String request) {
			super.onPostExecute(request);
			progress.setVisibility(View.GONE);
			set_signalling_text.setTextColor(Color.WHITE);
			delete_signalling_text.setTextColor(Color.WHITE);
			if (request != null){
				Log.i("TaskSetGeoZone", request);
				// A deletion shows the deleted message only for "1000". A creation draws the zone
				// for "1000", "1003" or "1004", each with its own message, and "1001" or "1002"
				// show the login and base errors; any other body shows nothing.
				if (b.equals("0;0;0;0") && request.equals("1000")){
					Commons.ShowToast(Activity_Signalling.this, getResources().getString(R.string.signalling_zone_deleted));
				}
				else
					if (!b.equals("0;0;0;0") && (request.equals("1000") || request.equals("1003") || request.equals("1004"))){
						
						if (request.equals("1000"))
							Commons.ShowToast(Activity_Signalling.this, getResources().getString(R.string.signalling_zone_added));
						if (request.equals("1003"))
							Commons.ShowToast(Activity_Signalling.this, getResources().getString(R.string.signalling_error_zone_not_money));
						if (request.equals("1004"))
							Commons.ShowToast(Activity_Signalling.this, getResources().getString(R.string.signalling_error_zone_not_number));
							
						// The zone is drawn from the values this task sent rather than from the
						// server's reply, centred on the device position.
						Commons.DeleteOverlay(Overlay_ZoneArea.class, mMapView);
						GeoPoint pnt = new GeoPoint((int)(lat * 1e6), (int)(lon * 1e6));
						GeoPoint top_left = new GeoPoint((int)(lat_tl * 1e6), (int)(lon_tl * 1e6));
						GeoPoint right_bottom = new GeoPoint((int)(lat_rb * 1e6), (int)(lon_rb * 1e6));
						
						Drawable drawable = getResources().getDrawable(R.drawable.empty_marker);
						Overlay_ZoneArea zone = new Overlay_ZoneArea(drawable, Activity_Signalling.this);
						OverlayItem_Zone overlayitem = new OverlayItem_Zone(pnt, top_left, right_bottom);
						zone.addOverlay(overlayitem);
						
						mMapView.getOverlays().add(zone);
						mMapController.setCenter(pnt);
						mMapView.invalidate();
					}
					else
						if (request.equals("1001")){
							Commons.ShowToast(Activity_Signalling.this, getResources().getString(R.string.signalling_error_zone_login));
						}
						else
							if (request.equals("1002")){
								Commons.ShowToast(Activity_Signalling.this, getResources().getString(R.string.signalling_error_zone__base));
							}
			}
			else
				Commons.ShowToast(Activity_Signalling.this, getResources().getString(R.string.signalling_error_zone_connection));
		}
	}

	@Override
	public void processFinish(String request) {
		progress.setVisibility(View.GONE);
		if (request != null){
			Log.i("TaskUpdateDevicesList", request);
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(request);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			String res = "";
			if (jsonResponse != null) {
				try {
					res = jsonResponse.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (res.equalsIgnoreCase("ok")){
				settings_editor.putString("pref_devices_list", request);
				settings_editor.commit();					

				// The old list is emptied before reparsing, so a parse failure ends with an empty
				// list rather than stale entries.
				if (devices != null)
					devices.clear();

				try {
					devices = Commons.ParseDevices( Activity_Signalling.this, settings.getString("pref_devices_list", ""), false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (devices == null)
					devices = new ArrayList<Commons.DeviceInfo>();
				
				// The NullPointerException is caught for the case where no dialog has been created
				// yet, such as the first download from the select button.
				try {
					if (devices_alert.isShowing())
						devices_alert.dismiss();
				} catch (NullPointerException e) {
				}
				
				CreateDevicesList();
			}
			else {
				Commons.ShowToast(this, getText(R.string.signalling_error_update_devices).toString());
			}
		}
	}	
	
	
	/**
	 * Static TimerTask that holds the activity explicitly; it runs on the Timer's own thread, so
	 * it only posts close_zoom to the UI-thread handler instead of touching views directly.
	 */
	private static class HideZoomControls extends TimerTask
	{
		private final Activity_Signalling activity;

	    public HideZoomControls(Activity_Signalling activity) {
			this.activity = activity;
		}
	    
		@Override
		public void run() {
			Log.v(Tag, "Timer Task enabled");
			activity.mHandler.post(activity.close_zoom);
		}
		
	}
	
}
