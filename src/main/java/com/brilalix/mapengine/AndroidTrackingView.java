/*
 * Map view that keeps the rendered map in an offscreen bitmap and copies it to the screen on each
 * draw. The buffer is redrawn only when the camera or render state of its MapController changes. A
 * touch either pans the map or drags a pointer position, and a release can record a waypoint into
 * GPSMate's active tour; d-pad keys nudge the map. The static updateBlinkAndTracking drives a
 * shared blink phase, screen rotation, a dialog countdown and the tour timers. In heading-up mode
 * onDraw sets the rotation matrix that onTouchEvent later uses to turn pan deltas.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.licensing.n;
import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.ThirdParties;
import com.brilalix.locmate.R;

public class AndroidTrackingView extends View implements GestureDetector.OnGestureListener
{
	/**
	 * Renderer that points back at this view through trackingView.
	 */
	public MapController mapRenderer;
	public Handler handler = null;
	private GestureDetector gestureDetector;
	private Runnable redrawTask;
	/**
	 * Set from outside to ask for a single updateViewBounds call in the next onDraw, which clears
	 * it.
	 */
	public boolean needsRedraw = false;
	/**
	 * Drawn centred on the pointer position; its size also sets the touch areas for dragging and
	 * for clearing the pointer.
	 */
	private Bitmap posMarker;
	/**
	 * Drawn with its bottom-right corner on the renderer's default position.
	 */
	private Bitmap foundMarker;
	private Matrix rotationMatrix = new Matrix();
	/**
	 * Pivot of the heading-up turn: the GPS point on screen, or the view centre when that point
	 * lies outside the view.
	 */
	private Point targetPoint = new Point();
	private Paint paint = new Paint();
	private Bitmap bitmapBuffer = null;
	private Canvas canvasBuffer;
	/**
	 * Camera centre and scale at the last buffer redraw; a change in any of them forces the next
	 * one.
	 */
	private int lastX = 0, lastY = 0, lastZ = 0;
	private boolean lastSuspended = false;
	/**
	 * While true, onDraw leaves the renderer's needsRedraw set, so the second frame redraws the
	 * buffer too.
	 */
	private boolean firstDraw = true;
	public float[] sensorValues;
	public int heading;
	/**
	 * Screen point of GPSMate.currentPosition from the latest onDraw; the position ring is drawn
	 * there.
	 */
	private Point screenPoint;
	
	public RouteMarker routeMarker;
	
	/**
	 * Pixels a finger must move along one axis before a touch counts as a pan or a drag.
	 */
	private static int tapSlop = 15;
	static Point sharedPoint = new Point();

	public AndroidTrackingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Focus lets onKeyDown receive the d-pad and search keys.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setBackgroundColor(Color.rgb(192, 192, 192));
		// Unlike the three-argument constructor, this one also sets up gestures, the marker
		// bitmaps and the refresh task.
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setOnDoubleTapListener(new DoubleTapListener(this));
		sensorValues = new float[3];
		mapRenderer = new MapController(AppState.getInstance());
		mapRenderer.dirty = true;
		mapRenderer.trackingView = this;
		posMarker = BitmapFactory.decodeResource(GPSMate.instance.getApplicationContext().getResources(), R.drawable.posmarker);
		foundMarker = BitmapFactory.decodeResource(GPSMate.instance.getApplicationContext().getResources(), R.drawable.foundmarker);

	    /**
	     *    Use a Handler to periodically update the map.
	     */
	    if( handler == null )
	      handler = new Handler();
	    if( redrawTask == null )
	      redrawTask = new TrackingRefresher(this);
	    // The first refresh is posted one second after construction.
	    handler.postDelayed(redrawTask, 1000);
	    
	    mapRenderer.setFollowEnabled(true);
	}

	public AndroidTrackingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setBackgroundColor(Color.rgb(192, 192, 192));
		
		sensorValues = new float[3];
		mapRenderer = new MapController(AppState.getInstance());
		mapRenderer.dirty = true;
		mapRenderer.trackingView = this;
	}
	

	
	/**
	 * Static, so all views share one blink phase; SmallInfoView shows its main value or the
	 * heading by it.
	 */
	static boolean blinkOn = false;
	private static boolean lastBlinkState = false;
	
	// Updates the blink state and, whenever it changes, the rotation and the timers
	public static void updateBlinkAndTracking() 
	{
		// Bit 10 of the clock flips every 1024 ms: at 1500 ms blinkOn is true and at 2100 ms it is
		// false. The block below runs only on a flip.
		blinkOn = (System.currentTimeMillis()&1024)==0 ? false : true ; 
		if( blinkOn != lastBlinkState ) 
		{
			lastBlinkState = blinkOn;
			// getOrientation gives quarter turns, so 0 to 3 becomes 0 to 270 degrees; below Eclair
			// the result is shifted by 180.
			GPSMate.instance.screenRotation=GPSMate.display.getOrientation()*90;
			if (Integer.parseInt(Build.VERSION.SDK) < android.os.Build.VERSION_CODES.ECLAIR)
					GPSMate.instance.screenRotation=GPSMate.instance.screenRotation-180;
			
			// The positive check keeps the countdown from going below zero, so the action fires
			// once, on the flip that takes it from 1 to 0.
			if( GPSMate.dialogCountdown>0 && --GPSMate.dialogCountdown==0 )
			{
				if( AppSettings.liveServer )
				{
					Intent intent;
					AppSettings.keepLocationOnPause=1;
					intent = new Intent(GPSMate.instance,ThirdParties.class);
					GPSMate.instance.startActivityForResult(intent, 13);
				}
				else 
					GPSMate.instance.showDialog(20);
			}
			
			// Timers run only while tours exist. While lastTimerTick is 0 the first tick only sets
			// the start, so no gap is counted.
			if( GPSMate.instance.tours.size()!=0 ) 
			{
				if( GPSMate.instance.lastTimerTick!=0 )
				{
					// Moving time grows only while precision is at least 20; elapsed and total
					// time always grow by the same interval.
					if( GPSMate.currentPosition.precision>=20 )
						GPSMate.instance.movingTime+=(TimeUtil.now()-GPSMate.instance.lastTimerTick);
					GPSMate.instance.elapsedTime+=(TimeUtil.now()-GPSMate.instance.lastTimerTick);
					GPSMate.instance.totalTime+=(TimeUtil.now()-GPSMate.instance.lastTimerTick);
				}
				GPSMate.instance.lastTimerTick=TimeUtil.now();
			}
			GPSMate.instance.trackingLayout.trackingView.invalidate();
		}
	}
	
	/**
	 * Appends the current pointer position to the recording track and adds the distance to it. A
	 * lastWaypoint index of -1 means there is no previous point, so no distance is added for the
	 * first one.
	 */
	private void recordWaypoint()
	{
		GPSMate.instance.activeTour.appendPoint(false, 0, mapRenderer.getLastPosition());
		if( GPSMate.instance.lastWaypoint.index!=-1 )
			GPSMate.instance.trackDistance+=CoordParser.distanceMeters(GPSMate.instance.lastWaypoint, mapRenderer.getLastPosition());
		// Copying makes this point the start of the next distance segment.
		GPSMate.instance.lastWaypoint.copyFrom(mapRenderer.getLastPosition());
		GPSMate.instance.smallInfoView.invalidate();
	}

	private static boolean dragging = false;
	private static boolean firstMove = true;
	private static Point touchDownPoint = new Point();
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Events the detector consumes, such as a fling (onFling returns true), skip the handling
		// below, so their release neither records a point nor moves the pointer.
		if (gestureDetector.onTouchEvent(event))
			mapRenderer.suspended = false;
		else
		{
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// These drag statics are shared by all instances; each touch starts as neither
				// drag nor pan.
				dragging = false;
				mapRenderer.suspended = false;
				firstMove = true;
				touchDownPoint.x = (int) x;
				touchDownPoint.y = (int) y;
				break;

			case MotionEvent.ACTION_MOVE:
				if( AppSettings.screenLocked )
					break;
				// dx is start minus finger and dy is finger minus start, the signs panBy receives.
				int dx = touchDownPoint.x - (int) x;
				int dy = (int) y - touchDownPoint.y;
				// Until a pan or drag has begun, small moves are ignored. After a down at
				// (100,100), a move to (110,108) does nothing, while a move to (116,100) starts
				// one.
				if (mapRenderer.suspended || dragging || Math.abs(dx) >= tapSlop || Math.abs(dy) >= tapSlop)
				{
					Point screenp = mapRenderer.screenToMapPoint(mapRenderer.getLastPosition());
					// Since && binds before ||, a drag in progress continues wherever the finger
					// goes. A new drag needs no pan in progress, a set pointer and a start inside
					// the posMarker box centred on the pointer.
					if( !mapRenderer.suspended && mapRenderer.getLastPosition()!=null && mapRenderer.getLastPosition().longitude!=GeoReference.degreesMinutesToInt(190, 0, 0) &&
				          touchDownPoint.x >= screenp.x-posMarker.getWidth()/2 &&
				          touchDownPoint.x <= screenp.x+posMarker.getWidth()/2 &&
				          touchDownPoint.y >= screenp.y-posMarker.getHeight()/2 &&
				          touchDownPoint.y <= screenp.y+posMarker.getHeight()/2 ||
				          dragging )
					{
						// updateDisplay runs once per drag, on its first move.
						if( firstMove )
							GPSMate.instance.updateDisplay(0,true);
						firstMove = false;
						dragging = true;
						Point p = new Point();
						// The pointer gets the finger position shifted up and left by half the
						// marker size.
						p.x = (int) x-posMarker.getWidth()/2;
						p.y = (int) y-posMarker.getHeight()/2;
						mapRenderer.setPointerPosition(p);
						GPSMate.instance.showPosition(mapRenderer.getLastPosition().longitude,mapRenderer.getLastPosition().latitude);
						mapRenderer.setFollowing(true, false);
					}
					else
					{
						// Once suspended is set, later moves keep panning without the slop check
						// until the finger lifts.
						mapRenderer.suspended = true;
						// With heading up the canvas is rotated, so the pan delta is turned by the
						// matrix set in onDraw. This keeps the pan following the finger.
						if (AppSettings.headingUp)
						{
							float[] out = new float[2];
							float[] in =
							{ dx, dy };
							rotationMatrix.mapPoints(out, in);
							dx = (int) out[0];
							dy = (int) out[1];
						}
						mapRenderer.panBy(dx, dy);
					}
					// Moving the start point makes each delta relative to the previous event, not
					// to the first down.
					touchDownPoint.x = (int) x;
					touchDownPoint.y = (int) y;
				}
				break;
			case MotionEvent.ACTION_UP:
				// The point is updated before the lock check, so it holds the release position
				// even on a locked screen.
				touchDownPoint.x = (int) x;
				touchDownPoint.y = (int) y;
				if( AppSettings.screenLocked )
					break;
				// Lifting after a pan only ends it; no point is recorded.
				if( mapRenderer.suspended )
				{
					dragging = false;
					mapRenderer.suspended = false;
					mapRenderer.requestRedraw();
				}
				else if( mapRenderer.getLastPosition() != null )
				{
			          Point screenp = mapRenderer.screenToMapPoint(mapRenderer.getLastPosition());
			          
					  // The hit box is a square, half the marker height on a side, at the marker's
					  // top right. For a 40x40 marker at (200,300) it spans x 200 to 220 and y 280
					  // to 300.
					  if (touchDownPoint.x >= screenp.x + posMarker.getWidth() / 2 - posMarker.getHeight() / 2
								&& touchDownPoint.x <= screenp.x + posMarker.getWidth() / 2
								&& touchDownPoint.y >= screenp.y - posMarker.getHeight() / 2 && touchDownPoint.y <= screenp.y)
					  {
						  dragging = false;
						  if (GPSMate.instance.activeTour != null)
						  {
							  recordWaypoint();
						  }
						  // Writing the 190-degree longitude hides the pointer marker, so the next
						  // tap sets a new pointer without recording the cleared one.
						  mapRenderer.getLastPosition().longitude = GeoReference.degreesMinutesToInt(190, 0, 0);
						  GPSMate.instance.showPosition(MapConfig.getInstance().longitude, MapConfig.getInstance().latitude);
						  mapRenderer.setFollowEnabled(true);
					  }
					  else
					  {
						  // Plain tap: a set previous pointer is recorded first, then the pointer
						  // moves to the tap point without the half-marker shift used while
						  // dragging.
						  if (!dragging) 
						  {
								if (GPSMate.instance.activeTour != null && mapRenderer.getLastPosition().longitude != GeoReference.degreesMinutesToInt(190, 0, 0))
								{
									recordWaypoint();
									mapRenderer.requestRedraw();
								}
								mapRenderer.setPointerPosition(touchDownPoint);
								GPSMate.instance.showPosition(mapRenderer.getLastPosition().longitude,mapRenderer.getLastPosition().latitude);
					      }
						  
					      GPSMate.instance.showPosition(mapRenderer.getLastPosition().longitude,mapRenderer.getLastPosition().latitude);
					      GPSMate.instance.updateDisplay(0, true);
					      // Both taps and finished drags reach here and request the elevation of
					      // the new pointer position.
					      PlaceSearch.fetchElevationAsync(mapRenderer.getLastPosition(), true);
					}
				}
				  
				// Every unlocked release ends any drag or pan and asks for a redraw, including
				// after the hit-box branch.
				dragging = false;
				mapRenderer.suspended = false;
				mapRenderer.requestRedraw();
				this.postInvalidate();
				break;

			}
		}
		// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
		// coming to this view.
		return true;
	}


	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning false leaves ACTION_DOWN to the start-of-touch handling in onTouchEvent.
		return false;
	}

	
	/**
	 * Nothing is needed here: onDraw compares the buffer with the view size and rebuilds it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	}

	@Override
	public void onDraw(Canvas canvas)
	{		
		super.onDraw(canvas);
		
		if( this.bitmapBuffer==null || this.bitmapBuffer.getWidth()!=this.getWidth() || this.bitmapBuffer.getHeight()!=this.getHeight() )
		{
			// The new buffer starts grey like the background, and requestRedraw makes the map
			// render into it this frame.
			bitmapBuffer = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.RGB_565);
			bitmapBuffer.eraseColor(Color.rgb(192, 192, 192));
			canvasBuffer = new Canvas(bitmapBuffer);
			this.mapRenderer.requestRedraw();
		}

		screenPoint = mapRenderer.screenToMapPoint(GPSMate.currentPosition);
		targetPoint.x = screenPoint.x;
		targetPoint.y = screenPoint.y;
		if (AppSettings.headingUp)
		{
			if (screenPoint.x < 0 || screenPoint.x > getWidth() || screenPoint.y < 0 || screenPoint.y > getHeight())
			{
				// For example, a 480x800 view pivots at (240,400).
				targetPoint.x = getWidth() >> 1;
				targetPoint.y = getHeight() >> 1;
			}
			if (sensorValues != null)
			{
				// This turns everything drawn afterwards, including the buffer copy and the
				// markers; the buffer itself is rendered unturned.
				canvas.rotate(-heading, targetPoint.x, targetPoint.y);
				rotationMatrix.reset();
				// The mapping that onTouchEvent uses to turn pan deltas with heading up. Its x delta
				// has the opposite sign of the finger's, so the turn is -heading.
				rotationMatrix.setRotate(-heading);
			}
		}

		Rect clipArea = new Rect();
		clipArea.left = 0;
		clipArea.top = 0;
		clipArea.right = canvas.getWidth();
		clipArea.bottom = canvas.getHeight();

		mapRenderer.baseWidth = this.getWidth();
		mapRenderer.baseHeight = this.getHeight();
		mapRenderer.updateProgressBar();
		
		if( this.needsRedraw )
		{
			mapRenderer.updateViewBounds();			
			this.needsRedraw = false;
		}

		// Redraw the map buffer only when the camera or the render state has changed
		if (this.mapRenderer.camera.centerLongitude != lastX || this.mapRenderer.camera.centerLatitude != lastY || this.mapRenderer.camera.scale != lastZ
				|| this.mapRenderer.needsRedraw || (lastSuspended && !this.mapRenderer.suspended) || this.mapRenderer.displayMode != 0)
		{
			// A pan changes the centre and so redraws the buffer, while an unchanged frame only
			// recopies the old bitmap. A nonzero displayMode redraws every frame, as does the
			// frame in which suspended goes from true to false.
			lastX = this.mapRenderer.camera.centerLongitude;
			lastY = this.mapRenderer.camera.centerLatitude;
			lastZ = this.mapRenderer.camera.scale;

			if (!firstDraw)
				this.mapRenderer.needsRedraw = false;

			lastSuspended = this.mapRenderer.suspended;

			// Clearing first means that while rendering is suspended the buffer stays plain grey
			// until message 5 resumes it.
			bitmapBuffer.eraseColor(Color.rgb(192, 192, 192));
			this.mapRenderer.canvas = canvasBuffer;
			try
			{
				if( !GPSMate.renderingSuspended )
					this.mapRenderer.draw(clipArea);
			} catch (Exception ex)
			{
				// A render failure opens dialog 3, and the rest of onDraw still runs.
				GPSMate.instance.showDialog(3);
			}
		}
		
		canvas.drawBitmap(bitmapBuffer, 0, 0, paint);
		
		if (GPSMate.instance.target != null)
		{
			// The target mark is a circle with an X, with a radius of 8 px times aspectRatio.
			int radius = (int) (8 * AppSettings.aspectRatio);
			Point p = mapRenderer.screenToMapPoint(GPSMate.instance.target);
			paint.setColor(Color.rgb(0, 128, 0));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * AppSettings.aspectRatio);
			canvas.drawCircle(p.x, p.y, radius, paint);
			float[] points =
			{ p.x - radius, p.y - radius, p.x + radius, p.y + radius };
			// drawLines reads 4 floats, which is one line, so the two calls draw the two
			// diagonals, the second after swapping the x ends.
			canvas.drawLines(points, 0, 4, paint);
			points[0] = p.x + radius;
			points[2] = p.x - radius;
			canvas.drawLines(points, 0, 4, paint);
		}

		// Positions holding the 190-degree longitude are not drawn; this class treats that value
		// as unset.
		if ( mapRenderer.getDefaultPosition().longitude != GeoReference.degreesMinutesToInt(190, 0, 0))
		{
			Point p = mapRenderer.screenToMapPoint(mapRenderer.getDefaultPosition());
			if (AppSettings.headingUp)
			{
				// The canvas is already turned by -heading and this matrix turns by +heading, so
				// the angles cancel and the bitmap stays upright on screen.
				Matrix posmarkerMatrix = new Matrix();
				posmarkerMatrix.reset();
				posmarkerMatrix.postTranslate(p.x, p.y);
				posmarkerMatrix.postRotate(heading, getWidth() >> 1, getHeight() >> 1);
				posmarkerMatrix.postTranslate(-foundMarker.getWidth(), -foundMarker.getHeight());

				canvas.drawBitmap(foundMarker, posmarkerMatrix, paint);
			} else
				canvas.drawBitmap(foundMarker, p.x - foundMarker.getWidth(), p.y - foundMarker.getHeight(), paint);
		}

		// Same unset check and upright drawing as above, but this marker is centred on its point.
		if( mapRenderer.getLastPosition().longitude != GeoReference.degreesMinutesToInt(190, 0, 0))
		{
			Point p = mapRenderer.screenToMapPoint(mapRenderer.getLastPosition());
			if (AppSettings.headingUp)
			{
				Matrix posmarkerMatrix = new Matrix();
				posmarkerMatrix.reset();
				posmarkerMatrix.postTranslate(p.x, p.y);
				posmarkerMatrix.postRotate(heading, getWidth() >> 1, getHeight() >> 1);
				posmarkerMatrix.postTranslate(-posMarker.getWidth() / 2, -posMarker.getHeight() / 2);

				canvas.drawBitmap(posMarker, posmarkerMatrix, paint);
			} else
				canvas.drawBitmap(posMarker, p.x - posMarker.getWidth() / 2, p.y - posMarker.getHeight() / 2, paint);
		}

		// This paint colour follows blinkOn; the indicator call below takes its own colour, red or
		// yellow by blinkOn while autoCenter is on and black otherwise.
		if (blinkOn)
			paint.setColor(Color.YELLOW);
		else
			paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	
		// Up to speed 30 the arc starts from the compass heading, and above it from the GPS
		// bearing. Heading 0 gives 90, and bearing 90 gives 360.
		int startAngle = 90 - heading;
		if( MapConfig.getInstance().speed > 30 )
			startAngle = (int) (450 - MapConfig.getInstance().bearing);
		
		// 36% of speed, clamped to 60..160. For example, 300 gives 108, and 100 gives 36,
		// which is raised to 60.
		int ringWidth = 36*MapConfig.getInstance().speed/100;
		if( ringWidth<60 )
			ringWidth = 60;
		if( ringWidth>160 )
			ringWidth = 160;

	
		// Draw position indicator
		n.a(canvas, screenPoint, (int) (ringWidth*AppSettings.aspectRatio), startAngle , AppSettings.autoCenter?(blinkOn?Color.RED:Color.YELLOW):Color.BLACK );
		
		// From now on, needsRedraw is cleared after each buffer redraw.
		firstDraw = false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			// Each d-pad key moves the map by 2 through dragBy; search opens dialog 2, and other
			// keys go to View.
			mapRenderer.dragBy(0, 2);
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			mapRenderer.dragBy(0, -2);
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			mapRenderer.dragBy(2, 0);
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			mapRenderer.dragBy(-2, 0);
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			GPSMate.instance.showDialog(2);
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{

		// Returning false leaves scrolling to the move handling in onTouchEvent.
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{

		// A single tap is not consumed, so its release still reaches the tap handling in
		// onTouchEvent.
		return false;
	}
}
