/*
 * Shows the positions of several tracked devices on an osmdroid map and can draw a line with the
 * distance from the user's own location to one chosen device. The saved device list sits in the
 * "pref_devices_list" preference and is fetched again through Commons.TaskUpdateDevicesList when
 * it is empty or refreshed, with the result coming back through processFinish. The user checks
 * devices in a multi-select dialog, whose codes are stored joined by ";" in "checked_items".
 * TaskGetMultipleDevicesPosition posts those codes to the server and caches the raw JSON reply in
 * "multiple_device_position". SpanToOverlay, IterateDevices and GetCurrentDevicePosition all read
 * that cached reply, while "pref_current_multiple_device" and current_device hold the device the
 * view centres on and draws the path to. A self-rescheduling Timer repeats the position request,
 * and "update_location" broadcasts redraw the path.
 */
package com.app.rtt.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.app.rtt.viewer.Commons.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

public class Activity_Viewer extends Activity implements AsyncTaskComplete {
	/**
	 * Log tag shared by every Log call in this activity and its inner classes.
	 */
	protected static final String Tag = "RTTViewer_Activity_Viewer";

	/**
	 * Button that switches own-location display off; it is shown for 3000 ms after "find me" is
	 * pressed while location is already on, then hidden by HideDelFindMeBtn.
	 */
	ImageButton del_find_me;

	private MapView mMapView;
	private MapController mMapController;
	private ZoomControls zoomControls;
	/**
	 * Non-null only while a hide of the zoom controls is pending: ACTION_DOWN cancels and nulls
	 * it, ACTION_UP schedules a new one, and HideZoomControls sets it back to null when it fires.
	 */
	private Timer zoom_timer;
	private ProgressBar progress;
	/**
	 * Timer for automatic position refresh; onPause cancels and nulls it, StartTimer builds a
	 * fresh one, and UpdatePosition reschedules itself on whatever instance this field holds, so a
	 * null here ends the chain.
	 */
	private Timer update_position_timer = new Timer();

	private ImageButton viewer_btn_select_devices;
	private TextView update_data_text;
	private TextView text_distanse;
	private TextView distance_btn_text;
	private TextView zoom_to_all_text;
	private TextView selected_text;

	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;

	/**
	 * Devices parsed from "pref_devices_list"; the same list backs the multi-select adapter, and
	 * each DeviceInfo carries its own checked flag.
	 */
	private ArrayList<Commons.DeviceInfo> devices;
	private ArrayAdapter_MultiSelect multi_adapter;

	/**
	 * Count of checked devices in the selection dialog; CreateDevicesList seeds it from the number
	 * of codes in "checked_items" and the click handler keeps it no higher than "select_limit".
	 */
	private int selected_count = 0;

	private Dialog devices_alert;
	/**
	 * True from onCreate until the first onPause, so the first onResume does not repeat the
	 * receiver, timer and window setup that onCreate has just done.
	 */
	private boolean oncreate;
	private Overlay_MyLocation myLocationoverlay;
	/**
	 * Set in onPause when own-location tracking was on, so onResume turns tracking and following
	 * back on and then clears the flag.
	 */
	private boolean is_location_enable = false;
	private Overlay_DevicePoint my_overlay;
	private PathOverlay mPathOverlay;
	/**
	 * Whether the line from the user to the current device and the distance text are shown;
	 * DrawPathToDevice does nothing while it is false.
	 */
	private boolean path_activated;
	/**
	 * Position of the currently selected device, built from the cached reply in microdegrees; null
	 * until a position for the current code is found.
	 */
	private GeoPoint current_device;
	/**
	 * Whether each position refresh recentres the map on the current device; manual dragging and
	 * "find me" clear it, the centre button sets it.
	 */
	private boolean center_on_device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_port);
		oncreate = true;
		// Both reads and the editor go to the default shared preferences, so values committed
		// through settings_editor are seen by later settings.getString calls.
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		try {
			Log.v(Tag, "register receiver");
			// Registration happens here for the first start; onResume does it only after a pause,
			// and the RuntimeException catch covers a second registration.
			registerReceiver(bcreceiver, intent_filter);
		} catch (RuntimeException e) {
			Log.v(Tag, "register receiver exception");
		}

		text_distanse = (TextView) findViewById(R.id.text_distance);

		// Path drawing starts off and centring on the device starts on.
		path_activated = false;
		center_on_device = true;

		mMapView = (MapView) findViewById(R.id.viewer_mapview);
		mMapView.setTileSource(TileSourceFactory.MAPNIK);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setMultiTouchControls(true);
		mMapController = (MapController) mMapView.getController();
		mMapController.setZoom(16);
		// A true "pref_offline_map" means offline use, so the map is told not to download tiles.
		boolean map_online = settings.getBoolean("pref_offline_map", false);
		mMapView.setUseDataConnection(!map_online);

		zoomControls = (ZoomControls) this.findViewById(R.id.zoomcontrols);
		// Zoom controls stay hidden until the map is touched.
		zoomControls.setVisibility(View.GONE);

		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				mMapController.zoomIn();
			}
		});

		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			public void onClick(View v) {
				mMapController.zoomOut();
			}
		});

		// Shows the zoom controls on touch, and on release hides them again after 5000 ms unless
		// another touch cancels the pending hide; returning false leaves panning and pinch zoom to
		// the MapView.
		mMapView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (zoom_timer != null) {
						zoom_timer.cancel();
						zoom_timer = null;
					}
					zoomControls.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					if (myLocationoverlay != null) {
						/*****************************************************************
						 * При перемещении в ручную аннулируем слежение по позиции
						 ******************************************************************/
						myLocationoverlay.disableFollowLocation();
					}
					// A manual drag means the user no longer wants position refreshes to pull the
					// map back to the device.
					center_on_device = false;
					break;

				case MotionEvent.ACTION_UP:
					// Only one hide is scheduled per touch sequence; a pending hide was already
					// cancelled on ACTION_DOWN.
					if (zoom_timer == null) {
						zoom_timer = new Timer();
						zoom_timer.schedule(new HideZoomControls(Activity_Viewer.this), 5000);
					}
					break;
				}
				return false;
			}
		});

		ResourceProxy resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		/*****************************************************************
		 * Находим размер экрана своего устройства и устанавливаем размер линии
		 ******************************************************************/
		int stroke_width = 3;
		// Line width follows the screen size bucket, e.g. a large screen gets 6 px and an xlarge
		// one 8 px; an undefined size keeps the default of 3.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			stroke_width = 4;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			stroke_width = 3;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			stroke_width = 6;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			stroke_width = 8;
		}
		// The path overlay is added before the location and device overlays, so the red line is
		// drawn beneath the markers.
		mPathOverlay = new PathOverlay(Color.RED, this);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke_width);
		mPathOverlay.setPaint(paint);
		mMapView.getOverlays().add(mPathOverlay);

		GpsMyLocationProvider imlp = new GpsMyLocationProvider(this.getBaseContext());
		myLocationoverlay = new Overlay_MyLocation(this, mMapView, imlp);
		myLocationoverlay.setDrawAccuracyEnabled(true);
		// On the first GPS fix the map jumps to the user; the work goes through runOnUiThread
		// because it moves the map and may show a toast.
		myLocationoverlay.runOnFirstFix(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (myLocationoverlay.getMyLocation() != null) {
							mMapController.animateTo(myLocationoverlay.getMyLocation());
							mMapController.setCenter(myLocationoverlay.getMyLocation());
						} else {
							Commons.ShowToast(Activity_Viewer.this, getString(R.string.viewer_not_location));
						}
					}
				});
			}
		});

		mMapView.getOverlays().add(this.myLocationoverlay);

		// Default marker for the device overlay; the actual markers get their own drawables in
		// TaskGetMultipleDevicesPosition.
		Drawable drawable = getResources().getDrawable(R.drawable.sh_red);
		int markerWidth = drawable.getIntrinsicWidth();
		int markerHeight = drawable.getIntrinsicHeight();
		drawable.setBounds(0, markerHeight, markerWidth, 0);
		my_overlay = new Overlay_DevicePoint(drawable, resourceProxy, this);
		my_overlay.SetTag(Constants.TYPE_MULTIPLE);
		mMapView.getOverlays().add(my_overlay);

		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.GONE);

		// загружаем список сохраненных устройств			
		devices = new ArrayList<Commons.DeviceInfo>();	
		try {
			// A parse failure leaves the empty list created just above, so the size check below
			// still works.
			devices = Commons.ParseDevices(this, settings.getString("pref_devices_list", ""), true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// With no saved devices the list is fetched from the server; the reply arrives in
		// processFinish, which also opens the selection dialog.
		if (devices.size() <= 0) {
			progress.setVisibility(View.VISIBLE);
			Commons.TaskUpdateDevicesList new_task = new Commons.TaskUpdateDevicesList(this);
			new_task.delegate = this;
			new_task.execute();
		}

		// With no current device yet, the first checked code becomes current, e.g. "A;B;" splits
		// to ["A","B"] and "A" is stored, and its position is looked up in the cached reply.
		String code = settings.getString("pref_current_multiple_device", ""); // текущий выбранный код устройства из списка
		if (code.equals("")) {
			String selected = settings.getString("checked_items", "");						
			if (!selected.equals("")) {
				code = selected.split(";")[0];												
				settings_editor.putString("pref_current_multiple_device", code);
				settings_editor.commit();
				current_device = GetCurrentDevicePosition();			
			}
		}

		if (!code.equals("")) {
			String devices_text = settings.getString("pref_devices_list", "");
			try {
				// The returned array is read as user name at index 0, model at index 1 and device
				// name at index 2.
				String [] array = Commons.FindDeviceObject( devices_text, code ); // находим данные по коду
				TextView viewer_device_user = (TextView) findViewById(R.id.viewer_device_user_text);  // находим  элемент и вставляем данные
				viewer_device_user.setText(array[0]);

				TextView viewer_device_model = (TextView) findViewById(R.id.viewer_device_model_text);
				viewer_device_model.setText(array[1]);

				TextView viewer_device_name = (TextView) findViewById(R.id.viewer_device_name_text);
				viewer_device_name.setText(array[2]);

				progress.setVisibility(View.VISIBLE);
				// A fresh position request runs as soon as a current device is known, instead of
				// waiting for the timer.
				new TaskGetMultipleDevicesPosition().execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		distance_btn_text = (TextView) findViewById(R.id.distance_text);
		zoom_to_all_text = (TextView) findViewById(R.id.zoom_to_all_text);
		selected_text = (TextView) findViewById(R.id.select_devices_text);
		update_data_text = (TextView) findViewById(R.id.update_data_text);

		// Wires every button; each setter finds its own view and attaches a listener.
		SetBntSelect();
		SetBntZoomToAll();
		SetBtnCentred();
		SetBntUpdateData();
		SetBtnNext();
		SetBtnPreviouse();
		SetButtonSelectedList();		
		SetButtonFindMyLocation();
		SetButtonDelFindMe();
		SetButtonPath();

		// Starts automatic refresh only if an interval is set and some devices are checked.
		StartTimer();

		// The keep-screen-on flag is added here and in onResume and cleared in onPause, all driven
		// by the same preference.
		boolean screen_on = settings.getBoolean("pref_screen_on", false);
		if (screen_on) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity__main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		// Settings and instruction screens are started from the menu; the instruction screen gets
		// "where_from" so it knows it was opened from the viewer.
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, Activity_Settings.class);
			startActivity(intent);
			break;

		case R.id.action_info:
			Intent intent_info = new Intent(this, Activity_Instruction.class);
			intent_info.putExtra("where_from", Constants.VIEWER);
			startActivity(intent_info);
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Setup that onCreate already did is repeated only when coming back from a pause.
		if (!oncreate) {
			Log.i(Tag, "onResume");
			try {
				Log.v(Tag, "register receiver");
				registerReceiver(bcreceiver, intent_filter);
			} catch (RuntimeException e) {
				Log.v(Tag, "register receiver exception");
			}
			StartTimer();
			boolean screen_on = settings.getBoolean("pref_screen_on", false);
			if (screen_on) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			boolean map_online = settings.getBoolean("pref_offline_map", false);
			// Re-read so a change made in the settings screen takes effect on return.
			mMapView.setUseDataConnection(!map_online);

			// Restores own-location tracking that onPause switched off, then clears the flag so it
			// is not restored twice.
			if (is_location_enable && myLocationoverlay != null) {
				myLocationoverlay.enableMyLocation();
				myLocationoverlay.enableFollowLocation();

				is_location_enable = false;
			}
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(Tag, "onPause");
		// Location updates are stopped while paused and remembered in is_location_enable for
		// onResume.
		if (myLocationoverlay != null && myLocationoverlay.isMyLocationEnabled()) {
			is_location_enable = true;
			myLocationoverlay.disableMyLocation();
			myLocationoverlay.disableFollowLocation();

		}
		// Nulling the field makes a pending UpdatePosition reschedule land in its
		// NullPointerException catch, which ends the refresh chain until StartTimer runs again.
		if (update_position_timer != null) {
			update_position_timer.cancel();
			update_position_timer = null;
		}

		// The receiver is registered again on every resume, so it is always unregistered here; the
		// catch covers the case where it was never registered.
		try {
			Log.v(Tag, "unregister receiver");
			unregisterReceiver(bcreceiver);
		} catch (RuntimeException e) {
			Log.v(Tag, "register receiver exception");
		}

		boolean screen_on = settings.getBoolean("pref_screen_on", false);
		if (screen_on) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// From now on onResume redoes the setup.
		oncreate = false;

		super.onPause();
	}

	/**
	 * Each press re-reads the device list from preferences; an empty list triggers a server fetch
	 * that opens the dialog in processFinish, otherwise the dialog opens at once.
	 */
	private void SetBntSelect() {
		viewer_btn_select_devices = (ImageButton) findViewById(R.id.viewer_btn_select_devices);
		viewer_btn_select_devices.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (devices == null) { 
					devices = new ArrayList<DeviceInfo>();
				} else {
					devices.clear();
				}
				
				try {
					devices = Commons.ParseDevices(Activity_Viewer.this, settings.getString("pref_devices_list", ""), true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (devices.size() <= 0) {
					progress.setVisibility(View.VISIBLE);
					Commons.TaskUpdateDevicesList new_task = new Commons.TaskUpdateDevicesList(Activity_Viewer.this);
					new_task.delegate = Activity_Viewer.this;
					new_task.execute();
				} else {
					CreateDevicesList();
				}
			}
		});
	}

	/**
	 * Zooms to show all devices and greys the label for 500 ms as press feedback; the colour is
	 * reset through runOnUiThread because the TimerTask runs on the Timer thread.
	 */
	private void SetBntZoomToAll() {
		LinearLayout zoom_to_all = (LinearLayout) findViewById(R.id.zoom_to_all);
		zoom_to_all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				zoom_to_all_text.setTextColor(Color.GRAY);
				SpanToOverlay();
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								zoom_to_all_text.setTextColor(Color.WHITE);
							}
						});
					}
				}, 500);
			}
		});
	}

	/**
	 * Re-enables centring on the current device, moves the map there and redraws the path; it does
	 * nothing until some device position is known.
	 */
	private void SetBtnCentred() {
		ImageButton btn_go_to_device = (ImageButton) findViewById(R.id.btn_go_to_device);
		btn_go_to_device.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myLocationoverlay != null) {
					/*****************************************************************
					 * При перемещении в ручную аннулируем слежение по позиции
					 ******************************************************************/
					myLocationoverlay.disableFollowLocation();
				}
				if (current_device != null) {
					center_on_device = true;
					mMapController.animateTo(current_device);
					mMapController.setCenter(current_device);
					DrawPathToDevice();
				}
			}
		});
	}

	/**
	 * Forces a position request now; the progress bar and the grey label are reset in
	 * onPostExecute.
	 */
	private void SetBntUpdateData() {
		LinearLayout update_data = (LinearLayout) findViewById(R.id.update_data);
		update_data.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				update_data_text.setTextColor(Color.GRAY);
				new TaskGetMultipleDevicesPosition().execute();

			}
		});
	}

	/**
	 * Next and previous both go through IterateDevices, which cycles through the checked codes.
	 */
	private void SetBtnNext() {
		ImageButton btn_next = (ImageButton) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IterateDevices(Constants.NEXT_CODE);
			}
		});
	}

	private void SetBtnPreviouse() {
		ImageButton btn_previouse = (ImageButton) findViewById(R.id.btn_previouse);
		btn_previouse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IterateDevices(Constants.PREVIOUSE_CODE);
			}
		});
	}

	/**
	 * Opens a single-choice dialog listing only the checked devices; choosing one makes it
	 * current, moves the map there and redraws the path.
	 */
	private void SetButtonSelectedList() {
		LinearLayout select_devices = (LinearLayout) findViewById(R.id.select_devices);
		select_devices.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selected_text.setTextColor(Color.GRAY);
				LayoutInflater li = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View dialogView = li.inflate(R.layout.devices_list, null, false);

				View header = getLayoutInflater().inflate(R.layout.simple_list_title, null);
				TextView header_text = (TextView) header.findViewById(R.id.simple_title_text);
				header_text.setText(getString(R.string.signalling_set_tracker));

				Rect displayRectangle = new Rect();
				Window window = Activity_Viewer.this.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

				final Dialog checked_dlg = new Dialog(Activity_Viewer.this, android.R.style.Theme_Panel);
				checked_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				checked_dlg.setContentView(dialogView);
				checked_dlg.setCancelable(true);
				checked_dlg.setCanceledOnTouchOutside(false);

				checked_dlg.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						selected_text.setTextColor(Color.WHITE);
					}
				});

				int orientation = getResources().getConfiguration().orientation;
				Log.i(Tag, String.valueOf(orientation));
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					Log.i(Tag, "landscape");
					// Both sizes are derived from the visible frame width, e.g. a width of 1000
					// gives 700 by 500 in landscape and 900 by 900 in portrait.
					checked_dlg.getWindow().setLayout((int) ((displayRectangle.width() * 0.7f)), (int) ((displayRectangle.width() * 0.5f)));
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					checked_dlg.getWindow().setLayout((int) ((displayRectangle.width() * 0.9f)), (int) ((displayRectangle.width() * 0.9f)));
					Log.i(Tag, "portrait");
				}

				// Keeps the order of the devices list, not the order of "checked_items", so list
				// positions match the adapter rows.
				final ArrayList<Commons.DeviceInfo> checked = new ArrayList<Commons.DeviceInfo>();
				String[] checked_codes = settings.getString("checked_items", "").split(";");
				for (int index = 0; index != devices.size(); index++) {
					DeviceInfo info = devices.get(index);
					for (int k = 0; k < checked_codes.length; k++) {
						if (info.GetHideCode().equals(checked_codes[k])) {
							checked.add(info);
							break;
						}
					}
				}

				ArrayAdapter_ListDevices adapter = new ArrayAdapter_ListDevices(dialogView.getContext(), R.layout.devices_row, checked);

				View view_devider = checked_dlg.findViewById(R.id.view_devider);
				final Button btn_apply_select = (Button) checked_dlg.findViewById(R.id.apply_select);
				view_devider.setVisibility(View.GONE);
				btn_apply_select.setVisibility(View.GONE);
				ListView listdevices = (ListView) checked_dlg.findViewById(R.id.list_devices);
				listdevices.addHeaderView(header);
				listdevices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listdevices.setAdapter(adapter);
				listdevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
						Log.i(Tag, "Item.click");
						
						DeviceInfo selected = null;
						try {
							// Position 0 is the header view, hence pos - 1; tapping the header
							// gives -1, the lookup throws, and the tap is ignored because selected
							// stays null.
							selected = checked.get(pos - 1);
						} catch (IndexOutOfBoundsException e) {
							
						}
						if (selected != null) {
							TextView viewer_device_user = (TextView) findViewById(R.id.viewer_device_user_text);
							viewer_device_user.setText(selected.GetUsername());

							TextView viewer_device_model = (TextView) findViewById(R.id.viewer_device_model_text);
							viewer_device_model.setText(selected.GetModel());

							TextView viewer_device_name = (TextView) findViewById(R.id.viewer_device_name_text);
							viewer_device_name.setText(selected.GetDeviceName());

							settings_editor.putString("pref_current_multiple_device", selected.GetHideCode());
							settings_editor.commit();

							// The position comes from the last cached reply; if the device is
							// missing, current_device is null and the NullPointerException from
							// centring is swallowed.
							current_device = GetCurrentDevicePosition();
							try {
								mMapController.setCenter(current_device);
								mMapController.animateTo(current_device);
							} catch (NullPointerException e) {
							}
							// Following own location is dropped so the map stays on the chosen
							// device.
							DrawPathToDevice();
							if (myLocationoverlay != null) {
								// При выборе устройства из списка аннулируем слежение
								myLocationoverlay.disableFollowLocation();
							}
							selected_text.setTextColor(Color.WHITE);
							checked_dlg.dismiss();
						}
					}
				});
				checked_dlg.show();
			}
		});
	}

	/************************************************************************************
	 * Функция обработчика на нажатие кнопки 'Найти меня'.
	 * 		При нажатии производится установка определения  своих координат
	 * 		и при наличии последней позиции центра карты устройства пользователя.
	 ************************************************************************************/
	private void SetButtonFindMyLocation() {
		// The first press turns on own-location tracking and following; a press while tracking is
		// already on recentres on the user and shows the switch-off button for 3000 ms.
		ImageButton findme = (ImageButton) findViewById(R.id.btn_find_me);
		findme.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (myLocationoverlay != null) {
					if (!myLocationoverlay.isMyLocationEnabled()) {
						myLocationoverlay.enableMyLocation();
						myLocationoverlay.enableFollowLocation();
						myLocationoverlay.setDrawAccuracyEnabled(true);
						if (!mMapView.getOverlays().contains(myLocationoverlay))
							mMapView.getOverlays().add(myLocationoverlay);
					} else {
						try {
							// getMyLocation is null before the first fix, which ends up in the
							// catch and shows a toast instead.
							mMapController.animateTo(myLocationoverlay.getMyLocation());
							mMapController.setCenter(myLocationoverlay.getMyLocation());
						} catch (NullPointerException e) {
							Commons.ShowToast(Activity_Viewer.this, getString(R.string.viewer_not_location));
						}
						myLocationoverlay.enableFollowLocation();
						del_find_me.setVisibility(View.VISIBLE);
						Timer hide = new Timer();
						hide.schedule(new HideDelFindMeBtn(), 3000);							
					}
					// Either way, position refreshes stop recentring on the device.
					center_on_device = false;
				}
			}
		});
	}

	/**
	 * Switches own location off completely: stops tracking, clears any path and distance text,
	 * removes the location overlay from the map and drops the pending restore flag.
	 */
	private void SetButtonDelFindMe() {
		del_find_me = (ImageButton) findViewById(R.id.btn_del_find_me);
		del_find_me.setVisibility(View.GONE);
		del_find_me.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myLocationoverlay != null) {
					myLocationoverlay.disableMyLocation();
					myLocationoverlay.disableFollowLocation();
					myLocationoverlay.setDrawAccuracyEnabled(false);
					if (path_activated && mPathOverlay != null) {
						path_activated = false;
						myLocationoverlay.SetPath(path_activated);
						mPathOverlay.clearPath();
						text_distanse.setVisibility(View.GONE);
					}
					// Removes every Overlay_MyLocation from the map; the find-me and path buttons
					// add myLocationoverlay back if it is missing.
					Commons.DeleteOverlay(Overlay_MyLocation.class,  mMapView);
					mMapView.invalidate();
					del_find_me.setVisibility(View.GONE);
					is_location_enable = false;
				}
			}
		});
	}

	/**
	 * Toggles the path to the current device; own location is switched on first if needed, because
	 * the path starts at the user.
	 */
	private void SetButtonPath() {
		LinearLayout path = (LinearLayout) findViewById(R.id.path);
		path.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				distance_btn_text.setTextColor(Color.GRAY);
				if (myLocationoverlay != null) {
					if (!myLocationoverlay.isMyLocationEnabled()) {
						myLocationoverlay.enableMyLocation();
						myLocationoverlay.enableFollowLocation();
						if (!mMapView.getOverlays().contains(myLocationoverlay))
							mMapView.getOverlays().add(myLocationoverlay);
					}
					if (!path_activated) {
						try {
							// The flag is set before drawing because DrawPathToDevice does nothing
							// while it is false.
							path_activated = true;
							DrawPathToDevice();
							myLocationoverlay.enableFollowLocation();
						} catch (NullPointerException e) {
							Commons.ShowToast(Activity_Viewer.this, getString(R.string.viewer_not_location));
						}
					} else {
						// Turning the path off clears both the line and the distance text and
						// stops following the user.
						path_activated = false;
						text_distanse.setText("");
						text_distanse.setVisibility(View.GONE);
						if (mPathOverlay != null) {
							mPathOverlay.clearPath();
						}
						if (myLocationoverlay != null) {
							myLocationoverlay.SetPath(false);
							myLocationoverlay.disableFollowLocation();
						}
						mMapView.invalidate();
					}
				}

				// Restores the label colour after 500 ms; the TimerTask runs off the UI thread,
				// hence runOnUiThread.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								distance_btn_text.setTextColor(Color.WHITE);
							}
						});
					}
				}, 500);
			}
		});
	}

	/************************************************************************************
	 * Функция показывает на экране список устройств для отслеживания
	 ************************************************************************************/
	private void CreateDevicesList() {
		// Builds the multi-select dialog over devices, with a header that has a refresh button,
		// and stores the chosen codes on apply.
		LayoutInflater li = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.devices_list, null, false);		
		View header = getLayoutInflater().inflate(R.layout.devices_list_title, null);
		
		Rect displayRectangle = new Rect();
		Window window = Activity_Viewer.this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);				
		
		devices_alert = new Dialog(this, android.R.style.Theme_Panel);
		devices_alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		devices_alert.setContentView(dialogView);
		
		int orientation = getResources().getConfiguration().orientation;
		Log.i(Tag, String.valueOf(orientation));
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i(Tag, "landscape");
			// Same sizing rule as the single-choice dialog: landscape uses 70% and 50% of the
			// width, portrait 90% of the width for both sides.
			devices_alert.getWindow().setLayout((int) ((displayRectangle.width() * 0.7f)), (int) ((displayRectangle.width() * 0.5f)));
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			devices_alert.getWindow().setLayout((int) ((displayRectangle.width() * 0.9f)), (int) ((displayRectangle.width() * 0.9f)));
			Log.i(Tag, "portrait");
		}

		devices_alert.setCancelable(true);
		devices_alert.setCanceledOnTouchOutside(false);

		// Cancelling restores the select button image that was switched to its pressed state when
		// the dialog opened.
		devices_alert.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
						runOnUiThread(new Runnable() {
							public void run() {
								viewer_btn_select_devices.setImageDrawable(getResources().getDrawable(R.drawable.select_button));
							}
						});
			}
		});	

		multi_adapter = new ArrayAdapter_MultiSelect(dialogView.getContext(), R.layout.devices_row, devices);
		final ListView listdevices = (ListView) devices_alert.findViewById(R.id.list_devices);		
		listdevices.addHeaderView(header);
		listdevices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listdevices.setAdapter(multi_adapter);
		// Seeded from the saved selection: "" splits to [""] and gives 0, while "A;B;" gives 2
		// because split drops trailing empty strings.
		selected_count = 0;

		String[] already_checked_arr = settings.getString("checked_items", "").split(";");
		try {
			if (already_checked_arr[0].equals("")) {
				selected_count = 0;
			} else {
				selected_count = already_checked_arr.length;
			}
		} catch (IndexOutOfBoundsException e) {
		}

		// Toggles a device's checked flag within "select_limit" (4 until a position reply supplies
		// "cdev"); with a limit of 4 and 4 checked, a fifth tap raises the count to 5, finds it
		// over the limit, resets it to 4 and shows a toast.
		listdevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				Log.i(Tag, "Item.click");
				int select_limit = settings.getInt("select_limit", 4);
				DeviceInfo device_info = (DeviceInfo) adapter.getItemAtPosition(pos);
				if (device_info.isChecked()) {
					device_info.SetChecked(false);
					selected_count -= 1;
				} else {
					selected_count += 1;
					if (selected_count <= select_limit) {
						device_info.SetChecked(true);
					} else {
						selected_count = select_limit;
						Commons.ShowToast(Activity_Viewer.this, getString(R.string.viewer_no_more_devices));
					}
				}
				multi_adapter.notifyDataSetChanged();
			}
		});

		final Button btn_apply_select = (Button) devices_alert.findViewById(R.id.apply_select);
		btn_apply_select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn_apply_select.setTextColor(Color.GRAY);
				StringBuffer result = new StringBuffer();
				// The list count includes the header row, so subtracting one gives the number of
				// devices, which multi_adapter indexes from 0 without a header.
				for (int i = 0; i < listdevices.getAdapter().getCount() - 1; i++) {
					try {
						DeviceInfo info = multi_adapter.getItem(i);
						if (info.isChecked()) {
							if (result.length() == 0) {
								// The first checked device found becomes the current one.
								SetCurrentDevice(info);// устанавливаем первое устройство из списка
							}
							// Codes are joined with a trailing ";", e.g. "A;B;", the format that
							// "checked_items" readers split.
							result.append(info.GetHideCode() + ";");
						}
					} catch (IndexOutOfBoundsException e) {

					}
				}

				// Old markers are removed at once; the new request rebuilds them for the new
				// selection.
				my_overlay.Clear();
				mMapView.invalidate();

				// A non-empty selection is saved, fetched and the refresh timer restarted; an
				// empty one clears the current device with blank fields and cancels the timer.
				if (result.length() > 0) {
					settings_editor.putString("checked_items", result.toString());
					settings_editor.commit();
					progress.setVisibility(View.VISIBLE);
					new TaskGetMultipleDevicesPosition().execute();
					StartTimer();
				} else {
					settings_editor.putString("checked_items", "");
					settings_editor.commit();
					DeviceInfo empty_info = new DeviceInfo();
					empty_info.SetHideCode("");
					empty_info.SetDeviceName("");
					empty_info.SetModel("");
					empty_info.SetUsername("");
					SetCurrentDevice(empty_info);
					// Если список пустой убираем таймер
					if (update_position_timer != null) {
						update_position_timer.cancel();
					}
				}
				viewer_btn_select_devices.setImageDrawable(getResources().getDrawable(R.drawable.select_button));
				devices_alert.dismiss();
			}
		});

		// The header's refresh button fetches the device list again; processFinish dismisses this
		// dialog and builds a new one.
		ImageButton btn_refresh = (ImageButton) header.findViewById(R.id.btn_refresh_clubs_list);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				Commons.TaskUpdateDevicesList new_task = new Commons.TaskUpdateDevicesList(Activity_Viewer.this);
				new_task.delegate = Activity_Viewer.this;
				new_task.execute();
			}
		});

		devices_alert.show();
		// The select button shows its pressed image while the dialog is open; cancel and apply
		// both restore it.
		viewer_btn_select_devices.setImageDrawable(getResources().getDrawable(R.drawable.select_button_up));
	}

	/**
	 * Fits the map to every device in the cached reply by taking the bounding box in microdegrees,
	 * e.g. latitudes 55.75 and 55.76 become 55750000 and 55760000, giving a span of 10000 and a
	 * centre of 55755000.
	 */
	private void SpanToOverlay() {
		String request = settings.getString("multiple_device_position", "");
		JSONObject obj = null;
		try {
			obj = new JSONObject(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (obj != null) {
			try {
				JSONArray devices_arr = obj.getJSONArray("Data");
				int minLat = Integer.MAX_VALUE;
				int maxLat = Integer.MIN_VALUE;
				int minLon = Integer.MAX_VALUE;
				int maxLon = Integer.MIN_VALUE;

				for (int index = 0; index < devices_arr.length(); index++) {
					JSONObject dev = devices_arr.getJSONObject(index);
					Double dlat = Double.valueOf(dev.getString("lat"));
					Double dlon = Double.valueOf(dev.getString("lng"));
					int lat = (int) (dlat * 1E6);
					int lon = (int) (dlon * 1E6);
					maxLat = Math.max(lat, maxLat);
					minLat = Math.min(lat, minLat);
					maxLon = Math.max(lon, maxLon);
					minLon = Math.min(lon, minLon);
				}

				mMapController.zoomToSpan(Math.abs(maxLat - minLat), Math.abs(maxLon - minLon));
				mMapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/************************************************************************************
	 * Функция устанавливает текущее устройство и выводит его данные на экран
	 ************************************************************************************/	
	private void SetCurrentDevice(DeviceInfo device_info) {
		settings_editor.putString("pref_current_multiple_device", device_info.GetHideCode());
		settings_editor.commit();

		TextView viewer_device_user = (TextView) findViewById(R.id.viewer_device_user_text);
		viewer_device_user.setText(device_info.GetUsername());

		TextView viewer_device_model = (TextView) findViewById(R.id.viewer_device_model_text);
		viewer_device_model.setText(device_info.GetModel());

		TextView viewer_device_name = (TextView) findViewById(R.id.viewer_device_name_text);
		viewer_device_name.setText(device_info.GetDeviceName());
	}
	
	/************************************************************************************
	 * Функция ищет в списке сохраненных устройств устройство по его коду.
	 * 		next_previouse в зависимости от функции на вход устройство в списке может быть
	 * 		или следующее - next_previouse == 0 или предыдущее.
	 ************************************************************************************/
	private String FindDeviceByCode(String code, int next_previouse) {
		String new_code = "";
		String [] checked_arr = settings.getString("checked_items", "").split(";");
		for (int i = 0; i < checked_arr.length; i++) {
			if (checked_arr[i].equals(code)) {
				if (next_previouse == Constants.NEXT_CODE) {
					int check_next = i + 1;
					if (check_next > checked_arr.length - 1) {
						new_code = checked_arr[0];
					} else {
						new_code = checked_arr[i + 1];
					}
				} else if (next_previouse == Constants.PREVIOUSE_CODE) {					
					int check_next = i - 1;
					if (check_next < 0) {
						new_code = checked_arr[checked_arr.length - 1];
					} else {
						new_code = checked_arr[i - 1];
					}					
				}
			}
		}
		return new_code;
	}
	
	/************************************************************************************
	 * Функция в зависимости от next_previouse производит ативацию следующего или предыдущего
	 * 		устройства в списке
	 ************************************************************************************/	
	private void IterateDevices(int next_previouse) {
		String request = settings.getString("multiple_device_position", "");
		JSONObject obj = null;
		try {
			obj = new JSONObject(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (obj != null) {
			try {
				String code = settings.getString("pref_current_multiple_device", ""); // текущий выбранный код устройства из списка
				String new_code = FindDeviceByCode(code, next_previouse); //получаем код следующего или предыдущего устройства в списке
				if (!new_code.equals("")) {
					settings_editor.putString("pref_current_multiple_device", new_code);
					settings_editor.commit();

					JSONArray devices_arr = obj.getJSONArray("Data");
					GeoPoint dev_pnt = null;
					for (int index = 0; index < devices_arr.length(); index++) {
						JSONObject dev = devices_arr.getJSONObject(index);
						if (dev.getString("code").equals(new_code)) {

							Double lat = Double.valueOf(dev.getString("lat"));
							Double lon = Double.valueOf(dev.getString("lng"));
							dev_pnt = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
							break;
						}
					}

					// A checked device missing from the cached reply leaves the map centred on
					// latitude 0, longitude 0.
					if (dev_pnt == null) {
						dev_pnt = new GeoPoint(0, 0);
					}

					try {
						mMapController.setCenter(dev_pnt);
						mMapController.animateTo(dev_pnt);
						current_device = dev_pnt;
					} catch (NullPointerException e) {
					}

					String devices_text = settings.getString("pref_devices_list", "");
					try {
						String [] array = Commons.FindDeviceObject( devices_text, new_code ); // находим данные по коду
						
						TextView viewer_device_user = (TextView) findViewById(R.id.viewer_device_user_text);  // находим  элемент и вставляем данные
						viewer_device_user.setText(array[0]);

						TextView viewer_device_model = (TextView) findViewById(R.id.viewer_device_model_text);
						viewer_device_model.setText(array[1]);

						TextView viewer_device_name = (TextView) findViewById(R.id.viewer_device_name_text);
						viewer_device_name.setText(array[2]);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					DrawPathToDevice();
					if (myLocationoverlay != null) {
						// При выборе устройства из списка аннулируем слежение
						myLocationoverlay.disableFollowLocation();
					}
				}

			} catch (JSONException e) {

			}
		}
	}

	/************************************************************************************
	 * Функция находит в сохраненном прошлом ответе на запрос о позиции устройств текущее
	 ************************************************************************************/	
	private GeoPoint GetCurrentDevicePosition() {
		GeoPoint pnt = null;
		String request = settings.getString("multiple_device_position", "");
		JSONObject obj = null;
		try {
			obj = new JSONObject(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (obj != null) {
			try {
				Double lat, lon;
				JSONArray devices_arr = obj.getJSONArray("Data");

				String code = settings.getString("pref_current_multiple_device", ""); // текущий выбранный код устройства из списка
				for (int index = 0; index < devices_arr.length(); index++) {
					JSONObject dev = devices_arr.getJSONObject(index);
					if (dev.getString("code").equals(code)) {

						lat = Double.valueOf(dev.getString("lat"));
						lon = Double.valueOf(dev.getString("lng"));
						pnt = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
						return pnt;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pnt;
	}

	/**
	 * Hides the switch-off button; run from a Timer, so the view change goes through
	 * runOnUiThread.
	 */
	private class HideDelFindMeBtn extends TimerTask {
	    public void run() {
	    	runOnUiThread(new Runnable() {
				public void run() {
					del_find_me.setVisibility(View.GONE);
				}
			});  	    	    	
	    };
	}
	
	/**
	 * Hides the zoom controls after the delay set in the touch listener; clearing zoom_timer lets
	 * the next touch release schedule another hide.
	 */
	private class HideZoomControls extends TimerTask {
		private final Activity_Viewer activity;

		public HideZoomControls(Activity_Viewer activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			Log.v(Tag, "Timer Task enabled");
			runOnUiThread(new Runnable() {
				public void run() {
					zoom_timer = null;
					zoomControls.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Runs the HTTP request in the background and, on the UI thread, caches an "ok" reply, updates
	 * "select_limit", rebuilds the device markers and recentres on the current device.
	 */
	class TaskGetMultipleDevicesPosition extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return GetMultipleDevicesPosition();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String request) {
			super.onPostExecute(request);
			progress.setVisibility(View.GONE);
			update_data_text.setTextColor(Color.WHITE);
			// A null reply (no devices checked or a network error) only resets the progress
			// indicator.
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

				// Only a reply whose "result" is "ok" replaces the cache; any other reply clears
				// the markers and shows an error toast.
				if (res.equalsIgnoreCase("ok")) { // получили не пустую строку в ответ
					settings_editor.putString("multiple_device_position", request);
					settings_editor.commit();
					runOnUiThread(new Runnable() {
						public void run() {

							String request = settings.getString("multiple_device_position", "");
							JSONObject obj = null;
							try {
								obj = new JSONObject(request);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (obj != null) {
								try {
									// "cdev" from the reply becomes the selection limit used by
									// the multi-select dialog.
									String dev_limit = obj.getString("cdev");
									settings_editor.putInt("select_limit", Integer.valueOf(dev_limit));
									settings_editor.commit();
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									Double lat, lon;
									JSONArray devices_arr = obj.getJSONArray("Data");
									GeoPoint dev_pnt = null;
									my_overlay.Clear();

									String devices_text = settings.getString("pref_devices_list", "");
									
									for (int index = 0; index < devices_arr.length(); index++) {
										JSONObject dev = devices_arr.getJSONObject(index);
										lat = Double.valueOf(dev.getString("lat"));
										lon = Double.valueOf(dev.getString("lng"));
										// Marker colour follows "act": 1 green, 2 yellow, 3 or any
										// other number red; a non-numeric value keeps the default
										// 3.
										int icon_type = 3;
										try {
											icon_type = Integer.valueOf(dev.getString("act"));
										} catch (NumberFormatException e) {
										}

										Drawable drawable = getResources().getDrawable(R.drawable.sh_red);

										switch (icon_type) {
										case 1: {
											drawable = getResources().getDrawable(R.drawable.sh_green);
										}
											break;
										case 2: {
											drawable = getResources().getDrawable(R.drawable.sh_yellow);
										}
											break;
										case 3: {
											drawable = getResources().getDrawable(R.drawable.sh_red);
										}
											break;
										}

										dev_pnt = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
										// The marker title is the device name, or the model when
										// the name is empty.
										String [] array = Commons.FindDeviceObject( devices_text, dev.getString("code") ); // находим данные по коду											
										String title = "";
										
										try {
											title = array[2];
											if (title.equals("")) {
												title = array[1];
											}
										} catch (IndexOutOfBoundsException e) {
										}										
										final OverlayItem_Marker newItem = new OverlayItem_Marker(title,"", dev_pnt, dev.getString("code"));
										newItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
										newItem.setMarker(drawable);
										my_overlay.addOverlayItem(newItem);

									}

									
									// The current device's position is re-read from the reply just
									// cached, so the path and centring use fresh data.
									GeoPoint current_pos = GetCurrentDevicePosition(); // находим текущего устройства			
									if (current_pos != null) {									
										current_device = current_pos;
										DrawPathToDevice();									
										if (myLocationoverlay != null) {
											// The map recentres on the device only when the user's
											// own position is not being followed and centring on
											// the device has not been turned off.
											if (!myLocationoverlay.isFollowLocationEnabled()) {
												// При отсутствии слежения позиции пользователя центруем по позиции текущего устройства
												if (center_on_device) {
													try {
														mMapController.setCenter(current_pos);
														mMapController.animateTo(current_pos);
													} catch (NullPointerException e) {}	
												}																									
											}
										} else {
											// При отсутствии слежения позиции пользователя центруем по позиции текущего устройства
											if (center_on_device) {
												try {
													mMapController.setCenter(current_pos);
													mMapController.animateTo(current_pos);
												} catch (NullPointerException e) {}													
											}	
										}
										mMapView.invalidate();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					});

				} else { // в ответ получили пустую строку
					my_overlay.Clear();
					mMapView.invalidate();
					Commons.ShowToast(Activity_Viewer.this, getText(R.string.signalling_error_device_position).toString());
				}
			}
		}

	}

	/**
	 * Distance from the last own fix to end_pnt in km, rounded up to one decimal, e.g. 1234 m
	 * becomes 1.234 and then 1.3; without a fix the NullPointerException is swallowed and the text
	 * is left as it was.
	 */
	private void CalculateDistance(GeoPoint end_pnt) {
		if (myLocationoverlay != null) {
			float[] results = new float[1];
			try {
				Location.distanceBetween(myLocationoverlay.getLastFix().getLatitude(),
						myLocationoverlay.getLastFix().getLongitude(), end_pnt.getLatitudeE6() / 1E6, end_pnt.getLongitudeE6() / 1E6,
						results);
				BigDecimal bd = new BigDecimal(results[0] / 1000);
				bd = bd.setScale(1, RoundingMode.UP);
				float dist_in_km = bd.floatValue();
				text_distanse.setVisibility(View.VISIBLE);
				text_distanse.setText(getString(R.string.viewer_distance_title) + " " + String.valueOf(dist_in_km) + " " + getString(R.string.viewer_km));
			} catch (NullPointerException e) {
			}
		}
	}

	/************************************************************************************
	 * Функция рисует путь между местом пользователя и его устройством
	 * 		при этом вычисляется расстояние между этими точками
	 ************************************************************************************/
	private void DrawPathToDevice() {
		if (path_activated && mPathOverlay != null && myLocationoverlay != null && current_device != null) {
			Log.i(Tag, "DrawPathToDevice");
			mPathOverlay.clearPath();
			GeoPoint my_location = myLocationoverlay.getMyLocation();
			if (my_location != null) {
				mPathOverlay.addPoint(my_location);
			}
			mPathOverlay.addPoint(current_device);			
			CalculateDistance(current_device);
			myLocationoverlay.SetPath(true);
			mMapView.invalidate();
		}
	}

	/**
	 * Schedules only the first refresh, after the chosen interval; each UpdatePosition then
	 * schedules the next one, and any existing timer is cancelled so two chains do not run at
	 * once.
	 */
	private void StartTimer() {
		if (IsAutoUpdate()) {
			if (settings.getString("checked_items", "").equals("")) { // при пустом списке отмеченных устройств
				// таймер не запускаем
				return;
			}
			if (update_position_timer == null) {
				update_position_timer = new Timer();
			} else {
				update_position_timer.cancel();
				update_position_timer = new Timer();
			}
			String auto_update = settings.getString("pref_auto_update_position", "");
			int repeat_time = GetUpdateTime(auto_update);
			try {
				update_position_timer.schedule(new UpdatePosition(), repeat_time);
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Maps the stored interval label to milliseconds, e.g. "3 мин." gives 3 * 60 * 1000 = 180000;
	 * any other label gives 0.
	 */
	private int GetUpdateTime(String pref_value) {
		int res = 0;
		if (pref_value.equals("10 сек.")) {
			res = 10 * 1000;
		} else if (pref_value.equals("20 сек.")) {
			res = 20 * 1000;
		} else if (pref_value.equals("30 сек.")) {
			res = 30 * 1000;
		} else if (pref_value.equals("40 сек.")) {
			res = 40 * 1000;
		} else if (pref_value.equals("1 мин.")) {
			res = 1 * 60 * 1000;
		} else if (pref_value.equals("3 мин.")) {
			res = 3 * 60 * 1000;
		} else if (pref_value.equals("5 мин.")) {
			res = 5 * 60 * 1000;
		}

		return res;
	}

	/************************************************************************************
	 * parse preferences for auto update select. 
	 * Return true if selected is not the first item and is not empty 
	 ************************************************************************************/
	private boolean IsAutoUpdate() {
		boolean res = false;
		String[] update_times = getResources().getStringArray(R.array.update_time);
		String auto_update = settings.getString("pref_auto_update_position", "");
		if (!auto_update.equals("")) {
			if (!auto_update.equals(update_times[0])) {
				res = true;
			}
		}
		if (auto_update.equals("")) {
			try {
				settings_editor.putString("pref_auto_update_position", update_times[0]);
				settings_editor.commit();
			} catch (IndexOutOfBoundsException e) {

			}
		}

		return res;
	}

	/**
	 * Runs on the background thread: posts the login and the checked codes with 3000 ms connect
	 * and read timeouts and returns the body with its lines joined; returns null when nothing is
	 * checked, on an I/O error or when there is no body.
	 */
	private String GetMultipleDevicesPosition() {
		String answer = null;
		String code = settings.getString("checked_items", "");
		if (!code.equals("")) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);

			HttpClient client = new DefaultHttpClient(httpParameters);
			String postURL = "http://viewer-service.example/viewer_coos_m.php";

			HttpPost post = new HttpPost(postURL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("username", settings.getString("pref_login", "")));
			nameValuePairs.add(new BasicNameValuePair("code", code));

			try {
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				StringBuilder builder = new StringBuilder();
				HttpResponse response = client.execute(post);
				HttpEntity resEntity = response.getEntity();

				if (resEntity != null) {
					InputStream content = resEntity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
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
				// The connection manager is shut down on every path, since each call builds a new
				// client.
				client.getConnectionManager().shutdown();
			}
		}
		return answer;
	}

	/**
	 * Called through the delegate of Commons.TaskUpdateDevicesList; an "ok" reply is stored as the
	 * device list, the first device becomes current and the selection dialog is rebuilt over the
	 * new list.
	 */
	@Override
	public void processFinish(String request) {
		progress.setVisibility(View.GONE);
		if (request != null) {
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

			if (res.equalsIgnoreCase("ok")) { // получили не пустую строку в ответ
				settings_editor.putString("pref_devices_list", request);
				settings_editor.commit();
				if (devices != null) {
					devices.clear();
				}
				try {
					// Reparsed from the just-committed preference; if a JSONException is thrown,
					// devices keeps the cleared list.
					devices = Commons.ParseDevices(Activity_Viewer.this, settings.getString("pref_devices_list", ""), false);
					try {						
						SetCurrentDevice(devices.get(0));							
					} catch (IndexOutOfBoundsException e) {
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (devices == null) {
					devices = new ArrayList<DeviceInfo>();
				}
				
				try {
					// devices_alert is null until CreateDevicesList has run once; the
					// NullPointerException catch covers that case.
					if (devices_alert.isShowing()) {
						devices_alert.dismiss();
					}
				} catch (NullPointerException e) {
				}				
				
				CreateDevicesList(); // создаем список устройств на экране и заполняем его текущими устройствами
			} else {
				Commons.ShowToast(Activity_Viewer.this, getText(R.string.signalling_error_update_devices).toString());
			}
		}
	}

	/*******************************************************
	 * timer for requered update position
	 *******************************************************/
	private class UpdatePosition extends TimerTask {
		@Override
		public void run() {
			new TaskGetMultipleDevicesPosition().execute();
			runOnUiThread(new Runnable() {
				public void run() {
					Log.v(Tag, "Timer Update Position");

					String auto_update = settings.getString("pref_auto_update_position", "");
					int repeat_time = GetUpdateTime(auto_update);
					try {
						update_position_timer.schedule(new UpdatePosition(), repeat_time);
					} catch (NullPointerException e) {

					}
				}
			});
		}
	}

	/**
	 * Each "update_location" broadcast redraws the path so the line and distance follow the user's
	 * movement.
	 */
	BroadcastReceiver bcreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(Tag, "bcreceiver");
			if (intent.getAction().equals("update_location")) {
				DrawPathToDevice();
			}
		}
	};

	/**
	 * Filter for the broadcasts that bcreceiver handles; it is used when registering in onCreate
	 * and onResume.
	 */
	private IntentFilter intent_filter = new IntentFilter("update_location");
	public final Handler mHandler = new Handler();

	/**
	 * Runnable with the same effect as HideZoomControls: clears zoom_timer and hides the zoom
	 * controls.
	 */
	final Runnable close_zoom = new Runnable() {
		public void run() {
			zoom_timer = null;
			zoomControls.setVisibility(View.GONE);
		}
	};
}
