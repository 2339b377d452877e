/*
 * Shows the user's position through osmdroid's MyLocationNewOverlay. While SetPath(true) is in
 * effect, every location fix also sends a broadcast whose action is Constants.UPDATE_LOCATION.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class Overlay_MyLocation extends MyLocationNewOverlay{
	
	private final static String Tag = "RTTViewer_Overlay_MyLocation";
	private Context context;
	private boolean is_path = false;

	public Overlay_MyLocation(Context context, MapView mapView, GpsMyLocationProvider imlp) {
		super(context, imlp, mapView);
		this.context = context;
	}
	
	@Override
    public synchronized void onLocationChanged(Location location, IMyLocationProvider source) {
		super.onLocationChanged(location, source);		
		// is_path starts false, so nothing is broadcast until SetPath(true); the base update runs
		// first, so the overlay's own position is current before receivers hear of it.
		if (is_path){
			final Intent intent = new Intent(Constants.UPDATE_LOCATION);
			context.sendBroadcast(intent);
		}
	}
	
	public void SetPath(boolean state){
		this.is_path = state;		
	}

}
