/*
 * Shows the label, name and description text of one waypoint entry. Its menu either centres the
 * map on that entry or closes the screen. Both items, like Back, set
 * AppSettings.keepLocationOnPause to 1 so that onPause leaves location running. onPause then
 * resets the flag from AppSettings.recording, and onResume restarts location only when autoCenter
 * is on.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.Marker;

/**
 * Shows the POI at index GPSMate.selectedEntryIndex in waypointTracker.entries; that index must be valid before
 * this starts.
 */
public class POIText extends Activity {
	@Override
	public void onCreate(Bundle p_bundle)
	{
		super.onCreate(p_bundle);
		// The title is the entry's details label, a space and the entry's name.
		setTitle(GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).details.label + " " +  
        GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).name);

		setContentView(R.layout.poi_text_layout);
		TextView t = (TextView)findViewById(R.id.poi_text);
		
		// The description is set only if the layout contains the text view.
		if (t != null) t.setText(GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).description);
	}

	/**
	 * @see Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu p_menu)
	{
		super.onCreateOptionsMenu(p_menu);
		p_menu.add(0, 0, 0, R.string.menu_showinmap).setIcon(R.drawable.ic_menu_mapmode);
		p_menu.add(0, 1   , 1, R.string.menu_close)		.setIcon(R.drawable.ic_menu_close_clear_cancel);
		
		return true;
	}
	
	/**
	 * @see Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int p_keyCode, KeyEvent p_event)
	{
		// Back marks an own exit so onPause keeps the location updates running.
		if(p_event.getAction() == KeyEvent.ACTION_DOWN && p_keyCode == KeyEvent.KEYCODE_BACK)
		{
			AppSettings.keepLocationOnPause = 1;
		}
		
		super.onKeyDown(p_keyCode, p_event);
		return false;
	}

	/**
	 * @see Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 0:
				
				// Setting lockMode to 0 and followPosition to false keeps the map from jumping
				// back to the device position.
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.lockMode = 0;
				
				// set to new center
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLongitude = GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).position.longitude;
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLatitude = GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).position.latitude;
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.targetLongitude = GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).position.longitude;
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.targetLatitude = GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).position.latitude;
				
				// The view bounds are recomputed from the new centre before the refresh draws.
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.updateViewBounds();					
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.followPosition = false;
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.refresh(true);

				AppSettings.keepLocationOnPause = 1;					
				// Result 11 is the code ListMaps answers by closing as well.
				setResult(11);
				finish();
			break;
			
			case 1 :
				AppSettings.keepLocationOnPause = 1;					
				// Result 1 only reports a plain close.
				setResult(1);
				finish();
			break;
		}
		
		return false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Same pattern as ListMaps: only an exit not marked by keepLocationOnPause 1 stops location,
		// then the mode is reset.
		if (AppSettings.keepLocationOnPause == 0)
		{
			GPSMate.instance.stopLocation();
		}
		
		AppSettings.keepLocationOnPause = AppSettings.recording;
	}
	
	/**
	 * @see Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Location restarts only when autoCenter is on, whatever onPause stopped.
		if (AppSettings.autoCenter)
		{
			GPSMate.instance.startLocation();
		}
	}
}
