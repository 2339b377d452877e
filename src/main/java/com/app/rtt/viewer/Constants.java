/*
 * Holds keys for the default SharedPreferences and small integer codes shared across the viewer.
 * UPDATE_LOCATION is also the broadcast action sent by Overlay_MyLocation. CHECKED_ITEMS holds
 * ";"-joined device codes read by ParseDevices, and SELECT_LIMIT receives the server's "cdev"
 * count.
 */
package com.app.rtt.viewer;

public interface Constants {
	//SharedPreferences Keys
	public final static String UPDATE_LOCATION = "update_location";
	public final static String CHECKED_ITEMS = "checked_items";
	public final static String LOGIN = "pref_login";
	public final static String PASSWORD = "pref_password";
	public final static String AUTO_UPDATE_POSITION = "pref_auto_update_position";
	public final static String SCREEN_ON = "pref_screen_on";
	public final static String DEVICE_POSITION = "pref_device_position";
	public final static String MULTIPLE_DEVICES_POSITION = "multiple_device_position";
	public final static String CURRENT_DEVICE = "pref_current_devices";
	public final static String CURRENT_MULTIPLE_DEVICE = "pref_current_multiple_device";
	public final static String DEVICES_LIST = "pref_devices_list";
	public final static String SELECT_LIMIT = "select_limit";
    public final static String SIGNALLING_ALERT_TYPE = "pref_signalling_alert_type"; 
    public final static String OFFLINE_MAP = "pref_offline_map";
	
	//Select Devices Codes
	public final static int PREVIOUSE_CODE = 1;
	public final static int NEXT_CODE = 0;
	
	//Select Devices Types
	public final static int TYPE_ONE = 0;
	/**
	 * TYPE_ONE and TYPE_MULTIPLE are the values passed to Overlay_DevicePoint.SetTag to choose
	 * which stored position JSON its tap handler reads.
	 */
	public final static int TYPE_MULTIPLE = 1;
	
	//Signalling Types
	public final static int SIGNALLING = 0;
	public final static int VIEWER = 1;
}
