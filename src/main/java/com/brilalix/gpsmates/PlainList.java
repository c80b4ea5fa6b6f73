/*
 * Shows place search results in a list and, when one is tapped, moves the shared map view to that
 * place and closes. Location updates follow a flag shared by the app's screens. onResume starts
 * them when autoCenter is set. onPause stops them only if AppSettings.keepLocationOnPause is still
 * 0, meaning nothing like Back or an item tap set it to 1 beforehand. A child that finishes with
 * result 11 makes this screen finish with 11 as well, so a stack of such screens closes together.
 */
package com.brilalix.gpsmates;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.PlaceSearch;
import com.brilalix.mapengine.Place;
import com.brilalix.mapengine.TrackPoint;

public class PlainList extends ListActivity
{
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        if(resultCode == 11)
        {
            setResult(11);
            finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Result 1 is set up front so leaving by Back also reports 1; an item tap sets it again
    	// just before finishing.
    	setResult(1);
    	
    	setListAdapter( new LocationListAdapter(this) );
    	setContentView(R.layout.custom_list_activity_view);
 
        registerForContextMenu(getListView());
    	setTitle(R.string.title_results);
   }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back sets keepLocationOnPause to 1 so onPause treats the exit as in-app and keeps location
    	// running.
    	if ((event.getAction()==KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_BACK))
    	{
    		AppSettings.keepLocationOnPause = 1;
    	}
    	super.onKeyDown(keyCode,event);
        return false;
    }
 
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
      super.onListItemClick(l, v, position, id);
      
  	  // The tapped position indexes PlaceSearch's results directly, so the adapter's rows must
  	  // keep the same order as that list.
  	  TrackPoint trackpoint = ((Place) PlaceSearch.getInstance().results.get(position)).location;
	
  	  // Target, center and default position all receive the same coordinates, so the renderer's
  	  // current and default views agree on the chosen place before requestRedraw draws it.
  	  GPSMate.instance.trackingLayout.trackingView.mapRenderer.setLockMode(0);    	
  	  GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.targetLongitude = trackpoint.longitude;    	
  	  GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.targetLatitude = trackpoint.latitude;   
  	  GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLongitude = trackpoint.longitude;    	
  	  GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLatitude = trackpoint.latitude;   
  	  GPSMate.instance.trackingLayout.trackingView.mapRenderer.getDefaultPosition().longitude = trackpoint.longitude;   
  	  GPSMate.instance.trackingLayout.trackingView.mapRenderer.getDefaultPosition().latitude = trackpoint.latitude; 

  	  GPSMate.instance.trackingLayout.trackingView.mapRenderer.requestRedraw();

      // Setting the flag before finish keeps location running through the onPause that follows.
      AppSettings.keepLocationOnPause = 1;
      setResult(1);
      finish();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
   	    // Location stops only when nothing set keepLocationOnPause to 1 before the pause. It is then reset
   	    // to AppSettings.recording for the next pause.
   	    if(AppSettings.keepLocationOnPause==0)
        {
   		    GPSMate.instance.stopLocation();
        }
   	    AppSettings.keepLocationOnPause = AppSettings.recording;
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
   	    if(AppSettings.autoCenter)
        {
            GPSMate.instance.startLocation();
        }
    }

}
