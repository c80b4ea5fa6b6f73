/*
 * Lists the stored day dates under a leading live-values entry and returns the choice to Cockpit
 * as the result code. The code is -1 when the list is left without a choice, 0 for the first
 * entry, and otherwise the day id looked up by date. On pause and resume it handles location
 * through the same flag as Cockpit.
 */
package com.brilalix.gpsmates;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brilalix.locmate.R;

import java.util.ArrayList;

public class DayTrips extends ListActivity {

    /**
     * Loaded in onCreate; its indexes equal the list positions, which onListItemClick relies on.
     */
    static ArrayList dayTripDates = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 11) {
    		setResult(11);
    		finish();
		}
	}
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The default result -1 covers leaving by back, which Cockpit treats as no change.
        setResult(-1);        
        dayTripDates = Cockpit.getDayTripDates();
        setListAdapter(new DayTripsAdapter(this));
        setContentView(R.layout.custom_list_activity_view);
        setTitle(R.string.menu_daytrips);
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
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    	int result = 0;
    	
    	
    	// Position 0 is the live-values label and maps to 0; a date with no matching row also
    	// gives 0 from getDayTripId.
    	if (position!=0) {
    		dayTripDates.get(position);
            result = Cockpit.getDayTripId((String) dayTripDates.get(position));
        }
        
        AppSettings.keepLocationOnPause = 1;
        setResult(result);
        finish();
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
        if (AppSettings.autoCenter) GPSMate.instance.startLocation();	
	}	        
    
}
