/*
 * Compass screen that draws a heading arrow turned by GPSMate's relative bearing, plus the target
 * bearing or a placeholder. It also shows the height and distance differences to the target, laid
 * out for portrait or landscape. When a route and an active target exist, it copies the current
 * cache name into the layout's destination text. A RedrawTask is posted 250 ms after construction,
 * and onMeasure falls back to 320 by 480.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

public class GeoCacheView extends View
{
	/**
	 * Static, so all instances share one handler.
	 */
	static Handler handler = null;
	private Runnable refreshTask = new RedrawTask(this);
	private HeadingArrow compass = new HeadingArrow();
	private Paint paint;
	
	public GeoCacheView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setBackgroundColor(Color.rgb(192, 192, 192));
		paint = new Paint();

		if (handler == null)
			handler = new Handler();
		handler.postDelayed(refreshTask, 250);
	}

	public GeoCacheView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// The text is set only when the text view exists, the route tracker has entries and a
		// navigation target is active.
		if( GeoCacheViewLayout.instance.destinationText!=null && GPSMate.instance.routeTracker.entries.size()!=0 && AppState.getInstance().getActiveTarget()!=null )
			GeoCacheViewLayout.instance.destinationText.setText(GPSMate.instance.currentCache.name);
		
		// Portrait puts the centre at half width and 3/5 height, size 2/5 of the height: 480x800
		// gives (240,480) and 320. Landscape moves it right: 800x480 gives (600,192) and 240.
		Point center = new Point(getWidth() >> 1, getHeight() * 3 / 5);
		int size = getHeight() * 2 / 5;
		if( getWidth()>getHeight() )
		{
			center.x = getWidth() * 3 / 4;
			center.y = getHeight() * 2 / 5;
			size = getHeight() / 2;
		}
		
		// The arrow is turned by relativeBearing minus 90 degrees.
		compass.draw(canvas, center, size, GPSMate.instance.relativeBearing-90);
		paint.setTextSize(28 * AppSettings.aspectRatio);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// The bearing number is shown only in fullscreen mode, shifted down by half the text size;
		// otherwise the placeholder is drawn at the centre.
		if( AppSettings.fullscreenMode )
			canvas.drawText(String.format("%d\u00B0", GPSMate.instance.targetBearing), center.x, center.y+paint.getTextSize()/2, paint);
		else			
			canvas.drawText("---\u00B0", center.x, center.y, paint);
		paint.setTextSize(20 * AppSettings.aspectRatio);
		paint.setColor(Color.BLACK);
		// Without a target the height line is skipped. It sits 20 px times aspectRatio above the
		// distance line, which is 10 px above the bottom.
		if( GPSMate.instance.target!=null )
			canvas.drawText("\u0394h " + CoordParser.formatAltitude((GPSMate.instance.target.elevation-GPSMate.currentPosition.elevation)/100), center.x, this.getHeight()-10-20*AppSettings.aspectRatio, paint);
		canvas.drawText("\u0394d " + CoordParser.formatDistance("%.3fuu", (double) GPSMate.instance.distanceToTarget), center.x, this.getHeight()-10, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Extract the mode and size from the supplied measure specifications.
		int intrinsicWidth = 320;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int width;
		if (widthMode == MeasureSpec.EXACTLY)
		{
			width = widthSize; // Fixed size view, adjust size to fit.
		} else if (widthMode == MeasureSpec.AT_MOST)
		{
			// No bigger than the specified size or the intrinsic width,
			// whichever is smaller.
			width = Math.min(intrinsicWidth, widthSize);
		} else
		{
			// MeasureSpec.UNSPECIFIED - use the intrinsic width.
			width = intrinsicWidth;
		}

		// And do the same for the height.
		int intrinsicHeight = 480;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int height;
		if (heightMode == MeasureSpec.EXACTLY)
		{
			// Fixed size view
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST)
		{
			// Example: AT_MOST 600 gives 480, while AT_MOST 300 gives 300; width follows the same
			// rule with 320.
			height = Math.min(intrinsicHeight, heightSize);
		} else
		{
			height = intrinsicHeight;
		}

		setMeasuredDimension(width, height);
	}
}
