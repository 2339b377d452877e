/*
 * Shows a list of help topics from the instruction preference screen and opens the chosen topic's
 * layout in a dialog styled with the device-default light theme. onCreate may open one topic at
 * once when the launching intent carries extras with a where_from code, and it records in
 * is_bundle whether extras were present. CreateHelp's cancel listener reads that flag to decide
 * whether backing out closes only the dialog or the whole activity. Each of the four topic entries
 * in the list opens its dialog through CreateHelp.
 */
package com.app.rtt.viewer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

public class Activity_Instruction extends PreferenceActivity {
	protected static final String Tag = "RTTViewer_Activity_Instruction";	
	/**
	 * True when the launching intent had extras; each help dialog's cancel handler reads it later.
	 */
	private boolean is_bundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.instruction);
			
	    is_bundle = false;
	    
	    //проверка на запуск из вне
	    try{
	    	is_bundle = true;
	    	// When the intent has no extras, getExtras returns null and getInt below throws, so
	    	// the catch resets is_bundle to false; any extras at all leave it true, even if no
	    	// help dialog is opened.
	    	Bundle b = getIntent().getExtras();   
	    	int where_from = b.getInt("where_from");
	    	if (where_from == Constants.SIGNALLING)
	    		CreateHelp(R.layout.signalling_help, getString(R.string.signalling_help_dlg_title));    	
	    	else if (where_from == Constants.VIEWER)    	
	    		CreateHelp(R.layout.viewer_help, getString(R.string.viewer_help_dlg_title));    	
	    	
	    }catch(NullPointerException e)
	    {
	    	is_bundle = false;
	    }	
	    	
	    Preference instr_signalling=findPreference("instr_signalling");	    
	    instr_signalling.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				CreateHelp(R.layout.signalling_help, getString(R.string.signalling_help_dlg_title));
				return true;
			}
		});
	    
	    Preference instr_viewer=findPreference("instr_viewer");	    
	    instr_viewer.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				
				CreateHelp(R.layout.viewer_help, getString(R.string.viewer_help_dlg_title));
				return true;				
			}
		});
	    
	    Preference instr_offline_map=findPreference("instr_offline_map");	    
	    instr_offline_map.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				
				CreateHelp(R.layout.offline_map_help, getString(R.string.offlinemap_help_dlg_title));
				return true;				
			}
		});
	    
	    Preference instr_about=findPreference("instr_about");	    
	    instr_about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				
				CreateHelp(R.layout.about_help, getString(R.string.about));
				return true;				
			}
		});
	}
	
	/*Create help dialog*/
	private void CreateHelp(int category, String title)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View Instruction = inflater.inflate(category, null, false);
		
		final Dialog text_dialog;
		
		// The device-default light theme gives the dialog its look; the title and inflated layout
		// are set on it below.
		text_dialog =new Dialog (this, android.R.style.Theme_DeviceDefault_Light);		
		    
		text_dialog.setTitle(title);				                	 
		text_dialog.setContentView(Instruction);
		text_dialog.setCancelable(true);		
		// Only the back key cancels; a touch outside the content is ignored.
		text_dialog.setCanceledOnTouchOutside(false);
		text_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{			
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				// With extras present, cancelling any dialog ends the activity and returns to the
				// caller, even a dialog opened from the list.
				if (is_bundle)	
					finish();
				else
					text_dialog.dismiss();
			}
		});
		
		text_dialog.show();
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
	public void onResume()
	{
		Log.i(Tag, "onResume");
		super.onResume();
	}

	@Override
	public void onPause()
	{
		Log.i(Tag, "onPause");
		super.onPause();
	}		
}
