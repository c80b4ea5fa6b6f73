/*
 * Main Activity of the app. onCreate publishes the instance and the screen size, builds handlers
 * and listeners, reads the settings needed at start, inflates the map, then starts the loading
 * dialog, the once-a-second tick loop and the licence check. GPS and sensor callbacks push values
 * into the update methods, which format the info-bar texts, feed the day trip counters and ask the
 * small info view to redraw. Many fields are public or static and are shared with listeners, lists
 * and other screens. Before each child screen starts, AppSettings.keepLocationOnPause is set to 1
 * so that onPause keeps the GPS running. Dialogs are built once per id in onCreateDialog and
 * refilled on each showing in onPrepareDialog.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.p;
import com.brilalix.locmate.R;
import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.CoordParser;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.DateTimeFields;
import com.brilalix.mapengine.Marker;
import com.brilalix.mapengine.MarkerLayer;
import com.brilalix.mapengine.MovingAverage;
import com.brilalix.mapengine.NavigationTarget;
import com.brilalix.mapengine.Overlay;
import com.brilalix.mapengine.PoiDialogs;
import com.brilalix.mapengine.RouteMarker;
import com.brilalix.mapengine.SmallInfoViewLayout;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.mapengine.TimeUtil;
import com.brilalix.mapengine.TourFileWriter;
import com.brilalix.mapengine.TrackPoint;
import com.brilalix.mapengine.TrackingViewLayout;
import com.brilalix.mapengine.UtmCoordinate;
import com.brilalix.mapengine.WaypointTracker;

/**
 * The main map screen. It holds the map layout, the GPS and compass listeners, the live and day
 * trip statistics, the dialogs of the map and the licence check. Every other screen reaches it
 * through GPSMate.instance, and LocMate extends it.
 */
public class GPSMate extends Activity implements MediaPlayer.OnPreparedListener
{
	/**
	 * The running main activity. Views inflated by setContentView already read it, so onCreate
	 * sets it first.
	 */
	public static GPSMate instance = null;

	/**
	 * Filled in onCreate before the layout is inflated.
	 */
	public static Display display;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * True while the loading dialog 17 is up; the map view skips rendering until message 5.
	 */
	public static boolean renderingSuspended = false;

	// Sensor readings and the matrices CompassSensorListener turns them into.
	public static float[] accelerometerValues = null;
	public static float[] magneticValues = null;
	/**
	 * 3x3 matrices as 9 floats, the size SensorManager's rotation matrix calls accept.
	 */
	public static float[] rotationMatrix = new float[9];
	public static float[] inclinationMatrix = new float[9];
	public static float[] remappedMatrix = new float[9];
	public static MovingAverage compassFilter = new MovingAverage();

	/**
	 * The last GPS fix: position in 1e-8 radians, elevation in cm, precision holds the speed in
	 * tenths of km/h.
	 */
	public static TrackPoint currentPosition = new TrackPoint();

	/**
	 * Start value of minAltitude, far above any real altitude, so the first fix replaces it.
	 */
	public static final int UNDEFINED_ALTITUDE = 10000000;

	/**
	 * Which list ListMaps shows: 0 maps, 1 tours, 2 POIs.
	 */
	public static int listType = 0;

	/**
	 * Index of the selected entry in waypointTracker.entries.
	 */
	public static int selectedEntryIndex = 0;

	/**
	 * 1 when dialog 6 edits a marker tapped on the map.
	 */
	public static int dialogMode = 0;

	/**
	 * Base folder of the app's files.
	 */
	public static String baseDir = AppSettings.folderPaths[0];

	/**
	 * Flips of the blink timer until the trial dialog (or, with liveServer, the map download
	 * screen) comes up.
	 */
	public static int dialogCountdown = 0;

	/**
	 * 1 while the licence check runs, -1 once it has answered (the callbacks set it; the app reads
	 * it nowhere).
	 */
	public static int licenseState = 0;

	/**
	 * One bit per list type: the help toast of that list is still to be shown.
	 */
	public static int pendingHelpToasts = 7;

	/**
	 * After onCreate both point at the same GpsMateMessageHandler; tick posts the next
	 * RefreshRunnable to uiHandler.
	 */
	public static Handler messageHandler;
	public static Handler uiHandler;

	/**
	 * Instance handler, a GPSMateHandler, separate from the static message handler.
	 */
	public Handler handler;
	public NotificationManager notificationManager;

	// Map layout: the TrackingViewLayout of gpsmate_layout holds the map view and its buttons.
	public TrackingViewLayout trackingLayout;
	public SmallInfoViewLayout smallInfoView;
	public int screenRotation;
	/**
	 * Chooses which context menu onCreateContextMenu builds: true lists the candidate maps, with
	 * item ids from 100 on.
	 */
	public boolean altMenu = false;

	// Location and sensors.
	public LocationManager locationManager;
	public GpsStatus gpsStatus;
	private SensorManager sensorManager;
	private GpsLocationListener gpsLocationListener;
	private GpsStatusListener gpsStatusListener;
	private CompassSensorListener compassListener;
	public float currentLatitude;
	public float currentLongitude;
	public float currentAltitude;
	public int headingOffset = 0;
	public UtmCoordinate geoReference = new UtmCoordinate();

	// Route and navigation target.
	public WaypointTracker waypointTracker = new WaypointTracker();
	// The markers of the tour picked with "Navigate to", with Start and End; the lists load theirs
	// into waypointTracker.
	public WaypointTracker routeTracker = new WaypointTracker();
	public Marker activeRoute = new Marker();
	public Marker currentCache = new Marker();
	public Marker routeTarget = null;
	/**
	 * Distance in m from the fix to the route marker at the moment navigateTo picked it;
	 * distanceToTarget starts equal to it and is then updated with each fix in updatePosition.
	 */
	public int routeDistance;
	/**
	 * Null means there is no target: updatePosition then skips the distance, and main value 2
	 * shows "--".
	 */
	public TrackPoint target = null;
	public int targetBearing;
	public int relativeBearing;
	public int distanceToTarget;

	// Info bar texts.
	public String largeInfoText = "";
	public String topInfoText = "";
	public String middleInfoText = "";
	public String bottomInfoText = "";
	/**
	 * 0 speed (also any unknown value), 1 altitude, 2 distance to target, 3 clock; onResume reads
	 * it from pref_infobarmainvalue.
	 */
	private int infoMainValue = 0;

	// Recording and planning.
	public Vector tours = new Vector();
	public TourFileWriter activeTour = null;
	public boolean planMode = false;
	public TrackPoint lastWaypoint = new TrackPoint();
	public double trackDistance = 0.0;
	public TrackPoint lastPoint = new TrackPoint();
	public int lastTimerTick = 0;

	// Live statistics: speeds in tenths of km/h, distances in m, altitudes in m, times in s.
	public int maxSpeed;
	public int avgSpeed;
	public int movingAvgSpeed;
	public int distanceSeg;
	public int distanceTotal;
	public int maxAltitude;
	/**
	 * Starts far above any real altitude, so the first real altitude is always lower and replaces
	 * it.
	 */
	public int minAltitude = UNDEFINED_ALTITUDE;
	public int ascent;
	public int descent;
	public int elapsedTime;
	public int movingTime;
	public int totalTime;

	// Day trip counters, kept in the preferences by loadStats and saveStats.
	public int bcMaxSpeed;
	public int bcAvgSpeed;
	public int bcAvgSpeedDay;
	public int bcDistDay;
	public int bcDistTotal;
	public int bcMaxHeight;
	public int bcMinHeight = UNDEFINED_ALTITUDE;
	public int bcHeightAscend;
	public int bcHeightDescend;
	public int bcTime;
	public int bcTimeDay;
	public int bcTimeTotal;
	public int bcDay;
	/**
	 * While false, only bcMaxSpeed, bcDistTotal and bcTimeTotal grow; the per-day counters stand
	 * still in both updateDayTrip and tick.
	 */
	public boolean bcDayRunning = false;
	// Live values at the last day trip update; the counters grow by the difference.
	private int lastDistance;
	private int lastAscent;
	private int lastDescent;

	// Lists and the edit POI dialog 6.
	public Overlay selectedMap = null;
	public DashedTrackLayer selectedLayer = null;
	public int selectedLayerId;
	public RouteMarker pendingRecord = null;
	public TrackPoint trackPoint = new TrackPoint();
	public String tourTitle = "";
	public String tourIcon = "";
	public String tourNameField = "";
	public String tourComment = "";
	public String trackName = "";
	public String trackDescription = "";
	/**
	 * Set by the Add POI menu entry; makes onPrepareDialog for 6 move poiCounter on to the first
	 * free file name.
	 */
	public boolean saveAsNewTour = false;
	public int poiCounter = 0;
	public int recordLength;
	/**
	 * sendSmsInfo sends this instead of the last fix while sendPositionMode is set.
	 */
	public TrackPoint pendingPosition = null;
	public boolean sendPositionMode = false;

	// Dialogs.
	public ProgressDialog progressDialog;
	public AlertDialog smsInfoDialog;
	/**
	 * Id of the dialog prepared last, or -1 when none: onPrepareDialog sets it and dismissDialog()
	 * clears it.
	 */
	private int currentDialog = -1;
	/**
	 * Edit fields of dialogs 5, 8 and 9. They are built once in onCreateDialog and refilled in
	 * onPrepareDialog, so each stays null until its dialog has been created.
	 */
	private EditText tourFolderEdit;
	private EditText tourNameEdit;
	private View positionView;
	private EditText mapNameEdit;
	private EditText zoomFromEdit;
	private EditText zoomToEdit;
	/**
	 * Set to the current date when dialog 10 is created, and to the current time for dialog 15;
	 * applyTime combines the date with the picked time.
	 */
	public int pickedYear;
	public int pickedMonth;
	public int pickedDay;
	public int pickedHour;
	public int pickedMinute;
	/**
	 * TimeUtil timestamp of the alarm, 0 when none is set; tick rings the bell once and then
	 * clears it.
	 */
	private int alarmTime = 0;
	/**
	 * Uptime in ms before which tick does nothing; being static, a second tick loop sees the value
	 * the first one set.
	 */
	private static long nextTick = 0;

	// SMS.
	public String smsText = "";
	public String smsNumber = "";
	public boolean smsPending = false;
	public String lastSmsName = "";

	// Saving a map extract.
	public TileMapLayer mapExporter = null;
	/**
	 * appendToMapName adds to it; its last segment is the title of the progress notification and
	 * the text of the done toast.
	 */
	public String mapFileName = "";

	/**
	 * Seconds of use, counted by tick and compared with AppSettings.timeoutSeconds.
	 */
	public int attempts = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The map views read the self reference, the display and the screen size while
		// setContentView inflates them, so these come first.
		instance = this;
		display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// Handlers are made here, on the UI thread; worker threads and the licence callbacks post
		// to them.
		handler = new GPSMateHandler(this);
		messageHandler = new GpsMateMessageHandler(this);
		// The same object as messageHandler, so messages and delayed runnables run on one queue.
		uiHandler = messageHandler;

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		gpsLocationListener = new GpsLocationListener(this);
		gpsStatusListener = new GpsStatusListener(this);
		compassListener = new CompassSensorListener(this);
		lastWaypoint.index = -1;

		// The app's folder holds DayTrips.db, which is opened before any tour or map makes it.
		new File(baseDir).mkdirs();
		// Stored settings that act from the start: the extra search folder before AppState scans
		// the folders while the map inflates, the recording filter and the two tour colours.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored path replaces the default extra folder; without the key the default stays.
		AppSettings.folderPaths[1] = prefs.getString("pref_searchpath", AppSettings.folderPaths[1]);
		// These preferences are stored as strings, hence parseInt; a stored value that is not an
		// integer throws NumberFormatException here.
		FilterPrefListener.applyFilter(Integer.parseInt(prefs.getString("pref_filter", "0")));
		AppSettings.recordedTourColor = Integer.parseInt(prefs.getString("pref_col_newtour", "0"));
		AppSettings.plannedTourColor = Integer.parseInt(prefs.getString("pref_col_plantour", "0"));

		// Must come before setContentView, since Android refuses window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.gpsmate_layout);
		// The layout gives the map frame no id; it is the parent of the map view.
		trackingLayout = (TrackingViewLayout) findViewById(R.id.andtw).getParent();
		smallInfoView = (SmallInfoViewLayout) findViewById(R.id.layout_siv);
		// The context menu is attached to the map view, so a long press on the map calls
		// onCreateContextMenu.
		registerForContextMenu(trackingLayout.trackingView);

		// Icons come from the Icons subfolder of the first folder; onPrepareDialog for 6 looks up
		// tourIcon and "unknown" in MarkerLayer.bitmaps.
		MarkerLayer.getInstance().loadAsync(AppSettings.folderPaths[0] + "/Icons");
		// Day trip counters are restored before the first fix can add to them.
		loadStats();

		// Rendering waits behind the loading dialog until RefreshRunnable sends message 5.
		renderingSuspended = true;
		showDialog(17);
		// The first RefreshRunnable runs after 1 s; from then on each tick schedules the next one.
		uiHandler.postDelayed(new RefreshRunnable(this), 1000);

		// The trial countdown runs once per blink flip, about once a second.
		dialogCountdown = AppSettings.timeoutSeconds;
		attempts = 0;
		// Dialog 18 covers the check until LicenseCheckCallback answers, and licenseState marks
		// the check as running.
		licenseState = 1;
		showDialog(18);
		new LicenseChecker(this).checkAccess(new LicenseCheckCallback(this));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppSettings.activity = this;
		// Set on every return to this screen, after any other screen has set its own value.
		AppSettings.activeScreen = 1;
		// Other screens point smallInfoView at their own info bar, so it is taken back here.
		smallInfoView = (SmallInfoViewLayout) findViewById(R.id.layout_siv);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppSettings.autoCenter = prefs.getBoolean("pref_gps", AppSettings.autoCenter);
		// One preference drives both bars, so top and bottom are always shown or hidden together.
		AppSettings.showInfoBarBottom = AppSettings.showInfoBarTop = prefs.getBoolean("pref_infobartop", AppSettings.showInfoBarTop);
		AppSettings.headingUp = prefs.getBoolean("pref_headingup", AppSettings.headingUp);
		AppSettings.fullscreenMode = prefs.getBoolean("pref_fullscreen", AppSettings.fullscreenMode);
		// pref_unit falls back to 0 whatever the current unit is, while pref_format falls back to
		// the current coordFormat.
		AppSettings.unit = Integer.parseInt(prefs.getString("pref_unit", "0"));
		AppSettings.coordFormat = Integer.parseInt(prefs.getString("pref_format", String.valueOf(AppSettings.coordFormat)));
		AppSettings.positionFormat = Integer.parseInt(prefs.getString("pref_infobarformat", "0"));
		infoMainValue = Integer.parseInt(prefs.getString("pref_infobarmainvalue", "0"));
		// Applies the values just read to the window flags and the info bar size.
		updateLayout();

		// Without auto-centre GPS is not started here, but listeners kept running through the last
		// pause stay registered.
		if (AppSettings.autoCenter)
			startLocation();
		// Sensors are registered again on every resume, because stopLocation also removes the
		// compass listener.
		startSensors();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The counters are written on every pause, so they persist even if the process ends while
		// the app is in the background.
		saveStats();
		// Location stops only when the app is left (keepLocationOnPause 0), not when a child screen opens.
		if (AppSettings.keepLocationOnPause == 0)
			stopLocation();
		// The next pause keeps location only while recording; a child screen sets this to 1 again
		// before it starts.
		AppSettings.keepLocationOnPause = AppSettings.recording;
	}

	/**
	 * Registers the GPS listeners; calling it again while they run changes nothing.
	 */
	public void startLocation()
	{
		try
		{
			// Updates every 1000 ms with no minimum distance; callbacks arrive on the looper of
			// the calling thread, here the UI thread.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsLocationListener);
			locationManager.addGpsStatusListener(gpsStatusListener);
		}
		catch (Exception e)
		{
			// no GPS provider or no permission: the map works without position
		}
	}

	/**
	 * Removes the GPS and compass listeners.
	 */
	public void stopLocation()
	{
		try
		{
			locationManager.removeUpdates(gpsLocationListener);
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		catch (Exception e)
		{
		}
		// Outside the try, so the compass listener is removed even when removing the GPS listeners
		// throws.
		sensorManager.unregisterListener(compassListener);
	}

	/**
	 * Registers the compass listener for the magnetic field and the accelerometer.
	 */
	public void startSensors()
	{
		// Both sensors feed the same listener at SENSOR_DELAY_UI rate; it tells them apart by
		// their readings.
		sensorManager.registerListener(compassListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(compassListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Called once a second through RefreshRunnable: counts the seconds of use and the day trip
	 * time, rings the alarm and schedules the next tick.
	 */
	public static void tick()
	{
		GPSMate mate = instance;
		long now = SystemClock.uptimeMillis();
		// A tick loop left over from a finished GPSMate must not count twice.
		if (mate == null || mate.isFinishing() || now < nextTick)
			return;
		// 900 rather than 1000 ms, so a RefreshRunnable that arrives a little early still counts,
		// while a second loop firing within the same 900 ms is dropped.
		nextTick = now + 900;
		mate.attempts++;
		mate.bcTimeTotal++;
		if (mate.bcDayRunning)
		{
			mate.bcTimeDay++;
			// Moving time counts from 2.0 km/h on, as movingTime does.
			if (currentPosition.precision >= 20)
				mate.bcTime++;
			// Distance in m times 36 over seconds gives tenths of km/h: 1000 m in 360 s gives
			// 36000 / 360 = 100, i.e. 10.0 km/h. The divisor is checked for 0 first.
			if (mate.bcTimeDay != 0)
				mate.bcAvgSpeedDay = (mate.bcDistDay * 36) / mate.bcTimeDay;
			// Uses moving time only, so it is never below bcAvgSpeedDay, which divides by the
			// whole day time.
			if (mate.bcTime != 0)
				mate.bcAvgSpeed = (mate.bcDistDay * 36) / mate.bcTime;
		}
		// alarmTime was built with TimeUtil.toTimestamp in applyTime, so it compares directly with
		// TimeUtil.now.
		if (mate.alarmTime != 0 && TimeUtil.now() >= mate.alarmTime)
		{
			mate.alarmTime = 0;
			// The bell is prepared on its own thread; onPrepared then starts playing it.
			new Thread(new BellSoundRunnable()).start();
		}
		// Each counted tick schedules exactly one follow-up, so the early return above is what
		// ends a stray loop.
		uiHandler.postDelayed(new RefreshRunnable(mate), 1000);
	}

	/**
	 * Plays the bell as soon as BellSoundRunnable has prepared it.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
	}

	/**
	 * Loads the day trip counters from the preferences.
	 */
	public void loadStats()
	{
		// Keys must match those in saveStats; bcMinHeight falls back to UNDEFINED_ALTITUDE so that
		// the first real height replaces it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		bcMaxSpeed = prefs.getInt("data_bc_maxspeed", 0);
		bcAvgSpeed = prefs.getInt("data_bc_avgspeed", 0);
		bcAvgSpeedDay = prefs.getInt("data_bc_avgspeedday", 0);
		bcDistDay = prefs.getInt("data_bc_distday", 0);
		bcDistTotal = prefs.getInt("data_bc_disttotal", 0);
		bcMaxHeight = prefs.getInt("data_bc_maxheight", 0);
		bcMinHeight = prefs.getInt("data_bc_minheight", UNDEFINED_ALTITUDE);
		bcHeightAscend = prefs.getInt("data_bc_ascend", 0);
		bcHeightDescend = prefs.getInt("data_bc_descend", 0);
		bcTime = prefs.getInt("data_bc_time", 0);
		bcTimeDay = prefs.getInt("data_bc_timeday", 0);
		bcTimeTotal = prefs.getInt("data_bc_timetotal", 0);
		bcDay = prefs.getInt("data_bc_day", 0);
		bcDayRunning = prefs.getBoolean("data_bc_running", false);
	}

	/**
	 * Stores the day trip counters in the preferences.
	 */
	public void saveStats()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("data_bc_maxspeed", bcMaxSpeed);
		editor.putInt("data_bc_avgspeed", bcAvgSpeed);
		editor.putInt("data_bc_avgspeedday", bcAvgSpeedDay);
		editor.putInt("data_bc_distday", bcDistDay);
		editor.putInt("data_bc_disttotal", bcDistTotal);
		editor.putInt("data_bc_maxheight", bcMaxHeight);
		editor.putInt("data_bc_minheight", bcMinHeight);
		editor.putInt("data_bc_ascend", bcHeightAscend);
		editor.putInt("data_bc_descend", bcHeightDescend);
		editor.putInt("data_bc_time", bcTime);
		editor.putInt("data_bc_timeday", bcTimeDay);
		editor.putInt("data_bc_timetotal", bcTimeTotal);
		editor.putInt("data_bc_day", bcDay);
		editor.putBoolean("data_bc_running", bcDayRunning);
		// commit writes synchronously, so the values are stored by the time onPause returns.
		editor.commit();
	}

	/**
	 * Adds what the live statistics gained since the last call to the day trip counters.
	 */
	private void updateDayTrip()
	{
		// Works from differences to the last call: distanceTotal 1500 after 1200 last time adds
		// 300 m.
		int dist = distanceTotal - lastDistance;
		int up = ascent - lastAscent;
		int down = descent - lastDescent;
		// The last values move on even while no day trip runs, so a paused day trip never collects
		// that distance later.
		lastDistance = distanceTotal;
		lastAscent = ascent;
		lastDescent = descent;
		// Max speed and total distance grow whether or not a day trip is running.
		if (currentPosition.precision > bcMaxSpeed)
			bcMaxSpeed = currentPosition.precision;
		bcDistTotal += dist;
		if (!bcDayRunning)
			return;
		bcDistDay += dist;
		bcHeightAscend += up;
		bcHeightDescend += down;
		// Elevation is in cm and the counters are in m: 123456 cm gives 1234 m.
		int altitude = currentPosition.elevation / 100;
		if (altitude > bcMaxHeight)
			bcMaxHeight = altitude;
		if (altitude < bcMinHeight)
			bcMinHeight = altitude;
	}

	/**
	 * Speed of the last fix in tenths of km/h.
	 */
	public void updateSpeed(float speed)
	{
		// The cast drops the fraction: 57.9 becomes 57 tenths, shown as 5.7.
		middleInfoText = CoordParser.formatSpeed("%.1fuu", (int) speed);
		// updateDayTrip runs only at a speed above 0; since it works from differences, distance
		// gained while stopped is added at the next moving fix.
		if (speed > 0)
			updateDayTrip();
		updateInfoText();
	}

	/**
	 * Position of the last fix, in 1e-8 radians.
	 */
	public void updatePosition(int longitude, int latitude)
	{
		topInfoText = formatPosition(longitude, latitude);
		// Reads currentPosition rather than the arguments, so the caller must store the fix there
		// first.
		if (target != null)
			distanceToTarget = (int) CoordParser.distanceMeters(currentPosition, target);
		updateInfoText();
	}

	/**
	 * Altitude of the last fix in m.
	 */
	public void updateAltitude(int altitude)
	{
		// Only main value 1 shows altitude; with any other value the large text stays as it was.
		if (infoMainValue == 1)
			largeInfoText = CoordParser.formatAltitude(altitude);
		if (smallInfoView != null)
			smallInfoView.postInvalidate();
	}

	/**
	 * Satellites in view and the most the receiver reports.
	 */
	public void updateSatellites(int count, int max)
	{
		// 7 satellites of 12 gives "7/12".
		bottomInfoText = String.format("%d/%d", count, max);
		if (smallInfoView != null)
			smallInfoView.postInvalidate();
	}

	/**
	 * Shows the position the user drags or taps on the map in the info bar.
	 */
	public void showPosition(int longitude, int latitude)
	{
		topInfoText = formatPosition(longitude, latitude);
		if (smallInfoView != null)
			smallInfoView.postInvalidate();
	}

	/**
	 * Redraws the info bar; with redraw the map view is redrawn too.
	 */
	public void updateDisplay(int what, boolean redraw)
	{
		updateInfoText();
		if (redraw)
			trackingLayout.trackingView.postInvalidate();
	}

	/**
	 * Shows the elevation of the picked position, in m.
	 */
	public void showElevation(int elevation)
	{
		largeInfoText = CoordParser.formatAltitude(elevation);
		if (smallInfoView != null)
			smallInfoView.postInvalidate();
	}

	/**
	 * Follows a route: the marker at index of the route becomes the target.
	 */
	public void navigateTo(int index, boolean direct)
	{
		// An index outside the route leaves the current target unchanged.
		if (index < 0 || index >= routeTracker.entries.size())
			return;
		Marker next = routeTracker.entries.get(index);
		// The bell rings only for a direct call to a marker that is not already the target, so
		// repeated calls for the same marker stay silent.
		if (direct && routeTarget != next)
			new Thread(new BellSoundRunnable()).start();
		routeTarget = next;
		currentCache = next;
		// The waypoint is the active target whose name GeoCacheView shows; a typed position
		// (PositionEntryClickListener) clears it again.
		AppState.getInstance().setActiveTarget(new NavigationTarget());
		target = next.position;
		// Distance in m from the current fix; distanceToTarget starts equal to it.
		routeDistance = (int) CoordParser.distanceMeters(currentPosition, next.position);
		distanceToTarget = routeDistance;
		updateInfoText();
	}

	private String formatPosition(int longitude, int latitude)
	{
		// Format 0 gives latitude then longitude with precision argument 3; any other value gives
		// UTM as zone with band, easting and northing, e.g. "32U 500000 5400000".
		if (AppSettings.positionFormat == 0)
			return CoordParser.formatLatitude(latitude, 3) + " " + CoordParser.formatLongitude(longitude, 3);
		UtmCoordinate utm = new UtmCoordinate(latitude, longitude);
		return String.format("%d%s %d %d", utm.getZoneNumber(), utm.getBandLetter(), utm.getEasting(), utm.getNorthing());
	}

	/**
	 * Fills the large info text with the value chosen in the preferences: speed, altitude,
	 * distance to the target or time.
	 */
	private void updateInfoText()
	{
		switch (infoMainValue)
		{
			case 1:
				largeInfoText = CoordParser.formatAltitude(currentPosition.elevation / 100);
				break;
			case 2:
				// Without a target "--" is shown rather than a stale distance.
				largeInfoText = target == null ? "--" : CoordParser.formatDistance("%.2fuu", distanceToTarget);
				break;
			case 3:
				DateTimeFields t = TimeUtil.toDateTime(TimeUtil.now());
				largeInfoText = String.format("%d:%02d", t.hour, t.minute);
				break;
			default:
				// Covers 0 and any unknown value; precision holds the speed in tenths of km/h.
				largeInfoText = CoordParser.formatSpeed("%.0fuu", currentPosition.precision);
				break;
		}
		if (smallInfoView != null)
			smallInfoView.postInvalidate();
	}

	/**
	 * Applies the info bar and screen settings after a screen has read them from the preferences.
	 */
	public void updateLayout()
	{
		// Each flag is added or cleared every time, so switching a setting off takes effect
		// without a restart.
		if (AppSettings.keepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (AppSettings.fullscreenMode)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (smallInfoView != null)
		{
			// SmallInfoView sizes itself from showInfoBarTop and showInfoBarBottom in onMeasure.
			View siv = smallInfoView.findViewById(R.id.view_siv);
			if (siv != null)
				siv.requestLayout();
			smallInfoView.requestLayout();
			smallInfoView.postInvalidate();
		}
	}

	/**
	 * Message 5, after loading and then with every tick: the info bar is redrawn, so it follows
	 * the blink phase, and its large text the clock. Other main values change with a fix or a
	 * picked point, so their text stays.
	 */
	public void resumeAfterLoading()
	{
		if (infoMainValue == 3)
			updateInfoText();
		else if (smallInfoView != null)
			smallInfoView.postInvalidate();
	}

	/**
	 * Shows a message from outside, e.g. a received position SMS.
	 */
	public void showMessage(String text, int duration)
	{
		Toast.makeText(this, text, duration).show();
	}

	public void appendToMapName(String text)
	{
		mapFileName += text;
	}

	/**
	 * Shows the progress of the map being saved in the status bar. Runs on the saving thread.
	 */
	public void showProgress(int percent)
	{
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(p.a(mapFileName))
				.setContentText(String.format("%d%%", percent))
				.setProgress(100, percent, false)
				.setOngoing(true)
				.getNotification();
		// Always the same notification id, so each call replaces the one ongoing notification
		// rather than adding another.
		notificationManager.notify(R.layout.gpsmate_layout, notification);
	}

	/**
	 * Message 3: the map is saved.
	 */
	public void hideSaveProgress()
	{
		// The toast shows only the last segment of the saved path.
		Toast.makeText(this, p.a(mapFileName), Toast.LENGTH_SHORT).show();
		mapExporter = null;
	}

	/**
	 * Reloads the map list, if it is open, after a map was saved or downloaded.
	 */
	public void refreshMapList()
	{
		// The adapter is notified only while the list screen exists and has one; the map reloads
		// in any case.
		if (ListMaps.instance != null && ListMaps.instance.getListAdapter() != null)
			((BaseAdapter) ListMaps.instance.getListAdapter()).notifyDataSetChanged();
		trackingLayout.trackingView.mapRenderer.refresh(true);
	}

	/**
	 * Dismisses the dialog shown last.
	 */
	public void dismissDialog()
	{
		if (currentDialog != -1)
		{
			try
			{
				// dismissDialog(int) throws IllegalArgumentException for an id never shown with
				// showDialog; that is ignored, and the id is cleared all the same.
				dismissDialog(currentDialog);
			}
			catch (IllegalArgumentException e)
			{
			}
			currentDialog = -1;
		}
	}

	/**
	 * The time picked after the date (dialogs 10 and 15) becomes the alarm time; tick rings the
	 * bell when it is reached.
	 */
	public void applyTime(int hour, int minute)
	{
		DateTimeFields t = new DateTimeFields();
		t.year = pickedYear;
		// DatePicker months count from 0, DateTimeFields months from 1.
		t.month = pickedMonth + 1;
		t.day = pickedDay;
		t.hour = hour;
		t.minute = minute;
		// Replaces any earlier alarm; only one alarm time is kept.
		alarmTime = TimeUtil.toTimestamp(t);
		Toast.makeText(this, String.format("%04d/%02d/%02d %02d:%02d", t.year, t.month, t.day, hour, minute),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Dialog 14 confirmed: the pending position goes out by SMS.
	 */
	public void onDialogConfirmed()
	{
		sendSmsInfo(smsNumber, smsText);
		// Both flags are cleared after sending, so the next send uses the last fix again unless a
		// position is picked anew.
		smsPending = false;
		sendPositionMode = false;
	}

	/**
	 * Sends text with the time and a position as "GPS-Mate:" SMS, the form SmsReceiver reads: the
	 * fourth word is the sender's name, the first brackets hold the time, the second the position.
	 */
	public void sendSmsInfo(String number, String text)
	{
		// The picked position is used only while sendPositionMode is set and one exists; otherwise
		// the last fix is sent.
		TrackPoint pos = (sendPositionMode && pendingPosition != null) ? pendingPosition : currentPosition;
		String name = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_myname", "LocMate");
		DateTimeFields t = TimeUtil.toDateTime(TimeUtil.now());
		// 1e-8 radians to degrees
		double lat = pos.latitude / 1.7453292519943295E06;
		double lon = pos.longitude / 1.7453292519943295E06;
		// Locale.ENGLISH keeps '.' as the decimal mark for the reader. Spaces in the name become
		// '_' so the name stays the fourth word, and brackets in text become spaces so the first
		// and second bracket pairs stay time and position.
		String message = String.format(Locale.ENGLISH, "GPS-Mate: Position of %s (%d:%02d:%02d %d/%d/%d) %s (%.5f %s %.5f %s %d m)",
				name.replace(' ', '_'), t.hour, t.minute, t.second, t.day, t.month, t.year,
				text.replace('(', ' ').replace(')', ' '), Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon),
				lon < 0 ? "W" : "E", pos.elevation / 100);
		// The toast with the number shows only when sendSms reports success.
		if (ContactsAccess.instance.sendSms(number, message))
			Toast.makeText(this, number, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The Activity calls this once per id and then keeps the dialog; later showDialog calls
		// run only onPrepareDialog, so values that change from one showing to the next belong
		// there.
		Dialog dialog = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		LayoutInflater factory = LayoutInflater.from(this);

		switch (id)
		{
			case 1:		// export progress
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage("Exporting...");
				((ProgressDialog) dialog).setIndeterminate(true);
				break;

			case 2:		// place search
			{
				View view = factory.inflate(R.layout.dialog_search, null);
				// Search place dialog: the key listener and the Search button both work on the
				// inflated search view.
				dialog = new AlertDialog.Builder(this)
						.setTitle("Search place")
						.setView(view)
						.setOnKeyListener(new LocationEnterKeyListener(view))
						.setPositiveButton("Search", new SearchClickListener(view))
						.setNegativeButton(R.string.cancel, new NoOpClickListener())
						.create();
			}
				break;

			case 3:		// error
				dialog = new AlertDialog.Builder(this)
						.setTitle("Error")
						.setMessage("The place or the map could not be loaded.")
						.setPositiveButton("OK", new DismissClickListener(this))
						.create();
				break;

			case 4:		// search progress
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage("Searching...");
				((ProgressDialog) dialog).setIndeterminate(true);
				break;

			case 5:		// start recording or planning
			{
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				tourFolderEdit = new EditText(this);
				tourFolderEdit.setSingleLine(true);
				tourNameEdit = new EditText(this);
				tourNameEdit.setSingleLine(true);
				layout.addView(tourFolderEdit);
				layout.addView(tourNameEdit);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.menu_startrecording)
						.setView(layout)
						.setPositiveButton(R.string.dlg_apply, new StartRecordingListener(this, tourFolderEdit, tourNameEdit))
						.setNegativeButton(R.string.cancel, new NoOpClickListener())
						.create();
			}
				break;

			case 6:		// edit POI
				dialog = PoiDialogs.createEditPoiDialog(this);
				break;

			case 7:		// SMS info: a text from the list or typed, sent with the position
			{
				EditText edit = new EditText(this);
				edit.setSingleLine(true);
				edit.setOnFocusChangeListener(new ListFocusListener(this));
				smsInfoDialog = new AlertDialog.Builder(this)
						.setTitle("Send position")
						.setSingleChoiceItems(R.array.menu_smsinfo, 0, new GpsMateListViewFocusListener(this))
						.setView(edit)
						.setOnKeyListener(new ListKeyListener(this, edit))
						.setPositiveButton("Send", new SmsInfoListener(this, edit))
						.setNegativeButton(R.string.cancel, new CancelClickListener(this))
						.create();
				dialog = smsInfoDialog;
			}
				break;

			case 8:		// position entry
			{
				View view = factory.inflate(R.layout.dialog_position, null);
				// Kept for onPrepareDialog for 8, which fills the fields of this same view.
				positionView = view;
				EditText lon = (EditText) view.findViewById(R.id.id_dlg_edit_longitude);
				EditText lat = (EditText) view.findViewById(R.id.id_dlg_edit_latitude);
				LatLonTextWatcher latLonWatcher = new LatLonTextWatcher(view);
				lon.addTextChangedListener(latLonWatcher);
				lat.addTextChangedListener(latLonWatcher);
				UtmTextWatcher utmWatcher = new UtmTextWatcher(view);
				((EditText) view.findViewById(R.id.id_dlg_edit_utmeasting)).addTextChangedListener(utmWatcher);
				((EditText) view.findViewById(R.id.id_dlg_edit_utmnorthing)).addTextChangedListener(utmWatcher);
				((EditText) view.findViewById(R.id.id_dlg_edit_utmzonex)).addTextChangedListener(utmWatcher);
				// Not on the band letter: UtmTextWatcher writes that field itself and would call itself again.
				dialog = new AlertDialog.Builder(this)
						.setTitle("Enter position")
						.setView(view)
						.setPositiveButton("Set target", new PositionEntryClickListener(this, lon, lat))
						.setNeutralButton("Set home", new SavePositionClickListener(lon, lat, prefs))
						.setNegativeButton(R.string.cancel, new NoOpClickListener())
						.create();
			}
				break;

			case 9:		// save the map area as .nmap
			{
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				mapNameEdit = new EditText(this);
				mapNameEdit.setSingleLine(true);
				zoomFromEdit = new EditText(this);
				// Both zoom fields accept digits only.
				zoomFromEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				zoomToEdit = new EditText(this);
				zoomToEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(mapNameEdit);
				layout.addView(zoomFromEdit);
				layout.addView(zoomToEdit);
				dialog = new AlertDialog.Builder(this)
						.setTitle("Save map (name, zoom from, zoom to)")
						.setView(layout)
						.setPositiveButton("Save", new SaveMapClickListener(this, mapNameEdit, zoomFromEdit, zoomToEdit, prefs))
						.setNegativeButton(R.string.cancel, new EmptyClickListener())
						.create();
			}
				break;

			case 10:	// date, then dialog 15 for the time
			{
				// The picker opens at the date current when the dialog is created.
				Calendar c = Calendar.getInstance();
				pickedYear = c.get(Calendar.YEAR);
				pickedMonth = c.get(Calendar.MONTH);
				pickedDay = c.get(Calendar.DAY_OF_MONTH);
				dialog = new GpsDatePickerDialog(this, this, pickedYear, pickedMonth, pickedDay);
			}
				break;

			case 13:	// the last search result
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.title_results)
						.setPositiveButton("Show list", new OpenPlainListListener(this))
						.setNeutralButton("Remove marker", new RemoveMarkerClickListener(this))
						.setNegativeButton(R.string.cancel, new NoOpClickListener())
						.create();
				break;

			case 14:	// send the meeting point
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.menu_sendasmmeetingp)
						.setMessage("")
						.setPositiveButton("Send", new GpsMateActionClickListener(this))
						.setNegativeButton(R.string.cancel, new CancelClickListener(this))
						.create();
				break;

			case 15:	// time
			{
				Calendar c = Calendar.getInstance();
				pickedHour = c.get(Calendar.HOUR_OF_DAY);
				pickedMinute = c.get(Calendar.MINUTE);
				dialog = new GpsTimePickerDialog(this, this, pickedHour, pickedMinute);
			}
				break;

			case 16:	// import progress, driven by GPSMateHandler
				// Kept in progressDialog so GPSMateHandler can move its bar; the range 0 to 100
				// takes percent values.
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("Importing...");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				dialog = progressDialog;
				break;

			case 17:	// loading
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage("Loading...");
				((ProgressDialog) dialog).setIndeterminate(true);
				// setCancelable(false) stops the back key from closing it; BackKeyListener gets
				// the keys while it is shown.
				dialog.setCancelable(false);
				dialog.setOnKeyListener(new BackKeyListener());
				break;

			case 18:	// licence check running
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage("Checking licence...");
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setOnKeyListener(new BackKeyListener());
				break;

			case 19:	// licence refused
				dialog = new AlertDialog.Builder(this)
						.setTitle("Licence")
						.setMessage("The licence of this copy could not be confirmed. Please register.")
						.setPositiveButton("Register", new RegistrationClickListener(this))
						.setNegativeButton(R.string.menu_close, new DismissClickListener(this))
						.create();
				break;

			case 20:	// licence error or trial time over
				dialog = new AlertDialog.Builder(this)
						.setTitle("Licence")
						.setMessage("The trial time of this copy is over. Please register.")
						.setPositiveButton("Register", new RegistrationClickListener(this))
						.setNeutralButton("Continue", new ResetCounterClickListener(this))
						.setNegativeButton("Quit", new ResetAndFinishClickListener(this))
						.create();
				// Not cancelable either, so one of the three buttons has to be chosen.
				dialog.setCancelable(false);
				dialog.setOnKeyListener(new BackKeyListener());
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every showing, so currentDialog always names the last dialog shown.
		currentDialog = id;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		switch (id)
		{
			case 5:
				// One dialog serves both recording and planning: title and folder follow planMode,
				// and the name defaults to the date-time name from p.b().
				dialog.setTitle(planMode ? R.string.menu_startplan : R.string.menu_startrecording);
				tourFolderEdit.setText(planMode ? AppSettings.plannedFolder : AppSettings.recordedFolder);
				tourNameEdit.setText(p.b());
				break;

			// The search for a free POI name starts at poiCounter: with POI000.TUR and POI001.TUR
			// present and poiCounter 0, it stops at 2.
			case 6:
			{
				// A new POI without a name is stored as the first free POInnn.TUR.
				if (saveAsNewTour)
					while (new File(AppSettings.poiDir + String.format("POI%03d.TUR", poiCounter)).exists())
						poiCounter++;
				// A marker double-tapped on the map is edited in its own tour.
				if (dialogMode == 1)
				{
					dialogMode = 0;
					// A tapped marker with no selected layer shows an empty tour name.
					tourTitle = selectedLayer != null ? selectedLayer.label : "";
				}
				((TextView) dialog.findViewById(R.id.id_dlg_text_tourname)).setText(tourTitle);
				// Falls back to the "unknown" bitmap when no icon is loaded under tourIcon.
				Bitmap b = (Bitmap) MarkerLayer.getInstance().bitmaps.get(tourIcon);
				((ImageView) dialog.findViewById(R.id.icon))
						.setImageBitmap(b != null ? b : (Bitmap) MarkerLayer.getInstance().bitmaps.get("unknown"));
				((EditText) dialog.findViewById(R.id.id_dlg_edit_name)).setText(tourNameField);
				((EditText) dialog.findViewById(R.id.id_dlg_edit_comment)).setText(tourComment);
			}
				break;

			case 8:
			{
				// Opens at the last stored entry, or at the current fix when none is stored.
				int lon = prefs.getInt("data_enterposlon", currentPosition.longitude);
				int lat = prefs.getInt("data_enterposlat", currentPosition.latitude);
				((EditText) positionView.findViewById(R.id.id_dlg_edit_longitude)).setText(CoordParser.formatLongitude(lon, 4));
				((EditText) positionView.findViewById(R.id.id_dlg_edit_latitude)).setText(CoordParser.formatLatitude(lat, 4));
				// The UTM fields are filled from the same point, so both coordinate forms agree
				// when the dialog opens.
				UtmCoordinate utm = new UtmCoordinate(lat, lon);
				((EditText) positionView.findViewById(R.id.id_dlg_edit_utmeasting)).setText(String.format("%d", utm.getEasting()));
				((EditText) positionView.findViewById(R.id.id_dlg_edit_utmzonex)).setText(String.format("%d", utm.getZoneNumber()));
				((EditText) positionView.findViewById(R.id.id_dlg_edit_utmzoney)).setText(String.format("%s", utm.getBandLetter()));
				((EditText) positionView.findViewById(R.id.id_dlg_edit_utmnorthing)).setText(String.format("%d", utm.getNorthing()));
			}
				break;

			case 9:
				// The cast holds because menu item 6, the only way this dialog is opened, is
				// enabled only while the active layer is a TileMapLayer.
				mapExporter = (TileMapLayer) trackingLayout.trackingView.mapRenderer.getActiveLayer();
				mapNameEdit.setText(p.b());
				// Zoom defaults to 10 to 15 until other values are stored.
				zoomFromEdit.setText(String.format("%d", prefs.getInt("data_savemap_zoomfrom", 10)));
				zoomToEdit.setText(String.format("%d", prefs.getInt("data_savemap_zoomto", 15)));
				break;

			// The message is rebuilt on each showing from the number and text set before
			// showDialog(14).
			case 14:
				((AlertDialog) dialog).setMessage(smsNumber + ": " + smsText);
				break;

			case 16:
				// Reset to 0 so that each import starts with an empty bar.
				progressDialog.setIndeterminate(false);
				progressDialog.setProgress(0);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item ids 0 to 9 are matched in onOptionsItemSelected; ids 0 to 2 also serve as listType.
		menu.add(0, 0, 0, R.string.menu_map).setIcon(R.drawable.ic_menu_mapmode);
		menu.add(0, 1, 1, R.string.menu_tour).setIcon(R.drawable.ic_menu_directions);
		menu.add(0, 2, 2, R.string.menu_poi).setIcon(R.drawable.ic_menu_myplaces);
		menu.add(0, 3, 3, "Add POI").setIcon(R.drawable.ic_menu_myplaces);
		menu.add(0, 4, 4, "Search place").setIcon(R.drawable.ic_menu_list);
		menu.add(0, 5, 5, "Enter position").setIcon(R.drawable.ic_menu_directions);
		menu.add(0, 6, 6, "Save map").setIcon(R.drawable.ic_menu_save);
		menu.add(0, 7, 7, "Send position").setIcon(R.drawable.ic_menu_myplaces);
		menu.add(0, 8, 8, "Alarm").setIcon(R.drawable.ic_menu_play_clip);
		menu.add(0, 9, 9, R.string.menu_setting).setIcon(R.drawable.ic_menu_manage);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only a tile map can be saved as .nmap.
		menu.findItem(6).setEnabled(trackingLayout.trackingView.mapRenderer.getActiveLayer() instanceof TileMapLayer);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 0:
			case 1:
			case 2:
				// The item id is the list type: 0 maps, 1 tours, 2 POIs.
				listType = item.getItemId();
				// Set before the child starts, because onPause runs as the child opens and reads
				// it.
				AppSettings.keepLocationOnPause = 1;
				// Request 11 makes onActivityResult refresh the map when the child closes.
				startActivityForResult(new Intent(this, ListMaps.class), 11);
				break;
			case 3:
				// SelectPOI then prepares a new POI and opens dialog 6 here.
				saveAsNewTour = true;
				AppSettings.keepLocationOnPause = 1;
				startActivityForResult(new Intent(this, SelectPOI.class), 11);
				break;
			case 4:
				showDialog(2);
				break;
			case 5:
				showDialog(8);
				break;
			case 6:
				showDialog(9);
				break;
			case 7:
				pickContact();
				break;
			case 8:
				showDialog(10);
				break;
			case 9:
				AppSettings.keepLocationOnPause = 1;
				startActivityForResult(new Intent(this, Preferences.class), 11);
				break;
		}
		return false;
	}

	private void pickContact()
	{
		// The menu path sends the current fix, not a picked position.
		sendPositionMode = false;
		AppSettings.keepLocationOnPause = 1;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsAccess.instance.getMimeType());
		// Request 101: onActivityResult reads the picked contact's number and opens dialog 7.
		startActivityForResult(intent, 101);
	}

	/**
	 * The context button opens the map menu, the quick-select button (altMenu) the list of maps
	 * that cover the shown area.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (altMenu)
		{
			Vector candidates = trackingLayout.trackingView.mapRenderer.candidates;
			menu.setHeaderTitle(R.string.menu_map);
			// Item id 100 + i maps back to candidate index i in onContextItemSelected; group 1
			// keeps these apart from the fixed items.
			for (int i = 0; i < candidates.size(); i++)
				menu.add(1, 100 + i, i, ((Overlay) candidates.get(i)).label);
		}
		else
		{
			menu.setHeaderTitle(R.string.app_name);
			menu.add(0, 20, 0, R.string.menu_map);
			menu.add(0, 21, 1, "Search place");
			menu.add(0, 22, 2, R.string.title_results);
			menu.add(0, 23, 3, "Enter position");
			menu.add(0, 24, 4, "Remove target");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id >= 100)
		{
			Vector candidates = trackingLayout.trackingView.mapRenderer.candidates;
			// Checked again because the candidate list can change between building the menu and
			// choosing an item.
			if (id - 100 < candidates.size())
			{
				trackingLayout.trackingView.mapRenderer.activateLayer((Overlay) candidates.get(id - 100),
						trackingLayout.trackingView.mapRenderer.lockMode != 2);
				trackingLayout.trackingView.mapRenderer.refresh(true);
			}
			return true;
		}
		switch (id)
		{
			case 20:
				listType = 0;
				AppSettings.keepLocationOnPause = 1;
				startActivityForResult(new Intent(this, ListMaps.class), 11);
				break;
			case 21:
				showDialog(2);
				break;
			case 22:
				showDialog(13);
				break;
			case 23:
				showDialog(8);
				break;
			case 24:
				// Clearing target makes main value 2 show "--" and stops the distance updates in
				// updatePosition.
				target = null;
				trackingLayout.trackingView.postInvalidate();
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware search key opens the same place search as the menu entries.
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			showDialog(2);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A contact picked here (request 101) or for a meeting point in ListMapDetails (result
		// 101, passed up by ListMaps) gives the number of the SMS.
		if ((requestCode == 101 && resultCode == RESULT_OK) || resultCode == 101)
		{
			// managedQuery ties the cursor to this Activity's lifecycle, so it is not closed here.
			Cursor contact = managedQuery(data.getData(), null, null, null, null);
			if (contact != null && contact.moveToFirst())
			{
				String contactId = ContactsAccess.instance.getContactId(contact);
				smsNumber = ContactsAccess.instance.getMobileNumber(this, contactId);
				// smsPending takes the current sendPositionMode, which the menu path in
				// pickContact has set to false.
				smsPending = sendPositionMode;
				showDialog(7);
			}
		}
		else if (requestCode == 13)
		{
			// Request 13: the map list and the map are refreshed.
			refreshMapList();
		}
		else if (requestCode == 2 || requestCode == 11)
		{
			// PlainList has already centred the map; any child may have changed layers.
			trackingLayout.trackingView.mapRenderer.refresh(true);
			trackingLayout.trackingView.postInvalidate();
		}
	}
}
