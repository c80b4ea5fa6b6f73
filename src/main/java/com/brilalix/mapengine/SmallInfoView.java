/*
 * Draws the info bar in rows of height unit. It shows a coloured box with a distance, large
 * right-aligned text that swaps to the heading while blinkOn is set, and info texts from GPSMate.
 * Outside mini mode it adds a blue position marker and the top and middle texts; in mini mode it
 * adds a compass and a strip with the current cache name. Mini mode means fullscreen with any
 * activeScreen except 3. Every value is read from GPSMate.instance and its tracking view at draw
 * time, so the bar changes only when it is redrawn.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

public class SmallInfoView extends View {
	/**
	 * Static, so it is shared by all instances; the two-argument constructor sets it to
	 * 16*aspectRatio. Row 1 runs from 0 to unit, row 2 from unit to 2*unit, and row 3 from 2*unit
	 * to 3*unit.
	 */
	private static int unit = 10;
	private Paint paint;
	private Rect rect;
	private HeadingArrow compass = new HeadingArrow();
	private float linePoints[];
	
	public SmallInfoView(Context context, AttributeSet attrs) {
		super(context,attrs);
		paint = new Paint();
		rect = new Rect();
		linePoints = new float[4];
		unit = (int)(16 * AppSettings.aspectRatio); 
	}

	public SmallInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		rect = new Rect();
		linePoints = new float[4];
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		boolean miniMode = false;
		// Mini mode means fullscreen with any activeScreen except 3.
		if( (AppSettings.fullscreenMode == true)&&(AppSettings.activeScreen != 3))
			miniMode = true;
		
		// 190 degrees lies outside the range of real longitudes, so the marker needs a last
		// position with any other longitude, plus activeScreen 1 and no mini mode.
		if((GPSMate.instance.trackingLayout.trackingView.mapRenderer.getLastPosition().longitude != GeoReference.degreesMinutesToInt( 190,0,0))&&(AppSettings.activeScreen == 1)&&(miniMode == false)) {
			paint.setStyle( Paint.Style.STROKE);
			paint.setStrokeWidth( 3);
			paint.setColor( Color.BLUE);
			// With unit 32 the centre is (8, 16) and the radius is 6.
			canvas.drawCircle( unit>>2, unit>>1, (unit>>2) - 2, paint);
		}
		// The distance box spans 50% to 70% of the width in row 2: with width 480 and unit 32 it
		// is left 240, right 336, top 32 and bottom 64.
		rect.left = getWidth()>>1;
		rect.right = getWidth()*7/10;
		rect.top = unit;
		rect.bottom = unit*2;
		paint.setStyle( Paint.Style.FILL);
		paint.setTextSize( unit * 0.9f);
		paint.setTextAlign( Paint.Align.CENTER);

		// Priority order is cache distance in mini mode, then route distance, then the first tour
		// recorder, then the planned tour. If none applies, no box is drawn.
		if( miniMode == true) {
			paint.setColor( Color.rgb( 0,160,0));
			canvas.drawRect( rect, paint);
			paint.setColor(Color.WHITE);
			// (left+right)>>1 centres the text in the box, since + binds tighter than >>; a
			// baseline of 1.85 unit keeps it inside row 2.
			canvas.drawText( CoordParser.formatDistance( "%.3f", GPSMate.instance.distanceToTarget), rect.left + rect.right >> 1, unit * 1.85f, paint);
		} else if (GPSMate.instance.routeTarget != null) {
			paint.setColor( Color.BLUE);
			canvas.drawRect( rect, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText( CoordParser.formatDistance( "%.3f", GPSMate.instance.routeDistance), rect.left + rect.right >> 1, unit * 1.85f, paint);			
		} else if( GPSMate.instance.tours.size() != 0) {
			// Only the first entry of tours is shown, and it is read as a TourRecorder.
			TourRecorder drec = (TourRecorder) GPSMate.instance.tours.get(0);
			paint.setColor( Color.RED);
			canvas.drawRect( rect, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText( CoordParser.formatDistance( "%.3f", drec.totalDistance), rect.left + rect.right >> 1, unit * 1.85f, paint);
		} else if( GPSMate.instance.activeTour != null) {
			// While planning, the box shows the distance of the points tapped so far.
			paint.setColor( Color.RED);
			canvas.drawRect( rect, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText( CoordParser.formatDistance( "%.3f", GPSMate.instance.trackDistance), rect.left + rect.right >> 1, unit * 1.85f, paint);
		}
		if( miniMode == true) {
			// Centred at a third of the width on the row 1/row 2 border; with unit 32 the radius
			// is 32*4/3 = 42.
			Point pt = new Point( getWidth()/3, unit);
			int radius = unit * 4/3;
			compass.draw( canvas, pt, radius, GPSMate.instance.relativeBearing - 90);
		}
		paint.setTextSize(unit*2);
		paint.setColor( Color.BLACK);
		paint.setTextAlign( Paint.Align.RIGHT);
		// While blinkOn is set, the degree sign is drawn right-aligned at the edge and the heading
		// 0.6 unit to its left, in smaller text.
		if( !AndroidTrackingView.blinkOn) {
			canvas.drawText( GPSMate.instance.largeInfoText, getWidth(), unit * 1.85f, paint);
		} else {
			paint.setTextSize( unit * 1.6f);
			canvas.drawText( "\u00b0", getWidth(), unit * 1.85f, paint);
			canvas.drawText( String.format( "%d", GPSMate.instance.trackingLayout.trackingView.heading), getWidth() - unit * 0.6f, unit * 1.85f, paint);
		}
		paint.setTextSize( unit * 0.9f);
		paint.setTextAlign( Paint.Align.LEFT);
		// The top text is in row 1, and the bottom text is always in row 2 at unit/2.
		if( miniMode == false)
			canvas.drawText( GPSMate.instance.topInfoText, unit>>1, unit * 0.85f, paint); 

		paint.setTextAlign( Paint.Align.LEFT);
		canvas.drawText( GPSMate.instance.bottomInfoText, unit>>1, unit * 1.85f, paint);
		if( miniMode == false)
			canvas.drawText( GPSMate.instance.middleInfoText, getWidth()/5, unit * 1.85f, paint); 
		// Mini mode alone reads currentCache.name here, so currentCache must be non-null whenever
		// mini mode is on.
		if( miniMode == true) {
			rect.left = 0;
			rect.right = getWidth();
			rect.top = 2 * unit;
			rect.bottom = 3 * unit;
			paint.setColor( Color.rgb(208, 205, 164));
			canvas.drawRect( rect, paint);
			paint.setColor( Color.BLACK);
			canvas.drawText( GPSMate.instance.currentCache.name, 0, unit * 2.85f, paint);
		}
		paint.setStrokeWidth( 1);
		paint.setColor( Color.BLACK);
		linePoints[0] = 0;
		// getHeight() - 1 keeps the one-pixel separator inside the view.
		linePoints[1] = linePoints[3] = getHeight() - 1;
        linePoints[2] = getWidth();
        canvas.drawLines(linePoints, 0, 4, paint);		

	}

    /**
     * Unless the parent fixes the height, it is 15 pixels per enabled bar: 30 with top and bottom,
     * 0 with neither. The width defaults to 320.
     */
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
    	final int width = 320;
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int wCalc = wSize;
        if (wmode == MeasureSpec.EXACTLY) {
            wCalc = wSize;
        } else {
        	wCalc = width;
            if (wmode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
            	wCalc = Math.min(wCalc, wSize);
            }
        }
        
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int hCalc = hSize;
        if (hmode == MeasureSpec.EXACTLY) {
            hCalc = hSize;
        } else {
        	hCalc = 0;
        	if( AppSettings.showInfoBarTop == true)
        		hCalc += 15;
        	if( AppSettings.showInfoBarBottom == true)
        		hCalc += 15;
            if (hmode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                hCalc = Math.min(hCalc, hSize);
            }
        }
        setMeasuredDimension(wCalc, hCalc);
    }
}
