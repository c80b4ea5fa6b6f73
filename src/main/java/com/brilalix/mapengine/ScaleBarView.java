/*
 * Draws a map scale bar of alternating black and white segments, with the distance label and the
 * zoom level each centred in its own segment. onDraw takes the scale at the camera's centre
 * latitude from the active layer's transform, or from the map projection when there is no layer.
 * CoordParser.formatScaleBar then gives a segment length in pixels and fills the label text. When
 * three times that length differs from preferredWidth, the view stores it and requests layout, and
 * onMeasure uses it unless the parent fixes the width.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

public class ScaleBarView extends View {

	/**
	 * Source of the camera scale, centre latitude, layer and baseWidth; while it is null, onDraw
	 * draws nothing.
	 */
	public MapController mapRenderer;
	private Paint paint;
	private Rect rect;
	/**
	 * Starts at 400, then follows barLength*3 from the latest draw.
	 */
	private int preferredWidth;
	
	public ScaleBarView( Context context){
		super(context);
		preferredWidth = 400;
		paint = new Paint();
		rect = new Rect();
	}
	
	public ScaleBarView( Context context, AttributeSet attrs){
		super(context,attrs);
		preferredWidth = 400;
		paint = new Paint();
		rect = new Rect();
        // mapRenderer is set only when the map view already exists at inflation. Otherwise onDraw draws
        // nothing.
        if (GPSMate.instance.trackingLayout != null && GPSMate.instance.trackingLayout.trackingView != null)
            this.mapRenderer = GPSMate.instance.trackingLayout.trackingView.mapRenderer;
	}

	protected void onDraw( Canvas canvas){
		super.onDraw(canvas);
    	if( mapRenderer != null) {
	        StringBuffer str = new StringBuffer( 10);

	        // Bar height and text size; onMeasure uses the same 8*aspectRatio as the view height.
	        int h2 = (int)(8 * AppSettings.aspectRatio);
            float groundLength;
            // With an active layer, its transform and order are used; otherwise the projection and
            // groundScale are used.
            if( mapRenderer.getActiveLayer() != null)
                groundLength = (float) mapRenderer.getActiveLayer().transform.scaleAt( mapRenderer.camera.centerLatitude) * 70.86614f * mapRenderer.camera.scale / mapRenderer.getActiveLayer().order;
            else
                groundLength = (float) mapRenderer.projection.scaleAt( mapRenderer.camera.centerLatitude) * 70.86614f * mapRenderer.camera.scale / mapRenderer.groundScale;
	        // The returned value is the pixel length of one segment; str receives the label text
	        // drawn below.
	        int barLength = CoordParser.formatScaleBar(groundLength, str);

	        paint.setStyle( Paint.Style.FILL);
	        paint.setTextSize( h2);
	        
		
            rect.top = 0;
	        rect.bottom = h2;
            // Three segments are drawn only when they fit in baseWidth with room to spare: with
            // baseWidth 480, a segment of 100 gives three (300), and a segment of 200 gives two.
            if (mapRenderer.baseWidth > barLength * 3) {
            	rect.left = 0;
            	rect.right = rect.left + barLength*3;
            	paint.setColor(Color.WHITE);
	            canvas.drawRect( rect, paint);

		        paint.setColor( Color.BLACK);
		        paint.setTextAlign(Paint.Align.CENTER);
		        // + binds tighter than >>, so x is (left+right)/2. The rect still spans all three
		        // segments here, so the distance label is centred on the middle white segment.
		        canvas.drawText( str.toString(), rect.left + rect.right >> 1, rect.bottom - h2/6, paint);
            	
            	// The first segment turns black and carries the zoom level in white.
            	rect.right = rect.left + barLength;
    	        canvas.drawRect( rect, paint);
    	        paint.setColor( Color.WHITE);
                canvas.drawText( Integer.valueOf(MercatorProjection.scaleToZoom(mapRenderer.camera.scale)).toString(), rect.left + rect.right >> 1, rect.bottom - h2/6, paint);
            	
            	// The third segment is black, so only the middle one stays white.
            	rect.left = rect.left + barLength*2;
            	rect.right = rect.left + barLength;
            	paint.setColor(Color.BLACK);
    	        canvas.drawRect( rect, paint);
            } else {
            	// Two-segment layout: the first segment stays white with the black distance label,
            	// and the second is black with the white zoom level.
            	rect.left = 0;
            	rect.right = rect.left + barLength*2;
            	paint.setColor(Color.WHITE);
	            canvas.drawRect( rect, paint);

            	rect.right = rect.left + barLength;
            	paint.setColor(Color.BLACK);
            	paint.setTextAlign(Paint.Align.CENTER);
	            canvas.drawText( str.toString(), rect.left + rect.right >> 1, rect.bottom - h2/6, paint);

	            rect.left = rect.left + barLength*1;
            	rect.right = rect.left + barLength;
            	canvas.drawRect( rect, paint);
    	        paint.setColor( Color.WHITE);
                canvas.drawText( Integer.valueOf(MercatorProjection.scaleToZoom(mapRenderer.camera.scale)).toString(), rect.left + rect.right >> 1, rect.bottom - h2/6, paint);
            }
            // Stores three segments' width even in the two-segment layout, and requests layout
            // only on a change, so an unchanged scale does not cause a relayout on every draw.
            if( preferredWidth != barLength*3) {
                preferredWidth = barLength*3;
            	requestLayout();
            }
		}
	}

    /**
     * Width is preferredWidth unless the parent gives EXACTLY, capped under AT_MOST; height
     * follows the same rule with 8*aspectRatio.
     */
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
    	// width: maximum preferred width
    	int h2 = 0;
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int wCalc = wSize;
        if (wmode == MeasureSpec.EXACTLY) {
            wCalc = wSize;
        } else {
            wCalc = preferredWidth;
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
            h2 = (int)(8 * AppSettings.aspectRatio);
        	hCalc = h2;
            if (hmode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                hCalc = Math.min(hCalc, hSize);
            }
        }
        setMeasuredDimension(wCalc, hCalc);
    }

}
