/*
 * Presents a home screen of four tiles, each an image button plus a text label that share one
 * click listener. The listener greys the label and starts the matching activity. onCreate picks
 * the portrait or landscape layout and opens the default shared preferences. It then runs the four
 * Init methods, which bind views and fill in two preferences when they are missing. Those methods
 * reassign the label fields each time the layout is set again. onResume turns every label back to
 * black, so grey only marks the tile just tapped while its activity is in front.
 */
package com.app.rtt.viewer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class Activity_Main extends Activity {
	protected static final String Tag = "RTTViewer_Activity_Main";
	private TextView text_signalling;
	private TextView text_viewer;
	private TextView text_info;	
	private TextView text_settings;
	/**
	 * settings reads and settings_editor writes the same default shared preferences; both are
	 * opened in onCreate before any Init method uses them.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;
					
	View.OnClickListener signalling_listener = new View.OnClickListener() {
		public void onClick(View v) {			
			
			text_signalling.setTextColor(Color.GRAY);						
						
			Intent intent = new Intent(Activity_Main.this, Activity_Signalling.class);				
			startActivity(intent);							
		}
	};	
		
	View.OnClickListener viewer_listener = new View.OnClickListener() {
		public void onClick(View v){
			
			text_viewer.setTextColor(Color.GRAY);					
			
			Intent intent = new Intent(Activity_Main.this, Activity_Viewer.class);				
			startActivity(intent);			
		}
	};
	
	View.OnClickListener info_listener = new View.OnClickListener() {
		public void onClick(View v) {			
			
			text_info.setTextColor(Color.GRAY);			
			
			Intent intent = new Intent(Activity_Main.this, Activity_Instruction.class);				
			startActivity(intent);								
		}
	};	
	
	View.OnClickListener settings_listener = new View.OnClickListener() {
		public void onClick(View v) {			
			
			text_settings.setTextColor(Color.GRAY);			
			
			Intent intent = new Intent(Activity_Main.this, Activity_Settings.class);				
			startActivity(intent);								
		}
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setContentView must run before the Init methods, since their findViewById calls search
		// the layout chosen here.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {			
			setContentView(R.layout.main_port);
		}

		//Проверяем не вошли ли в альбомном режиме
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {			
			setContentView(R.layout.main_land);
		}
		
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();	
		
		InitSignalling();
		InitViewer();
		InitInfo();
		InitSettings();		
	}
	
	private void InitSignalling()
	{
		ImageButton btn_signalling = (ImageButton) findViewById(R.id.btn_signalling);
		btn_signalling.setOnClickListener(signalling_listener);
		
		text_signalling = (TextView)findViewById(R.id.text_signalling);
		text_signalling.setTextColor(Color.BLACK);
		text_signalling.setOnClickListener(signalling_listener);		
		
		// getString falls back to empty, so a missing or empty alert type is replaced with Email;
		// commit writes synchronously before the screen continues.
		if (settings.getString("pref_signalling_alert_type", "").equals("")) {
			settings_editor.putString("pref_signalling_alert_type", "Email");
			settings_editor.commit();
		}
	}
	
	private void InitViewer()
	{
		ImageButton btn_viewer = (ImageButton) findViewById(R.id.btn_viewer);
		btn_viewer.setOnClickListener(viewer_listener);
		
		text_viewer = (TextView)findViewById(R.id.text_viewer);
		text_viewer.setTextColor(Color.BLACK);
		text_viewer.setOnClickListener(viewer_listener);		
		
		// The auto-update interval is filled in the same way: only an absent or empty value gets
		// the fixed default text.
		if (settings.getString("pref_auto_update_position", "").equals("")) {
			settings_editor.putString("pref_auto_update_position", "10 сек.");
			settings_editor.commit();
		}
	}
	
	private void InitInfo()
	{
		ImageButton btn_info = (ImageButton) findViewById(R.id.btn_info);
		btn_info.setOnClickListener(info_listener);
		
		text_info = (TextView)findViewById(R.id.text_info);
		text_info.setTextColor(Color.BLACK);
		text_info.setOnClickListener(info_listener);		
	}
	
	private void InitSettings()
	{
		ImageButton btn_settings = (ImageButton) findViewById(R.id.btn_settings);
		btn_settings.setOnClickListener(settings_listener);
		
		text_settings = (TextView)findViewById(R.id.text_settings);
		text_settings.setTextColor(Color.BLACK);
		text_settings.setOnClickListener(settings_listener);		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
        // Android calls this only when the activity is declared to handle the configuration change
        // itself; otherwise the activity is recreated and onCreate runs instead.
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == 
                       Configuration.ORIENTATION_LANDSCAPE) 
        {
            setContentView(R.layout.main_land);

        } else if (newConfig.orientation == 
                               Configuration.ORIENTATION_PORTRAIT) 
        {
            setContentView(R.layout.main_port);
        }
        
        // Swapping the layout creates new views, so all four Init methods must run again to rebind
        // listeners and refresh the label fields; the default values inside them are not written
        // again because the values now exist.
        InitSignalling();
        InitViewer();
        InitInfo();
        InitSettings();
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);		
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		Log.i(Tag, "onResume");				
		
		// Restores the colours greyed by the click listeners; these fields are set in onCreate,
		// which runs before the first onResume.
		text_signalling.setTextColor(Color.BLACK);
		text_viewer.setTextColor(Color.BLACK);
		text_info.setTextColor(Color.BLACK);		
		text_settings.setTextColor(Color.BLACK);
							
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(Tag, "onPause");
		super.onPause();
	}				
}
