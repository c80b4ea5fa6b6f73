/*
 * Map layer placed by a calibration: transform converts between coordinates and layer pixels. The
 * viewWidth by viewHeight pixel rectangle is projected onto the screen to judge visibility.
 * scaleAt measures the layer's overlap with the visible area, and updateFromView, isVisibleAtScale
 * and containsPoint treat its zero result as outside. updateZoom derives order from the
 * calibration, and getSlot turns a camera scale into an offset from order or rejects it.
 * updateBounds must run after transform and size are set, because scaleAt clips against the bounds
 * it fills.
 */
package com.brilalix.mapengine;

import android.graphics.Point;
import android.graphics.Rect;

import com.brilalix.gpsmates.GPSMate;

public class MapOverlay extends Overlay {
	
	public GeoReference transform;

	/**
	 * Only the first entry and the length are read: the maximum index is order times 8 and the
	 * minimum is order divided by 6, minus 1.
	 */
	public static final short[] scaleSteps = {8, 4, 2, 1, 2, 4};
	
	/** layer size in pixels */
	public int viewWidth;
	public int viewHeight;
	
	Object tag = null;
	
	/** start of display period, 0 = no limit  */
	int startTime = 0;
	/** end of display period, 0 = no limit  */
	int endTime = 0;

	int cacheStamp = 0;

	int markerIndex = 0;
	
	boolean dirty = false;
	public boolean isOverlay = false;
	
	private Point[] corners;

	Rect tmpRect;
	
	/**
	 * Default constructor
	 */
	public MapOverlay(){
		mode = 0;

		corners = new Point[3];
		corners[0] = new Point();
		corners[1] = new Point();
		corners[2] = new Point();
		
		tmpRect = new Rect();
		
		description = com.android.vending.licensing.p.c();
	 					
		transform = new AffineCalibration();
		
		new AffineCalibration();
		corners[0].x = -1000000000;
		corners[1].x = -1000000000;
		corners[2].x = -1000000000;
	}
	
	/**
	 * Get the size of the part of the layer that overlaps the current view
	 * @param view
	 * @param camera
	 * @param scale
	 * @param realTime
	 * @return overlap size, 0 if the layer is outside the view
	 */
	@Override
	public double scaleAt(MapController view, MapCamera camera, int scale, boolean realTime){
		// get realtime latitude and longitude values from view
		int metersPerDegreeLl = 0;
		int centerLongitude = 0;
		int centerLatitude = 0;
		// Real-time mode centres the test on the GPS fix, otherwise on the camera target.
		if( realTime ) {
			centerLongitude = camera.gpsLongitude;
			centerLatitude = camera.gpsLatitude;
		}
		else {
			centerLongitude = camera.targetLongitude;
			centerLatitude = camera.targetLatitude;
		}

		// The horizontal divisor is 279 times the cosine term of the latitude. It equals the
		// vertical divisor 279 at latitude 0 and shrinks as the cosine falls, widening the
		// east-west extent. The int cast truncates it.
		metersPerDegreeLl = (int) (279.0 *Math.cos(centerLatitude/1745329.2519943295));

		// layers need a reference point to see if the layer overlaps with the current view
		TrackPoint transformPos = new TrackPoint();	
		transformPos.longitude = centerLongitude; 
		transformPos.latitude = centerLatitude;
		// The centre goes to UTM and then through transform into layer pixels; mapToScreen uses
		// that point to place the corners (0,0) and (viewWidth, viewHeight).
		UtmCoordinate utm = new UtmCoordinate();
		utm.setLatLon(transformPos.latitude, transformPos.longitude);
		transformPos.easting = utm.getEasting();
		transformPos.northing = utm.getNorthing();
		transformPos.zoneNumber = (short) utm.getZoneNumber();
		transformPos.bandLetter = (short) utm.getBandLetter() ;
		Point transformPos2 =  transform.toPoint(transformPos);
		
		Point[] ap = new Point[2];
		ap[0] = new Point(); ap[1] = new Point();
		ap[0].y = 0; ap[0].x = 0;
		ap[1].x = viewWidth; ap[1].y = viewHeight;
		ap[0] = view.mapToScreen(ap[0],this, false, 0, transformPos2);
		ap[1] = view.mapToScreen(ap[1],this, false, 0, transformPos2);
		// is overlay inside current scope
		boolean isInside = true;
		
		// horizontal extent of the view
		double temp = view.baseWidth / 2; temp *= scale;
		temp /= metersPerDegreeLl;
		// Each side extends half the base size times scale over the divisor, e.g. half width 240,
		// scale 279 and divisor 279 give 240 either way.
		int minX = centerLongitude - (int) temp;
		int maxX = centerLongitude + (int) temp;
		
		// vertical extent of the view
		temp = view.baseHeight / 2; temp *= scale;
		temp /= 279;
		int minY = centerLatitude - (int) temp;
		int maxY = centerLatitude + (int) temp;
		
		if (ap[0].x > view.baseWidth || ap[1].x < 0) {
			isInside = false;
		}
		if (ap[0].y < 0 || ap[1].y > view.baseHeight) {
			isInside = false;
		}
		
		double scale2 = 1;
		double result = 0;
		scale2 = 1;
		result = 1;

		// The four cases are exhaustive and clip [left, right] to [minX, maxX]. For example, minX
		// 100, maxX 200, left 150 and right 250 take the second case: 200 - 150 = 50. Top and
		// bottom are clipped the same way.
		if( isInside ) {			
			// layer overlaps current view, calculate overlapping part
			if( bounds.left > minX && bounds.right < maxX ) {
				scale2 = bounds.right - bounds.left;
			}
			else if( bounds.left > minX && bounds.right >= maxX ) {
				scale2 = maxX - bounds.left;
			}
			else if( bounds.left <= minX && bounds.right < maxX ) {
				scale2 = bounds.right - minX;
			}
			else if( bounds.left <= minX && bounds.right >= maxX ) {
				scale2 = maxX - minX;
			}
			
			if( bounds.top > minY && bounds.bottom < maxY ) {
				result = bounds.bottom - bounds.top;
			}
			else if( bounds.top > minY && bounds.bottom >= maxY ) {
				result = maxY - bounds.top;
			}
			else if( bounds.top <= minY && bounds.bottom < maxY ) {
				result = bounds.bottom - minY;
			}
			else if( bounds.top <= minY && bounds.bottom >= maxY ) {
				result = maxY - minY;
			}
			
			int metersPerDegreeLatitude = (int) (279.0 * Math.cos(centerLatitude/1745329.2519943295));
			
			// Clipped height and width are each scaled by their divisor term, divided by scale and
			// multiplied together.
			result = result * 279.0 / scale * (scale2 * metersPerDegreeLatitude / scale);
		}
		else {
			result = 0.0;
		}
		
		return result;
	}
	
	
	/**
	 * For order 4400 the maximum is 35200 and the minimum is 4400 / 6 - 1 = 732.
	 */
	public int getMaxIndex(){
		return order * scaleSteps[0];
	}
	
	public int getMinIndex(){
		return order / scaleSteps.length - 1;
	}
	
	@Override
	public int getSlot(int mapIdx){
		// Outside that range the slot is Integer.MIN_VALUE, which updateFromView reads as out of
		// range. Inside, it is the offset from order, e.g. 5000 with order 4400 gives 600.
		if( mapIdx < getMinIndex() || mapIdx > getMaxIndex() )
			 return Integer.MIN_VALUE;
			 
		return	mapIdx - order;
	}
	
	
	/**
	 * Add view.
	 */
	@Override
	public void addView(MapController c){
		super.addView(c);
	}

	@Override
	public void draw(MapController view, Rect clipping){
	}
	
	/** move view to the layer if requested and update the layer's state in the view */
	 public final void updateFromView(MapController view, boolean update) {
		 double visibleSize = 0x0;
		// update view position
		if( update ) {
				// order is passed as the scale. A zero result moves the camera target and centre
				// to the first calibration point, so one must exist; activation below then follows
				// only camera.scale.
				visibleSize = scaleAt(view,view.camera,order,view.isTracking());
				
				if( visibleSize == 0 ) {
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.setLockMode(0);
					// position outside view, set view to first control point
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.targetLongitude = transform.points.get(0).lonMicro;
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.targetLatitude = transform.points.get(0).latMicro;
					
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLongitude = transform.points.get(0).lonMicro;
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLatitude = transform.points.get(0).latMicro;
				}
		}
		
		// are we in range?
		if( getSlot(view.camera.scale) == Integer.MIN_VALUE ) {
			GPSMate.instance.trackingLayout.trackingView.mapRenderer.activateLayer(this, false);
		}
		else {
			GPSMate.instance.trackingLayout.trackingView.mapRenderer.activateLayer(this, true);
		}
		GPSMate.instance.trackingLayout.trackingView.mapRenderer.updateViewBounds();
	 }
	
	public boolean isVisibleAtScale(MapController view, int order2) {
		boolean isInside = true;
		Point[] ap = new Point[2];
		Point[] bounds = new Point[2];
		bounds[0] = new Point(0,0); 
		bounds[1] = new Point(viewWidth,viewHeight);
		
		// layers need a reference point to see if the layer overlaps with the current view
		TrackPoint transformPos = new TrackPoint();	
		// Unlike scaleAt, this uses the camera centre when not tracking and projects at order2. A
		// corner exactly on the right or bottom edge counts as outside.
		if( scaleAt(view,view.camera,order2,view.isTracking()) == 0 ) {
			return false;
		}
		else {
			UtmCoordinate utm = new UtmCoordinate();

			if( view.isTracking() ) {
				transformPos.longitude = view.camera.gpsLongitude; 
				transformPos.latitude = view.camera.gpsLatitude;
			}
			else {
				transformPos.longitude = view.camera.centerLongitude;
				transformPos.latitude = view.camera.centerLatitude;
			}
			utm.setLatLon(transformPos.latitude, transformPos.longitude);
			transformPos.easting = utm.getEasting();
			transformPos.northing = utm.getNorthing();
			transformPos.zoneNumber = (short) utm.getZoneNumber();
			transformPos.bandLetter = (short) utm.getBandLetter() ;
			
			Point transformPos2 =  transform.toPoint(transformPos);
			
			ap[0] = view.mapToScreen(bounds[0],this, false, order2, transformPos2);
			ap[1] = view.mapToScreen(bounds[1],this, false, order2, transformPos2);
		}
		
		
		if (ap[0].x >= view.baseWidth || ap[1].x < 0) {
			isInside = false;
		}
		if (ap[1].y >= view.baseHeight || ap[0].y < 0) {
			isInside = false;
		}
		
		return isInside;
	}
	
	public boolean containsPoint(MapController view,Point p) {
		boolean isInside = true;
		Point[] ap = new Point[2];
		Point[] bounds = new Point[2];
		bounds[0] = new Point(0,0); 
		bounds[1] = new Point(viewWidth,viewHeight);
		
		// layers need a reference point to see if the layer overlaps with the current view
		TrackPoint transformPos = new TrackPoint();	
		// The reference point here is always the camera centre, even while tracking.
		if( scaleAt(view,view.camera,view.camera.scale,view.isTracking()) == 0 ) {
			return false;
		}
		else {
			UtmCoordinate utm = new UtmCoordinate();
			transformPos.longitude = view.camera.centerLongitude;
			transformPos.latitude = view.camera.centerLatitude;
			utm.setLatLon(transformPos.latitude, transformPos.longitude);
			transformPos.easting = utm.getEasting();
			transformPos.northing = utm.getNorthing();
			transformPos.zoneNumber = (short) utm.getZoneNumber();
			transformPos.bandLetter = (short) utm.getBandLetter() ;
			Point transformPos2 =  transform.toPoint(transformPos);

			ap[0] = view.mapToScreen(bounds[0],this, false, 0, transformPos2);
			ap[1] = view.mapToScreen(bounds[1],this, false, 0, transformPos2);
		}
		
		
		// The mapped first corner must have the larger y: a point is inside only when ap[0].x <=
		// p.x <= ap[1].x and ap[1].y <= p.y <= ap[0].y.
		if (p.x < ap[0].x || p.x > ap[1].x) {
			isInside = false;
		}
		if (p.y > ap[0].y || p.y < ap[1].y) {
			isInside = false;
		}
		
		return isInside;
	}
	
	@Override
	public void setLabel(String l){
		super.setLabel(l);
	}
	
	
	@Override
	public boolean removeView(MapController view){
		return super.removeView(view);
	}
	
	public final void refresh(MapController view){
		updateFromView(view, true);
	}

	public final void updateZoom(){
		TrackPoint latlon = new TrackPoint();	
		// The scale is truncated before the multiply by 4400, so 2.7 gives 8800.
		order = (int) transform.scaleAt(0);
		order *= 44;
		order *= 100;
		
		Point[] fp = new Point[2];
		fp[0] = new Point(); fp[1] = new Point();
		latlon.longitude = transform.points.get(0).lonMicro;
		latlon.latitude = transform.points.get(0).latMicro;
		
		fp[0] = transform.toPoint(latlon,false);
		latlon.latitude -= GeoReference.degreesMinutesToInt( 0.0F, 10.0F, 0.0F );
		fp[1] = transform.toPoint(latlon,false);
		
		Math.atan2( (double)(fp[0].x - fp[1].x),(double)(fp[0].y - fp[1].y));
	}

	public void updateBounds() {
		Point p = new Point();
		TrackPoint t = new TrackPoint();
		
		p.x = 0; p.y = 0;
		
		// Pixel (0,0) gives left and top, and (viewWidth, viewHeight) gives right and bottom.
		t = transform.toCoord(p);
		
		bounds.left = t.longitude;
		bounds.top = t.latitude;
		
		p.x = viewWidth; p.y = viewHeight;
		t = transform.toCoord(p);
		
		bounds.right = t.longitude;
		bounds.bottom = t.latitude;
	}
	
	/** testing if layer should be visible now */
	public final boolean isActive() {
		// A limit of 0 disables its check. Both limits are inclusive, so the layer is active when
		// startTime <= now <= endTime, in TimeUtil.now seconds.
		if(startTime != 0) {
			// layer is not active before its start time
			if(TimeUtil.now() < startTime) {
				return false;
			}
		}
		if(endTime != 0) {
			// layer should not be visible after its end time
			if(endTime < TimeUtil.now()) {
				return false;
			}
		}
		return true;
	}
}
