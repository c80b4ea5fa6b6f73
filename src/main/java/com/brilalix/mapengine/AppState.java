/*
 * Keeps the app-wide layer lists as a lazily built singleton: getInstance creates the object, then
 * fills the three groups and finally sorts each one. Every change through addLayer, removeOverlay
 * or refreshMaps re-sorts the affected group and rebuilds its colour vector, which keeps
 * overlayColors index-parallel to the layers. Map files pass through addMap, which picks
 * TileMapLayer, MapTileLayer or addImage by extension. Tour files become DashedTrackLayer and go
 * to the group their mode gives. The selected tour, destination and active overlay are plain
 * fields that removeOverlay clears when their layer is removed.
 */
package com.brilalix.mapengine;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Registry of the app's layers in three groups: 0 maps, 1 tours, 2 POIs (the numbering of
 * GPSMate.listType and of the draw groups in MapController.onDraw). The first getInstance fills it
 * from storage: the online maps TileMapLayer knows, the offline tile folder, and below every folder
 * of AppSettings.folderPaths the files of Map/ (.nmap, .GMM, images with a world file), Tour/ and
 * POIs/ (.TUR). It also keeps the selected tour, the destination, the active target and the active
 * overlay.
 */
public final class AppState
{
	private static AppState instance = null;

	/**
	 * The online maps, by the labels TileMapLayer.selectUrlFromName turns into tile URLs.
	 */
	private static final String[] onlineMaps = {"OpenStreetMap (online)", "OpenSeaMap (online)",
			"OpenCycleMap (online)", "OpenPisteMap (online)", "GoogleMaps (Road)", "GoogleMaps (Terrain)",
			"GoogleMaps (Satellite)", "GoogleMaps (Marking)", "Bing Maps (Aerial)", "Bing Maps (Road)",
			"Bing Maps (Hybrid)", "Public Transport (online)", "Outdoor Deutschland",
			"Outdoor \u00d6sterreich", "Outdoor S\u00fcdtirol"};

	/**
	 * One Vector of Overlay per group, indexed 0 to 2; these vectors are created once and never
	 * replaced, unlike the colour vectors.
	 */
	private Vector[] overlays;

	/**
	 * Row colours of the lists, index-parallel to getOverlays(group): white, switching to grey and
	 * back where the folder of the files changes.
	 */
	public Vector[] overlayColors;

	/** tour shown in the profile, highlighted in the list */
	private DashedTrackLayer selectedTour = null;
	/** tour picked with "navigate to" */
	private DashedTrackLayer destination = null;
	private NavigationTarget activeTarget = null;
	/** map layer activated last */
	private Overlay activeOverlay = null;

	private AppState()
	{
		// The fixed size of 3 matches the group numbers; any other group index throws in
		// getOverlays, addLayer or refreshMaps.
		overlays = new Vector[3];
		overlayColors = new Vector[3];
		for (int i = 0; i < 3; i++)
		{
			overlays[i] = new Vector();
			overlayColors[i] = new Vector();
		}
	}

	public static AppState getInstance()
	{
		if (instance == null)
		{
			// The instance is set before loading, because MapTileLayer.load registers itself
			// through getInstance.
			instance = new AppState();
			// A nested getInstance call during loading therefore gets this instance with its
			// groups still unsorted.
			instance.loadLayers();
		}
		return instance;
	}

	private void loadLayers()
	{
		for (int i = 0; i < onlineMaps.length; i++)
		{
			TileMapLayer online = new TileMapLayer(true, false, onlineMaps[i]);
			// Only the layer matching AppSettings.defaultMapName defaults to visible; a stored
			// preference overrides the default.
			restoreVisibility(online, onlineMaps[i].equals(AppSettings.defaultMapName));
			overlays[0].add(online);
		}
		// An offline layer starts on the default tile folder, whose region files name its regions.
		TileMapLayer tiles = new TileMapLayer(false, false, null);
		// The offline layer is registered only when its tile folder exists.
		if (new File(tiles.path).isDirectory())
		{
			tiles.loadRegions();
			restoreVisibility(tiles, true);
			overlays[0].add(tiles);
		}
		for (int i = 0; i < AppSettings.folderPaths.length; i++)
		{
			// An empty entry would otherwise scan Map, Tour and POIs directly below the filesystem
			// root.
			if (AppSettings.folderPaths[i].length() == 0)
				continue;
			scanFolder(new File(AppSettings.folderPaths[i] + "/Map"), 0);
			scanFolder(new File(AppSettings.folderPaths[i] + "/Tour"), 1);
			scanFolder(new File(AppSettings.folderPaths[i] + "/POIs"), 2);
		}
		// Sorting runs once at the end because scanFolder adds tours without sorting.
		for (int i = 0; i < 3; i++)
			refreshMaps(i);
	}

	/**
	 * Map files are registered through addMap. Tour and POI files go to the group their header
	 * names, so a POI file lies in group 2 wherever it is stored.
	 */
	private void scanFolder(File folder, int group)
	{
		// listFiles returns null for a missing folder or a plain file, which ends the scan of that
		// branch.
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			String path = files[i].getPath();
			// Subfolders are scanned recursively with the same group, to any depth.
			if (files[i].isDirectory())
				scanFolder(files[i], group);
			else if (group == 0)
			{
				// A map file that can't be read is left out, as the picked-file import does.
				try
				{
					// addMap itself skips paths that are already registered.
					addMap(path);
				}
				catch (Exception e)
				{
				}
			}
			else if ((path.endsWith(".TUR") || path.endsWith(".tur")) && !isRegistered(path))
			{
				DashedTrackLayer tour = new DashedTrackLayer(com.android.vending.licensing.p.b(path), path);
				// Added without sorting; tour.mode is used directly as the group index, so it must
				// lie in 0 to 2.
				if (TourFileWriter.isTourFile(tour))
					overlays[tour.mode].add(tour);
			}
		}
	}

	/**
	 * TileMapLayer stores its visibility under label + "_vis"; layers without a stored value get
	 * the default.
	 */
	private void restoreVisibility(TileMapLayer layer, boolean visible)
	{
		// Without a GPSMate instance nothing is set, so the layer keeps its constructor's
		// visibility rather than the default passed in.
		if (GPSMate.instance != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);
			layer.setVisible(prefs.getBoolean(layer.label + "_vis", visible));
		}
	}

	/**
	 * Searches all three groups, so a path counts once across groups; paths are compared exactly,
	 * and layers with a null path never match.
	 */
	private boolean isRegistered(String path)
	{
		for (int group = 0; group < 3; group++)
			for (int i = 0; i < overlays[group].size(); i++)
				if (path.equals(((Overlay) overlays[group].get(i)).path))
					return true;
		return false;
	}

	public Vector getOverlays(int group)
	{
		// Returns the live vector, so callers who change it must call refreshMaps to keep the
		// colours parallel.
		return overlays[group];
	}

	/**
	 * Adds a layer to a group (1 tour, 2 POI for new tour files) and puts the group in order again.
	 */
	public void addLayer(int group, Overlay layer)
	{
		// No duplicate check here; addMap does that before calling.
		overlays[group].add(layer);
		refreshMaps(group);
	}

	/**
	 * Registers a map file: a picked, downloaded or exported .nmap (a name holding "(Ovly)" is an
	 * overlay map), a .GMM, or an image with a world file. Files already in the list and other
	 * files are left out.
	 */
	public void addMap(String path)
	{
		// The text after the last dot, lower-cased: for /sd/Map/a.b.NMAP this gives nmap. A path
		// without a dot yields the whole path, which matches no extension.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		if (isRegistered(path))
			return;
		if (ext.equals("nmap"))
		{
			TileMapLayer map = new TileMapLayer(false, path.indexOf("(Ovly)") >= 0,
					com.android.vending.licensing.p.b(path));
			// The path is set after construction because loadRegionFromDb reads it.
			map.path = path;
			map.loadRegionFromDb();
			restoreVisibility(map, true);
			addLayer(0, map);
		}
		else if (ext.equals("gmm"))
		{
			// load adds the layer to group 0 itself once its index and calibration are read.
			new MapTileLayer().load(path);
		}
		else if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif"))
		{
			// The extension goes on in its original case because addImage builds the world-file
			// name from it.
			addImage(path, path.substring(path.lastIndexOf('.') + 1));
		}
	}

	/**
	 * The world file lies beside the image, named like it with the first and last letter of the
	 * image extension plus "w" (.pgw, .jgw, .gfw) or with .wld. Its six lines give the degrees per
	 * pixel in x, the two rotation terms, the degrees per pixel in y and the longitude and latitude
	 * of the upper left pixel.
	 */
	private void addImage(String path, String ext)
	{
		String base = com.android.vending.licensing.p.d(path);
		// First and last letter plus w: png gives pgw and jpeg gives jgw, while JPG gives JGw, so
		// the upper-case JGW try below matters.
		String worldExt = "" + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w";
		File world = new File(base + "." + worldExt);
		if (!world.exists())
			world = new File(base + "." + worldExt.toUpperCase());
		if (!world.exists())
			world = new File(base + ".wld");
		double[] v = new double[6];
		try
		{
			// A missing world file, a short file where readLine returns null, or an unparsable
			// line ends in the catch, and the image is not registered.
			BufferedReader in = new BufferedReader(new FileReader(world));
			for (int i = 0; i < 6; i++)
				v[i] = Double.parseDouble(in.readLine().trim());
			in.close();
		}
		catch (Exception e)
		{
			return;
		}
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Reads only the image dimensions without decoding its pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, size);
		// An image that can't be decoded reports a negative size and is skipped.
		if (size.outWidth <= 0 || size.outHeight <= 0)
			return;

		BitmapOverlay image = new BitmapOverlay();
		image.path = path;
		image.label = com.android.vending.licensing.p.b(path);
		image.viewWidth = size.outWidth;
		image.viewHeight = size.outHeight;
		// Tile space is y-up, so the upper left pixel sits at (0, viewHeight) and the lower right
		// one at (viewWidth, 0). Degrees become 1e-8 radians. A world file scales each axis on its
		// own, as LinearProjection does.
		image.transform = new LinearProjection();
		ControlPoint upperLeft = new ControlPoint();
		upperLeft.tileX = 0;
		upperLeft.tileY = image.viewHeight;
		// Truncated toward zero: 10 degrees gives 17453292. Even 180 degrees, at about 314
		// million, fits in an int.
		upperLeft.lonMicro = (int) (v[4] * 1.7453292519943295E06);
		upperLeft.latMicro = (int) (v[5] * 1.7453292519943295E06);
		ControlPoint lowerRight = new ControlPoint();
		lowerRight.tileX = image.viewWidth;
		lowerRight.tileY = 0;
		// Lower right is the world-file transform at pixel (width, height): with v0 0.001, v3
		// -0.001, v4 10, v5 50 and a 1000 by 500 image it lies at longitude 11, latitude 49.5.
		lowerRight.lonMicro = (int) ((v[4] + v[0] * image.viewWidth + v[2] * image.viewHeight) * 1.7453292519943295E06);
		lowerRight.latMicro = (int) ((v[5] + v[1] * image.viewWidth + v[3] * image.viewHeight) * 1.7453292519943295E06);
		image.transform.points.add(upperLeft);
		image.transform.points.add(lowerRight);
		image.transform.anchors.add(new ControlPoint());
		image.transform.anchors.add(new ControlPoint());
		// If the transform can't be solved, the image is dropped without a message.
		if (image.transform.solveAffine())
		{
			image.valid = true;
			image.updateBounds();
			image.updateZoom();
			image.setVisible(true);
			// addLayer re-sorts group 0 and rebuilds its colours.
			addLayer(0, image);
		}
	}

	/**
	 * Takes a layer out of its list after the delete dialog. Its file is deleted too when it lies
	 * below baseDir; a file elsewhere only leaves the list.
	 */
	public void removeOverlay(String baseDir, Overlay overlay)
	{
		for (int group = 0; group < 3; group++)
		{
			// Vector.remove takes out the first equal element in each group and reports whether
			// one was found, so only groups that changed are re-sorted.
			if (overlays[group].remove(overlay))
				refreshMaps(group);
		}
		if (overlay == selectedTour)
			selectedTour = null;
		if (overlay == destination)
			destination = null;
		if (overlay == activeOverlay)
			activeOverlay = null;
		// A null baseDir or a layer without a path only leaves the list; the selection fields are
		// cleared before any deletion.
		if (baseDir != null && overlay.path != null && overlay.path.startsWith(baseDir))
			new File(overlay.path).delete();
	}

	/**
	 * Puts a group in order again after its files changed, for example after a rename: by folder,
	 * then by label, online maps first. The row colours follow the new order.
	 */
	public void refreshMaps(int group)
	{
		// Collections.sort is stable, so layers that compare equal keep their current relative
		// order.
		Collections.sort(overlays[group], new LayerOrder());
		Vector colors = new Vector();
		int color = 0xFFFFFFFF;
		String lastFolder = null;
		for (int i = 0; i < overlays[group].size(); i++)
		{
			String folder = LayerOrder.folderOf((Overlay) overlays[group].get(i));
			if (lastFolder != null && !folder.equals(lastFolder))
				color = (color == 0xFFFFFFFF) ? 0xFFE0E0E0 : 0xFFFFFFFF;
			colors.add(Integer.valueOf(color));
			lastFolder = folder;
		}
		// A new vector replaces the old one, so callers holding the previous colour vector see
		// stale colours.
		overlayColors[group] = colors;
	}

	public DashedTrackLayer getSelectedTour()
	{
		return selectedTour;
	}

	public void setSelectedTour(DashedTrackLayer tour)
	{
		selectedTour = tour;
	}

	public DashedTrackLayer getDestination()
	{
		return destination;
	}

	/**
	 * The route tracker gets the markers of the tour with Start and End, so GpsLocationListener
	 * follows them from the next fix on; null ends the navigation.
	 */
	public void setDestination(DashedTrackLayer tour)
	{
		destination = tour;
		// GPSMate.instance must exist; load is also called with null to stop the route tracker.
		GPSMate.instance.routeTracker.load(tour, true);
		if (tour == null)
			GPSMate.instance.routeTarget = null;
	}

	public NavigationTarget getActiveTarget()
	{
		return activeTarget;
	}

	public void setActiveTarget(NavigationTarget target)
	{
		activeTarget = target;
	}

	public void setActiveOverlay(Overlay overlay)
	{
		activeOverlay = overlay;
	}

	/**
	 * Order of a group: by the folder of the file, then by label, both ignoring case. Online maps
	 * have no folder; they come first and keep the order of onlineMaps.
	 */
	private static final class LayerOrder implements Comparator
	{
		private CaseInsensitiveComparator names = new CaseInsensitiveComparator();

		static String folderOf(Overlay layer)
		{
			// Null or relative paths have an empty folder.
			if (layer.path == null || !layer.path.startsWith("/"))
				return "";
			return com.android.vending.licensing.p.c(layer.path);
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			int order = names.compare(folderOf((Overlay) o1), folderOf((Overlay) o2));
			// Labels are compared only inside a non-empty folder; layers without a folder compare
			// equal, and the stable sort keeps them in insertion order, which leaves the online
			// maps in onlineMaps order.
			if (order == 0 && folderOf((Overlay) o1).length() != 0)
				order = names.compare(((Overlay) o1).label, ((Overlay) o2).label);
			return order;
		}
	}
}
