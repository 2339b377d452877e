/*
 * An osmdroid overlay item that also carries a device code, which Overlay_DevicePoint uses to find
 * the tapped device's position and name.
 */
package com.app.rtt.viewer;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class OverlayItem_Marker extends OverlayItem{
	
	String hide_code;
	
	public OverlayItem_Marker(String aTitle, String aSnippet, GeoPoint point, String hide_code) {
		super(aTitle, aSnippet, point);
		this.hide_code = hide_code;
	}
	
	public String GetHideCode(){
		return this.hide_code;
	}

}
