/*
 * Shows the app's preference screen, keeps each preference's summary line in step with its value,
 * and clears saved device selections when the login changes. onCreate looks up six preferences,
 * sets their starting summaries and registers this activity as their change listener. Each lookup
 * sits in its own try block, so a missing key skips just that preference. onPreferenceChange then
 * updates summaries and compares a new login with the one read at startup.
 */
package com.app.rtt.viewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Activity_Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String Tag = "RttManager_Activity_Settings"; 
	/**
	 * Login as read in onCreate; null if none is stored, and not updated by later changes.
	 */
	private String old_username;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		old_username = "";
		
		EditTextPreference loginPreference = (EditTextPreference) findPreference("pref_login");
		try {		    
			loginPreference.setSummary(loginPreference.getText());	
			loginPreference.setOnPreferenceChangeListener(this);
			
			old_username = loginPreference.getText();
			
		} catch (NullPointerException e) {
		}
		
		EditTextPreference passwordPreference = (EditTextPreference) findPreference("pref_password");
		try {	    
			// The password summary is a fixed resource text, so the password itself never appears.
			passwordPreference.setSummary(getResources().getString(R.string.pref_passwd_summary));
			passwordPreference.setOnPreferenceChangeListener(this);		
			
		} catch (NullPointerException e) {
		}
		
		ListPreference listPreference = (ListPreference) findPreference("pref_auto_update_position");
		try {	    
			listPreference.setSummary(listPreference.getEntry());
			listPreference.setOnPreferenceChangeListener(this);		
			
		} catch (NullPointerException e) {
		}		
		
		CheckBoxPreference offlineMapPreference = (CheckBoxPreference) findPreference("pref_offline_map");
		
		try {
			offlineMapPreference.setOnPreferenceChangeListener(this);
			
		} catch (NullPointerException e) {
		}
		
		CheckBoxPreference screenPreference = (CheckBoxPreference) findPreference("pref_screen_on");
		
		try {
			screenPreference.setOnPreferenceChangeListener(this);
			
		} catch (NullPointerException e) {
		}
		
		ListPreference listPreferenceAlert = (ListPreference) findPreference("pref_signalling_alert_type");
		try {	    
			listPreferenceAlert.setSummary(listPreferenceAlert.getEntry());
			listPreferenceAlert.setOnPreferenceChangeListener(this);		
			
		} catch (NullPointerException e) {
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{		
		// Checkbox values arrive as Boolean and would fail the CharSequence cast, and the password
		// must stay hidden, so these three keys keep their summaries; for a list, the summary
		// becomes the new stored value rather than its entry label.
		if (!(preference.getKey().equals("pref_password") || preference.getKey().equals("pref_offline_map") || preference.getKey().equals("pref_screen_on")))
			preference.setSummary((CharSequence) newValue);
				
		if (preference.getKey().equals("pref_login")) 
		{
			try {
				// A null old_username throws here and the catch skips the clearing; otherwise any
				// different login empties the five device keys so that no selection from the
				// previous account remains.
				if (!old_username.equals(newValue))
				{										
					SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					settings_editor.putString("pref_current_devices", ""); //Clear current device
					settings_editor.putString("pref_current_multiple_device", ""); //Clear current multiple device
					settings_editor.putString("pref_devices_list", "");  //Clear devices list
					settings_editor.putString("pref_device_position", ""); //Clear devices position
					settings_editor.putString("multiple_device_position", ""); //Clear multiple device position
					settings_editor.commit();				
				}			
			} catch (NullPointerException e) {
			}
		}				
		 	
		// Returning true accepts every change, so each one is saved.
		return true;
	}
}
