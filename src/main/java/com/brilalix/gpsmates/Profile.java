/*
 * Shows the selected tour's graph and its totals. A long press on the main view opens a read-only
 * menu of distance, time, speeds, altitudes, ascent and descent, all taken from the graph view's
 * graphData. The options menu opens the map list, opens the profile settings, or writes a PNG of
 * the graph with labels and the same totals. onPause frees the graph's cached bitmap and data and
 * stores zoom, scroll position and info bar flags. onResume reloads those flags, the profile
 * options and the unit from preferences, then calls GPSMate.updateLayout to apply them.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.android.vending.licensing.p;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.ProfileViewGraph;
import com.brilalix.mapengine.ProfileViewMain;
import com.brilalix.mapengine.SmallInfoViewLayout;

import java.io.FileOutputStream;

public class Profile extends Activity
{
    /**
     * Static, so the hide/restore state of option 0 survives this activity being recreated; only
     * that option flips it.
     */
    private static boolean infoBarToggled = false;
    
	/**
	 * Holds the last Profile that passed through onCreate.
	 */
	public static Profile	instance	= null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
    	// A result of 11 from any child, or any result for request 14, finishes this screen with
    	// 11 too.
    	if(resultCode==11)
        {
            setResult(11);
            finish();
        }
        if(requestCode == 14)
        {    	
            setResult(11);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        setContentView(R.layout.profile_layout);
        // Only the main profile view gets the context menu, so a long press there builds the
        // totals menu below.
        registerForContextMenu(findViewById(R.id.profmain));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The totals are read from graphData, which onPause sets to null, so they depend on the
        // graph view having filled it again after resume.
        ProfileViewGraph v2 = (ProfileViewGraph)findViewById(R.id.profgraph);

    	menu.setHeaderTitle(R.string.menu_title_profile);
        // Each entry joins the label at the same index of R.array.menu_profile with a formatted
        // value, and is disabled so it only displays.
        menu.add(0, 0, 0, String.format("%s %s",
        		GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[0],
        		CoordParser.formatDistance("%.3fuu",v2.graphData.totalDistance))).setEnabled(false);
        menu.add(0, 1, 1, String.format("%s %s",
        		GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[1],
        		CoordParser.formatDuration(v2.graphData.totalTime))).setEnabled(false);
        menu.add(0, 2, 2, String.format("%s %s",
        		GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[2],
        		CoordParser.formatSpeed("%.0fuu",v2.graphData.topSpeed))).setEnabled(false);
        // Average speed is totalDistance*36.0/totalTime truncated to int before formatting;
        // distance 500 over time 180 gives 100.
        menu.add(0, 3, 3, String.format("%s %s",
        		GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[3],
        		CoordParser.formatSpeed("%.0fuu",(int)(v2.graphData.totalDistance*36.0/v2.graphData.totalTime)))).setEnabled(false);
        menu.add(0, 4, 4, String.format("%s %s",
        		GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[4],
        		CoordParser.formatAltitude(v2.graphData.highestAltitude))).setEnabled(false);
        menu.add(0, 5, 5, String.format("%s %s",
        		GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[5],
        		CoordParser.formatAltitude(v2.graphData.lowestAltitude))).setEnabled(false);
        menu.add(0, 6, 6, String.format("%s %s",
        		GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[6],
        		CoordParser.formatAltitude(v2.graphData.totalAscent))).setEnabled(false);
        menu.add(0, 7, 7, String.format("%s %s",
        		GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[7],
        		CoordParser.formatAltitude(v2.graphData.totalDescent))).setEnabled(false);

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 1, R.string.menu_tour).setIcon(R.drawable.ic_menu_directions);
        // Saving is disabled while AppSettings.liveServer is true.
        menu.add(0, 2, 2, R.string.menu_save).setIcon(R.drawable.ic_menu_save).setEnabled(!AppSettings.liveServer);
        // Item IDs 1, 2 and 6 match the cases in onOptionsItemSelected.
        menu.add(0, 6, 6, R.string.menu_setting).setIcon(R.drawable.ic_menu_manage);
        return true;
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	String vtxt;
    	Bitmap bmptowrite;
    	
        switch (item.getItemId())
        {
	        case 0:
	            
	        	// The first selection hides both info bars. The next restores both from stored
	        	// pref_infobartop, falling back to the current showInfoBarTop.
	        	if(!infoBarToggled)
	        	{
		            AppSettings.showInfoBarTop = false;
		            AppSettings.showInfoBarBottom = false;
	        	} else
	        	{
		            // Both bars take the stored top-bar value, so they come back equal even if
		            // they differed before being hidden.
		            AppSettings.showInfoBarBottom = AppSettings.showInfoBarTop = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance).getBoolean("pref_infobartop",AppSettings.showInfoBarTop);
	        	} 
	            GPSMate.instance.updateLayout();
	            infoBarToggled = !infoBarToggled;
	            break;
	            
            case 1:
                GPSMate.listType = 1;
                // keepLocationOnPause 1 before starting a child keeps location running through this
                // screen's onPause.
                AppSettings.keepLocationOnPause = 1;
                // Request code 11, so a result of 11 from ListMaps also closes this screen through
                // onActivityResult.
                startActivityForResult(new Intent(this, ListMaps.class), 11);
                break;

            case 2:
            	// Without a selected tour this option does nothing.
            	if(AppState.getInstance().getSelectedTour() != null)
            	{
            		// create bitmap out of profile layout and write to file
                    ProfileViewGraph v2 = (ProfileViewGraph)findViewById(R.id.profgraph);
                    ProfileViewMain v = (ProfileViewMain)findViewById(R.id.profmain);
            		
                    // add space for labels
                    int lw = v2.profileLayout.scrollView.getPaddingLeft();
                    // The bitmap grows by the scroll view's left padding, and by its top padding plus
                    // 5*aspectRatio, so labels and text fit beside and above the graph. For
                    // example, padding 30/20 with aspectRatio 2 adds 30 pixels of width and 30 of
                    // height.
                    int lh = v2.profileLayout.scrollView.getPaddingTop()+(int)(5*AppSettings.aspectRatio);
                	// RGB_565 has no alpha channel; the white erase gives the padding and the text
                	// area a white background.
                	bmptowrite = Bitmap.createBitmap(v2.getWidth()+lw,v2.getHeight()+lh, Bitmap.Config.RGB_565);
                	bmptowrite.eraseColor(Color.WHITE);
                		
                	if(bmptowrite!=null)
                	{
                        // draw into bitmap
                        v2.renderToBitmap(bmptowrite,lw,lh);
                        Canvas c = new Canvas(bmptowrite);                  
                        v.drawLabels(c,lw,lh);
                		
                        // write text
                		Paint paint = new Paint();
                    	paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.BLACK);
                        // Text size scales with aspectRatio, so aspectRatio 2 gives 18 pixels, and
                        // each text line below steps down by that size.
                        paint.setTextSize(9*AppSettings.aspectRatio);
                        paint.setTextAlign(Paint.Align.LEFT);
                        // The tour label sits on baseline lh and totals line n (1 to 8) at
                        // lh+n*textSize; with lh 30 and size 18 the last line lands at 174.
                        c.drawText(AppState.getInstance().getSelectedTour().label, lw, lh, paint);
                    	c.drawText(String.format("%s %s",
                    			GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[0],
                    			CoordParser.formatDistance("%.3fuu",v2.graphData.totalDistance)), lw, lh+1*paint.getTextSize(), paint);
                    	c.drawText(String.format("%s %s",
                    			GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[1],
                    			CoordParser.formatDuration(v2.graphData.totalTime)), lw, lh+2*paint.getTextSize(), paint);
                    	c.drawText(String.format("%s %s",
                    			GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[2],
                    			CoordParser.formatSpeed("%.0fuu",v2.graphData.topSpeed)), lw, lh+3*paint.getTextSize(), paint);
                    	c.drawText(String.format("%s %s",
                    			GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[3],
                    			CoordParser.formatSpeed("%.0fuu",(int)(v2.graphData.totalDistance*36.0/v2.graphData.totalTime))), lw, lh+4*paint.getTextSize(), paint);
                    	c.drawText(String.format("%s %s",
                    			GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[4],
                    			CoordParser.formatAltitude(v2.graphData.highestAltitude)), lw, lh+5*paint.getTextSize(), paint);
                    	c.drawText(String.format("%s %s",
                    			GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[5],
                    			CoordParser.formatAltitude(v2.graphData.lowestAltitude)), lw, lh+6*paint.getTextSize(), paint);
                    	c.drawText(String.format("%s %s",
                    			GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[6],
                    			CoordParser.formatAltitude(v2.graphData.totalAscent)), lw, lh+7*paint.getTextSize(), paint);
                    	c.drawText(String.format("%s %s",
                    			GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_profile)[7],
                    			CoordParser.formatAltitude(v2.graphData.totalDescent)), lw, lh+8*paint.getTextSize(), paint);
              
                        try {
                            // The file name is the value p.d returns for the tour's path with
                            // ".png" appended.
                            vtxt = p.d(AppState.getInstance().getSelectedTour().path)+".png";
                            FileOutputStream out = new FileOutputStream(vtxt);
                            // PNG is lossless, so the quality argument 0 does not reduce the
                            // image.
                            bmptowrite.compress(Bitmap.CompressFormat.PNG, 0, out);
                            out.close();
                            // The toast includes the written path; an exception anywhere in the
                            // write skips it and shows nothing.
                            Toast.makeText(this,GPSMate.instance.getString(R.string.toast_saveprofile)+vtxt,Toast.LENGTH_LONG).show();
                        } catch (Exception e)
                        {
                        }
                	}
            	}
                break;

            case 6:
                AppSettings.keepLocationOnPause = 1;
                // As with the map list, request 11 lets a result of 11 from the settings screen
                // close this one as well.
                startActivityForResult(new Intent(this, PreferencesProfile.class),11);
                break;
        }
        return false;
    }
 
    @Override
    protected void onPause()
    {
        super.onPause();
        if(AppSettings.keepLocationOnPause==0)
        {
            GPSMate.instance.stopLocation();
        }
        AppSettings.keepLocationOnPause = AppSettings.recording;
     		
    	// Both the cached bitmap and graphData are dropped on every pause, after recycling the
    	// bitmap to free its pixels, so the graph view must rebuild them when the screen returns.
    	ProfileViewGraph v = (ProfileViewGraph)findViewById(R.id.profgraph);

    	HorizontalScrollView scV = (HorizontalScrollView)findViewById(R.id.profgraphscroll);

    	if(v.cachedBitmap!=null)
		{
    		v.cachedBitmap.recycle();
		}
    	v.cachedBitmap = null;
    	v.graphData = null;
    	
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance).edit();
		// Zoom width and horizontal scroll position are kept under data_profzoom and
		// data_profxpos.
		editor.putInt("data_profzoom", v.zoomWidth);
		scV.getScrollX();
		editor.putInt("data_profxpos", scV.getScrollX());
    	
    	// The info bar flags are stored so onResume and option 0 can read them back.
    	editor.putBoolean("pref_infobartop",AppSettings.showInfoBarTop);
    	editor.putBoolean("pref_infobarbottom",AppSettings.showInfoBarBottom);
    	// commit writes synchronously, so the values are stored before onPause returns.
    	editor.commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume(); 	
        AppSettings.activity = this;
        AppSettings.activeScreen = 2;
        if(AppSettings.autoCenter)
        {
            GPSMate.instance.startLocation();
        }
        // GPSMate.instance.smallInfoView is pointed at this layout's view on every resume.
        GPSMate.instance.smallInfoView = (SmallInfoViewLayout)findViewById(R.id.layout_siv);
        if(AppState.getInstance().getSelectedTour() == null)
        {
        	setTitle(R.string.title_profile);
        } else {
        	setTitle(getString(R.string.title_profile)+" - "+AppState.getInstance().getSelectedTour().label);
        }
    	
        findViewById(R.id.profgraph);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);		
        AppSettings.showInfoBarTop = prefs.getBoolean("pref_infobartop", AppSettings.showInfoBarTop);
        // With no stored bottom-bar value, the bottom bar falls back to the current top-bar value,
        // not its own.
        AppSettings.showInfoBarBottom = prefs.getBoolean("pref_infobarbottom", AppSettings.showInfoBarTop); 
    	
        AppSettings.profileShowSpeed = prefs.getBoolean("prefprof_speed", AppSettings.profileShowSpeed);
        AppSettings.profileTimeAxis = prefs.getBoolean("prefprof_timelinear", AppSettings.profileTimeAxis);
        AppSettings.profileTimeFromStart = prefs.getBoolean("prefprof_timerelative", AppSettings.profileTimeFromStart); 

        // The unit is stored as a string and parsed, "0" by default; a non-numeric value throws
        // here.
        AppSettings.unit = Integer.parseInt(prefs.getString("pref_unit","0"));

        // updateLayout runs last so it sees the flags and unit reloaded above.
        GPSMate.instance.updateLayout(); 	
    }

}
