/*
 * Draws the selected tour's profile as a filled area, an optional speed line, grid lines and
 * x-axis labels, stretched horizontally by zoomWidth/1600. On the first draw with a tour, onDraw
 * allocates cachedBitmap, doubling zoomWidth (which narrows the bitmap) until allocation succeeds
 * or 1600 is reached. It then builds graphData, closes its primary path into an area and calls
 * renderToBitmap, which scales the paths, derives gridStep and valueStep and calls drawGraph.
 * Later draws only copy the bitmap. graphData and gridStep are public and read by ProfileViewMain
 * for its axis labels, and onMeasure makes the view wider as zoomWidth grows so the parent
 * HorizontalScrollView can scroll it.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.locmate.R;

public class ProfileViewGraph extends View {

	/**
	 * Pixel spacing between horizontal grid lines, pixelHeight / stepSize, set in renderToBitmap;
	 * ProfileViewMain puts its labels on the same lines, and 0 stops both grid loops.
	 */
	public int gridStep;
	/**
	 * Data distance or time between vertical ticks, rounded by CoordParser.niceNumber so that
	 * about zoomWidth*4/100 ticks span the whole tour.
	 */
	private int valueStep;
	private float []gridPoints;

    /**
     * Null until the first draw with a selected tour; after that onDraw only copies it to the
     * canvas.
     */
    public Bitmap cachedBitmap;

    private Path fillPath = new Path();
    private Path strokePath = new Path();
    private Paint paint;
    /**
     * 1600 means scale 1 in x: the paths are scaled by zoomWidth/1600 and onMeasure multiplies the
     * view width by zoomWidth/100.
     */
    public int zoomWidth = 1600;
    private Matrix matrix = new Matrix();
    
    /**
     * Built lazily in onDraw and never rebuilt while it is non-null.
     */
    public ProfileGraphRenderer graphData;
    public ProfileViewLayout profileLayout; // parent
    
	public ProfileViewGraph (Context context, AttributeSet attrs) {
		super (context, attrs);
		setBackgroundColor( Color.rgb( 255, 255, 255));
		
		paint = new Paint();
		gridPoints = new float[16];
		for (int i = 0; i <= 7; i++) {
			gridPoints[i*2] = i*100;
			gridPoints[i*2+1] = i*50; 
		}
		
		zoomWidth = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance).getInt("data_profzoom", 1600);
	}

	public ProfileViewGraph (Context context, AttributeSet attrs,  int defStyle) {
		super(context,attrs,defStyle);
		paint = new Paint();
	}

	/**
	 * Needs fillPath, strokePath, gridStep and valueStep from renderToBitmap. The paths already
	 * carry the x0/y0 shift from the matrix, so only the grid and labels add x0 and y0 here.
	 */
	private void drawGraph(Canvas canvas, int x0, int y0) {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(Color.LTGRAY);
		
		canvas.drawPath(fillPath, paint);
		if (AppSettings.profileShowSpeed == true) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.BLACK);
			canvas.drawPath(strokePath, paint);
		}
		
		float[] linePoints = new float[4];
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		// Steps up from the bottom edge: pixelHeight 200 with gridStep 50 gives lines at 200, 150,
		// 100, 50 and 0, each as wide as the bitmap, getWidth()*1600/zoomWidth.
		for (int y = graphData.pixelHeight; (y >= 0) && (gridStep != 0); y -= gridStep) {
			linePoints[0] = 0 + x0;
            linePoints[1] = y + y0;
            linePoints[3] = y + y0;
            linePoints[2] = getWidth() * 1600 / zoomWidth + x0;
            canvas.drawLines(linePoints, paint);
		}
		
		paint.setTextSize( 9 * AppSettings.aspectRatio);
		linePoints[1] = 0 + y0;
		linePoints[3] = graphData.pixelHeight + 8 + y0;
		// Draws zoomWidth*4/100 ticks, 64 at 1600. Each tick's x turns valueStep*i into pixels
		// through distancePerPixel, then applies the zoom factor.
		for( int i = 0; i < zoomWidth*4/100; i ++){
			linePoints[0] = linePoints[2] = (int)(valueStep*i/graphData.distancePerPixel * zoomWidth / 1600.0) + x0;
			canvas.drawLines(linePoints, paint);
			// The alignment stays in paint between iterations: only the first label is
			// left-aligned so it stays inside the left edge, the middle labels are centred and the
			// last is right-aligned.
			if( i == 0){
				paint.setTextAlign( Paint.Align.LEFT);
			} else if( i == 1){
				paint.setTextAlign( Paint.Align.CENTER);
			} else if( i == zoomWidth*4/100 - 1){
				paint.setTextAlign( Paint.Align.RIGHT);
			}
			if( AppSettings.profileTimeAxis == false){
				canvas.drawText(CoordParser.formatDistance("%.2f", valueStep*i), linePoints[0], linePoints[3] + 9 * AppSettings.aspectRatio, paint);				
			} else {
				// Adds 30 to the axis value before it is split into hour and minute.
				int time = (valueStep*i) + 30;
				// Unless time from start is chosen, the labels are offset by graphData.baseValue
				// instead of counting from zero.
				if( AppSettings.profileTimeFromStart == false)
					time += graphData.baseValue;
				DateTimeFields cal = TimeUtil.toDateTime(time); 
				canvas.drawText( String.format( "%02d:%02d\0", cal.hour, cal.minute), linePoints[0], linePoints[3] + 9 * AppSettings.aspectRatio, paint);				
			}
		}
	}

	/**
	 * gridStep and valueStep must be computed before drawGraph, which reads both. The bitmap is
	 * cleared to white first because every call redraws the whole graph.
	 */
	public final void renderToBitmap(Bitmap bitmap, int x0, int y0) {
		matrix.reset();
		// The translation is applied after the scale, so x0 and y0 are not stretched; zoomWidth
		// 800 halves every x coordinate.
		matrix.preScale(zoomWidth/1600.f, 1);
		if( x0 != 0 || y0 != 0)
			matrix.postTranslate(x0, y0);
        graphData.primaryPath.transform(matrix, fillPath);
        graphData.secondaryPath.transform(matrix, strokePath);
        // Integer division: pixelHeight 200 with stepSize 5 gives 40, and a pixelHeight below
        // stepSize gives 0, which turns off the horizontal grid and ProfileViewMain's labels.
        gridStep = graphData.pixelHeight / graphData.stepSize;
		if( AppSettings.profileTimeAxis == false){
	        // The target spacing is the total over the tick count: a total of 12000 at zoomWidth
	        // 1600 gives 12000/64 = 187.5 before niceNumber rounds it.
	        valueStep = (int) CoordParser.niceNumber((float) graphData.totalDistance / (zoomWidth*4/100.f));
		} else {
	        valueStep = (int) CoordParser.niceNumber(graphData.totalTime / (zoomWidth*4/100.f));
		}
        bitmap.eraseColor(Color.WHITE);
        drawGraph(new Canvas(bitmap), x0, y0);
	}
	
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        // With no selected tour, the else branch draws a centred two-line hint instead.
        if (AppState.getInstance().getSelectedTour() != null) {
            if (cachedBitmap == null) {
            	// Halved first so that the loop's first pass tries the stored zoomWidth. For
            	// example, 400 tries 400, then 800, then 1600, and the bitmap width halves each
            	// time.
            	zoomWidth = zoomWidth / 2;
            	do {
            		zoomWidth = zoomWidth * 2;
	                try {
	                    // RGB_565 takes two bytes per pixel. OutOfMemoryError is caught along with
	                    // exceptions, so a failed allocation just leaves the bitmap null for the
	                    // next pass.
	                    cachedBitmap = Bitmap.createBitmap(getWidth() * 1600 / zoomWidth, getHeight(), Bitmap.Config.RGB_565);
	                } catch(Exception | OutOfMemoryError e){
	                	cachedBitmap = null;
	                }
            	} while( cachedBitmap == null && zoomWidth < 1600);

            	// With no bitmap even at 1600 nothing is drawn; the next draw tries again.
            	if (cachedBitmap == null)
            		return;
            	cachedBitmap.eraseColor(Color.WHITE);
            }
            if (graphData == null) {
                graphData = new ProfileGraphRenderer(this);
                graphData.readAll();
                // The bottom-right and bottom-left corners close the primary path down to the
                // bottom edge, so FILL paints the area under the profile.
                graphData.primaryPath.lineTo((float) graphData.pixelWidth, (float) graphData.pixelHeight);
                graphData.primaryPath.lineTo(0.0F, (float) graphData.pixelHeight);
                graphData.primaryPath.close();
                renderToBitmap(cachedBitmap, 0, 0);

                // Restores the saved scroll position once the content exists, then invalidates the
                // label view so it draws with the new graphData and gridStep.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);
				int posx = prefs.getInt("data_profxpos", 0);
				profileLayout.scrollView.scrollTo(posx, 0);
				profileLayout.mainView.postInvalidate();
            }
            if (cachedBitmap != null)
               canvas.drawBitmap(cachedBitmap, 0, 0, paint);
        } else {
        	paint.setAntiAlias(true);
        	paint.setStyle( Paint.Style.FILL);
        	paint.setColor(Color.RED);
        	paint.setTextAlign( Paint.Align.CENTER);
        	paint.setTextSize(20 * AppSettings.aspectRatio );
        	canvas.drawText( GPSMate.instance.getApplicationContext().getResources().getString( R.string.info_selecttour1),
        		getWidth() >> 1, getHeight() >> 1, paint);
        	canvas.drawText( GPSMate.instance.getApplicationContext().getResources().getString( R.string.info_selecttour2),
            		getWidth() >> 1, (getHeight() >> 1) + paint.getTextSize(), paint);
        }
	
	}

    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int wCalc = wSize;
        if (wmode == MeasureSpec.EXACTLY) {
            wCalc = wSize;
        } else {
        	// The parent must be the HorizontalScrollView, or this cast fails. Content width is
        	// the parent's inner width times zoomWidth/100 in integer division: 16 at 1600. In the
        	// first pass the parent is not measured yet and reads 0; the negative width that gave
        	// was kept as a huge one (no bitmap can be made for it), so it is 0 and fillViewport
        	// sizes the graph until the next pass.
        	HorizontalScrollView parent = ((HorizontalScrollView)(this.getParent()));
            wCalc = Math.max(0, parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
            if( AppState.getInstance().getSelectedTour() != null)
            	wCalc = wCalc * (zoomWidth/100);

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
        } else if (hmode == MeasureSpec.AT_MOST) {
            hCalc = Math.min(hSize, hSize);
        }
        setMeasuredDimension(wCalc, hCalc);
    }
    
}
