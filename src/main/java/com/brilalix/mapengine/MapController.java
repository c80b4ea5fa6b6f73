/*
 * Keeps a map camera (center, target, GPS position and scale) and converts between screen pixels
 * and stored coordinates. It converts through the active map layer's own transform when that layer
 * serves the current scale, and otherwise through a Mercator projection rebuilt from the camera on
 * each use. User moves (dragBy, panBy, zoomBy, toggleTracking) and GPS updates (onLocationChanged)
 * change the camera, pick the overlay that should be active, recompute the visible coordinate
 * rectangle with updateViewBounds and then refresh. onDraw paints the overlay manager's lists 0, 1
 * and 2 in a fixed order and rebuilds the layer list behind the quick-select button. lockMode (0,
 * 1 or 2) decides whether GPS updates move the camera, and it also picks the lock button's icon.
 */
package com.brilalix.mapengine;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.locmate.R;

import java.util.Vector;

public final class MapController extends MapViewBase {
  private volatile boolean dirty3;
  private AppState overlayManager;
  /**
   * Fallback projection. Only control point 0 is used here, and updateProjection rewrites it from
   * the camera before every conversion.
   */
  MercatorProjection projection;
  /**
   * Set by camera changes, by full-screen draws and by requestRedraw; setFollowing clears it.
   */
  public boolean needsRedraw;

  /**
   * Holds longitudes in left and right and latitudes in top and bottom, as filled by
   * updateViewBounds.
   */
  public Rect viewBounds;

  /**
   * Mode 0 layers visible at their own scale, rebuilt on each unsuspended onDraw; candidateCount
   * and activeIndex give the "n/m" text on the quick-select button.
   */
  public Vector candidates;
  private int candidateCount;
  private int activeIndex;

  private Rect clipRect;

  private ConnectivityManager connectivity;

  private TrackPoint defaultPosition;

  /**
   * Written by updateProjection as 442368000 shifted right by the Mercator zoom; it is compared
   * with camera.scale to stretch or shrink offsets from the screen center.
   */
  public int groundScale;

  /**
   * When true, onDraw skips lists 1 and 2, the markers and the candidate rebuild.
   */
  public volatile boolean suspended;

  private MapOverlay activeLayer;

  public ZoomLevels zoomLevels;
  /**
   * Scale at the previous layer search; findNearestLayer compares camera.scale with it to tell
   * zooming in from zooming out, and equal values count as neither.
   */
  private int lastZoom;
  private int targetZoom;

  /**
   * Set after each user pan or zoom and cleared by the next onLocationChanged.
   */
  private boolean panned;

  /**
   * Zero hides the progress bar. Any other value is shown, and a value of 100 or more is shown
   * once and then reset to 0, so the next call hides the bar.
   */
  public int loadProgress;
  public MapCamera camera;

  /**
   * Zero means only the user moves the camera; above zero, onLocationChanged moves it toward the
   * GPS fix. The value is also the index into the lock icon table, so it must stay within 0 to 2.
   */
  public int lockMode;
  public int displayMode;
  private TrackPoint lastPosition;
  /**
   * Reset to an empty span (right below left) when onDraw finds no candidate layers.
   */
  private Rect cachedRect;
  /**
   * Static and shared by all instances; set by every user pan, drag, zoom or layer activation, and
   * never cleared here.
   */
  public static boolean userMoved = false;
  /** Position following, cleared by a double tap on the map and by POIText; read by nothing yet. */
  public boolean followPosition;

  /**
   * The order of steps matters. The scale is set to 25000 and the view bounds are computed while
   * the center is still 0, 0. After that, center, target and GPS position all take lastFix, whose
   * minY is used as longitude and minX as latitude.
   */
  public MapController(AppState appState) {
    super(null);
    loadProgress = 0;
    overlayManager = appState;
    activeLayer = null;
    zoomLevels = new ZoomLevels();
    lastZoom = 0;
    panned = false;
    suspended = false;
    dirty3 = false;
    candidateCount = 0;
    activeIndex = 0;
    needsRedraw = true;
    viewBounds = new Rect();
    cachedRect = new Rect();
    cachedRect.left = 0;
    cachedRect.right = -1;
    new Rect();
    new Rect();
    new Rect();
    defaultPosition = new TrackPoint();
    defaultPosition.longitude = GeoReference.degreesMinutesToInt(190.0F, 0.0F, 0.0F);
    candidates = new Vector();
    camera = new MapCamera();
    camera.gpsLongitude = 0;
    camera.gpsLatitude = 0;
    camera.scale = 25000; // Initial scale
    camera.targetLongitude = 0;
    camera.targetLatitude = 0;
    camera.centerLongitude = camera.targetLongitude;
    camera.centerLatitude = camera.targetLatitude;
    clipRect = new Rect();
    clipRect.left = -1;
    projection = new MercatorProjection();
    projection.points.add(new ControlPoint());
    projection.points.add(new ControlPoint());
    updateViewBounds();
    displayMode = 0;
    new Object();
    targetZoom = 25000;
    // selectNearest only moves the zoom list index; the camera scale is then set to 25000
    // regardless of which level was matched.
    zoomLevels.selectNearest(targetZoom);
    camera.scale = targetZoom;
    if (lockMode == 2) {
      MapConfig.getInstance().lastFix.minY = 0;
      MapConfig.getInstance().lastFix.minX = 0;
    }
    camera.gpsLongitude = (camera.centerLongitude = camera.targetLongitude = MapConfig.getInstance().lastFix.minY);
    camera.gpsLatitude = (camera.centerLatitude = camera.targetLatitude = MapConfig.getInstance().lastFix.minX);
    lastPosition = new TrackPoint();
    lastPosition.easting = 0;
    lastPosition.longitude = MapConfig.getInstance().lastFix.minY;
    lastPosition.latitude = MapConfig.getInstance().lastFix.minX;
    // Kept for onDraw, which needs a connected network before it lists layers that have flag bit
    // 0x10 set without bit 0x01.
    connectivity = ((ConnectivityManager) GPSMate.instance.getSystemService("connectivity"));
    applyLockMode(lockMode);
  }
  
  /**
   * Goes from a screen pixel to the layer's own pixel space, the inverse of mapToScreen. The
   * offset from the screen center is scaled by camera.scale / layer.order and then added to the
   * camera center in layer pixels, with y flipped. For example, width 480, x 340, scale 50000 and
   * order 25000 give (340 - 240) * 2 = 200 pixels right of the center.
   */
  private Point layerToScreen(Point point, MapOverlay layer, boolean flag) {
    Point point1 = new Point();
    point1.x = (point.x - 0);
    point1.y = (point.y - 0);
    double d = baseWidth / 2.0D;
    double d1 = (point1.x - d) * (camera.scale * 1.0D) / layer.order;
    int x = layerCenter(layer).x;
    point1.x = ((int) Math.floor(d1 + 0.5D) + x);
    double d2 = (baseHeight / 2.0D - point1.y) * (camera.scale * 1.0D) / layer.order;
    int y = layerCenter(layer).y;
    point1.y = ((int) Math.floor(d2 + 0.5D) + y);
    return point1;
  }
  
  /**
   * Camera center expressed in the layer's pixel coordinates; both directions of layer conversion
   * offset from this point.
   */
  private Point layerCenter(MapOverlay layer) {
    TrackPoint trackpoint = new TrackPoint();
    trackpoint.longitude = camera.centerLongitude;
    trackpoint.latitude = camera.centerLatitude;
    return layer.transform.toPoint(trackpoint);
  }
  
  /**
   * Uses the active layer's transform when that layer has a slot for camera.scale and a nonzero
   * scaleAt. The flag forces that path whenever an active layer exists. Otherwise the position
   * goes through the Mercator projection.
   */
  private Point projectPosition(TrackPoint trackpoint, boolean flag) {
    MapOverlay layer = activeLayer;
    Point point;
    if (layer != null && (layer.getSlot(camera.scale) != Integer.MIN_VALUE
        && layer.scaleAt(this, camera, layer.order, lockMode > 0) != 0.0D || flag)) {
      point = mapToScreen(layer.transform.toPoint(trackpoint, false), layer, false, 0, null);
    } else {
      // No usable active layer: use the Mercator projection
      updateProjection();
      point = projection.toPoint(trackpoint);
      double d6 = baseWidth / 2.0D;
      // Mercator pixels are scaled about the screen center by groundScale / camera.scale. With
      // groundScale 13500 and scale 27000, a point 100 pixels right of center lands 50 pixels
      // right, and y is mirrored the same way.
      point.x = ((int) Math.floor(d6 + (point.x - d6) * groundScale / camera.scale + 0.5D));
      double d9 = baseHeight / 2.0D;
      point.y = ((int) Math.floor(d9 - (point.y - d9) * groundScale / camera.scale + 0.5D));
    }
    return point;
  }
  
  /**
   * Returns the overlay that should become active, or null to keep the current one. point is the
   * GPS position on screen, or null to use the screen center. point1.x is in and out: it is
   * overwritten with a suggested scale only when it is already nonzero.
   */
  private Overlay findLayerAt(Point point, Point point1) {
    Overlay found;
    // Masking with 0x11 gives 16 or 17 exactly when bit 0x10 is set, so a visible active layer
    // with that bit is never replaced.
    if (activeLayer != null && activeLayer.getVisible() && (activeLayer.flags & 0x11) == 16) {
      found = null;
    } else if (activeLayer != null && activeLayer.getVisible() && (activeLayer.flags & 0x11) == 17) {
      found = null;
    } else if (lockMode > 0) {
      int scale = camera.scale;
      if (lockMode == 1) {
        found = findNearestLayer(point, null);
      } else {
        // Lock mode 2 prefers the layer with the smallest order, starting below the active layer's
        // order (or below the scale when nothing is active).
        int bestOrder = activeLayer != null ? activeLayer.order : scale;
        boolean foundContains = false;
        found = null;
        for (int l = 0; l < overlayManager.getOverlays(0).size(); l++) {
          Overlay overlay = (Overlay) overlayManager.getOverlays(0).get(l);
          MapOverlay layer = ((MapOverlay) overlay);
          boolean contains;
          if (overlay.mode == 0 && !layer.dirty && layer.isVisibleAtScale(this, layer.getMaxIndex()) && overlay.valid && overlay.getVisible()) {
            // Find the largest scale step at which the layer is still visible
            int fitScale = 0;
            int step = 0;
            boolean fits;
            // Steps through scaleSteps until the layer stops being visible or the step equal to 1
            // has been tried; fitScale keeps the last visible order times step.
            do {
              fits = layer.isVisibleAtScale(this, layer.order * MapOverlay.scaleSteps[step]);
              if (fits) {
                fitScale = layer.order * MapOverlay.scaleSteps[step];
              }
              step++;
            } while (fits && MapOverlay.scaleSteps[step - 1] != 1);
            if (fitScale != 0) {
              fits = true;
            }
            if (point != null) {
              contains = layer.containsPoint(this, point);
            } else {
              contains = false;
            }
            // A layer is taken only if it fits or contains the point, and only if it has a smaller
            // order or is the first to contain the point. A layer that does not contain the point
            // can win only while no winner contains it, so a containing layer beats any
            // non-containing one.
            if (!fits && !contains || overlay.order >= bestOrder && (!contains || foundContains) || !contains && (!fits || foundContains)) {
              contains = foundContains;
            } else {
              bestOrder = overlay.order;
              found = overlay;
            }
            if (overlay == activeLayer && point1.x != 0) {
              point1.x = fitScale;
            }
          } else {
            contains = foundContains;
          }
          // foundContains always describes the current winner, because losing layers copy its
          // value back.
          foundContains = contains;
        }
      }
    } else {
      found = findNearestLayer(point, point1);
    }
    return found;
  }

  /**
   * Searches only when there is no active layer, or when the active layer has no slot for the
   * scale or does not contain the reference point. The reference point is the screen center, or
   * point when locked. Among valid, visible mode 0 layers it picks the order closest to
   * camera.scale, and a containing layer overrides a non-containing one.
   */
  private Overlay findNearestLayer(Point point, Point point1) {
    Overlay found = null;
    Point center = new Point(baseWidth >> 1, baseHeight >> 1);
    if (lockMode > 0 && point != null) {
      center = point;
    }
    int activeOrder = 0;
    if (activeLayer != null) {
      activeOrder = activeLayer.order;
    }
    if (activeLayer == null || activeLayer != null && (activeLayer.getSlot(camera.scale) == Integer.MIN_VALUE || !activeLayer.containsPoint(this, center))) {
      // Zooming out allows only layers whose order is at least the active one's, and zooming in
      // only those at most it. Non-dirty layers are allowed in either case once the active layer
      // misses the center or is invisible at this scale.
      boolean zoomingIn = camera.scale < lastZoom;
      boolean zoomingOut = camera.scale > lastZoom;
      int bestDistance = Integer.MAX_VALUE;
      found = null;
      boolean foundContains = false;
      for (int l = 0; l < overlayManager.getOverlays(0).size(); l++) {
        Overlay overlay = (Overlay) overlayManager.getOverlays(0).get(l);
        MapOverlay layer = ((MapOverlay) overlay);
        boolean contains;
        if (overlay.mode == 0 && overlay.valid && overlay.getVisible()) {
          boolean visible = layer.isVisibleAtScale(this, layer.order);
          contains = layer.containsPoint(this, center);
          if ((visible || contains) && (activeLayer == null || zoomingOut && overlay.order >= activeOrder || zoomingIn && overlay.order <= activeOrder
              || !layer.dirty && activeLayer != null && !activeLayer.containsPoint(this, center)
              || !layer.dirty && activeLayer != null && !activeLayer.isVisibleAtScale(this, camera.scale))
              && overlay != activeLayer && (Math.abs(overlay.order - camera.scale) < bestDistance || contains && !foundContains)
              && (contains || visible && !foundContains)) {
            bestDistance = Math.abs(overlay.order - camera.scale);
            found = overlay;
          } else {
            contains = foundContains;
          }
        } else {
          contains = foundContains;
        }
        foundContains = contains;
      }
      // The chosen layer has no slot for the current scale: accept it only near one of its scale limits
      if (found != null && found != activeLayer && found.getSlot(camera.scale) == Integer.MIN_VALUE) {
        MapOverlay layer = (MapOverlay) found;
        if (Math.abs(layer.getMinIndex() - camera.scale) < Math.abs(layer.getMaxIndex() - camera.scale)) {
          // Distance to the nearer scale limit as a percentage of the current scale. With limit
          // 20000 and scale 30000 this is 33.3, above 25, so when unlocked the layer is dropped
          // unless flag bit 1 is set. With scale 25000 it is 20, so the layer is kept.
          double d = Math.abs((double) layer.getMinIndex() - camera.scale) * 100.0D / camera.scale;
          if (lockMode <= 0 && !(d <= 25.0D)) {
            if ((found.flags & 1) == 0) {
              found = null;
            }
          } else if (point1 != null && point1.x != 0) {
            point1.x = layer.getMinIndex();
          }
        } else {
          double d = Math.abs((double) layer.getMaxIndex() - camera.scale) * 100.0D / camera.scale;
          if (lockMode <= 0 && !(d <= 25.0D)) {
            if ((found.flags & 1) == 0) {
              found = null;
            }
          } else if (point1 != null && point1.x != 0) {
            point1.x = layer.getMaxIndex();
          }
        }
      }
    }
    // Recorded even when no search ran, so the next call measures zoom direction from this scale.
    lastZoom = camera.scale;
    return found;
  }
  
  /**
   * Pixel-to-coordinate counterpart of projectPosition, using the same layer test without the
   * forcing flag; the layer path goes through layerToScreen and then the layer's
   * transform.toCoord.
   */
  private TrackPoint screenToPosition(Point pixel) {
    TrackPoint coord = new TrackPoint();
    MapOverlay activeLayer = this.activeLayer;
    coord.easting = 0;
    coord.northing = 0;
    TrackPoint result;
    if (activeLayer != null && activeLayer.getSlot(camera.scale) != Integer.MIN_VALUE
        && activeLayer.scaleAt(this, camera, activeLayer.order, lockMode > 0) != 0.0D) {
      Point point1 = layerToScreen(pixel, activeLayer, false);
      result = activeLayer.transform.toCoord(point1, false);
    } else {
      result = screenToMap(pixel);
    }
    return result;
  }
  
  /**
   * Stores the mode, swaps the lock button icon and marks the map for redraw; if the button view
   * is not found, only the field and the flag change.
   */
  private void applyLockMode(int lockMode) {
    this.lockMode = lockMode;
    Context context = GPSMate.instance.getApplicationContext();
    ImageButton imgButton = (ImageButton) GPSMate.instance.findViewById(R.id.imgbutlock);
    // The index is lockMode plus 3 on a locked screen, so lockMode must be 0, 1 or 2. For example,
    // lockMode 1 on a locked screen selects index 4.
    int[] icons = { R.drawable.mylocation36, R.drawable.locked236, R.drawable.locked36,
        R.drawable.screenmylocation36, R.drawable.screenlocked236, R.drawable.screenlocked36 };
    if (imgButton != null) {
      imgButton.setImageDrawable(context.getResources().getDrawable(icons[this.lockMode + (AppSettings.screenLocked ? 3 : 0)]));
    }
    needsRedraw = true;
  }

  /**
   * Moves the zoom list index to the matching level. If the level is not in the list, the index
   * stays where it was, but camera.scale still becomes level.
   */
  private void setZoomLevel(int level) {
    ZoomLevels zl = zoomLevels;
    for (int i = 0; i < zl.levels.size(); i++) {
      if (((Integer) zl.levels.get(i)).intValue() == level) {
        zl.currentIndex = i;
        zl.currentValue = ((Integer) zl.levels.get(zl.currentIndex));
        break;
      }
    }
    camera.scale = level;
  }

  /**
   * Passes no point, so the search uses the screen center. A different mode 0 layer is activated
   * without changing the zoom. The found overlay is returned even when it is already active.
   */
  private Overlay autoSelectLayer() {
    Point pt = new Point();
    Overlay overlay = findLayerAt(null, pt);
    if (overlay != null && overlay != activeLayer && overlay.mode == 0) {
      activateLayer(overlay, true);
      if (pt.x != 0) {
        setZoomLevel(pt.x);
      }
    }
    return overlay;
  }

  private void updateProjection() {
    // Pins control point 0 to the screen center and the camera center, so Mercator conversions are
    // always relative to the current view.
    projection.points.get(0).tileX = (baseWidth / 2);
    projection.points.get(0).tileY = (baseHeight / 2);
    projection.points.get(0).lonMicro = camera.centerLongitude;
    projection.points.get(0).latMicro = camera.centerLatitude;
    int i = MercatorProjection.scaleToZoom(camera.scale);
    // The projection factor is metersPerDegree * 360 divided by 256 * 2^zoom, with zoom taken from
    // scaleToZoom; cosPhi is its negative.
    projection.sinPhi = projection.metersPerDegree * 360.0D / ((1 << i) * 256);
    projection.cosPhi = -projection.sinPhi;
    projection.refMercatorY = projection.points.get(0).latMicro;
    projection.refMercatorY /= 1.7453292519943295E06;
    projection.refMercatorY *= 3.141592653589793D;
    projection.refMercatorY /= 180D;
    // Converts the reference latitude to radians and takes the standard Mercator ordinate ln(tan φ
    // + sec φ).
    projection.refMercatorY = Math.log(Math.tan(projection.refMercatorY) + 1.0D / Math.cos(projection.refMercatorY));
    // At zoom 10 this is 442368000 / 1024 = 432000.
    groundScale = 442368000 / (1 << MercatorProjection.scaleToZoom(camera.scale));
  }

  /**
   * Maps a point in layer pixels to the screen. The offset from origin (by default the camera
   * center in layer pixels) is scaled by layer.order / scale, and y is flipped about the screen
   * center. A nonzero zoom replaces camera.scale. layer must be non-null, since its order is
   * always read. Example: order 25000, scale 50000, offset 200 gives 100 pixels right of center.
   */
  public final Point mapToScreen(Point point, MapOverlay layer, boolean flag, int zoom, Point origin) {
    Point point1 = new Point();
    if (origin == null && layer != null)
      origin = layerCenter(layer);
    int scale = camera.scale;
    if (zoom != 0)
      scale = zoom;
    point1.x = (int) Math.floor(baseWidth / 2.0D + (double) (point.x - origin.x) * layer.order / (1.0D * scale) + 0.5D);
    point1.y = (int) Math.floor(baseHeight / 2.0D - (double) (point.y - origin.y) * layer.order / (scale * 1.0D) + 0.5D);
    point1.x += 0;
    point1.y += 0;
    return point1;
  }

  /**
   * Converts the two corners independently through layerToScreen, from screen pixels to layer
   * pixels, and returns them as a rectangle without reordering them.
   */
  public final Rect mapRectToScreen(Rect rect, MapOverlay layer) {
    Rect rect1 = new Rect();
    Point point = new Point();
    Point point2 = new Point();
    point.x = rect.left;
    point.y = rect.top;
    point = layerToScreen(point, layer, false);
    point2.x = rect.right;
    point2.y = rect.bottom;
    point2 = layerToScreen(point2, layer, false);
    rect1.left = point.x;
    rect1.top = point.y;
    rect1.right = point2.x;
    rect1.bottom = point2.y;
    return rect1;
  }
  
  /**
   * Must run on the UI thread, since it touches the progress bar view.
   */
  public final void updateProgressBar() {
    if (loadProgress != 0) {
      GPSMate.instance.trackingLayout.progressBar.setVisibility(View.VISIBLE);
      GPSMate.instance.trackingLayout.progressBar.setProgress(loadProgress);
    } else {
      GPSMate.instance.trackingLayout.progressBar.setVisibility(View.INVISIBLE);
    }
    if (loadProgress >= 100) {
      loadProgress = 0;
    }
  }

  public final void setLockMode(int l) {
    applyLockMode(l);
  }
  
  /**
   * Moves of at most 2 pixels on each axis shift the target directly by a formula built on integer
   * division; larger moves go through panBy at three times the distance. Both paths force lock
   * mode 0.
   */
  public final void dragBy(int dx, int dy) {
    userMoved = true;
    applyLockMode(0);
    if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
      if (camera.scale >= 1000000) {
        if (dx != 0) {
          // With width 480 and dx 2, baseWidth / dx is 240. At scales of 1000000 and up, scale is
          // divided before multiplying by that quotient; below that, it is multiplied first. The
          // two branches differ only in rounding.
          camera.targetLongitude += camera.scale / (int) (Math.cos(camera.targetLatitude / 1.0e8) * 279D) * (baseWidth / dx);
        }
        if (dy != 0) {
          camera.targetLatitude += camera.scale / 279 * (baseHeight / dy);
        }
      } else {
        if (dx != 0) {
          camera.targetLongitude += baseWidth / dx * camera.scale / (int) (Math.cos(camera.targetLatitude / 1.0e8) * 279D);
        }
        if (dy != 0) {
          camera.targetLatitude += baseHeight / dy * camera.scale / 279;
        }
      }
      // A target past ±180 longitude is put back to ±170 and one past ±90 latitude to ±80, so the
      // clamp lands 10 degrees inside the limit rather than on it.
      if (camera.targetLongitude > GeoReference.degreesMinutesToInt(180F, 0.0F, 0.0F)) {
        camera.targetLongitude = GeoReference.degreesMinutesToInt(170F, 0.0F, 0.0F);
      }
      if (camera.targetLongitude < GeoReference.degreesMinutesToInt(-180F, 0.0F, 0.0F)) {
        camera.targetLongitude = GeoReference.degreesMinutesToInt(-170F, 0.0F, 0.0F);
      }
      if (camera.targetLatitude > GeoReference.degreesMinutesToInt(90F, 0.0F, 0.0F)) {
        camera.targetLatitude = GeoReference.degreesMinutesToInt(80F, 0.0F, 0.0F);
      }
      if (camera.targetLatitude < GeoReference.degreesMinutesToInt(-90F, 0.0F, 0.0F)) {
        camera.targetLatitude = GeoReference.degreesMinutesToInt(-80F, 0.0F, 0.0F);
      }
      // The GPS position is overwritten by the dragged target as well, so the marker follows the
      // view until the next location update.
      camera.centerLongitude = camera.targetLongitude;
      camera.centerLatitude = camera.targetLatitude;
      camera.gpsLongitude = camera.targetLongitude;
      camera.gpsLatitude = camera.targetLatitude;
      // Makes lastZoom equal the scale, so the layer search sees neither zoom direction.
      lastZoom = camera.scale;
      autoSelectLayer();
      updateViewBounds();
      refresh(true);
      panned = true;
    } else {
      panBy(dx * 3, dy * 3);
    }
    // lastPosition always takes the new target with fresh UTM fields, whichever path moved the
    // camera.
    lastPosition.longitude = camera.targetLongitude;
    lastPosition.latitude = camera.targetLatitude;
    UtmCoordinate coord = new UtmCoordinate(lastPosition.latitude, lastPosition.longitude);
    lastPosition.easting = coord.getEasting();
    lastPosition.northing = coord.getNorthing();
    lastPosition.zoneNumber = (short) coord.getZoneNumber();
    lastPosition.bandLetter = (short) coord.getBandLetter();
    clipRect.left = 0;
  }
  
  /**
   * Stores the converted position and keeps the raw screen y alongside it.
   */
  public final void setPointerPosition(Point point) {
    lastPosition = screenToPosition(point);
    lastPosition.screenY = point.y;
  }
  
  @Override
  public final void draw(Rect rect) {
    onDraw(rect);
  }

  /**
   * Does nothing for null. overlay must be a MapOverlay, since it is cast unchecked.
   */
  public final void activateLayer(Overlay overlay, boolean skipZoom) {
    if (overlay != null) {
      Toast.makeText(GPSMate.instance, overlay.label + GPSMate.instance.getString(R.string.toast_mapactivated), Toast.LENGTH_SHORT).show();

      // The old layer gives up its extra zoom levels only if the new one is a base map and the old
      // one holds this view; addLevelsForScale then rebuilds the levels around the old order.
      if (activeLayer != null && !((MapOverlay) overlay).isOverlay && activeLayer.hasView(this)) {
        MapOverlay map1 = activeLayer;
        zoomLevels.removeLevel(map1.order * 3 / 2);
        zoomLevels.removeLevel(map1.order * 2);
        zoomLevels.removeLevel(map1.order * 4);
        zoomLevels.removeLevel(map1.order * 8);
        zoomLevels.removeLevel((map1.order + 1) * 3 / 4);
        zoomLevels.removeLevel((map1.order + 1) / 2);
        zoomLevels.removeLevel((map1.order + 1) / 4);
        zoomLevels.removeLevel(map1.order);
        zoomLevels.addLevelsForScale(map1.order);
        activeLayer.removeView(this);
      }

      overlay.setVisible(true);
      userMoved = true;

      if (!((MapOverlay) overlay).isOverlay) {
        overlay.addView(this);
      }

      MapOverlay map = ((MapOverlay) overlay);
      activeLayer = map;

      if (map != null) {
        GPSMate.instance.setTitle("LocMate - " + map.label);
      } else {
        GPSMate.instance.setTitle("LocMate");
      }

      map = ((MapOverlay) overlay);
      // For order 25000 the list gains 37500, 50000, 100000, 200000, 18750, 12500, 6250 and 25000;
      // the three divided values use order + 1, so 25001 * 3 / 4 gives 18750.
      zoomLevels.removeLevelsForScale(map.order);
      zoomLevels.addLevel(map.order * 3 / 2);
      zoomLevels.addLevel(map.order * 2);
      zoomLevels.addLevel(map.order * 4);
      zoomLevels.addLevel(map.order * 8);
      zoomLevels.addLevel((map.order + 1) * 3 / 4);
      zoomLevels.addLevel((map.order + 1) / 2);
      zoomLevels.addLevel((map.order + 1) / 4);
      zoomLevels.addLevel(map.order);
      // With skipZoom false the camera jumps to the layer's own order. Callers that pick a layer
      // automatically pass true and keep the current scale.
      if (!skipZoom) {
        setZoomLevel(overlay.order);
      }
      overlayManager.setActiveOverlay(overlay);
    }
  }
  
  /**
   * Centers the map on the track's first record; the track layer is made visible first so it draws
   * after the refresh.
   */
  public final void loadTrack(DashedTrackLayer trackLayer) {
    trackLayer.setVisible(true);
    TrackReader reader = new TrackReader(trackLayer);
    reader.readFirstRecord();
    setCenter(reader.getCurrentPoint());
  }
  
  public final void setCenter(TrackPoint trackpoint) {
    camera.targetLongitude = trackpoint.longitude;
    camera.targetLatitude = trackpoint.latitude;
    camera.centerLongitude = trackpoint.longitude;
    camera.centerLatitude = trackpoint.latitude;
    // panBy(0, 0) does the follow-up work: it forces lock mode 0, copies the target to the GPS
    // fields, reselects the layer, recomputes bounds and refreshes.
    panBy(0, 0);
  }
  
  /**
   * Static, so the first-launch recentering runs once per process, not once per controller.
   */
  private static boolean firstLaunch = true;
  public final void onLocationChanged(MapConfig config) {
    Point point1 = new Point();
    new Point();
    if (firstLaunch) {
      if (lockMode == 0) {
        panBy(0, 0);
      }
      firstLaunch = false;
    }

    // A target of exactly 0, 0 counts as unset and is seeded from the last stored fix.
    if (camera.targetLongitude == 0 && camera.targetLatitude == 0) {
      camera.targetLongitude = config.lastFix.minY;
      camera.targetLatitude = config.lastFix.minX;
    }

    camera.gpsLongitude = config.longitude;
    camera.gpsLatitude = config.latitude;
    if (panned) {
      panned = false;
    }

    TrackPoint trackpoint = new TrackPoint(camera.gpsLongitude, camera.gpsLatitude);
    // The GPS position goes to screen pixels first, so the layer search and the on-screen tests
    // below use the same point.
    Point point = projectPosition(trackpoint, false);
    point1.x = 0;
    Overlay overlay = findLayerAt(point, point1);

    // Only locked modes move the camera. When the fix is in the central half of the screen, the
    // center stays put and only the layer or zoom may change.
    if (lockMode > 0) {
      // Position inside the central area of the screen
      if (point.x >= (baseWidth * 1) / 4 && point.x < (baseWidth * 3) / 4 &&
          point.y >= (baseHeight * 1) / 4 && point.y < (baseHeight * 3) / 4 &&
          !AppSettings.showLabels) {
        if (overlay != null && overlay != activeLayer) {
          activateLayer(overlay, true);
          if (point1.x != 0) {
            setZoomLevel(point1.x);
          }
          camera.centerLongitude = camera.gpsLongitude;
          camera.centerLatitude = camera.gpsLatitude;
          camera.targetLongitude = camera.centerLongitude;
          camera.targetLatitude = camera.centerLatitude;
          updateViewBounds();
          trackpoint = new TrackPoint(camera.gpsLongitude, camera.gpsLatitude);
          projectPosition(trackpoint, false);
          refresh(true);
        } else if (point1.x != camera.scale && point1.x != 0) {
          setZoomLevel(point1.x);
          updateViewBounds();
          refresh(true);
        }
      } else {
        if (!AppSettings.showLabels && point.x >= 0 && point.x < baseWidth &&
            point.y >= 0 && point.y < baseHeight) {
          // The center moves by the gap times 3 * 2 / 4 in integer arithmetic: a gap of 1000 units
          // moves it 1500.
          camera.centerLongitude += (camera.gpsLongitude - camera.centerLongitude) * 3 * 2 / 4;
          camera.centerLatitude += (camera.gpsLatitude - camera.centerLatitude) * 3 * 2 / 4;
          camera.targetLongitude = camera.centerLongitude;
          camera.targetLatitude = camera.centerLatitude;
        } else {
          // When the fix is off screen or labels are shown, the center jumps straight onto it.
          camera.centerLongitude = camera.gpsLongitude;
          camera.centerLatitude = camera.gpsLatitude;
          camera.targetLongitude = camera.centerLongitude;
          camera.targetLatitude = camera.centerLatitude;
        }
        updateViewBounds();
        trackpoint = new TrackPoint(camera.gpsLongitude, camera.gpsLatitude);
        projectPosition(trackpoint, false);
        refresh(true);
      }
    }
  }
  
  @Override
  public final void refresh(boolean flag) {
    needsRedraw = true;
    super.refresh(flag);
  }
  
  /**
   * Ignores both arguments, clears needsRedraw and then asks the base class to refresh.
   */
  public final void setFollowing(boolean flag, boolean flag1) {
    needsRedraw = false;
    super.refresh(true);
  }

  public final void setFollowEnabled(boolean flag) {
    followPosition = flag;
  }
  
  /**
   * Forces the active layer's transform whenever a layer is active, unlike screenToMapPoint, which
   * applies the full scale test.
   */
  public final Point toScreenPoint(TrackPoint trackpoint) {
    return projectPosition(trackpoint, true);
  }
  
  public final TrackPoint getLastPosition() {
    return lastPosition;
  }
  
  public final TrackPoint pointToPosition(Point point) {
    return screenToPosition(point);
  }
  
  public final void setLockModeQuietly(int i) {
    applyLockMode(i);
  }
  
  private static int totalDx = 0;
  private static int totalDy = 0;
  /**
   * The shift is measured in coordinates by converting the screen center and the center moved by
   * dx and -dy. Positive dy therefore moves the point up the screen. Adding the difference to the
   * target keeps panning correct on both layer and Mercator paths.
   */
  public final void panBy(int dx, int dy) {
    applyLockMode(0);

    userMoved = true;
    // Static running totals shared by all instances, never reset here.
    totalDx += dx;
    totalDy += dy;
    Point point = new Point(baseWidth >> 1, baseHeight >> 1);
    Point point1 = new Point(point.x + dx, point.y - dy);
    TrackPoint trackpoint = screenToPosition(point);
    TrackPoint trackpoint1 = screenToPosition(point1);
    camera.targetLongitude += trackpoint1.longitude - trackpoint.longitude;
    camera.targetLatitude += trackpoint1.latitude - trackpoint.latitude;

    if (camera.targetLongitude > GeoReference.degreesMinutesToInt(180F, 0.0F, 0.0F)) {
      camera.targetLongitude = GeoReference.degreesMinutesToInt(170F, 0.0F, 0.0F);
    }
    if (camera.targetLongitude < GeoReference.degreesMinutesToInt(-180F, 0.0F, 0.0F)) {
      camera.targetLongitude = GeoReference.degreesMinutesToInt(-170F, 0.0F, 0.0F);
    }
    if (camera.targetLatitude > GeoReference.degreesMinutesToInt(90F, 0.0F, 0.0F)) {
      camera.targetLatitude = GeoReference.degreesMinutesToInt(80F, 0.0F, 0.0F);
    }
    if (camera.targetLatitude < GeoReference.degreesMinutesToInt(-90F, 0.0F, 0.0F)) {
      camera.targetLatitude = GeoReference.degreesMinutesToInt(-80F, 0.0F, 0.0F);
    }
    camera.centerLongitude = camera.targetLongitude;
    camera.centerLatitude = camera.targetLatitude;
    camera.gpsLongitude = camera.targetLongitude;
    camera.gpsLatitude = camera.targetLatitude;
    lastZoom = camera.scale;
    autoSelectLayer();
    updateViewBounds();

    if (activeLayer != null && (activeLayer == null || activeLayer.isActive() && activeLayer.getSlot(camera.scale) != Integer.MIN_VALUE
        && activeLayer.scaleAt(this, camera, activeLayer.order / 2, lockMode > 0) != 0.0D && activeLayer.getVisible() && activeLayer.valid)) {
      refresh(true);
    } else {
      refresh(true);
    }
    panned = true;
  }
  
  /**
   * Grows the caller's rectangle by 2 pixels on every side in place. A full-screen rectangle also
   * sets needsRedraw.
   */
  @Override
  public final void onDraw(Rect redrawRect) {
    if (redrawRect.left == 0 && redrawRect.top == 0 && redrawRect.right == baseWidth &&
        redrawRect.bottom == baseHeight) {
      needsRedraw = true;
    }
    redrawRect.left -= 2;
    redrawRect.top -= 2;
    redrawRect.right += 2;
    redrawRect.bottom += 2;
    Overlay overlay;
    int l;

    // A dirty active layer is painted before the other layers' borders so they draw over it, while
    // a clean one is painted after them. Every entry in list 0 must be a BitmapOverlay, since each
    // is cast unchecked.
    if (activeLayer != null && activeLayer.dirty && !((BitmapOverlay) activeLayer).isOverlay) {
      activeLayer.draw(this, redrawRect);
    }
    for (l = 0; l < overlayManager.getOverlays(0).size(); l++) {
      overlay = (Overlay) overlayManager.getOverlays(0).get(l);
      if ((overlay.mode == 0 || overlay.mode == 7) && !((BitmapOverlay) overlay).isOverlay
          && overlay.scaleAt(this, camera, camera.scale, lockMode > 0) > 0D && overlay != activeLayer
          && (overlay.mode == 0 || overlay.mode == 7)) {
        ((BitmapOverlay) overlay).drawBorder(this);
      }
    }
    if (activeLayer != null && !activeLayer.dirty && !((BitmapOverlay) activeLayer).isOverlay) {
      activeLayer.draw(this, redrawRect);
    }

    // Overlay-type layers from list 0 are painted last among map layers, above the base map.
    for (l = 0; l < overlayManager.getOverlays(0).size(); l++) {
      overlay = (Overlay) overlayManager.getOverlays(0).get(l);
      if ((overlay.mode == 0 || overlay.mode == 7) &&
          overlay.scaleAt(this, camera, camera.scale, lockMode > 0) > 0D && ((BitmapOverlay) overlay).isOverlay) {
        overlay.draw(this, redrawRect);
      }
    }
    MarkerLayer.getInstance().clear();

    // Inside this block suspended is false, so the leading test of each condition below holds and
    // lists 1 and 2 are always drawn.
    if (!suspended) {
      if (!suspended || activeLayer == null || activeLayer != null && (activeLayer.getSlot(camera.scale) == Integer.MIN_VALUE
          || activeLayer.scaleAt(this, camera, activeLayer.order, lockMode > 0) == 0.0D)) {
        for (l = 0; l < overlayManager.getOverlays(1).size(); l++) {
          overlay = (Overlay) overlayManager.getOverlays(1).get(l);
          if (overlay.valid && overlay.getVisible() && (overlay.mode == 1 || overlay.mode == 7)) {
            overlay.draw(this, redrawRect);
          }
        }
      }

      if (!suspended || activeLayer == null || activeLayer != null && (activeLayer.getSlot(camera.scale) == Integer.MIN_VALUE
          || activeLayer.scaleAt(this, camera, activeLayer.order, lockMode > 0) == 0.0D)) {
        for (l = 0; l < overlayManager.getOverlays(2).size(); l++) {
          overlay = (Overlay) overlayManager.getOverlays(2).get(l);
          if (overlay.valid && overlay.getVisible() && overlay.mode == 2) {
            overlay.draw(this, redrawRect);
          }
        }
      }

      MarkerLayer.getInstance().drawAll(this);
      candidates.size();
      candidates.removeAllElements();

      // Collect the layers visible here; online-only layers need a connection
      for (int i2 = 0; i2 < AppState.getInstance().getOverlays(0).size(); i2++) {
        MapOverlay layer = (MapOverlay) AppState.getInstance().getOverlays(0).get(i2);
        if (layer.mode == 0) {
          NetworkInfo ni = this.connectivity.getActiveNetworkInfo();
          // Layers whose flags mask to 16 are listed only with a connected network; all other mode
          // 0 layers need only be visible at their own order.
          if (layer.isVisibleAtScale(this, layer.order) && ((layer.flags & 0x11) != 16
              || (layer.flags & 0x11) == 16 && ni != null && ni.isConnected())) {
            candidates.add(layer);
          }
        }
      }
      candidateCount = candidates.size();
      if (candidateCount > 0) {
        // activeIndex falls back to 0 when the active layer is not among the candidates, so the
        // button then reads "1/n".
        activeIndex = 0;
        for (int k2 = 0; k2 < candidates.size() && k2 < candidateCount; k2++) {
          if (candidates.get(k2) == activeLayer) {
            activeIndex = k2;
            break;
          }
        }
        if (GPSMate.instance.trackingLayout != null && GPSMate.instance.trackingLayout.quickSelectButton != null) {
          GPSMate.instance.trackingLayout.quickSelectButton.setText(String.format("%d/%d", activeIndex + 1, candidateCount));
        }
        // The early return skips the reset below, so cachedRect is reset only when no candidate
        // exists.
        return;
      }
      cachedRect.left = 0;
      cachedRect.right = -1;
    }
  }

  /**
   * Converts a position to screen pixels without forcing the layer transform.
   */
  public final Point screenToMapPoint(TrackPoint trackpoint) {
    return projectPosition(trackpoint, false);
  }
  
  public final TrackPoint getDefaultPosition() {
    return defaultPosition;
  }
  
  /**
   * Inverse of the Mercator branch of projectPosition. Offsets from the screen center are scaled
   * by camera.scale / groundScale, and y is flipped, before projection.toCoord. With groundScale
   * 432000 and scale 864000, 100 pixels becomes 200 projection pixels.
   */
  public final TrackPoint screenToMap(Point point) {
    updateProjection();
    Point point1 = new Point();
    double scale = groundScale;
    double d = baseWidth / 2.0D;
    point1.x = (int) (d + Math.floor((point.x - d) * camera.scale / scale + 0.5D));
    double d2 = baseHeight / 2.0D;
    point1.y = (int) (Math.floor((d2 - point.y) * camera.scale / scale + 0.5D) + d2);
    return projection.toCoord(point1);
  }
  
  /**
   * Runs only while the inherited dirty flag is true. The sign of value picks the direction and
   * its size is ignored: one step down the zoom list if negative, one step up otherwise, clamped
   * at both ends.
   */
  public final void zoomBy(int value) {
    if (dirty) {
      if (lockMode == 2) {
        // Zooming downgrades lock mode 2 to 1; applyLockMode later repaints the icon for the new
        // mode.
        lockMode = 1;
      }
      userMoved = true;
      targetZoom = 0;
      int l;
      if (value < 0) {
        if (zoomLevels.currentIndex > 0) {
          zoomLevels.currentIndex--;
        }
        zoomLevels.currentValue = (Integer) zoomLevels.levels.get(zoomLevels.currentIndex);
        l = zoomLevels.currentValue;
      } else {
        zoomLevels.currentIndex++;
        if (zoomLevels.currentIndex >= zoomLevels.levels.size()) {
          zoomLevels.currentIndex = (zoomLevels.levels.size() - 1);
        }
        zoomLevels.currentValue = (Integer) zoomLevels.levels.get(zoomLevels.currentIndex);
        l = zoomLevels.currentValue;
      }
      camera.scale = l;
      autoSelectLayer();
      updateViewBounds();
      applyLockMode(lockMode);
      refresh(true);
      panned = true;
    }
  }
  
  public final boolean isTracking() {
    return lockMode != 0;
  }
  
  /**
   * Cycles lock mode 0 to 1 to 2 and back to 0. Leaving mode 2 keeps the current target as center;
   * entering 1 or 2 centers on MapConfig's position.
   */
  public final void toggleTracking() {
    if (lockMode == 2) {
      lockMode = 0;
      applyLockMode(0);
      camera.centerLongitude = camera.targetLongitude;
      camera.centerLatitude = camera.targetLatitude;
      autoSelectLayer();
      updateViewBounds();
      refresh(true);
    } else {
      // A GPS position of exactly 0, 0 in mode 0 is treated as having no position yet.
      if (lockMode == 0 &&
          MapConfig.getInstance().longitude == 0 &&
          MapConfig.getInstance().latitude == 0) {
        Toast.makeText(GPSMate.instance, R.string.toast_infonogps, Toast.LENGTH_SHORT).show();
        return;
      }
      int i;
      // Any lockMode other than 0 or 1 that reaches here becomes 2.
      if (lockMode == 0) {
        i = 1;
        lockMode = 1;
      } else if (lockMode == 1) {
        i = 2;
        lockMode = 2;
      } else {
        i = 2;
      }
      applyLockMode(i);
      lockMode = i;
      i = MapConfig.getInstance().longitude;
      camera.centerLongitude = i;
      camera.targetLongitude = i;
      i = MapConfig.getInstance().latitude;
      camera.centerLatitude = i;
      camera.targetLatitude = i;
      autoSelectLayer();
      updateViewBounds();
      refresh(true);
    }
  }

  public final MapOverlay getActiveLayer() {
    return activeLayer;
  }
  
  /**
   * Computed with screenToMap, so the bounds always come from the Mercator projection, whichever
   * layer is active.
   */
  public final void updateViewBounds() {
    Point top = new Point();
    Point bottom = new Point();
    if (AppSettings.headingUp) {
      // Cover the whole screen diagonal so a rotated map has no gaps
      int halfW = (baseWidth >> 1);
      int halfH = (baseHeight >> 1);
      // Example: a 480 by 800 screen gives radius 466, so the box runs from (-236, -76) to (716,
      // 876).
      int radius = (int) Math.sqrt((double) (halfW * halfW + halfH * halfH));
      top.x = halfW - radius - 10;
      top.y = halfH - radius - 10;
      bottom.x = halfW + radius + 10;
      bottom.y = halfH + radius + 10;
    } else {
      top.x = 0;
      top.y = 0;
      bottom.x = 0 + baseWidth;
      bottom.y = 0 + baseHeight;
    }
    TrackPoint topCoord = screenToMap(top);
    viewBounds.left = topCoord.longitude;
    viewBounds.top = topCoord.latitude;
    TrackPoint bottomCoord = screenToMap(bottom);
    viewBounds.right = bottomCoord.longitude;
    viewBounds.bottom = bottomCoord.latitude;
    needsRedraw = true;
  }

  public final void requestRedraw() {
    needsRedraw = true;
  }
}
