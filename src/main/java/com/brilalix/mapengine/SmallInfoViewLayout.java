/*
 * Paints a white background behind the info bar and turns a released touch on it into opening
 * another screen. onTouchEvent acts only on ACTION_UP. Depending on the lock, liveServer,
 * fullscreen and the tap's x position, it shows a toast, does nothing, or sets keepLocationOnPause
 * and starts Cockpit or GeoCaching for a result.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.Cockpit;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.gpsmates.GeoCaching;
import com.brilalix.locmate.R;

public class SmallInfoViewLayout extends FrameLayout {

	public SmallInfoViewLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	/**
	 * Creates a new Paint and Rect on each draw and fills the whole view white.
	 */
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// draw background
		Paint paint = new Paint();
		paint.setAntiAlias( true);
		paint.setStyle( Paint.Style.FILL);
		paint.setColor( Color.WHITE);
		
		Rect rect = new Rect();
		rect.left = 0;
		rect.right = getWidth();
		rect.top = 0;
		rect.bottom = getHeight();
		canvas.drawRect( rect, paint);
	}

	protected void onFinishInflate() {
        View view_siv = findViewById(R.id.view_siv);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Intent i;
		switch( event.getAction()){
			// Nothing happens on press, but the method still returns true so it goes on receiving
			// the gesture up to ACTION_UP.
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				// While the screen is locked, only the lock-screen toast is shown. With liveServer set, a tap
				// does nothing.
				if( AppSettings.screenLocked == false) {
					if(AppSettings.liveServer == false) {
						// In fullscreen with activeScreen other than 3, the left half opens
						// GeoCaching and the right half opens Cockpit. Both use request code 11.
						if((AppSettings.fullscreenMode == false)||(AppSettings.activeScreen == 3)||(event.getX() >= (getWidth()>>1))){
							AppSettings.keepLocationOnPause = 1;
							i = new Intent( AppSettings.activity, Cockpit.class);
							AppSettings.activity.startActivityForResult( i, 11);
						} else {
							AppSettings.keepLocationOnPause = 1;
							i = new Intent( AppSettings.activity, GeoCaching.class);
							AppSettings.activity.startActivityForResult( i, 11);
						}
					}					
				} else {
					String strings[] = GPSMate.instance.getApplicationContext().getResources().getStringArray( R.array.toast_lockscreen);
					// This branch runs only while screenLocked is true, so index 1 is always
					// shown, the same string showLockScreenToast uses.
					Toast.makeText( GPSMate.instance, strings[(AppSettings.screenLocked == true)?1:0], Toast.LENGTH_SHORT).show();
				}
			
		}
		// Consumes every event, so touches never pass on to the views behind this layout.
		return true;
	}

}
