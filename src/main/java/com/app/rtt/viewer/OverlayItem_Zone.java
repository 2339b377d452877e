package com.app.rtt.viewer;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Alert zone item: its point plus the top-left and right-bottom corners of the zone rectangle.
 */
public class OverlayItem_Zone extends OverlayItem{
	
	GeoPoint top_left;
	GeoPoint right_bottom;
	
	public OverlayItem_Zone(GeoPoint point, GeoPoint top_left, GeoPoint right_bottom) {
		super("", "", point);
		this.top_left = top_left;
		this.right_bottom = right_bottom;
	}
	
	public GeoPoint GetTopLeft(){
		return this.top_left;
	}
	
	public GeoPoint GetRightBottom(){
		return this.right_bottom;
	}

}
