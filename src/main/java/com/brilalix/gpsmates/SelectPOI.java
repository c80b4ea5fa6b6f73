/*
 * Lists marker icons. Tapping one fills GPSMate's waypoint fields with that icon and opens
 * GPSMate's dialog 6 after this list closes. In save-as-new-tour mode the point comes from the
 * map's last position, or the current position when that longitude holds a marker value.
 * Otherwise, the current position is appended to the first recorded tour's file, and the file
 * length is stored in GPSMate.recordLength. The top visible row is saved on pause and restored on
 * create.
 */
package com.brilalix.gpsmates;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.GeoReference;
import com.brilalix.mapengine.MapConfig;
import com.brilalix.mapengine.MarkerLayer;
import com.brilalix.mapengine.PoiDialogs;
import com.brilalix.mapengine.TourFileWriter;
import com.brilalix.mapengine.TourRecorder;

public class SelectPOI extends ListActivity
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
    	setListAdapter( new IconListAdapter(this));
    	setContentView(R.layout.custom_list_activity_view);
    	setTitle(R.string.title_selpoi);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);
        // Reopens at the row saved in onPause under data_selpoi_toprow, or row 0 when nothing is
        // stored yet.
        getListView().setSelection(prefs.getInt("data_selpoi_toprow", 0));	
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog= null;

        switch (id)
        {
            // Only id 6 builds a dialog, the POI edit dialog; any other id returns null.
            case 6:
                dialog = PoiDialogs.createEditPoiDialog(this);
        		break;
        }
        return dialog;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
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

        if(GPSMate.instance.saveAsNewTour == true)
        {
            GPSMate.instance.tourTitle = "";
            // The position indexes MarkerLayer's bitmap keys turned into an array, so the adapter
            // must list icons in that key set's iteration order.
            GPSMate.instance.tourIcon = MarkerLayer.getInstance().bitmaps.keySet().toArray()[position].toString();
            GPSMate.instance.tourNameField = "";
            GPSMate.instance.tourComment = "";
            // The map's last position is used unless its longitude equals
            // degreesMinutesToInt(190,0,0); in that case GPSMate.currentPosition is used.
            if(GPSMate.instance.trackingLayout.trackingView.mapRenderer.getLastPosition().longitude !=  GeoReference.degreesMinutesToInt(190,0,0))
            {
                GPSMate.instance.trackPoint.copyFrom( GPSMate.instance.trackingLayout.trackingView.mapRenderer.getLastPosition());
            } else {
                GPSMate.instance.trackPoint.copyFrom( GPSMate.currentPosition);
            }

	    	AppSettings.keepLocationOnPause = 1;
	    	setResult(11);
	    	finish();
            // This activity is already finishing, so the dialog is shown on GPSMate's own instance
            // rather than here.
            GPSMate.instance.showDialog(6);
        } else
        {
            // With no tours, or with MapConfig's longitude and latitude both 0, the tap just
            // closes the list without setting a result here and opens no dialog.
            if( GPSMate.instance.tours.size()==0||
                  (MapConfig.getInstance().longitude==0&&MapConfig.getInstance().latitude==0))
            {
            	AppSettings.keepLocationOnPause = 1;
            	finish();
            } else
            {
                // The title is taken from the first tour's label, while the name field and comment
                // are cleared for the dialog.
                GPSMate.instance.tourTitle = ((TourRecorder) GPSMate.instance.tours.get(0)).getWriter().getTour().label;
                GPSMate.instance.tourIcon = MarkerLayer.getInstance().bitmaps.keySet().toArray()[position].toString();
                GPSMate.instance.tourNameField = "";
                GPSMate.instance.tourComment = "";

                GPSMate.instance.trackPoint.copyFrom(GPSMate.currentPosition);
                TourFileWriter writer = ((TourRecorder) GPSMate.instance.tours.get(0)).getWriter();
                // The tour file is reopened for the append and closed after, then opened again so
                // the recording goes on. recordLength takes the file length, or stays -1 if reading
                // it throws.
                writer.reopenFile();
                writer.appendPoint(true,0,GPSMate.currentPosition);
                TourFileWriter.writeTourName(writer.getTour(), GPSMate.instance.tourIcon);
                GPSMate.instance.recordLength = -1;
                try {
                    GPSMate.instance.recordLength = (int)writer.getTour().file.length();
                } catch (Exception e)
                {
                }
                writer.closeFile();
                writer.reopenFile();
            	AppSettings.keepLocationOnPause = 1;
		    	setResult(11);
		    	finish();
                GPSMate.instance.showDialog(6);
            }
        }
    }
 
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
   	    // Location stops only when nothing set keepLocationOnPause to 1 before the pause.
   	    if(AppSettings.keepLocationOnPause==0)
        {
   		    GPSMate.instance.stopLocation();
        }
   	    AppSettings.keepLocationOnPause = AppSettings.recording;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance).edit();
        // The first visible row is stored so onCreate can reopen the list at the same place.
        editor.putInt("data_selpoi_toprow", getListView().getFirstVisiblePosition());
        editor.commit();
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
