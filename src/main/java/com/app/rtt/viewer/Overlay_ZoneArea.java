/*
 * Map overlay that outlines a zone as a red rectangle. addOverlay stores an OverlayItem_Zone and
 * calls populate so the base ItemizedOverlay sees it. draw uses only the first item's top-left and
 * bottom-right corners, converts them to screen pixels and strokes the rectangle, then lets the
 * base class draw the markers.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;

public class Overlay_ZoneArea extends ItemizedOverlay<OverlayItem_Zone>{

	protected static final String Tag = "Overlay_ZoneArea";
	
	private ArrayList<OverlayItem_Zone> mOverlays = new ArrayList<OverlayItem_Zone>();
	private Context context;

	
	public Overlay_ZoneArea(Drawable defaultMarker, Context context) {
		super(defaultMarker, new DefaultResourceProxyImpl(context));
		this.context = context;
	}
	
	public void addOverlay(OverlayItem_Zone overlay) {
		mOverlays.add(overlay);
		populate();
	}
	
	@Override
	protected OverlayItem_Zone createItem(int i){
		return mOverlays.get(i);
	}
	
	@Override
	public int size(){
		return mOverlays.size();
	}
	
	/**
	 * Always false, so the map never snaps to a zone item.
	 */
	@Override
	public boolean onSnapToItem(int x, int y, android.graphics.Point snapPoint, IMapView mapView){
		return false;
	}
	
	/**
	 * Reads index 0 directly, so at least one item must be added before the map draws, or get(0)
	 * throws IndexOutOfBoundsException; later items are not outlined.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow){
		if (!shadow){
			OverlayItem_Zone item  = mOverlays.get(0);
			GeoPoint top_left = item.GetTopLeft();
			GeoPoint right_bottom = item.GetRightBottom();
			
			DrawRectangle(mapView, canvas, Color.RED, false, top_left, right_bottom);
			
			super.draw(canvas, mapView, shadow);
		}
	}
	
	/**
	 * Strokes a 2 px anti-aliased outline between the two projected corners. is_dashed adds a 10
	 * px on, 15 px off dash pattern; draw passes false, so the outline is solid.
	 */
	private void DrawRectangle(MapView mapView, Canvas canvas, int color, boolean is_dashed, GeoPoint top_left, GeoPoint right_bottom){
		Point src_top_left	 = new Point();
		mapView.getProjection().toPixels(top_left, src_top_left);
		Point src_right_bottom = new Point();
		mapView.getProjection().toPixels(right_bottom, src_right_bottom);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);    
		if(is_dashed)
			paint.setPathEffect(new DashPathEffect(new float[] {10, 15}, 0)); // make them dashed    
		paint.setStrokeWidth(2);

		canvas.drawRect(src_top_left.x, src_top_left.y, src_right_bottom.x, src_right_bottom.y, paint);	
		
	}

}
