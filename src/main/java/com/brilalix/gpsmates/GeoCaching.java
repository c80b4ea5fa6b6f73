/*
 * Hosts the navigation screen with a small info view and no menu actions of its own. On each
 * resume it registers itself in AppSettings as screen 3 and starts the sensors, plus location when
 * autoCenter is set. It then binds GPSMate's info view and reloads display preferences before
 * asking GPSMate to redo the layout. Result code 11 closes it and is passed on, as in Cockpit.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.SmallInfoViewLayout;

public class GeoCaching extends Activity {
	
    /**
     * Set in onCreate and never cleared here, so it refers to the most recently created instance.
     */
    public static GeoCaching instance;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==11) {
			setResult(11);
			finish();
		}
		// Any result from request 14 also closes this screen with 11, whatever its code.
		if (requestCode==14) {
			setResult(11);
			finish();
		}  		
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.geocache_layout);
        setTitle("Navigation/GeoCaching");
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    	
		super.onCreateOptionsMenu(menu);
	    return true;
	}    

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
            switch (KeyCode) {
                  case KeyEvent.KEYCODE_BACK:
                	  AppSettings.keepLocationOnPause = 1;
                      break;
            }
        }   
        super.onKeyDown(KeyCode, keyEvent);
        return false;
    }	    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	
	@Override    
	protected void onPause() {
		super.onPause();	
        
        if (AppSettings.keepLocationOnPause==0) GPSMate.instance.stopLocation();
        AppSettings.keepLocationOnPause = AppSettings.recording;
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		AppSettings.activity = this;
		AppSettings.activeScreen = 3;
        
        if (AppSettings.autoCenter) GPSMate.instance.startLocation();
        GPSMate.instance.startSensors();

        // GPSMate's info view field is pointed at this screen's layout on each resume, before
        // updateLayout is called.
        GPSMate.instance.smallInfoView  = (SmallInfoViewLayout)this.findViewById(R.id.layout_siv);
        
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);
        // The single preference pref_infobartop sets both the top and the bottom info bar flags.
        // Each boolean falls back to its current AppSettings value when the preference is unset.
        AppSettings.showInfoBarBottom = AppSettings.showInfoBarTop = p.getBoolean("pref_infobartop",  AppSettings.showInfoBarTop);
        AppSettings.profileShowSpeed  = p.getBoolean("prefprof_speed",   AppSettings.profileShowSpeed);
        AppSettings.profileTimeAxis   = p.getBoolean("prefprof_timelinear",    AppSettings.profileTimeAxis);
        AppSettings.profileTimeFromStart    = p.getBoolean("prefprof_timerelative",  AppSettings.profileTimeFromStart);
        // pref_unit is stored as a string and parsed, with "0" as the default; a non-numeric value
        // would make parseInt throw NumberFormatException out of onResume.
        AppSettings.unit     = Integer.parseInt(p.getString("pref_unit", "0"));
        
        GPSMate.instance.updateLayout();
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_UP:
                // While the screen is locked, the tap is silently ignored; unlike Cockpit, no toast is shown.
                if (!AppSettings.screenLocked) { 
                    AppSettings.keepLocationOnPause = 1;
                    setResult(11);
                    finish();
                }
                break;
            default:
            	break;
        }
        
        return true;
    }		          
        
}
