package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brilalix.gpsmates.AppSettings;

/**
 * A fixed view beside the scrolling graph that draws the left-axis labels. It reads gridStep and
 * graphData directly from the graph so the labels match its grid lines.
 */
public class ProfileViewMain extends View {

	private Paint paint;
	private float[] labelPoints;
	
    public ProfileViewLayout parentLayout; // parent
    
	public ProfileViewMain (Context context, AttributeSet attrs) {
		super(context,attrs);
		setBackgroundColor( Color.rgb( 255, 255, 255));
		
		paint = new Paint();
		labelPoints = new float[4];
	}

	public ProfileViewMain (Context context, AttributeSet attrs,  int defStyle) {
		super(context,attrs,defStyle);

	}
	
	public final void drawLabels(Canvas canvas, int x0, int y0) {
		paint.setAntiAlias(true);
		paint.setStyle( Paint.Style.FILL);
		paint.setColor( Color.GRAY);
		paint.setTextSize( 9 * AppSettings.aspectRatio);
		paint.setTextAlign( Paint.Align.RIGHT);
		
		// graphData stays null until the graph has drawn once, and nothing is drawn before then.
		if( parentLayout.graph.graphData != null){
			// Tick runs from x0-8 to x0-1. Labels are right-aligned at x0-8, where x0 is the
			// scroll view's left padding.
			labelPoints[0] = x0 - 8;
			labelPoints[2] = x0 - 1;
			int altitude = parentLayout.graph.graphData.axisMinAltitude;
			int speed = parentLayout.graph.graphData.axisMinSpeed;
			for (int y = parentLayout.graph.graphData.pixelHeight; (y >= 0) && (parentLayout.graph.gridStep != 0); y -= parentLayout.graph.gridStep) {
				labelPoints[1] = labelPoints[3] = y + y0;

				paint.setColor( Color.GRAY);
				canvas.drawLines(labelPoints, paint);				
				// The altitude label goes up from axisMinAltitude by (max-min)/stepSize per line.
				// For example, min 0, max 500 and stepSize 5 gives 0, 100, 200 and so on.
				canvas.drawText(Integer.valueOf(altitude).toString(), labelPoints[0], labelPoints[1], paint);

				// Only the top line has y < 5. The unit is drawn half a grid step below it.
				if( y < 5) {
					canvas.drawText(CoordParser.altitudeUnit(), labelPoints[0], labelPoints[1] + (parentLayout.graph.gridStep>>1), paint);
				}
				// Holds only on the bottom line, where the x-axis unit ("h" with the time axis) goes
				// below the label.
				if( altitude == parentLayout.graph.graphData.axisMinAltitude) {
					if( AppSettings.profileTimeAxis == false) {
						canvas.drawText(CoordParser.distanceUnit(), labelPoints[0], labelPoints[1] + 8 + 9 * AppSettings.aspectRatio, paint);
					} else {
						canvas.drawText("h", labelPoints[0], labelPoints[1] + 8 + 9 * AppSettings.aspectRatio, paint);
					}
				}
				
				if( AppSettings.profileShowSpeed == true) {
					// Skips the bottom line. speed is in tenths: 75 is shown as "7.5", and values of
					// 100 or more drop the decimal, so 250 is shown as "25".
					if( speed != parentLayout.graph.graphData.axisMinSpeed) {
						paint.setColor(Color.BLACK);
						if( speed < 100) {
							canvas.drawText(String.format("%d.%d", speed/10, speed%10), labelPoints[0], labelPoints[1] + 9 * AppSettings.aspectRatio, paint);
						} else {
							canvas.drawText(String.format("%d", speed/10),labelPoints[0], labelPoints[1]+ 9 * AppSettings.aspectRatio, paint);
						}
						if( y < 5) {
							canvas.drawText(CoordParser.speedUnit(), labelPoints[0], labelPoints[1] + (parentLayout.graph.gridStep>>1) + 9 * AppSettings.aspectRatio, paint);							
						}
					}
				}
				// Integer division drops the remainder, so the top label can fall short of
				// axisMaxAltitude.
				altitude += (parentLayout.graph.graphData.axisMaxAltitude - parentLayout.graph.graphData.axisMinAltitude)/ parentLayout.graph.graphData.stepSize;
				speed += (parentLayout.graph.graphData.axisMaxSpeed - parentLayout.graph.graphData.axisMinSpeed)/parentLayout.graph.graphData.stepSize;

			}
		}
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if (AppState.getInstance().getSelectedTour() != null) {
        	drawLabels(canvas, parentLayout.scrollView.getPaddingLeft(), parentLayout.scrollView.getPaddingTop());
        }
    }

    /**
     * When the parent does not force a size, the view asks for 320 x 480, capped by any AT_MOST
     * limit.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int width = 320;
    	final int height = 480;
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
            hCalc = height;
            if (hmode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                hCalc = Math.min(hCalc, hSize);
            }
        }
        setMeasuredDimension(wCalc, hCalc);
    }
}
