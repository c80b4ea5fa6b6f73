package com.brilalix.gpsmates;

import android.app.Activity;
import android.os.Environment;

/**
 * Global application settings.
 */
public final class AppSettings {
  /**
   * Whether to use the live server list of third party maps.
   */
  public static boolean liveServer = true;

  /**
   * Whether in test mode.
   */
  public static boolean testMode = false;

  /**
   * Timeout interval in seconds.
   */
  public static int timeoutSeconds = 30 * 60;

  /**
   * Maximum number of attempts.
   */
  public static int maxAttempts = 3;

  /**
   * Width of lines.
   */
  public static int lineWidth = 3;

  /**
   * Size of points.
   */
  public static int pointSize = 3;

  /**
   * Width of tracks.
   */
  public static int trackWidth = 3;

  /**
   * The internal map directory.
   */
  public static final String mapDir = Environment.getExternalStorageDirectory() + "/LocMate/Map/";

  /**
   * The internal tours directory.
   */
  public static final String tourDir = Environment.getExternalStorageDirectory() + "/LocMate/Tour/";

  /**
   * The internal POIs directory.
   */
  public static final String poiDir = Environment.getExternalStorageDirectory() + "/LocMate/POIs/";

  /**
   * Flag that indicates whether the map autocenters its current position.
   */
  public static boolean autoCenter = true;

  /**
   * Flag that indicates whether the map turns with the compass heading.
   */
  public static boolean headingUp = false;

  /**
   * Flag that indicates whether the map shows labels.
   */
  public static boolean showLabels = true;

  /**
   * Flag to indicate whether the screen should remain awake.
   */
  public static boolean keepScreenOn = false;

  /**
   * Fullscreen mode on/off.
   */
  public static boolean fullscreenMode = false;

  /**
   * Whether the info bar shows its top row (pref_infobartop).
   */
  public static boolean showInfoBarTop = true;

  /**
   * Whether the info bar shows its bottom row (pref_infobarbottom).
   */
  public static boolean showInfoBarBottom = true;

  /**
   * Position format of the info bar (pref_infobarformat): 0 latitude and longitude, 1 UTM.
   */
  public static int positionFormat = 0;

  /**
   * Blink state.
   */
  public static int blinkOn = 0;

  /**
   * Units, the index into pref_unit: 0 metric, 1 imperial, 2 nautical.
   */
  public static int unit = 0;

  /**
   * Coordinate format, the index into pref_format: 0 degrees, 1 with minutes, 2 with seconds.
   */
  public static int coordFormat = 2;

  /**
   * Palette index of recorded tours (pref_col_newtour), the colour every new tour file starts with.
   */
  public static int recordedTourColor = 0;

  /**
   * Palette index of planned tours (pref_col_plantour).
   */
  public static int plannedTourColor = 0;

  /**
   * The recorded tours folder.
   */
  public static String recordedFolder = "recorded";

  /**
   * The planned tours folder.
   */
  public static String plannedFolder = "planned";

  /**
   * Whether the markers stored in tour files are put on the map.
   */
  public static boolean showTourMarkers = true;

  /**
   * Whether the map draws the names of markers above their icons.
   */
  public static boolean showMarkerLabels = false;
  
  /**
   * Whether the profile graph has time on its x axis instead of distance (prefprof_timelinear).
   */
  public static boolean profileTimeAxis = false;

  /**
   * Whether the time axis of the profile counts from the start of the tour (prefprof_timerelative).
   */
  public static boolean profileTimeFromStart = false;

  /**
   * Whether the profile graph also draws the speed (prefprof_speed).
   */
  public static boolean profileShowSpeed = true;
  
  /**
   * Minor version of the GPX files written, 1 for GPX 1.1.
   */
  public static char gpxMinorVersion = '1';

  /**
   * The application name.
   */
  public static String appName = "GPS-Mate";

  /**
   * Holds the base and current folder paths.
   */
  public static String[] folderPaths = {Environment.getExternalStorageDirectory() + "/LocMate", ""};

  /**
   * 1 when the next pause of a screen is a move inside the app, so location updates keep running.
   */
  public static int keepLocationOnPause = 0;

  /**
   * 1 while a tour is recorded; keepLocationOnPause returns to it after every pause.
   */
  public static int recording = 0;

  /**
   * The default map name.
   */
  public static String defaultMapName = "OpenStreetMap (online)";

  /**
   * Whether the screen is locked against touches; a long click on the lock button flips it.
   */
  public static boolean screenLocked = false;

  /**
   * Aspect ratio.
   */
  public static float aspectRatio = 1.33f;

  /**
   * The screen showing the info bar: 1 map, 2 profile, 3 geocaching, 4 cockpit.
   */
  public static int activeScreen = 0;

  /**
   * Global activity for the application.
   */
  public static Activity activity = null;
  
  /**
   * Compass letter
   */
  public static String compassLetter = "E";  
}
