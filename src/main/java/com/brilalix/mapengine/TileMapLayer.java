/*
 * Draws a tiled map layer whose 256-pixel tiles come from a URL template, a tile folder or an
 * SQLite tile file, and can copy an area of an online layer into such a file. draw works out the
 * view's geographic bounds and starts a background load when the view has moved past the loaded
 * block, the zoom changed or a full redraw is due. drawBitmap then paints cached tiles, or
 * placeholder bitmaps in their place. loadTiles fills tileCache tile by tile under a static lock
 * shared by all online or all offline layers, then updates tmpRect, the projection's two control
 * points and the view's zoom levels. tileIndexAt and tileToRect convert between integer
 * coordinates and tile indices, and tileUrl builds both the fetch address and the cache key.
 * Offline layers describe their coverage through regions, read from XML files or the MapInfo
 * table, which getSlot, scaleAt and isVisibleAtScale test.
 */
package com.brilalix.mapengine;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Uses the inherited fields order, tmpRect, transform, viewWidth, viewHeight, offsetX and offsetY.
 * order starts as instanceId + 25000 and is replaced by 442368000 / (1 << zoom) once
 * updateTileBounds solves the transform.
 */
public final class TileMapLayer extends BitmapOverlay
{
	/**
	 * Shared by every instance. initialize builds all five placeholders only while loadingBitmap
	 * is null, so this field also guards their one-time creation.
	 */
	static Bitmap loadingBitmap;
	private static Bitmap errorBitmap;
	private static Bitmap noMapBitmap;
	private static Bitmap promoBitmap;
	static Bitmap unlicensedBitmap;
	/**
	 * Numbers instances in creation order, starting at 0; the number feeds the initial order
	 * value.
	 */
	private static int instanceCount = 0;
	/**
	 * Within this class, set to the layer whose region files loadRegions is parsing.
	 */
	public static TileMapLayer activeLayer = null;
	/**
	 * Coverage areas held as PoiDialogs entries. An empty list means no coverage limit, and
	 * getSlot, scaleAt and isVisibleAtScale then treat the layer as visible everywhere.
	 */
	public Vector regions;
	public boolean readingHeight;
	/**
	 * Tile zoom that draw picks from the camera scale, clamped to 0..20; loadTiles and drawBitmap
	 * read it.
	 */
	int zoom;
	/**
	 * Lowest and highest zoom with an error-free tile. Starting at 100 and -1 makes the first
	 * success set both. maxZoomLoaded drops back to -1 after a load that counted no error-free
	 * tile.
	 */
	int minZoomLoaded;
	int maxZoomLoaded;
	int tileWidth;
	int tileHeight;
	/**
	 * When true, draw recomputes the view bounds and the transform and forces a reload. loadTiles
	 * clears it, and if it is set again during a load, the remaining tiles are not fetched.
	 */
	boolean needsFullRedraw;
	/**
	 * Starts true and is cleared by loadTiles whenever a tile is skipped. While it is false, the
	 * end of a load clears needsFullRedraw again.
	 */
	boolean pendingRedraw;
	MapController mapView;
	/**
	 * Two geographic boxes. Slot 0 holds the bounds last loaded and drawn; in this class slot 1 is
	 * written only by the out-of-memory reset.
	 */
	IntBox[] tileBounds;
	/**
	 * Zoom each tileBounds slot was loaded at; draw compares slot 0 with zoom to detect a zoom
	 * change.
	 */
	int[] slotZoom;
	public boolean retainTiles;
	/**
	 * Bitmaps keyed by the tileUrl string, so every tile position and zoom gets its own key.
	 */
	LruCache tileCache;
	/**
	 * Set when openTileDb succeeds; while it is non-null, loadTiles reads tiles with
	 * readTileFromDb in place of loadBitmap.
	 */
	SQLiteDatabase database;
	private int instanceId;
	int regionIndex;


	/**
	 * Static locks shared by all layers. Loads of online layers run one at a time, and so do loads
	 * of offline layers, but an online load and an offline load can overlap.
	 */
	static Object onlineLock = new Object();
	static Object offlineLock = new Object();
	/**
	 * Counts manual show transitions minus hide transitions of online layers, floored at 0.
	 */
	private static int visibleOnlineCount = 0;
	boolean online;
	/**
	 * Set from the label prefix in initialize; it selects quadkey addressing in tileUrl.
	 */
	private boolean bingProvider;
	/**
	 * Loads currently inside loadTiles across all layers. When it reaches 0, progress is reset and
	 * the renderer is asked to redraw.
	 */
	static int pendingTileTasks = 0;
	/**
	 * Reused for every tile drawn by drawBitmap; srcRect is reset to the whole tile each time.
	 */
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	private Paint tilePaint = new Paint();
	/**
	 * This layer's count of loads inside loadTiles' lock; a count above 1 makes the load set
	 * MapHolder.cancelled.
	 */
	int activeLoads = 0;
	/**
	 * Zoom being loaded, or -1 when idle. draw sets it as it starts a loader thread.
	 */
	int zoomDuringLoad = -1;
	/**
	 * Zoom of the last finished load batch, -1 until the first one. drawBitmap may keep drawing
	 * from it while a new zoom loads.
	 */
	int lastZoom = -1;
	/**
	 * 0 after the last tile loaded, 1 after it failed.
	 */
	int loadError = 0;




	/**
	 * Offline layers pin both index bounds to order, so they occupy a single index; online layers
	 * take their range from super.
	 */
	@Override
	public int getMinIndex()
	{
		if (online) return super.getMinIndex(); else return order;
	}




	@Override
	public int getMaxIndex()
	{
		if (online) return super.getMaxIndex(); else return order;

	}




    /*
     * Returns 0 if the layer can be shown at the given scale,
     * otherwise Integer.MIN_VALUE
     */
	@Override
	public int getSlot(int z)
	{
		int retval = 0;
		if (online) return retval;

		// With regions, z must fall inside at least one region's window; online layers and layers
		// without regions are visible at every z. Example: minZoom 10 and maxZoom 15 give z1 =
		// 432000 * 3 / 2 = 648000 and z2 = 13500 / 3 * 2 = 9000, so any z from 9000 to 648000 is
		// visible.
		if (regions.size() != 0)
		{
			for (int i = 0; i < regions.size(); i++)
			{
				PoiDialogs region = (PoiDialogs) regions.get(i);
				// The division comes before the multiplication, which keeps the value inside int
				// range. The window is widened by 3/2 at the coarse end and by 2/3 at the fine
				// end.
				int z1 = 442368000 / (1<<region.minZoom) * 3 / 2;
				int z2 = 442368000 / (1<<region.maxZoom) / 3 * 2;
				if ((z2 <= z) && (z <= z1))
				{
					return 0; // layer visible
				}
			}
			return Integer.MIN_VALUE;
		}

		return retval;
	}




	/**
	 * Returns 1.0 when any region overlaps a box around the chosen camera position, and 0.0
	 * otherwise. Online layers and layers without regions return 1.0.
	 */
	@Override
	public double scaleAt(MapController view, MapCamera c, int z, boolean center_pos)
	{
		double retval = 1.0;
		if ((online) || (regions.size()==0))
		{
			retval = 1.0;
		}
		else
		{
			for (int i = 0; i<regions.size(); i++)
			{
				PoiDialogs region = (PoiDialogs) regions.get(i);

				int lon,lat;
				if (center_pos) // use center position
				{
					lon = c.gpsLongitude;
					lat = c.gpsLatitude;
				}
				else
				{ // use anchor position
					lon = c.targetLongitude;
					lat = c.targetLatitude;
				}


				// Half the screen size times z gives the box half-widths. The longitude half-width
				// is divided by cos(lat / 1e8), so it widens away from the equator. Example:
				// baseHeight 800 and z 1000 give dLat = 400 * 1000 / 279, about 1433.
				double dLon = (((double)(view.baseWidth / 2)) * z) / (int) (279.0 * Math.cos(lat / 1.0e8));
				double dLat = (((double)(view.baseHeight / 2)) * z) / 279.0;


				// Region top lies above bottom, as in tileToRect. The first overlapping region
				// ends the loop with 1.0; if none overlaps, the result stays 0.0.
				if ((region.bounds.right>(lon-(int)dLon))&&(region.bounds.left<(lon+(int)dLon))&&
					(region.bounds.top>(lat-(int)dLat))&&(region.bounds.bottom<(lat+(int)dLat)))
				{
					retval = 1.0;
					break;
				}
				else
				{
					retval = 0.0;
				}
			}
		}

		return retval;
	}




    /*
     * Checks whether a region of the layer lies on screen
     */
	@Override
	public boolean isVisibleAtScale(MapController view, int z)
	{
		boolean retval = true;

		if ((online) || (regions.size()==0))
		{
			retval = true;
		}
		else
		{
			retval = false;
			for (int i = 0; i<regions.size(); i++)
			{
				PoiDialogs region = (PoiDialogs) regions.get(i);

				TrackPoint pa = new TrackPoint();
				Point a1, a2;
				Rect r1;


				// The tile zoom comes from the camera scale and is clamped into the region's zoom
				// range, so the test always uses tiles the region has.
				int zoom = MercatorProjection.scaleToZoom(view.camera.scale);
				if (zoom<region.minZoom) zoom = region.minZoom;
				if (zoom>region.maxZoom) zoom = region.maxZoom;

				// The region corners snap outward to whole tiles. The south-west tile gives left
				// and bottom, the north-east tile gives right and top, and both corners are then
				// projected to screen.
				Point p1 = tileIndexAt(region.bounds.left,region.bounds.bottom,zoom);
				Point p2 = tileIndexAt(region.bounds.right,region.bounds.top,zoom);

				r1 = tileToRect(p1,zoom);
				pa.longitude = r1.left;
				pa.latitude = r1.bottom;
				a1 = view.screenToMapPoint(pa);

				r1 = tileToRect(p2,zoom);
				pa.longitude = r1.right;
				pa.latitude = r1.top;
				a2 = view.screenToMapPoint(pa);

				r1.top = 0;
				r1.left = 0;
				r1.right = view.baseWidth;
				r1.bottom = view.baseHeight;

				// Each projected corner is tested against the opposite screen edge. The first
				// region that overlaps the baseWidth by baseHeight screen makes the layer visible.
				if ((a1.x<view.baseWidth)&&(a2.x>=0)&&(a2.y<view.baseHeight)&&(a1.y>=0))
				{
					retval = true;
					break;
				}
			}
		}

		return retval;
	}




	/**
	 * Builds an online layer with the default label and template; no file is given, so retainTiles
	 * ends false.
	 */
	public TileMapLayer()
	{
		initialize(true, false, null, false);
	}




	/**
	 * zipFilePath becomes the label, not the path; an offline layer starts with the default folder
	 * path from initialize.
	 */
	public TileMapLayer(boolean online, boolean isOverlay, String zipFilePath)
	{
		initialize(online, isOverlay, zipFilePath, true);
	}




	/**
	 * Must run before any other use. It creates the two transform points and anchors that
	 * updateTileBounds and drawBorder index, and sets the label that selectUrlFromName reads.
	 */
	private void initialize(boolean online, boolean isOverlay, String fileName, boolean isFile)
	{
		tileWidth = 256;
		tileHeight = 256;
		minZoomLoaded = 100;
		maxZoomLoaded = -1;
		needsFullRedraw = true;
		this.online = online;
		bingProvider = false;
		retainTiles = true;
		pendingRedraw = true;
		tileCache = new LruCache();
		readingHeight = false;
		activeLoads = 0;
		zoomDuringLoad = -1;
		lastZoom = -1;
		// An overlay layer is drawn pinned over the active map and never attached.
		this.isOverlay = isOverlay;
		retainTiles = isFile;
		tileBounds = new IntBox[2];
		for (int i = 0; i < 2; i++)
		{
			tileBounds[i] = new IntBox();
		}
		slotZoom = new int[2];
		regions = new Vector();
		// Bit 16 is set for every layer, and bit 1 only for offline ones.
		flags = 16;
		if (!online)
		{
			flags |= 1;
		}
		// Instance numbers rise by one per layer, so order = instanceId + 25000 is distinct per
		// layer until updateTileBounds replaces it.
		instanceId = instanceCount;
		instanceCount++;
		if (fileName != null)
		{
			label = fileName;
			// A label with either prefix switches tileUrl to quadkey addressing.
			if (fileName.startsWith("VirtualEarth") || fileName.startsWith("Bing"))
			{
				bingProvider = true;
			}
		}
		else
		{
			label = "";
		}
		valid = true;
		// path holds the tile source, a URL template online or a file or folder offline; tileUrl,
		// openTileDb, loadRegions and setLabel all read it.
		path = "--not used--";
		if (this.online)
		{
			path = "http://tile.openstreetmap.org/mapnik/";
		}
		else
		{
			path = Environment.getExternalStorageDirectory() + "/GPS-Mate/OSM/";
		}
		if (label.equalsIgnoreCase(""))
		{
			if (this.online)
			{
				label = "OpenStreetMap (online)";
			}
			else
			{
				label = "OpenStreetMap";
			}
		}
		description = com.android.vending.licensing.p.c();
		// Runs after the label is final, because the online template is chosen by label; offline
		// layers keep the folder path.
		selectUrlFromName();
		transform = new MercatorProjection(4.77, -4.77);
		zoom = 13;
		transform.points.add(new ControlPoint());
		transform.points.add(new ControlPoint());
		transform.anchors.add(new ControlPoint());
		transform.anchors.add(new ControlPoint());
		order = instanceId + 25000;

		// placeholder tiles, shared by all instances
		if (loadingBitmap == null)
		{
			loadingBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.RGB_565);
			loadingBitmap.eraseColor(Color.rgb(192, 192, 192));
			errorBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.RGB_565);
			errorBitmap.eraseColor(Color.rgb(192, 192, 192));
			noMapBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.RGB_565);
			noMapBitmap.eraseColor(Color.rgb(192, 192, 192));
			unlicensedBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.RGB_565);
			unlicensedBitmap.eraseColor(Color.rgb(192, 192, 192));
			promoBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.RGB_565);
			promoBitmap.eraseColor(Color.rgb(192, 192, 192));

			// One red, centred, anti-aliased 28-pixel paint writes the text on each placeholder.
			// Three-line tiles place their rows at one, two and three quarters of the height.
			// unlicensedBitmap gets no text and stays plain grey.
			Canvas canvas = new Canvas(loadingBitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(28.0F);
			canvas.drawText("Loading...", tileWidth / 2, tileHeight / 2, paint);

			new Canvas(errorBitmap).drawText("Error Loading", tileWidth / 2, tileHeight / 2, paint);

			Canvas canvas1 = new Canvas(noMapBitmap);
			canvas1.drawText("No", tileWidth / 2, tileHeight / 4, paint);
			canvas1.drawText("map", tileWidth / 2, tileHeight * 2 / 4, paint);
			canvas1.drawText("saved", tileWidth / 2, tileHeight * 3 / 4, paint);

			Canvas canvas2 = new Canvas(promoBitmap);
			canvas2.drawText("Please use", tileWidth / 2, tileHeight / 4, paint);
			canvas2.drawText("unlimited", tileWidth / 2, tileHeight * 2 / 4, paint);
			canvas2.drawText("GPS-Mate", tileWidth / 2, tileHeight * 3 / 4, paint);

			new Canvas(unlicensedBitmap);
		}
	}




	/**
	 * Returns the tile's edges in the layer's integer coordinates. The longitude edges invert the
	 * x formula of tileIndexAt. The latitude edges are atan(sinh(...)) times 1e8, built from corr
	 * and span = 2 * corr. Rows grow southward, so top, from row y, is larger than bottom, from
	 * row y + 1.
	 */
	private static Rect tileToRect(Point tileXY, int zoom)
	{
		Rect r = new Rect();

		r.left = (int) ((tileXY.x * 360.0 / (1 << zoom) - 180.0) * 1.7453292519943295E06);
		r.right = (int) (((tileXY.x + 1) * 360.0 / (1 << zoom) - 180.0) * 1.7453292519943295E06);

		double n = (1 << zoom);
		double ty = tileXY.y / n;

		double corr = Math.log(Math.tan(1.4844217274429494) + 1.0 / Math.cos(1.4844217274429494));
		double span = 2.0 * corr;

		r.bottom = (int) (Math.atan(Math.sinh(corr - (1.0 / n + ty) * span)) * 1.0E8);
		r.top = (int) (Math.atan(Math.sinh(corr - ty * span)) * 1.0E8);

		return r;
	}




	/**
	 * Fits the projection to the whole-tile block covering tileBounds[0]. Control point 0 is the
	 * block's north-west corner at pixel (0, rows * tileHeight), and point 1 is its south-east
	 * corner at (cols * tileWidth, 0), so layer pixels run with y upward. A null argument reuses
	 * the stored bounds. Example: a block of 3 by 2 tiles gives viewWidth 768 and viewHeight 512.
	 */
	private void updateTileBounds(Rect viewBounds)
	{
		int zoom = this.zoom;

		if (viewBounds != null)
		{
			tileBounds[0].minX = viewBounds.left;
			tileBounds[0].minY = viewBounds.bottom;
			tileBounds[0].maxX = viewBounds.right;
			tileBounds[0].maxY = viewBounds.top;
		}

		// minX with maxY is the north-west corner and maxX with minY is the south-east corner, so
		// pa has the smaller row.
		Point pa = tileIndexAt(tileBounds[0].minX, tileBounds[0].maxY, zoom);
		Point pb = tileIndexAt(tileBounds[0].maxX, tileBounds[0].minY, zoom);


		Rect r;

		r = tileToRect(pa, zoom);
		transform.points.get(0).tileX = 0;
		transform.points.get(0).tileY = (pb.y-pa.y + 1) * this.tileHeight;
		transform.points.get(0).lonMicro = r.left;
		transform.points.get(0).latMicro = r.top;

		r = tileToRect(pb, zoom);
		transform.points.get(1).tileX = (pb.x-pa.x + 1) * this.tileWidth;
		transform.points.get(1).tileY = 0;
		transform.points.get(1).lonMicro = r.right;
		transform.points.get(1).latMicro = r.bottom;


		viewWidth = transform.points.get(1).tileX - transform.points.get(0).tileX;
		viewHeight = transform.points.get(0).tileY - transform.points.get(1).tileY;

		// Set to metersPerDegree * 360 divided by (1 << zoom) * 256 for the current zoom; cosPhi
		// takes the negated value.
		transform.sinPhi = ((MercatorProjection) transform).metersPerDegree * 360.0 / ((1 << zoom) * 256);
		transform.cosPhi = -transform.sinPhi;

		// Only a solved transform updates the zoom and order. order becomes 442368000 / (1 <<
		// zoom), for example 54000 at zoom 13; loadTiles removes the zoom levels keyed to the old
		// order before calling this.
		if (transform.solveAffine())
		{
			updateZoom();
			order = 442368000 / (1 << (zoom));
		}
	}




	/**
	 * For online layers, fetches one tile and stores it as a Tiles row (id, X, Y, Zoom) plus a
	 * TilesData row with the same id holding the PNG bytes. Offline layers store nothing. A
	 * failure sets loadError to 1.
	 */
	private boolean downloadTileToDb(SQLiteDatabase database, int tid, int tileX, int tileY, int zoom)
	{

		// tile coordinate (x,y) -> tile address (url)
		String tileUrl = tileUrl(tileX, tileY, zoom);

		URL tileurl = null;
		HttpURLConnection connection;
		boolean success = true;

		loadError = 0;
		if (online)
		{
			try
			{
				tileurl = new URL(tileUrl);
			}
			catch (MalformedURLException _ex)
			{
				loadError = 1;
			}
			try
			{
				connection = (HttpURLConnection) tileurl.openConnection();
				connection.setDoInput(true);
				connection.connect();
				try
				{

					InputStream inputStream = connection.getInputStream();
					Bitmap tile = BitmapFactory.decodeStream(inputStream);
					// A reply that is no image counts as a failed tile and stores no row.
					if (tile == null)
						throw new IOException("no image");


					// The Tiles row is written first, and its id is the key that readTileFromDb
					// uses to find the TilesData row.
					database.execSQL("INSERT INTO Tiles (id, X, Y, Zoom)"
							+ String.format(" VALUES (%d, %d, %d, %d);",
							tid,tileX,tileY,zoom));

					ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

					// The quality value of 0 has no effect for PNG, which is lossless.
					tile.compress(Bitmap.CompressFormat.PNG, 0, imageStream);

					// bitmap to byte-array, stored in the database

					ContentValues values = new ContentValues();

					values.put("id", tid);
					values.put("Tile", imageStream.toByteArray());

					database.insert("TilesData", null, values);

				}
				catch (IOException _ex)
				{
					loadError = 1;
				}
				connection.disconnect();
			}
			catch (IOException _ex)
			{
				loadError = 1;
			}

		}
		return success;

	}




	/**
	 * Maps a position to a tile column and row at zoom. Columns count eastward and rows southward,
	 * with lat / 1e8 passed to tan and cos as radians. Columns are kept at 0 or more and lon is
	 * capped; rows are clamped into 0..n-1. Example: lon 0 and lat 0 at zoom 2 give (2, 2), the
	 * tile whose north-west corner is the centre.
	 */
	static Point tileIndexAt (int lon, int lat, int zoom)
	{
		Point p = new Point();
		int n = (1 << zoom);

		if (lon > GeoReference.degreesMinutesToInt(180.0F, 0.0F, 0.0F)) lon = GeoReference.degreesMinutesToInt(180.0F, 0.0F, 0.0F);

		p.x = (int) Math.floor(((double)lon / 1.7453292519943295E06+180.0)/360.0*n);
		p.y = (int) Math.floor((1 - Math.log(Math.tan(lat/1.0e8) + 1 / Math.cos(lat/1.0e8)) / Math.PI) / 2 * n);

		if (p.x<0) p.x = 0;
		if (p.y<0) p.y = 0;
		if (p.y>(n-1)) p.y = n-1;
		return p;
	}




	/**
	 * Builds the source address for a tile, which also serves as its tileCache key. Online
	 * templates get %z, %x and %y replaced, and offline layers get path + "z/x/y.png".
	 */
	final String tileUrl (int tileX, int tileY, int zoom)
	{
		String tileUrl;

		if (online)
		{
			if (bingProvider)
			{
				// quadkey addressing
				String qk = path;
				// pm starts at the centre tile index, (n/2, n/2) from zoom 1 upward, and pk starts
				// at the same point. Each step halves pm, appends 0 to 3 for the north-west,
				// north-east, south-west or south-east quadrant holding the tile, and moves pk
				// into that quadrant. Example: at zoom 2, tile (3, 1) has pm (1,1); 3 >= 2 and 1 <
				// 2 give digit 1 and pk (3,1). Then pm becomes (0,0), both tests pass, and digit 3
				// follows, so the key ends in 13.
				Point pm = tileIndexAt(GeoReference.degreesMinutesToInt(0.00F, 0.0F, 0.0F),
						GeoReference.degreesMinutesToInt(0.00F, 0.0F, 0.0F), zoom);
				Point pk = new Point(pm);
				// At zoom 0 the loop condition still admits one pass, which appends a single
				// digit, and the break at the end stops it.
				for (int n = 0; n < zoom || zoom == 0; n++)
				{
					pm.x >>= 1;
					pm.y >>= 1;

					if (tileX >= pk.x)
					{
						if (tileY >= pk.y)
						{
							qk += "3";
							pk.x += pm.x;
							pk.y += pm.y;
						}
						else
						{
							qk += "1";
							pk.x += pm.x;
							pk.y -= pm.y;
						}
					}
					else
					{
						if (tileY >= pk.y)
						{
							qk += "2";
							pk.x -= pm.x;
							pk.y += pm.y;
						}
						else
						{
							qk += "0";
							pk.x -= pm.x;
							pk.y -= pm.y;
						}
					}

					if (zoom==0) break;
				}

				return qk + ".png?g=1";
			}
			else
			{
				tileUrl = new String(path);
				tileUrl = tileUrl.replace("%z",Integer.valueOf(zoom).toString());
				tileUrl = tileUrl.replace("%x",Integer.valueOf(tileX).toString());
				tileUrl = tileUrl.replace("%y",Integer.valueOf(tileY).toString());
			}
		}
		else
		{
			tileUrl = path + Integer.valueOf(zoom).toString();
			tileUrl += "/";
			tileUrl += Integer.valueOf(tileX).toString();
			tileUrl += "/";
			tileUrl += Integer.valueOf(tileY).toString();
			tileUrl += ".png";
		}

		return tileUrl;
	}




	/*
	 * Reads a map tile from the database
	 */
	private Bitmap readTileFromDb(int tileX, int tileY, int zoom)
	{
		Cursor cursor;
		int tileId;
		Bitmap tile = null;

		// Uses two lookups: the id of the Tiles row matching X, Y and Zoom, then the Tile blob
		// with that id in TilesData. A missing row makes the cursor read throw, and the catch
		// below leaves the result null.
		if (database != null)
		{
			try
			{
				/* get tile id */
				String[] colid = { "id" };
				String selection = String.format("X=%d AND Y=%d AND Zoom=%d",tileX,tileY,zoom);
				cursor = database.query("Tiles", colid, selection, null, null, null, null);
				cursor.moveToFirst();
				tileId = cursor.getInt(cursor.getColumnIndex("id"));
				cursor.close();
				/* get tile */
				colid[0] = "Tile";
				selection = String.format("id=%d",tileId);
				cursor = database.query("TilesData", colid, selection, null, null, null, null);
				cursor.moveToFirst();
				byte[] blob = cursor.getBlob(cursor.getColumnIndex("Tile"));
				tile = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				cursor.close();
			}
			catch (Exception _ex)
			{
				// tile not in map database
				_ex.getMessage();
			}
		}
		return tile;
	}




	/**
	 * Opens path read-only. On failure, database keeps its earlier value, and the result reports
	 * whether database is set.
	 */
	private boolean openTileDb()
	{
		try
		{
			database = SQLiteDatabase.openDatabase(path, null, (SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS));
		}
		catch (SQLiteException _ex)
		{
			_ex.getMessage();
			_ex.printStackTrace();
		}
		if (database != null) return true; else return false;
	}




	/*
	 * Loads a tile from the network or, for offline layers, from a file
	 */
	private Bitmap loadBitmap(String url)
	{
		// Online layers fetch url over HTTP and ask the tracking view to redraw before and after,
		// so mapView must already be set. Offline layers treat url as a file path and decode it
		// directly. Exceptions caught here set loadError to 1 and leave the result null.
		Bitmap retval = null;

		loadError = 0;
		if (online)
		{
			((AndroidTrackingView)mapView.trackingView).postInvalidate();
			URL tileurl = null;
			HttpURLConnection connection;

			try
			{
				tileurl = new URL(url);
			}
			catch (MalformedURLException _ex)
			{
				loadError = 1;
			}
			try
			{
				connection = (HttpURLConnection) tileurl.openConnection();
				connection.setDoInput(true);
				connection.connect();
				try
				{
					retval = BitmapFactory.decodeStream(connection.getInputStream());
				}
				catch (IOException _ex)
				{
					loadError = 1;
				}
				connection.disconnect();
			}
			catch (IOException _ex)
			{
				loadError = 1;
			}
			((AndroidTrackingView)mapView.trackingView).postInvalidate();
		}
		else     // not online tiles
		{
			try (FileInputStream stream = new FileInputStream(url))
			{
				retval = BitmapFactory.decodeStream(stream);
			}
			catch (Exception _ex)
			{
				loadError = 1;
			}
		}

		return retval;
	}




	/**
	 * Builds one region from the MapInfo table: the first row gives minZoom and, through its tile
	 * ranges, the bounds, and the last row gives maxZoom. This matches exportToDb, which writes
	 * one row per zoom in rising order with MaxY as the southern row. Nothing is added if the
	 * database cannot be opened.
	 */
	public void loadRegionFromDb()
	{
		Cursor cursor;
		Point p;
		Rect r;

		if (openTileDb())
		{
			cursor = database.query("MapInfo", null, null, null, null, null, null);
			cursor.moveToFirst();
			p = new Point();
			PoiDialogs poidialogs3 = new PoiDialogs(label);
			poidialogs3.minZoom = cursor.getInt(cursor.getColumnIndex("Zoom"));
			p.x = cursor.getInt(cursor.getColumnIndex("MinX"));
			p.y = cursor.getInt(cursor.getColumnIndex("MaxY"));
			// The corner tiles are converted at minZoom only, so the bounds snap to whole tiles of
			// that zoom.
			r = tileToRect(p, poidialogs3.minZoom);
			poidialogs3.bounds.left = r.left;
			poidialogs3.bounds.bottom = r.bottom;
			p.x = cursor.getInt(cursor.getColumnIndex("MaxX"));
			p.y = cursor.getInt(cursor.getColumnIndex("MinY"));
			r = tileToRect(p, poidialogs3.minZoom);
			poidialogs3.bounds.right = r.right;
			poidialogs3.bounds.top = r.top;
			cursor.moveToLast();
			poidialogs3.maxZoom = cursor.getInt(cursor.getColumnIndex("Zoom"));
			regions.add(poidialogs3);
			cursor.close();

		}
	}




	/*
	 * Reads the region descriptions (XML files) from the map directory
	 */
	public void loadRegions()
	{
		try
		{
			regions.removeAllElements();
		}
		catch (Exception _ex) {}
		regionIndex = -1;
		// The SAX driver class is chosen through this system property before XMLReaderFactory
		// creates the reader.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		// If path is not a directory, listFiles yields null, and the resulting exception ends
		// in the outer catch with regions left empty.
		File[] files = new File(path).listFiles();
		try
		{
			XMLReader reader = XMLReaderFactory.createXMLReader();
			try
			{
				// External entities are switched off; a parser without these features still
				// carries on.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException _ex) {}
			reader.setContentHandler(new RegionXmlHandler());
			int i = 0;
			// ends when the index runs past the file list
			while (true)
			{
				if (files[i].isFile() && (files[i].getName().endsWith(".XML") || files[i].getName().endsWith(".xml")))
				{
					FileInputStream stream = new FileInputStream(files[i].getAbsolutePath());
					InputSource source = new InputSource(stream);
					// activeLayer points at this layer during every parse.
					activeLayer = this;
					try
					{
						// A file that fails to parse is skipped, and the next file is read.
						reader.parse(source);
					}
					catch (Exception _ex) {}
					stream.close();
				}
				i++;
			}
		}
		catch (Exception _ex)
		{
			return;
		}
	}




	/**
	 * With no view bounds and order 0, zoomToRegion both moves the camera to the region and
	 * rescales for it.
	 */
	public void zoomTo (int index)
	{
		zoomToRegion(index, null, 0);
	}




	/**
	 * Moves the renderer's camera to the region if the region is off screen, and picks a zoom
	 * inside the region's range if the scale is off. It then refreshes the view bounds and
	 * activates this layer. A negative index does nothing. The order parameter carries the current
	 * scale and hides the field of the same name.
	 */
	public void zoomToRegion (int index, Rect viewBounds, int order)
	{
		int lon, lat;

		if (0<=index)
		{
			PoiDialogs region = (PoiDialogs) regions.get(index);
			if (region != null)
			{
				boolean off_screen;
				boolean off_scale;

				// An anchor longitude equal to the 190-degree value selects the centre of the
				// bounds in place of the anchor.
				if (region.anchor.x == GeoReference.degreesMinutesToInt(190F, 0.0F, 0.0F))
				{         // .. computed anchor?
					lon = (region.bounds.left + region.bounds.right) >> 1;
					lat = (region.bounds.top + region.bounds.bottom) >> 1;
				}
				else
				{
					lon = region.anchor.x;
					lat = region.anchor.y;
				}

				off_screen = ((viewBounds==null)||
						(!((region.bounds.left <= viewBounds.right) && (region.bounds.right >= viewBounds.left) &&
								(region.bounds.bottom <= viewBounds.top) && (region.bounds.top >= viewBounds.bottom))));

				// Scale values shrink as zoom rises, so the allowed range runs from 442368000 / (1
				// << maxZoom) up to 442368000 / (1 << minZoom). For example, zooms 10 to 15 allow
				// 13500 to 432000.
				off_scale = ((order == 0) ||
						(order > (442368000 / (1<<Math.min(region.minZoom, region.maxZoom)))) ||
						(order < (442368000 / (1<<Math.max(region.minZoom, region.maxZoom)))));

				if (off_screen)
				{       // move to region
					// The lock mode is set to 0 before the position is written; target and centre
					// both take the new position.
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.setLockModeQuietly(0);

					GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.targetLongitude = lon;
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.targetLatitude = lat;
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLongitude = lon;
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.centerLatitude = lat;
				}

				if (off_scale)
				{           // zoom to suitable scale for this layer
					// Example: zooms 10 to 16 give z = 13 and a target scale of 54000.
					// selectNearest snaps that value, and the camera takes the snapped value.
					int z = (region.minZoom + region.maxZoom) >> 1;
					z = 442368000 / (1 << z);
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.zoomLevels.selectNearest(z);
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.scale = GPSMate.instance.trackingLayout.trackingView.mapRenderer.zoomLevels.currentValue;
				}
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.updateViewBounds();
				GPSMate.instance.trackingLayout.trackingView.mapRenderer.activateLayer(this, true);
			}
		}
	}




	@Override
	public void updateBounds()
	{
	}




	/**
	 * Only manual changes of online layers move visibleOnlineCount, by one per real show or hide
	 * transition; repeating the current state changes nothing. The final state is saved under
	 * label + "_vis" in the default shared preferences, and commit writes it synchronously.
	 */
	@Override
	public void applyVisibility(boolean visible, boolean setAsDefault, boolean isManualChange)
	{
		if (isManualChange && visible && !this.visible && online)
		{
			visibleOnlineCount++;
		}
		if (isManualChange && !visible && this.visible && online)
		{
			visibleOnlineCount--;
		}

		if (visibleOnlineCount < 0) visibleOnlineCount = 0;

		if (setAsDefault)
		{
			defaultVisible = visible;
		}

		this.visible = visible;
		SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);
		SharedPreferences.Editor prefs = sharedprefs.edit();
		prefs.putBoolean(label+"_vis", getVisible());
		prefs.commit();
	}




	/**
	 * Counts as a default change but not a manual one, so visibleOnlineCount stays as it is.
	 */
	@Override
	public void setVisible(boolean flag)
	{
		applyVisibility(flag,true,false);
	}




	/*
	 * Rendering of tiled map layer
	 * Online maps or packed map (nmap file format) are supported
	 * Tiles missing from the bitmap cache are loaded by a background thread
	 */
	@Override
	public void draw(MapController view, Rect clip)
	{
		drawBorder(view);

		// Nothing is drawn unless the layer is active, visible and valid and has a region on
		// screen.
		if (this.isActive() && getVisible() && valid && isVisibleAtScale(view, view.camera.scale))
		{
			zoom = MercatorProjection.scaleToZoom(view.camera.scale);
			if (zoom > 20) zoom = 20;
			if (zoom < 0) zoom = 0;

			if (needsFullRedraw)
			{
                /*
                 * Compute tile bounds (slot 0) from view bounds
                 */
				Point screenpoint = new Point();
				TrackPoint pa;

				// The screen corners are padded by 20 pixels on each side, so the geographic view
				// bounds reach slightly past the visible area.
				screenpoint.x = -20;
				screenpoint.y = -20;
				pa = view.screenToMap(screenpoint);
				view.viewBounds.left = pa.longitude;
				view.viewBounds.top = pa.latitude;
				screenpoint.x = view.baseWidth + 20;
				screenpoint.y = view.baseHeight + 20;
				pa = view.screenToMap(screenpoint);
				view.viewBounds.right = pa.longitude;
				view.viewBounds.bottom = pa.latitude;

				updateTileBounds(view.viewBounds);
				// loadBitmap posts invalidates through mapView, so it is set before any load
				// starts.
				mapView = view;
			}


			// A reload starts when the view has moved more than 10 units past the loaded bounds,
			// the zoom changed, or a full redraw is due. It applies only to the active or an overlay
			// layer, and never while the view is suspended.
			if (!view.suspended && ((view.viewBounds.left < tileBounds[0].minX-10) || (view.viewBounds.right > tileBounds[0].maxX +10) ||
					(view.viewBounds.bottom < tileBounds[0].minY-10) || (view.viewBounds.top > tileBounds[0].maxY +10)
					|| (zoom != slotZoom[0]) || needsFullRedraw) && (view.getActiveLayer() == this || isOverlay))
			{


                /*
				 * (Re-) Load tiles that are not in the bitmap cache
                 */
				MapHolder holder = new MapHolder();
				// displayMode counts the loader threads running for the view and is capped at 10;
				// each load lowers it again when done.
				holder.view = view;
				holder.source = this;
				if (holder.view.displayMode<10)
				{
					holder.view.displayMode++;

					// zoomDuringLoad is set before the thread starts, so drawBitmap sees the new
					// zoom at once.
					holder.source.zoomDuringLoad = holder.source.zoom;
					(new Thread(new AsyncLoader(this, holder))).start();
				}
			}

			Rect r = view.mapRectToScreen(clip, this);
			// Layer pixel y grows upward, so top is the upper limit; the rectangle is then cut to
			// tmpRect, the block of the last completed load.
			if (getVisible() && (isAttached() || isOverlay) && r.left < viewWidth && r.right >= 0 && r.bottom < viewHeight && r.top >= 0)
			{
				if (r.left < 0) r.left = 0;
				if (r.right > viewWidth) r.right = viewWidth;
				if (r.bottom < 0) r.bottom = 0;
				if (r.top > viewHeight) r.top = viewHeight;


				if (r.left < tmpRect.left) r.left = tmpRect.left;
				if (r.right > tmpRect.right) r.right = tmpRect.right;
				if (r.bottom < tmpRect.bottom) r.bottom = tmpRect.bottom;
				if (r.top > tmpRect.top) r.top = tmpRect.top;

				// offsetX and offsetY locate the clipped rectangle inside tmpRect. offsetY counts
				// down from tmpRect.top because y grows upward. Example: tmpRect.top 768 and r.top
				// 700 give offsetY 68.
				offsetX = r.left - tmpRect.left;
				offsetY = tmpRect.top - r.top;

				drawBitmap(view,r);
				drawBorder(view);

			}
		}
	}




	/*
	 * Background loading of the tiles of the current view into the bitmap cache
	 */
	static void loadTiles(TileMapLayer layer, MapHolder holder)
	{
		try
		{
			// MapHolder.cancelled is static and checked by every tile loop, so a user move since
			// the last load cancels any load still running.
			if (MapController.userMoved)
			{
				MapHolder.cancelled = true;
			}
			MapController.userMoved = false;
			// tileBounds[0] and slotZoom[0] are recorded before the lock is taken, so draw's
			// reload test stops firing for this view while the load waits.
			layer.tileBounds[0].minX = holder.view.viewBounds.left;
			layer.tileBounds[0].maxX = holder.view.viewBounds.right;
			layer.tileBounds[0].minY = holder.view.viewBounds.bottom;
			layer.tileBounds[0].maxY = holder.view.viewBounds.top;
			int layerZoom = layer.zoom;
			layer.slotZoom[0] = layerZoom;
			Object lock = onlineLock;
			if (!holder.source.online)
			{
				lock = offlineLock;
			}
			synchronized (lock)
			{
				pendingTileTasks++;
				holder.source.activeLoads++;
				holder.source.mapView = holder.view;
				layer.mapView = holder.view;
				// Cancellation is cleared only when this is the layer's sole active load;
				// otherwise it is set, which also stops any tile loop still running.
				if (holder.source.activeLoads <= 1)
				{
					MapHolder.cancelled = false;
				}
				else
				{
					MapHolder.cancelled = true;
				}
				if (!MapHolder.cancelled)
				{
					TileMapLayer source = holder.source;
					int tileZoom = source.zoom;
					source.zoomDuringLoad = tileZoom;
					// The first load sets lastZoom, so drawBitmap has a zoom to fall back to.
					if (source.lastZoom == -1)
					{
						source.lastZoom = tileZoom;
					}
					source.tileBounds[0].minX = source.mapView.viewBounds.left;
					source.tileBounds[0].maxX = source.mapView.viewBounds.right;
					source.tileBounds[0].minY = source.mapView.viewBounds.bottom;
					source.tileBounds[0].maxY = source.mapView.viewBounds.top;
					source.slotZoom[0] = tileZoom;
					// startIndex comes from the south-west corner and endIndex from the north-east
					// one, so rows run downward from startIndex.y to endIndex.y.
					Point startIndex = tileIndexAt(source.tileBounds[0].minX, source.tileBounds[0].minY, tileZoom);
					Point endIndex = tileIndexAt(source.tileBounds[0].maxX, source.tileBounds[0].maxY, tileZoom);
					// restricted map area
					Point areaMin = tileIndexAt(GeoReference.degreesMinutesToInt(11.0F, 17.0F, 15.0F), GeoReference.degreesMinutesToInt(48.0F, 14.0F, 17.0F), tileZoom);
					Point areaMax = tileIndexAt(GeoReference.degreesMinutesToInt(11.0F, 48.0F, 37.0F), GeoReference.degreesMinutesToInt(48.0F, 0.0F, 49.0F), tileZoom);
					source.loadError = 0;
					// Example: columns 5 to 7 and rows 12 down to 11 give 3 * 2 = 6 tiles, so
					// progress rises in steps of about 16 percent.
					int total = (endIndex.x - startIndex.x + 1) * (startIndex.y - endIndex.y + 1);
					int done = 0;
					// Cleared before the loop; if draw sets it again meanwhile, the remaining
					// tiles are not fetched.
					source.needsFullRedraw = false;
					source.updateTileBounds(source.mapView.viewBounds);
					Bitmap bitmap = null;
					int loaded = 0;
					for (int x = startIndex.x; x <= endIndex.x && !MapHolder.cancelled && source.getVisible(); x++)
					{
						for (int y = startIndex.y; y >= endIndex.y && !MapHolder.cancelled && source.getVisible(); y--)
						{
							String url = source.tileUrl(x, y, tileZoom);
							if (source.tileCache.get(url) == null)
							{
								if (!source.needsFullRedraw && !MapHolder.cancelled)
								{
									if (source.online)
									{
										// Progress stays at 1 or more during a load, because 0
										// marks an idle view and is written only when every load
										// has finished.
										source.mapView.loadProgress = done * 100 / total;
										if (source.mapView.loadProgress == 0)
										{
											source.mapView.loadProgress = 1;
										}
									}
									// With AppSettings.liveServer set, tiles outside the fixed
									// area are never fetched, and drawBitmap paints promoBitmap
									// in their place.
									boolean restricted = AppSettings.liveServer
											&& (x < areaMin.x || y < areaMin.y || x > areaMax.x || y > areaMax.y);
									if (source.database == null)
									{
										bitmap = restricted ? null : source.loadBitmap(url);
									}
									else
									{
										bitmap = restricted ? null : source.readTileFromDb(x, y, tileZoom);
									}
								}
							}
							else
							{
								source.loadError = 0;
							}
							done++;
							if (source.online)
							{
								source.mapView.loadProgress = done * 100 / total;
								if (source.mapView.loadProgress == 0)
								{
									source.mapView.loadProgress = 1;
								}
							}
							// A fetched tile enters the cache only when no error was reported and
							// the key is still absent. On error the placeholder goes only into the
							// local variable, so the tile is tried again on the next load.
							if (!source.needsFullRedraw && !MapHolder.cancelled)
							{
								if (source.loadError == 0)
								{
									if ((Bitmap) source.tileCache.get(url) == null)
									{
										source.tileCache.put(url, bitmap);
									}
								}
								else
								{
									bitmap = !source.isOverlay ? loadingBitmap : unlicensedBitmap;
								}
							}
							else
							{
								bitmap = loadingBitmap;
								source.pendingRedraw = false;
							}
							if (source.loadError == 0)
							{
								loaded++;
							}
							if (source.loadError == 0 && tileZoom < source.minZoomLoaded)
							{
								source.minZoomLoaded = tileZoom;
							}
							if (source.loadError == 0 && tileZoom > source.maxZoomLoaded)
							{
								source.maxZoomLoaded = tileZoom;
							}
							((AndroidTrackingView) source.mapView.trackingView).postInvalidate();
						}
					}
					// The zoom levels tied to the old order are removed before updateTileBounds
					// changes order, and the new ones are added afterwards. At zoom 13, order
					// 54000 adds 72000, 54000, 40500, 108000 and 27000.
					if (!MapHolder.cancelled)
					{
						source.mapView.zoomLevels.removeLevel(source.order * 4 / 3);
						source.mapView.zoomLevels.removeLevel(source.order);
						source.mapView.zoomLevels.removeLevel((source.order + 1) * 3 / 4);
						source.tmpRect.bottom = 0;
						source.tmpRect.left = 0;
						// tmpRect spans the loaded tile block in pixels with y pointing up; 3 by
						// 3 tiles give 768 by 768.
						source.tmpRect.right = (endIndex.x - startIndex.x + 1) * source.tileWidth;
						source.tmpRect.top = (startIndex.y - endIndex.y + 1) * source.tileHeight;
						// A null argument keeps the bounds stored above and refits the transform
						// to this tile block.
						source.updateTileBounds(null);
						source.mapView.zoomLevels.addLevel(source.order * 4 / 3);
						source.mapView.zoomLevels.addLevel(source.order);
						source.mapView.zoomLevels.addLevel((source.order + 1) * 3 / 4);
						source.mapView.zoomLevels.addLevel(source.order * 2);
						source.mapView.zoomLevels.addLevel(source.order / 2);
						TrackPoint center = new TrackPoint();
						center.longitude = source.mapView.camera.centerLongitude;
						center.latitude = source.mapView.camera.centerLatitude;
						source.transform.toPoint(center);
					}
					if (loaded == 0)
					{
						source.maxZoomLoaded = -1;
					}
					if (!source.pendingRedraw)
					{
						source.needsFullRedraw = false;
					}
				}
				holder.source.activeLoads--;
				holder.view.displayMode--;
				pendingTileTasks--;
				// When no loader is left, the zoom just loaded becomes lastZoom and zoomDuringLoad
				// returns to -1; drawBitmap then draws from lastZoom.
				if (holder.view.displayMode == 0)
				{
					holder.source.lastZoom = holder.source.zoomDuringLoad;
					holder.source.zoomDuringLoad = -1;
				}
				// When the last load of any layer finishes, progress returns to 0 and the renderer
				// is asked for a full redraw.
				if (pendingTileTasks == 0)
				{
					MapController.userMoved = false;
					layer.mapView.loadProgress = 0;
					GPSMate.instance.trackingLayout.trackingView.mapRenderer.needsRedraw = true;
					((AndroidTrackingView) layer.mapView.trackingView).postInvalidate();
				}
			}
		}
		catch (OutOfMemoryError _ex)
		{
			// Out of memory drops every cached tile and zeroes the counters. Setting minX to the
			// 190-degree value makes draw's bounds test see the view outside tileBounds[0], so the
			// next eligible draw starts a fresh load.
			layer.tileCache.clear();
			pendingTileTasks = 0;
			holder.view.displayMode = 0;
			holder.source.activeLoads = 0;
			layer.tileBounds[0].minX = GeoReference.degreesMinutesToInt(190.0F, 0.0F, 0.0F);
			layer.tileBounds[1].minX = GeoReference.degreesMinutesToInt(190.0F, 0.0F, 0.0F);
		}
	}




	/**
	 * Never reports a hit for any screen point.
	 */
	@Override
	public boolean containsPoint(MapController view, Point screenpoint)
	{
		return false;
	}




	/**
	 * Builds a point at the camera centre, with its UTM easting, northing, zone and band computed
	 * in the zone of the first transform anchor, and passes it to transform.toPoint. draw calls
	 * this both before and after painting.
	 */
	@Override
	public void drawBorder(MapController view)
	{
		UtmCoordinate utm = new UtmCoordinate();
		TrackPoint geopoint = new TrackPoint();

		utm.setLatLon(view.camera.centerLatitude, view.camera.centerLongitude, (byte) transform.anchors.get(0).zone);

		geopoint.longitude = view.camera.centerLongitude;
		geopoint.latitude = view.camera.centerLatitude;
		geopoint.easting = utm.getEasting();
		geopoint.northing = utm.getNorthing();
		geopoint.zoneNumber = (short) utm.getZoneNumber();
		geopoint.bandLetter = (short) utm.getBandLetter();
		transform.toPoint(geopoint);
	}




	@Override
	public boolean removeView(MapController view)
	{
		tileCache.clear();
		view.loadProgress = 0;
		// The cache is cleared even for overlay layers, which return false without calling super.
		if (!isOverlay) return super.removeView(view); else return false;
	}




	@Override
	public void addView(MapController view)
	{
		// Overlay layers are never attached to a view.
		if (isOverlay) return;

		if (isAttached())
			super.addView(view);
		else
			super.addView(view);
	}




	@Override
	public void setLabel(String label)
	{
		// Only layers backed by an .nmap file can be renamed. The label, path and map list
		// change only if the file rename succeeds, and other layers ignore the call.
		if (path.endsWith("NMAP") || path.endsWith("nmap"))
		{
			String s2 = com.android.vending.licensing.p.c(path);
			s2 = s2 + "/";
			String s3 = s2 + label;
			s3 = s3 + ".nmap";
			File file = new File(path);
			File file1 = new File(s3);
			if (file.renameTo(file1))
			{
				path = s3;
				super.setLabel(label);
				AppState appstate = AppState.getInstance();
				appstate.refreshMaps(0);
			}
		}

	}




    /*
	 * Draw the cached tiles of the current tile bounds to the canvas
	 */
	@Override
	protected void drawBitmap(MapController view, Rect clip)
	{
		// Paints the tile block covering tileBounds[0] onto view.canvas, in columns from west to
		// east and rows from the southern row upward.
		int offsetX, offsetY;
		Point startIndex,endIndex,startScreen;
		offsetX = offsetY = 0;
		int len = tileWidth;
		int hgt = tileHeight;
		int zoom = this.zoom;
		Bitmap tile;
		TrackPoint geoPoint = new TrackPoint();

		// While loading, the previous zoom stays on screen if the new one is at most two levels
		// coarser, or finer. Example: lastZoom 14 with zoomDuringLoad 12 draws level 14; with
		// zoomDuringLoad 11 it draws the current zoom.
		if ((view.displayMode!=0) && (zoomDuringLoad >= (lastZoom-2)) && (lastZoom != -1))
		{
			zoom = lastZoom;
		}
		// startIndex is the south-west tile and endIndex the north-east one, as in loadTiles.
		startIndex = tileIndexAt(tileBounds[0].minX, tileBounds[0].minY, zoom);
		endIndex = tileIndexAt(tileBounds[0].maxX, tileBounds[0].maxY, zoom);

		// check restricted map
		Point areaMin,areaMax;
		areaMin = tileIndexAt(GeoReference.degreesMinutesToInt(11.0F, 17.0F, 15.0F), GeoReference.degreesMinutesToInt(48.0F, 14.0F, 17.0F), zoom);
		areaMax = tileIndexAt(GeoReference.degreesMinutesToInt(11.0F, 48.0F, 37.0F), GeoReference.degreesMinutesToInt(48.0F, 0.0F, 49.0F), zoom);

		Rect r1;
		r1 = tileToRect(startIndex, zoom);
		geoPoint.longitude = r1.left;
		geoPoint.latitude = r1.top;
		// startScreen is the north-west corner of the south-west tile; each row drawn moves the
		// drawing position dy pixels up.
		startScreen = view.screenToMapPoint(geoPoint);
		// On-screen tile size is tileWidth times 442368000 / (1 << zoom), divided by the camera
		// scale. It is computed in long because 256 * 442368000 exceeds int range. Example: zoom
		// 13 with scale 54000 gives 256 pixels, and scale 27000 gives 512.
		int dx = (int)(((long)tileWidth * (442368000 / (1 << zoom))) / view.camera.scale);
		int dy = (int)(((long)tileHeight * (442368000 / (1 << zoom))) / view.camera.scale);

		for (int x = startIndex.x; x <= endIndex.x; x++)
		{
			offsetY=0;
			for (int y = startIndex.y; y >= endIndex.y; y--)
			{
				String url = tileUrl(x,y,zoom);
				// When AppSettings.liveServer is set, promoBitmap replaces every tile outside the
				// fixed area, the same tiles that loadTiles skips fetching.
				if (AppSettings.liveServer &&((x<areaMin.x)||(y<areaMin.y)||(x>areaMax.x)||(y>areaMax.y)))
					tile = promoBitmap;
				else
					tile = (Bitmap) tileCache.get(url);
				// Offline layers show noMapBitmap for missing tiles, and online ones show
				// loadingBitmap while loading and errorBitmap otherwise. Overlay layers leave the
				// gap empty.
				if (tile==null && !isOverlay)
				{
					if (!online)
					{
						tile = noMapBitmap;
					}
					else if (view.displayMode!=0)
					{
						tile = loadingBitmap;
					}
					else
					{
						tile = errorBitmap;
					}
				}
				if (tile != null)
				{
					srcRect.left = 0;
					srcRect.top = 0;
					srcRect.right = len;
					srcRect.bottom = hgt;

					dstRect.left = startScreen.x + offsetX;
					dstRect.top = startScreen.y - offsetY;
					dstRect.right = dstRect.left+dx;
					dstRect.bottom = dstRect.top+dy;

					tilePaint.setAntiAlias(true);
					synchronized (tile)
					{
						view.canvas.drawBitmap(tile,srcRect,dstRect,tilePaint);
					}
				}
				offsetY += dy;
			}
			offsetX += dx;
		}
		/*
		 * while loading, also draw the tiles of the zoom level being loaded
		 */
		if ((view.displayMode!=0) && (zoomDuringLoad != lastZoom))
		{
			zoom = zoomDuringLoad;

			startIndex = tileIndexAt(tileBounds[0].minX, tileBounds[0].minY, zoom);
			endIndex = tileIndexAt(tileBounds[0].maxX, tileBounds[0].maxY, zoom);

			r1 = tileToRect(startIndex, zoom);
			geoPoint.longitude = r1.left;
			geoPoint.latitude = r1.top;
			startScreen = view.screenToMapPoint(geoPoint);
			dx = (int)(((long)tileWidth * (442368000 / (1 << zoom))) / view.camera.scale);
			dy = (int)(((long)tileHeight * (442368000 / (1 << zoom))) / view.camera.scale);

			offsetX = 0;
			for (int x = startIndex.x; x <= endIndex.x; x++)
			{
				offsetY=0;
				for (int y = startIndex.y; y >= endIndex.y; y--)
				{
					String url = tileUrl(x,y,zoom);
					if (AppSettings.liveServer &&((x<areaMin.x)||(y<areaMin.y)||(x>areaMax.x)||(y>areaMax.y)))
						tile = promoBitmap;
					else
						tile = (Bitmap) tileCache.get(url);
					if (tile != null)
					{
						srcRect.left = 0;
						srcRect.top = 0;
						srcRect.right = len;
						srcRect.bottom = hgt;

						dstRect.left = startScreen.x + offsetX;
						dstRect.top = startScreen.y - offsetY;
						dstRect.right = dstRect.left+dx;
						dstRect.bottom = dstRect.top+dy;

						synchronized (tile)
						{
							view.canvas.drawBitmap(tile,srcRect,dstRect,tilePaint);
						}
					}
					offsetY += dy;
				}
				offsetX += dx;
			}
		}



	}




	/**
	 * For online layers, picks the URL template from a fixed list of labels compared without
	 * regard to case, and falls back to a default %z/%x/%y template. Offline layers keep their
	 * path. Three entries give a base address with no placeholders; their labels carry the prefix
	 * that initialize marks for quadkey addressing, and tileUrl appends the key.
	 */
	public void selectUrlFromName()
	{
		if (online)
		{
			if (label.equalsIgnoreCase("OpenSeaMap (online)"))
				path = "http://tiles.openseamap.org/seamark/%z/%x/%y.png";
			else if (label.equalsIgnoreCase("OpenCycleMap (online)"))
				path = "http://c.andy.sandbox.cloudmade.com/tiles/cycle/%z/%x/%y.png";
			else if (label.equalsIgnoreCase("OpenPisteMap (online)"))
				path = "http://openpistemap.org/tiles/contours/%z/%x/%y.png";
			else if (label.equalsIgnoreCase("GoogleMaps (Road)"))
				path = "http://mt0.google.com/vt/lyrs=m@113&hl=en&z=%z&x=%x&y=%y";
			else if (label.equalsIgnoreCase("GoogleMaps (Terrain)"))
				path = "http://mt0.google.com/vt/lyrs=t@113&hl=en&z=%z&x=%x&y=%y";
			else if (label.equalsIgnoreCase("GoogleMaps (Satellite)"))
				path = "http://mt0.google.com/vt/lyrs=s@113&hl=en&z=%z&x=%x&y=%y";
			else if (label.equalsIgnoreCase("GoogleMaps (Marking)"))
				path = "http://mt0.google.com/vt/lyrs=h@113&hl=en&z=%z&x=%x&y=%y";
			else if (label.equalsIgnoreCase("Bing Maps (Aerial)"))
				path = "http://r0.ortho.tiles.virtualearth.net/tiles/a";
			else if (label.equalsIgnoreCase("Bing Maps (Road)"))
				path = "http://r0.ortho.tiles.virtualearth.net/tiles/r";
			else if (label.equalsIgnoreCase("Bing Maps (Hybrid)"))
				path = "http://r0.ortho.tiles.virtualearth.net/tiles/h";
			else if (label.equalsIgnoreCase("Public Transport (online)"))
				path = "http://tile.xn--pnvkarte-m4a.de/tilegen/%z/%x/%y.png";
			else if (label.equalsIgnoreCase("Outdoor Deutschland"))
				path = "http://t1.outdooractive.com/portal/map/%z/%x/%y.png";
			else if (label.equalsIgnoreCase("Outdoor \u00d6sterreich"))
				path = "http://thunderflames.org/tiles/cycle/%z/%x/%y.png";
			else if (label.equalsIgnoreCase("Outdoor S\u00fcdtirol"))
				path = "http://t1.outdooractive.com/suedtirol/map/%z/%x/%y.png";
			else
				path = "http://tile.openstreetmap.org/mapnik/%z/%x/%y.png";
		}
	}




	/**
	 * Copies the tiles covering bbox at every zoom between minzoom and maxzoom, given in either
	 * order, into an SQLite file with MapInfo, Tiles and TilesData tables, then registers the file
	 * with AppState. For an offline layer only the MapInfo rows are written, since
	 * downloadTileToDb fetches nothing for it.
	 */
	public void exportToDb(String exportFilename, Rect bbox, int minzoom, int maxzoom)
	{
		Rect bbox1 = new Rect(bbox);
		String mapLabel = "OpenStreetMap";
		int zoom1;
		int zoom2;

		zoom2 = Math.min(minzoom,maxzoom);
		zoom1 = Math.max(minzoom,maxzoom);
		int total = 0;
		int count = 0;
		int tid = 1;

		int tileX,tileY;
		Point startTile,endTile;
		SQLiteDatabase database;
		String sql;

		// The map folder may not exist yet; MapDownloadTask creates it the same way for its files.
		new File(com.android.vending.licensing.p.c(exportFilename)).mkdirs();
		try
		{
			// A failure to open is printed and rethrown, so no tables or rows are written.
			database = SQLiteDatabase.openDatabase(exportFilename,null,
					SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch (SQLiteException _ex)
		{
			_ex.getMessage();
			_ex.printStackTrace();
			throw _ex;
		}

		try
		{
			// IF NOT EXISTS lets an existing file be reused.
			sql = "CREATE TABLE IF NOT EXISTS MapInfo   (MapType TEXT, Zoom INTEGER, MinX INTEGER, MaxX INTEGER, MinY INTEGER, MaxY INTEGER);";
			database.execSQL(sql);
			sql = "CREATE TABLE IF NOT EXISTS Tiles     (id INTEGER PRIMARY KEY, X INTEGER, Y INTEGER, Zoom INTEGER);";
			database.execSQL(sql);
			sql = "CREATE TABLE IF NOT EXISTS TilesData (id INTEGER PRIMARY KEY, Tile BLOB);";
			database.execSQL(sql);
		}
		catch (SQLiteException _ex)
		{
			_ex.getMessage();
			_ex.printStackTrace();
		}

		/*
		 * calculate number of tiles to be exported
		 * in order to display download progress
		 */
		for (int zoom = zoom2; zoom <= zoom1; zoom++)
		{
			// A first pass sums the tiles over all zooms, so progress spans the whole export.
			// Example: 2 by 2 tiles at zoom 12 and 3 by 3 at zoom 13 give 13, and the first tile
			// shows 7 percent.
			startTile = tileIndexAt(bbox1.left,bbox1.bottom,zoom);
			endTile = tileIndexAt(bbox1.right,bbox1.top,zoom);
			total += (endTile.x-startTile.x+1) * (startTile.y-endTile.y+1);
		}
		for (int zoom = zoom2; zoom <= zoom1; zoom++)
		{
			startTile = tileIndexAt(bbox1.left,bbox1.bottom,zoom);
			endTile = tileIndexAt(bbox1.right,bbox1.top,zoom);

			// Writes one MapInfo row per zoom, in rising order. MinY holds the northern row and
			// MaxY the southern one, which loadRegionFromDb reads back.
			sql = "INSERT INTO MapInfo (MapType, Zoom, MinX, MaxX, MinY, MaxY)"
					+ String.format(" VALUES ('%s', %d, %d, %d, %d, %d);",mapLabel,zoom,startTile.x,endTile.x,endTile.y,startTile.y);
			database.execSQL(sql);

			for (tileX = startTile.x; tileX <= endTile.x; tileX++)
			{
				for (tileY = startTile.y; tileY >= endTile.y; tileY--)
				{
					// tid starts at 1 and rises by one per tile across all zooms, linking each
					// Tiles row to its TilesData row.
					downloadTileToDb(database, tid, tileX, tileY, zoom);
					count++;
					int progress = count*100/total;
					// Progress is shown only once it reaches 1 percent.
					if (progress>0) GPSMate.instance.showProgress(progress);
					tid++;
				}
			}
		}
		AppState.getInstance().addMap(exportFilename);

		if (database!=null) database.close();

	}




}
