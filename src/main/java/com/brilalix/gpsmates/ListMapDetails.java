/*
 * Shows the waypoint entries of GPSMate.instance.waypointTracker in a list titled with the
 * selected map's label, and lets the user view, edit, show or send each one. A tap opens the POI
 * dialog for that entry. A long press stores the row in selectedIndex and offers a context menu
 * whose items act on that entry. State is shared through static fields on GPSMate and AppSettings,
 * and result code 11 travels back up so each activity in the chain finishes.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.Marker;
import com.brilalix.mapengine.MarkerLayer;
import com.brilalix.mapengine.PoiDialogs;
import com.brilalix.mapengine.RouteMarker;
import com.brilalix.mapengine.TrackPoint;

import java.io.File;
import java.io.RandomAccessFile;

public class ListMapDetails extends ListActivity{
	/**
	 * Used as the request code for the contact picker and also as the result code that passes the
	 * picked contact back to the caller.
	 */
	private final int PICK_CONTACT_ID		= 101;
	private final int DIALOG_POI			= 6;
	/**
	 * Stays -1 until onCreateContextMenu stores the long-pressed row; onContextItemSelected reads
	 * the entry at this index.
	 */
	private int selectedIndex				= -1;
	
	private void showTourDialog(){
		// Callers must set GPSMate.selectedEntryIndex to the list position first, because every field the
		// POI dialog shows is copied from that entry here.
		GPSMate.instance.pendingRecord = GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).details;
		GPSMate.instance.tourTitle= GPSMate.instance.selectedMap.label;
		GPSMate.instance.tourIcon=GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).details.iconName;
		GPSMate.instance.tourNameField=GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).name;
		GPSMate.instance.tourComment=GPSMate.instance.waypointTracker.entries.get(GPSMate.selectedEntryIndex).description;
		showDialog(DIALOG_POI);
	}

    /**
     * A child finishing with 11 makes this activity finish with 11 as well, so the close carries
     * on to the caller. A picked contact (RESULT_OK) is forwarded with the intent data under
     * result code 101.
     */
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
    	if (resultCode==11){
    		setResult (11);
    		finish ();
    	}
    	if (reqCode==PICK_CONTACT_ID){
    		if (resultCode==Activity.RESULT_OK){
    			setResult (PICK_CONTACT_ID,data);
    			finish();
    		}
    	}
    }    
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
	    aItem.getMenuInfo();
	    int itemId = aItem.getItemId();
	    // The entry is looked up once, before the switch, so every menu case works on the same
	    // marker.
	    RouteMarker mm=GPSMate.instance.waypointTracker.entries.get(selectedIndex).details;
	    switch (itemId) {
	    case 0:
	    {
	    	try {
				// read the 36-byte POI record at the marker's offset
				RandomAccessFile file = new RandomAccessFile(new File(mm.source.path),"r");
				// mm.index is a byte offset into the POI file. The 36-byte record there is the raw
				// data that TrackPoint decodes into a position.
				file.seek(mm.index);
				byte[] data = new byte[36];
				file.read(data);
				file.close();
				TrackPoint gp = new TrackPoint(data);
				// Centers the map on the decoded point and makes the marker's source layer
				// visible. pref_showPOI is saved as true so the POIs stay shown.
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.setCenter(gp);
				mm.source.setVisible(true);
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("pref_showPOI", true);
				editor.commit();
				// Setting keepLocationOnPause to 1 before finishing stops onPause from turning off location
				// updates, since that only happens when keepLocationOnPause is 0.
				AppSettings.keepLocationOnPause=1;
				// Result 11 makes the caller close too, which brings the map back into view.
				setResult (11);
				finish ();
	    	} catch (Exception e) {
	    		// Any read or decode error is shown as a toast, and the activity stays open.
	    		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	    	}
	    }
	    break;
	    case 1:
	    {
	    	// POIText shows the entry at selectedEntryIndex; its result 11 comes back here.
	    	GPSMate.selectedEntryIndex = selectedIndex;
	    	AppSettings.keepLocationOnPause=1;
	    	startActivityForResult(new Intent(this, POIText.class), 11);
	    }
	    break;
	    case 2:
	    {
	    	GPSMate.selectedEntryIndex = selectedIndex;
	    	showTourDialog();
	    }
	    break;
	    case 3:
    	{
	    	try {
				RandomAccessFile file = new RandomAccessFile(new File(mm.source.path),"r");
				file.seek(mm.index);
				byte[] data = new byte[36];
				file.read(data);
				file.close();
				TrackPoint gp = new TrackPoint(data);
				// If the read fails, the exception is swallowed and pendingPosition keeps its
				// earlier value; the contact picker still opens.
				GPSMate.instance.pendingPosition=gp;
	    	} catch (Exception e) {}
	    		GPSMate.instance.sendPositionMode = true;
				AppSettings.keepLocationOnPause=1;
				Intent i = new Intent(Intent.ACTION_PICK);
				// The picker is limited to the MIME type that ContactsAccess reports.
				i.setType(ContactsAccess.instance.getMimeType());
				startActivityForResult(i, PICK_CONTACT_ID);
    	}
	    break;
	      	
    	}
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		setListAdapter(new TourIconAdapter(this));
		setContentView(R.layout.custom_list_activity_view);
		// Needed so that a long press on a row calls onCreateContextMenu.
		registerForContextMenu(getListView());
		setTitle(GPSMate.instance.selectedMap.label);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	GPSMate.selectedEntryIndex=position;
    	showTourDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
		    switch (keyCode) {
		    case KeyEvent.KEYCODE_BACK:
		    	// Leaving with Back keeps location updates running through the pause that follows.
		    	AppSettings.keepLocationOnPause=1;
		    	break;
		    }
           }
        super.onKeyDown(keyCode, event);
        return false;
    }

    @Override
	protected void onPause() {
		super.onPause();
		// location updates stop only when keepLocationOnPause is 0.
		if (AppSettings.keepLocationOnPause == 0)
			GPSMate.instance.stopLocation();
		// keepLocationOnPause returns to AppSettings.recording after every pause, so the flag set before finish or back
		// applies to one pause only.
		AppSettings.keepLocationOnPause = AppSettings.recording;
      try {
    		// dismissDialog throws IllegalArgumentException when no dialog with this id was ever
    		// shown, so that case is ignored.
    		GPSMate.instance.dismissDialog(DIALOG_POI);
      }catch (IllegalArgumentException e) {
      }
	}

    @Override
	protected void onResume() {
	    super.onResume();
        // Location updates restart on resume only while auto-centering is on.
        if (AppSettings.autoCenter)
        	GPSMate.instance.startLocation();
	}

	@Override 
    public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);
		return true;
    }    

	@Override 
    public boolean onOptionsItemSelected(MenuItem item)
    {
		
	    // Id 0 hides the selected map's layer and id 1 shows it. Both then finish with result 11.
	    switch (item.getItemId()) {
	    case 0:
	    {
	    	GPSMate.instance.selectedMap.setVisible(false);
    		AppSettings.keepLocationOnPause=1;
			setResult (11);
			finish ();
	    }
	    break;
	    case 1:
	    {
	    	GPSMate.instance.selectedMap.setVisible(true);
    		AppSettings.keepLocationOnPause=1;
			setResult (11);
			finish ();
	    }
	    break;  
	    }
		return false;
    } 

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    case DIALOG_POI:  
	        // The dialog is built once. onPrepareDialog refills its fields each time it is shown.
	        dialog = PoiDialogs.createEditPoiDialog( this);
	    	break;
	    }
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id){
	    case DIALOG_POI:
	    {
	    	TextView text= (TextView) dialog.findViewById(R.id.id_dlg_text_tourname);
	    	ImageView icon= (ImageView) dialog.findViewById(R.id.icon);
	    	EditText title = (EditText) dialog.findViewById(R.id.id_dlg_edit_name);
	    	EditText comment = (EditText) dialog.findViewById(R.id.id_dlg_edit_comment);
	    	// EditText extends TextView, so one TextView reference can set the text of all three
	    	// views.
	    	TextView param= text;
	    	param.setText(GPSMate.instance.tourTitle);
	    	Bitmap b = (Bitmap) MarkerLayer.getInstance().bitmaps.get(GPSMate.instance.tourIcon);
	    	// Falls back to the "unknown" bitmap when no bitmap is stored under tourIcon.
	    	icon.setImageBitmap(b!=null?b:(Bitmap) MarkerLayer.getInstance().bitmaps.get("unknown"));
	    	param= comment;
	    	param.setText(GPSMate.instance.tourComment);
	    	param=title;
	    	param.setText(GPSMate.instance.tourNameField);
	    }
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	  // The row position is saved here because onContextItemSelected reads the entry through
	  // selectedIndex.
	  selectedIndex = info.position;
	  
	  menu.setHeaderTitle(GPSMate.instance.waypointTracker.entries.get(selectedIndex).name);
	  
	  // These item ids match the cases in onContextItemSelected: 2 for details, 1 for the text, 0 for
	  // show in map, 3 for send. The order argument sets how they are listed.
	  menu.add(0,2,0,R.string.menu_showpoidetails);
	  menu.add(0,1,0,"Text");
	  menu.add(0,0,1,R.string.menu_showinmap);
	  menu.add(0,3,2,R.string.menu_sendasmmeetingp);
	}
	
}
//__EOF__
