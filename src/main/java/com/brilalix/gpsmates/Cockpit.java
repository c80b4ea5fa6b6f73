/*
 * Shows trip statistics kept on GPSMate.instance (speed, distance, altitude, time) and stores or
 * recalls per-day snapshots in an SQLite file on external storage. Each static helper opens the
 * database, runs one query and closes it again, falling back to a default when a lookup fails.
 * Ending a day writes a row to DayTrips and one to DayTripData, both keyed by the same day number.
 * The DayTrips screen later returns that number as its result code, which becomes
 * selectedDayTripId and is passed to loadDayTripData. View fields are bound only in onResume, so
 * onResume must run before anything touches them; the timer task posted there is removed again in
 * onPause.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.TimeUtil;

import java.util.ArrayList;

public class Cockpit extends Activity {

	/**
	 * Every helper here opens this same file with CREATE_IF_NECESSARY, so a read before any day
	 * was ended finds no tables, and its query throws into the catch.
	 */
	private static String    dbPath = Environment.getExternalStorageDirectory()+"/LocMate/DayTrips.db";

	static  boolean  isDayStarted = false;
	static  boolean  isDayEnded = false;
	static  boolean  blinkPhase = false;
	static  boolean  lastBlinkPhase = false;
	
    /**
     * 0 means live values from GPSMate; any other value is a DayTrips id, which is a day number.
     * Being static, it outlives this activity instance, so reopening Cockpit shows the last chosen
     * trip again.
     */
    public  static int  selectedDayTripId = 0;
	
	/**
	 * Created once per activity instance in onResume and reused afterwards; onPause dereferences
	 * it and relies on onResume having run first.
	 */
	Handler  refreshHandler    = null;
	/**
	 * Replaced with a fresh BlinkTask on each onResume and posted to refreshHandler; onPause
	 * removes it through this reference, so it must still point at the posted task.
	 */
	private Runnable refreshTask;
	
	TextView  speedCurrent;           //cp_speed_current
	TextView  speedMax;               //cp_speed_max
	TextView  speedAvgMoving;         //cp_speed_avgmoving
	TextView  speedAvgDay;            //cp_speed_avgday
	TextView  distDay;                //cp_dist_day
	TextView  distTotal;              //cp_dist_total
	TextView  heightCurrent;          //cp_height_current
	TextView  heightMin;              //cp_height_min    
	TextView  heightMax;              //cp_height_max
	TextView  heightAscend;           //cp_height_ascend
	TextView  heightDescend;          //cp_height_descend
	TextView  timeTotal;              //cp_time_total
	TextView  timeDay;                //cp_time_day
	TextView  timeMoving;             //cp_time_moving
	
	TableLayout statsTable;
	
    
    /**
     * Returns the id of the first DayTrips row whose date equals the given text. It returns 0 when
     * the file cannot be opened, the table is missing or no row matches, because moveToFirst then
     * leaves the cursor on no row and getInt throws into the catch. Callers cannot tell that 0
     * apart from the live-values selection.
     */
    public static int getDayTripId(String date) {
        SQLiteDatabase db = null;
        int  id = 0;
     
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch (SQLiteException e) {
        }	
        
        if (db != null) {	
            String[] cols = new String[] {"id"};
            String where = "date=?";
            Cursor listCur = null;
            try {
    	    	// The date is bound as a query argument, so the text from the list is matched
    	    	// literally.
    	    	listCur = db.query("DayTrips", cols, where, new String[] {date}, null, null, null); 
    	    	listCur.moveToFirst();
    	    	id = listCur.getInt(listCur.getColumnIndex("id"));
    	    	listCur.close();
            }
            catch (Exception e) {
            	if (listCur != null) listCur.close();
            }
                        
    	    db.close();
        }
        return id;
    }
    
    /**
     * Reverse of getDayTripId: returns the stored date text for an id, or an empty string when
     * there is no such row or table, and the title then ends in a bare dash.
     */
    private static String getDayTripDate(int id) {
        SQLiteDatabase db = null;
        String  date = "";
     
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch (SQLiteException e) {
        }	
        
        if (db != null) {	
            String[] cols = new String[] {"date"};
            String where = String.format("id=%d", id);
            try {
    	    	Cursor listCur = db.query("DayTrips", cols, where, null, null, null, null); 
    	    	listCur.moveToFirst();
    	    	date = listCur.getString(listCur.getColumnIndex("date"));
    	    	listCur.close();
            }
            catch (Exception e) {
            }                        	    
    	    db.close();
        }
        return date;
    }

    /**
     * Builds the list shown by DayTrips. Element 0 is the localized live-values label, and the
     * stored dates follow in the order the query returns them, so any list position above 0 names
     * a date. It returns null only when openDatabase throws.
     */
    public static ArrayList getDayTripDates() {
        SQLiteDatabase db = null;
        Cursor listCur;
        ArrayList  list = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch (SQLiteException e) {
        }	
        
        if (db != null) {	
	        String[] cols = new String[] {"id", "date"};
	        try {
		        // The list exists before the query, which throws until the first day is ended.
		        list = new ArrayList();
		        list.add(GPSMate.instance.getString(R.string.current_values));
		        listCur = db.query("DayTrips", cols, null, null, null, null, null);        // create cursor for list
		        
		        // moveToNext from the starting position before the first row visits every row,
		        // including the first, and stops at once on an empty table.
		        while (listCur.moveToNext()) {
		        	list.add(listCur.getString(listCur.getColumnIndex("date")));
			    }
		        listCur.close();		    
	        }
	        catch (Exception e) {
	        }
            db.close();
        }
        return list;
    }
    
    /**
     * Fills the statistic views from the DayTripData row with the given id. Current speed and
     * height show "--" because a stored day has no live reading, and every column is read as an
     * int before formatting. With no matching row, the first getInt throws after speedCurrent is
     * already set, so the remaining views keep their previous text.
     */
    private void loadDayTripData(int id) {
        SQLiteDatabase db      = null; 
        
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        catch (SQLiteException e) {
        }
	        
        if (db!=null)  {            	    
            String[] cols = new String[] {"maxspd", "avgspd", "avgspdday", "distday", "disttotal", "maxh", "minh", "ascend", "descend", "time", "timeday", "timetotal"};
            String where = String.format("id=%d", id);
            try {
    	    	Cursor listCur = db.query("DayTripData", cols, where, null, null, null, null); 
    	    	listCur.moveToFirst();
    	    		  
			    speedCurrent.setText("--");
			    speedMax.setText("max. "+ CoordParser.formatSpeed("%.1f", listCur.getInt(listCur.getColumnIndex("maxspd"))));
				speedAvgMoving.setText("\u00d8 "+ CoordParser.formatSpeed("%.1f", listCur.getInt(listCur.getColumnIndex("avgspd"))));
				
				speedAvgDay.setText("(" + getString(R.string.cp_day) + ") \u00d8 "+ // Avg. Fahrt
						CoordParser.formatSpeed("%.1f", listCur.getInt(listCur.getColumnIndex("avgspdday"))));  // Durchschnitt 
				
				distDay.setText(CoordParser.formatDistance("%.2f", listCur.getInt(listCur.getColumnIndex("distday"))));
				distTotal.setText("(" + getString(R.string.cp_total) + ") " +
						 CoordParser.formatDistance("%.2f", listCur.getInt(listCur.getColumnIndex("disttotal"))));
		
				heightCurrent.setText("--");
				heightMax.setText(CoordParser.formatAltitude(listCur.getInt(listCur.getColumnIndex("maxh")))+" (max.)");
				heightMin.setText(CoordParser.formatAltitude(listCur.getInt(listCur.getColumnIndex("minh")))+" (min.)");
				heightAscend.setText(getString(R.string.cp_ascend) + " " + CoordParser.formatAltitude(listCur.getInt(listCur.getColumnIndex("ascend"))));
				heightDescend.setText(getString(R.string.cp_descend) + " " + CoordParser.formatAltitude(listCur.getInt(listCur.getColumnIndex("descend"))));
		
				timeMoving.setText(CoordParser.formatDuration(listCur.getInt(listCur.getColumnIndex("time"))));
				timeDay.setText("(" + getString(R.string.cp_day) + ") " + CoordParser.formatDuration(listCur.getInt(listCur.getColumnIndex("timeday"))));
				timeTotal.setText(CoordParser.formatDuration(listCur.getInt(listCur.getColumnIndex("timetotal"))) + " (" + getString(R.string.cp_total) + ")");
				
				// postInvalidate requests a redraw of the table and may be called from any thread.
				statsTable.postInvalidate();
				listCur.close();
            }
            catch (Exception e) {
            }         	    
    	    db.close();
            
        }        
    }
    
    /**
     * Black marks live values and blue a stored day (see onResume). speedCurrent and heightCurrent
     * are left out because they show a live reading or "--".
     */
    private void setValueColor(int color) {
	    speedMax.setTextColor(color);
	    speedAvgMoving.setTextColor(color);
	    speedAvgDay.setTextColor(color);
	    distDay.setTextColor(color);
	    distTotal.setTextColor(color);
		heightMax.setTextColor(color);
		heightMin.setTextColor(color);
		heightAscend.setTextColor(color);
		heightDescend.setTextColor(color);
		timeMoving.setTextColor(color);
		timeDay.setTextColor(color);
        timeTotal.setTextColor(color);
    }
    
    /**
     * The title suffix is the live-values label for id 0; otherwise it is the stored date, which
     * costs a database read.
     */
    private void updateTitle() {
    	if (selectedDayTripId==0) setTitle("Cockpit" + " - " + getString(R.string.current_values));
    	                     else setTitle("Cockpit" + " - " + getDayTripDate(selectedDayTripId));	
    }
    
    /**
     * Result 11 is passed up unchanged: Cockpit sets it for its own caller and finishes, so a
     * close that began in a child screen unwinds every screen that forwards it. Request 12 is the
     * DayTrips list. A result of -1 (RESULT_OK, which DayTrips sets by default) means the list was
     * left without a choice and keeps the current selection. A result of 0 or a day id becomes the
     * new selection.
     */
    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode==11) {
    		setResult(11);
    		finish();
    	}
    	
	    if (requestCode==12) {
	    	if (resultCode!=-1) {
	    		selectedDayTripId = resultCode;
	    		updateTitle();
	    		// onResume, which Android runs after this callback, then sets the colour again and
	    		// reloads a stored trip.
	    		if (selectedDayTripId!=0) loadDayTripData(selectedDayTripId);
	    	} 
	    }  	          
    }
       
    /**
     * Only the title is set here; the view fields are looked up in onResume, so every return to
     * this screen binds them again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        updateTitle();
        setContentView(R.layout.cockpit_layout);
    }
    
    /**
     * Item ids 0 to 3 match the cases in onOptionsItemSelected. Start day and end day are enabled
     * as opposites of bcDayRunning, and onPrepareOptionsMenu repeats this each time the menu
     * opens, because this method runs only once. The trip list is disabled while
     * AppSettings.liveServer is set.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, R.string.menu_startday)
		            .setIcon(R.drawable.ic_menu_play_clip)
		            .setEnabled(!GPSMate.instance.bcDayRunning);
		menu.add(0, 1, 1, R.string.menu_endday)
		            .setIcon(R.drawable.btn_square_overlay_disabled)
		            .setEnabled(GPSMate.instance.bcDayRunning);
		menu.add(0, 2, 2, R.string.menu_daytrips)
		            .setIcon(R.drawable.ic_menu_list)
		            .setEnabled(!AppSettings.liveServer);
		menu.add(0, 3, 3, R.string.menu_clear)
		            .setIcon(R.drawable.ic_menu_delete);
		return true;
	}
    
    /**
     * Back only marks the exit as in-app navigation; the super call then does the usual back
     * handling, and false is returned for every key.
     */
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
            switch (KeyCode) {
                  case KeyEvent.KEYCODE_BACK:
                	  // keepLocationOnPause 1 marks in-app navigation, so onPause keeps location updates
                	  // running.
                	  AppSettings.keepLocationOnPause = 1;
                      break;
            }
        }   	
        super.onKeyDown(KeyCode, keyEvent);
        return false;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        SQLiteDatabase db = null;
        String         date;
        int            day;        
        
		switch (item.getItemId()) {
		// Starting a day clears only the per-day counters; max speed, total distance and total
		// time carry on and are cleared by case 3. The minimum height starts at
		// GPSMate.UNDEFINED_ALTITUDE instead of 0.
		case 0:    //Tagesfahrt aufzeichnen
   			GPSMate.instance.bcDistDay = 0;
			GPSMate.instance.bcMaxHeight=0;
			GPSMate.instance.bcMinHeight=GPSMate.UNDEFINED_ALTITUDE;
			GPSMate.instance.bcHeightAscend=0;
			GPSMate.instance.bcHeightDescend=0;
			GPSMate.instance.bcTime=0;
			GPSMate.instance.bcTimeDay=0;
            // bcDay is the current time divided by 86400, a whole day count that later serves as
            // the row id; for example, a time value of 1641600000 gives day 19000.
            GPSMate.instance.bcDay = TimeUtil.now() / 86400;
            GPSMate.instance.bcDayRunning = true;
			break;
		// bcDayRunning is cleared before the write, so the menu switches back even when the
		// database cannot be opened and the break below skips the save.
		case 1:   //Tagesfahrt beenden
			GPSMate.instance.bcDayRunning = false;			 
            try {
                db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } 
            catch (SQLiteException e) {
                 e.getMessage();
                 e.printStackTrace();
         	}
            if (db == null) break;
         
            try {
             // The tables are created only here, so until a first day is ended every read above
             // throws and falls back to its default.
             db.execSQL("CREATE TABLE IF NOT EXISTS DayTrips    (id INTEGER PRIMARY KEY, date TEXT);");
             db.execSQL("CREATE TABLE IF NOT EXISTS DayTripData (id INTEGER PRIMARY KEY, " +
                                       "maxspd  INTEGER, " +
                                       "avgspd    INTEGER, " +
                                       "avgspdday INTEGER, " +
                                       "distday INTEGER, " +
                                       "disttotal INTEGER, " +
                                       "maxh INTEGER, " +
                                       "minh    INTEGER, " +
                                       "ascend    INTEGER, " +
                                       "descend   INTEGER, " +
                                       "time    INTEGER, " +
                                       "timeday   INTEGER, " +
                                       "timetotal INTEGER);");
            } 
            catch (SQLiteException e) {
                 e.getMessage();
                 e.printStackTrace();           
         	}         
                      
            // The date text is rebuilt from the day count: day 19000 gives 19000*86400 =
            // 1641600000 for TimeUtil.formatDate. Because the id is the day, ending a second trip
            // on the same day replaces the earlier rows through INSERT OR REPLACE instead of
            // adding new ones.
            day = GPSMate.instance.bcDay;
            date  = TimeUtil.formatDate(day*86400);
                         
            try {
            	db.execSQL("INSERT OR REPLACE INTO DayTrips (id, date) VALUES (?, ?);",
            			                         new Object[] {day, date} );
            
            	// Both rows share the id day, which is how loadDayTripData finds the statistics
            	// for a date picked in DayTrips. Values are inserted as %d text in the order of
            	// the column list, so a new column needs an entry at the same position in both
            	// lists.
            	db.execSQL("INSERT OR REPLACE INTO DayTripData (" +
                        "id, " +
                        "maxspd, " +
                        "avgspd, " +
                        "avgspdday, " +
                        "distday, " +
                        "disttotal, " +
                        "maxh, " +
                        "minh, " +
                        "ascend, " +
                        "descend, " +
                        "time, " +
                        "timeday, " +
                        "timetotal" +
                    ")" +
                    String.format(" VALUES (%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d);",
                        day, 
                        GPSMate.instance.bcMaxSpeed,
                        GPSMate.instance.bcAvgSpeed,
                        GPSMate.instance.bcAvgSpeedDay,
                        GPSMate.instance.bcDistDay,
                        GPSMate.instance.bcDistTotal,
                        GPSMate.instance.bcMaxHeight,
                        GPSMate.instance.bcMinHeight,
                        GPSMate.instance.bcHeightAscend,
                        GPSMate.instance.bcHeightDescend,
                        GPSMate.instance.bcTime,
                        GPSMate.instance.bcTimeDay,
                        GPSMate.instance.bcTimeTotal
                    ) ); 

            }
            catch (SQLiteException e) {
            	e.getMessage();
            	e.printStackTrace();
            }

            if (db!=null) db.close();			
		
			break;
		// keepLocationOnPause is set before the list starts, so the onPause this triggers keeps
		// location running; request code 12 is what onActivityResult checks for.
		case 2:   //Tagesfahrten > List of DayTrips 
            // ------> Open list
			AppSettings.keepLocationOnPause = 1;
            startActivityForResult(new Intent(Cockpit.this, DayTrips.class), 12);
		    break;
		// Clears the values that carry over into a new day and leaves the per-day counters as they
		// are.
		case 3:   //Reset
			GPSMate.instance.bcMaxSpeed = 0;
			GPSMate.instance.bcDistTotal = 0;
			GPSMate.instance.bcTimeTotal = 0;
			break;	
		}

		// false is returned for every item, including the ones handled above.
		return false;
	}
	
	/**
	 * The refresh task is removed first so it cannot fire while the screen is paused; the stats
	 * are then saved so that loadStats in the next onResume restores them.
	 */
	@Override    
	protected void onPause() {
		super.onPause();	
		refreshHandler.removeCallbacks(refreshTask);
		
		GPSMate.instance.saveStats();
        
        // Location stops only when leaving for outside the app (keepLocationOnPause 0). The flag is then
        // reset for the next screen.
        if (AppSettings.keepLocationOnPause==0) GPSMate.instance.stopLocation();
        AppSettings.keepLocationOnPause = AppSettings.recording;		
	}
	
	/**
	 * Runs before each showing of the menu, so start and end stay in step with a day started or
	 * ended since the menu was built.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(0).setEnabled(!GPSMate.instance.bcDayRunning);
		menu.findItem(1).setEnabled(GPSMate.instance.bcDayRunning);
		return super.onPrepareOptionsMenu(menu);
	}        
	
	/**
	 * Registers this screen as AppSettings.activity with screen number 4 and restarts location
	 * when autoCenter is set. Saved stats are loaded before the views are bound, because the view
	 * fields are set only here.
	 */
	@Override
	protected void onResume() {
		super.onResume();	
		
		AppSettings.activity = this;
		AppSettings.activeScreen = 4;
		
        if (AppSettings.autoCenter) GPSMate.instance.startLocation();
		
		GPSMate.instance.loadStats();	
		
		statsTable     = (TableLayout) this.findViewById(R.id.cp_layout);
		
		TextView unitSpeed     = (TextView) this.findViewById(R.id.cp_speed_unit);
		TextView unitDist      = (TextView) this.findViewById(R.id.cp_dist_unit);
		TextView unitHeight    = (TextView) this.findViewById(R.id.cp_height_unit);
		
		speedCurrent   = (TextView) this.findViewById(R.id.cp_speed_current);

		speedMax       = (TextView) this.findViewById(R.id.cp_speed_max);
		speedAvgMoving = (TextView) this.findViewById(R.id.cp_speed_avgmoving);
		speedAvgDay    = (TextView) this.findViewById(R.id.cp_speed_avgday);
		distDay        = (TextView) this.findViewById(R.id.cp_dist_day);
		distTotal      = (TextView) this.findViewById(R.id.cp_dist_total);
		heightCurrent  = (TextView) this.findViewById(R.id.cp_height_current);

		heightMin      = (TextView) this.findViewById(R.id.cp_height_min);
		heightMax      = (TextView) this.findViewById(R.id.cp_height_max);
		heightAscend   = (TextView) this.findViewById(R.id.cp_height_ascend);
		heightDescend  = (TextView) this.findViewById(R.id.cp_height_descend);

		timeDay   = (TextView) this.findViewById(R.id.cp_time_day);
		timeTotal     = (TextView) this.findViewById(R.id.cp_time_total);
		timeMoving  = (TextView) this.findViewById(R.id.cp_time_moving);
		
		// The unit labels come from CoordParser on every resume, matching the formatters used for
		// the values.
		unitSpeed.setText(CoordParser.speedUnit());
		unitDist.setText(CoordParser.distanceUnit());
		unitHeight.setText(CoordParser.altitudeUnit());		
		        
        // Live values (id 0) are drawn in black. A stored trip is drawn in blue and its row is
        // loaded again into the views just bound.
        if (selectedDayTripId==0) {
			setValueColor(Color.BLACK);
        }
        else {
			setValueColor(Color.BLUE);
            loadDayTripData(selectedDayTripId);
        }
		
		ImageButton bclosecp = (ImageButton) this.findViewById(R.id.imgbutforward);		
		bclosecp.setOnClickListener(new CockpitCloseListener(this));
		
	    // The handler survives pause and resume, but a new BlinkTask is posted with a first delay
	    // of 1024 ms each time, after onPause removed the previous one.
	    if (refreshHandler == null) refreshHandler = new CockpitHandler(this);
	    refreshTask = new BlinkTask(this);
	    refreshHandler.postDelayed(refreshTask, 1024);		
	}	

    /**
     * A finger lift that no child view consumed closes Cockpit with result 11, which callers
     * forward; in-app navigation is marked first so onPause keeps location on. When the screen is
     * locked, a toast is shown instead. In that branch screenLocked is true, so the index picks
     * element 1 of toast_lockscreen. The event is reported as consumed in every case.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_UP:
                if (!AppSettings.screenLocked) { 
                    AppSettings.keepLocationOnPause = 1;
                    setResult(11);
                    finish();
                }
                else
                    Toast.makeText(GPSMate.instance, 
                            GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.toast_lockscreen)[AppSettings.screenLocked?1:0],
                            Toast.LENGTH_SHORT).show();
                break;
            default:
            	break;
        }
        
        return true;
    }	

 
}
