/*
 * Shows the list of maps, tours or POIs that GPSMate.listType picks (0, 1 or 2) from AppState, and
 * turns row clicks, context-menu items and options-menu items into actions on those overlays and
 * on the map renderer held by GPSMate. The menu and list actions that finish the screen first set
 * AppSettings.keepLocationOnPause to 1, so that onPause skips stopLocation. onPause then resets
 * that flag from AppSettings.recording. Picker results come back through onActivityResult by
 * request code: 23 adds a map, 24 imports a text file behind a progress dialog, and 101 turns a
 * picked contact's address into a one-point POI tour. Items that need an overlay store it in
 * GPSMate.instance.selectedMap before calling showDialog, and onPrepareDialog reads it from there.
 */
package com.brilalix.gpsmates;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.AppState;
import com.brilalix.mapengine.CountingInputStream;
import com.brilalix.mapengine.DashedTrackLayer;
import com.brilalix.mapengine.MapOverlay;
import com.brilalix.mapengine.MapTextImporter;
import com.brilalix.mapengine.MarkerLayer;
import com.brilalix.mapengine.Overlay;
import com.brilalix.mapengine.Place;
import com.brilalix.mapengine.PlaceSearch;
import com.brilalix.mapengine.PoiDialogs;
import com.brilalix.mapengine.RouteMarker;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.mapengine.TourFileWriter;

import java.io.File;

public class ListMaps extends ListActivity
{
	/**
	 * Set in onCreate to the most recently created list screen and not cleared in this class.
	 */
	public static ListMaps instance;
	
	/**
	 * Created by onCreateDialog(2) and kept in this field so that progress updates can reach it.
	 * It is null until dialog 2 is first shown.
	 */
	ProgressDialog importDialog;
	// Drives importDialog; GPSMateHandler passes the import progress on to it.
	ListMapsProgressHandler progressHandler;

    /**
     * Built in the constructor so the handler exists before any import can start.
     */
    public ListMaps()
    {
		progressHandler = new ListMapsProgressHandler(this);
	}

	/**
	 * Row of the last context menu, saved in onCreateContextMenu. The colour items 100 to 106 read
	 * it instead of their own menu info.
	 */
	private int contextPosition = -1;
	
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		// Result 11 from a child screen closes this list too and passes the same code on to its
		// caller. The request checks below still run, because finish does not return early.
		if (aResultCode == 11)
		{
			setResult(11);
			finish();
		}
		
		// Result 101 is handed on to the caller with its data unchanged.
		if (aResultCode == 101)
		{
			setResult(aResultCode, aData);
			finish();
		}		
				
		// Request 23 comes from the Open item of the map list and goes through AppState.addMap.
		if ((aRequestCode == 23) && (aData != null) && (aData.getDataString() != null))
		{
			String filePath = aData.getDataString();
			if (filePath.startsWith("file://"))
			{
				// the path decoded, so a name with a space or an umlaut is found
				filePath = aData.getData().getPath(); 
			}

			try
			{
				File file = new File(filePath);
				// addMap receives the path after File has normalised it. Any exception it throws
				// only shows a toast, and the list is not refreshed.
				AppState.getInstance().addMap(file.getPath());
				((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 
			}
			catch (Exception e)
			{
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
		}

		if ((aRequestCode == 24) && (aData != null) && (aData.getDataString() != null))
		{
			String filePath = aData.getDataString();
			if (filePath.startsWith("file://"))
			{
				// the path decoded, as for request 23
				filePath = aData.getData().getPath(); 
			}

			try
			{
				File file = new File(filePath);
				
				// show import progress
				showDialog(2);
				
				// The importer is built here and not kept. It gets the path, a counting stream
				// over the same path and the file length cast to int.
				new MapTextImporter(filePath, new CountingInputStream(filePath), (int)file.length());
			}
			catch (Exception e)
			{
				// a file that can't be opened closes the import progress again and is reported
				dismissDialog(2);
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
		}

		// Request 13 is the ThirdParties screen. On its return the list is redrawn whatever the
		// result.
		if (aRequestCode == 13)
		{
			((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 
		}
		
		// Only a confirmed contact pick gets here, and aData is used without a null check.
		if ((aRequestCode == 101) && (aResultCode == RESULT_OK))
		{
			Cursor contactCursor = ListMaps.this.managedQuery(aData.getData(), null, null, null, null);

			// A cursor with no first row skips all of this, and that cursor is then neither
			// unmanaged nor closed here.
			if (contactCursor.moveToFirst())
			{
				String contactId = ContactsAccess.instance.getContactId(contactCursor);
				String displayName = ContactsAccess.instance.getDisplayName(contactCursor);
				String displayAddress = ContactsAccess.instance.getFullAddress(ListMaps.this, contactId);
				// The address search fills PlaceSearch results. Only the first result is used
				// below.
				PlaceSearch.getInstance().searchGoogleMaps(displayAddress);

				if(PlaceSearch.getInstance().results.size() > 0)
				{
					// The tour file is named after the contact, for example poiDir + "Anna.TUR"
					// for the display name "Anna".
					TourFileWriter writer = new TourFileWriter(AppSettings.poiDir + displayName + ".TUR", 2, (byte)0);
					writer.reopenFile();
					writer.appendPoint(true, 0, ((Place)PlaceSearch.getInstance().results.get(0)).location);
					TourFileWriter.writeTourName(writer.getTour(), "Building");
					
					// create marker
					RouteMarker m = new RouteMarker();
					// -1 stays as the base if reading the file length below fails.
					m.index = -1;

					try
					{
						// The length is read after the point has been appended, so the offset
						// below is measured back from the end of that record.
						m.index = (int)writer.getTour().file.length();
					}catch(Exception e){};
					
					// Steps back from the end of the file just written. Version 6 or less subtracts
					// (8<<2)+16+32 = 80 bytes, version 7 or more subtracts (9<<2)+16+32 = 84. If
					// reading the length failed, index becomes -1 minus that amount.
					m.index -= ((writer.getTour().recordVersion <= 6?8:9)<<2) + 16 + 32;

					m.source = writer.getTour();
					m.iconName = "Building";

					// The marker records are written while the tour is still open, and only then
					// does endTour close it.
					MarkerLayer.writeRecords(m, displayName, displayAddress);
					
					writer.endTour();

					((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 
				}
				else
				{
					// With no search hit, nothing is written and no tour is created.
					Toast.makeText(this, R.string.toast_noaddress, Toast.LENGTH_SHORT).show();
				}
				
				// A managed cursor closed here must no longer be managed, or the list requeries it
				// when it is shown again.
				stopManagingCursor(contactCursor);
				contactCursor.close();
			}
		}
			
	}

	/**
	 * @see Activity#onContextItemSelected(MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem p_item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) p_item.getMenuInfo();
		int itemId = p_item.getItemId();

		// Ids below 100 are row actions, 100 to 106 are the colour submenu and 200 and above are
		// map regions, as set up in onCreateContextMenu.
		if (itemId < 100)
		{
			// The row is resolved against the overlay list of the current list type.
			Overlay overlay = (Overlay)AppState.getInstance().getOverlays(GPSMate.listType).get(info.position);

			switch (itemId)
			{
				case 0: // show in map
					if (GPSMate.listType == 0)
					{
						// If flag 0x10 is clear the map overlay is refreshed. If it is set, an
						// NMAP file zooms to region 0 and any other file is activated in the
						// renderer, with the second argument true unless lockMode is 2.
						if ((overlay.flags & 0x10) == 0)
						{
						    MapOverlay user = (MapOverlay)overlay;
						    user.refresh(GPSMate.instance.trackingLayout.trackingView.mapRenderer); 
						}
						else
						if (overlay.path.endsWith("NMAP") || overlay.path.endsWith("nmap"))
							((TileMapLayer)overlay).zoomToRegion(0, GPSMate.instance.trackingLayout.trackingView.mapRenderer.viewBounds, GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.scale);  
						else GPSMate.instance.trackingLayout.trackingView.mapRenderer.activateLayer(overlay, GPSMate.instance.trackingLayout.trackingView.mapRenderer.lockMode != 2);
					}
					else
					{
						// Lists 1 and 2 hold DashedTrackLayer entries, and the renderer loads the
						// whole track.
						DashedTrackLayer track = (DashedTrackLayer)overlay;

						GPSMate.instance.trackingLayout.trackingView.mapRenderer.loadTrack(track);
					}
					
					// Set to 1 before finish so onPause keeps the location updates running.
					AppSettings.keepLocationOnPause = 1;		
					finish();
				break;

				case 1: // toggle visibility
				{
					// Flips the current visibility, and the list is redrawn so the row's icon
					// follows.
					overlay.applyVisibility(!overlay.getVisible(), true, true);

					((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 
				}
				break;
	
				case 3: // show details
				{
					// Stored for ListMapDetails, which runs as request 11. If it returns result
					// 11, this screen finishes as well.
					GPSMate.instance.selectedMap = (DashedTrackLayer)overlay;
					
					AppSettings.keepLocationOnPause = 1;
					
					Intent settingsActivity = new Intent(ListMaps.this, ListMapDetails.class);
					startActivityForResult(settingsActivity, 11);
				}
				break;
	
				case 4: // rename
				{
					GPSMate.instance.selectedMap = overlay;
					// onPrepareDialog fills dialog 7 with the current label. The list refresh
					// below runs as the dialog opens, not after the rename is confirmed.
					showDialog(7);

					((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 
				}
				break;

				case 5: // delete
				{
					GPSMate.instance.selectedMap = overlay;
					// Dialog 11 takes selectedMap's label as its title in onPrepareDialog.
					showDialog(11);
				}
				break;

				case 6: // select or deselect tour
				{
					// Choosing the tour that is already selected clears the selection. Any other
					// tour replaces it and shows a toast.
					if (overlay == AppState.getInstance().getSelectedTour())
						AppState.getInstance().setSelectedTour(null);
					else
					{
						AppState.getInstance().setSelectedTour((DashedTrackLayer)overlay);
					
						Toast.makeText(this, R.string.toast_selecttour, Toast.LENGTH_SHORT).show();
					}

					((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 
				}
				break;

				case 7: // export
				{
					GPSMate.instance.selectedMap = (DashedTrackLayer)overlay;
					
					// The export dialog works on selectedMap, which is cast to a track first.
					showDialog(9);
				}
				break;

				case 8: // properties
				{
					GPSMate.instance.selectedMap = overlay;
					// Dialog 13 shows selectedMap's path as its text and its label as its title.
					showDialog(13);
				}
				break;

				case 9: // navigate to
				{
					// The same toggle as item 6, but for the navigation destination.
					if (overlay == AppState.getInstance().getDestination())
						AppState.getInstance().setDestination(null);
					else
						AppState.getInstance().setDestination((DashedTrackLayer)overlay);
					AppSettings.keepLocationOnPause = 1;
					finish();
				}
			}
		}
		else
		if ((itemId >= 100) && (itemId <= 106))
		{
			// Uses contextPosition, saved when the menu was built. The palette index is the item
			// id minus 100, so 103 gives index 3, the green item.
			DashedTrackLayer track = (DashedTrackLayer)AppState.getInstance().getOverlays(GPSMate.listType).get(contextPosition);
			track.applyPaletteIndex(itemId - 100);

			((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 		
		}
		else
		if (itemId >= 200)
		{
			TileMapLayer overlayMap = (TileMapLayer)AppState.getInstance().getOverlays(GPSMate.listType).get(info.position);
			// The region index is the item id minus 200, so item 202 zooms to region 2.
			overlayMap.zoomTo(itemId - 200);

			AppSettings.keepLocationOnPause = 1;

			// Result 11 is the code that makes a parent ListMaps close as well.
			setResult(11);
			finish();
		}

		// False is returned whichever branch ran.
		return false;
	}

	@Override
	public void onCreate(Bundle p_bundle)
	{
		super.onCreate(p_bundle);
		instance = this;
		// The adapter is bound to the list type as it stands now. A later change of
		// GPSMate.listType needs a new screen.
		MapListAdapter adapter = new MapListAdapter(this, GPSMate.listType);
		setListAdapter(adapter);

		setContentView(R.layout.custom_list_activity_view);
		registerForContextMenu(getListView());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);
		
		// Restores the top row saved in onPause under a key for each list type, for example
		// "data_listmaps_toprow1" for tours. The default is row 0.
		getListView().setSelection(prefs.getInt("data_listmaps_toprow" + Integer.valueOf(GPSMate.listType).toString(), 0));		
		
		switch (GPSMate.listType)
		{
			case 0:
				setTitle(R.string.menu_map);
			break;

			case 1:
			    setTitle(R.string.menu_tour);
			break;

			case 2:
			    setTitle(R.string.menu_poi);
			break;
			
			default: setTitle("unbekannter Titel");
		}		
		
		// show the context help for this list once
		int flag = 1 << GPSMate.listType;
		// One bit for each list type: type 0 uses bit 1, type 1 bit 2 and type 2 bit 4. Clearing
		// the bit stops the toast from showing on later openings of that list.
		if ((GPSMate.pendingHelpToasts & flag) != 0)
		{
			String[] texts = GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.toast_helpcontext);
			Toast.makeText(this, texts[GPSMate.listType], Toast.LENGTH_LONG).show();
			GPSMate.pendingHelpToasts &= ~flag;
		}  
	}

	
	/**
	 * @see Activity#onCreateContextMenu(ContextMenu, View, ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		contextPosition = info.position;
		
		// add menu items
		Overlay overlay = (Overlay)AppState.getInstance().getOverlays(GPSMate.listType).get(info.position);
		menu.setHeaderTitle(overlay.label);

		// Flag 1 marks a TileMapLayer. An NMAP file gets the activate, rename, delete and
		// properties items, and any other tile map gets one zoom item per region.
		if ((overlay.flags & 1) != 0)
		{
			TileMapLayer overlayMap = (TileMapLayer)overlay;

			if (overlay.path.endsWith("NMAP") || overlay.path.endsWith("nmap"))
			{
				menu.add(0, 0,		0, R.string.menu_activate);
				menu.add(0, 4, 		5, R.string.menu_rename);
				menu.add(0, 5, 		6, R.string.menu_delete);
				menu.add(0, 8,		7, R.string.menu_properties);
			}
			else
			{
				// one entry per region, ids start at 200
				for (int i = 0; i < overlayMap.regions.size(); i++)
				{
					menu.add(0, 200 + i, i, ((PoiDialogs)overlayMap.regions.get(i)).title);
				}
			}
		}
		else
		if (overlay.mode == 0)
		{
			menu.add(0, 0,		0, R.string.menu_activate);
			
			if ((overlay.flags & 0x10) == 0)			
				menu.add(0, 8,	7, R.string.menu_properties);
		}
		
		// add extended menu for tours and poi list
		//
		if ((GPSMate.listType == 1) || (GPSMate.listType == 2))
		{
			menu.add(0, 3,  		0, R.string.menu_showpoi);

			menu.add(0, 0,  	1, R.string.menu_showinmap);
			
			if (overlay == AppState.getInstance().getSelectedTour())
				menu.add(0, 6, 	2, R.string.menu_deselect);
			else
				menu.add(0, 6, 	2, R.string.menu_select); 
			menu.add(0, 9, 3, R.string.menu_navigate).setEnabled(true);
			// Export is greyed out while AppSettings.liveServer is set.
			menu.add(0, 7,  			5, R.string.dlg_export).setEnabled(!AppSettings.liveServer);
			menu.add(0, 4,			6, R.string.menu_rename);
			menu.add(0, 5,			7, R.string.menu_delete);
			menu.add(0, 8,		8, R.string.menu_properties);

			// add color sub menu only for tour list
			DashedTrackLayer track = (DashedTrackLayer)overlay;
			if (GPSMate.listType == 1)
			{
				SubMenu subMenu = menu.addSubMenu(0, 2,  4, R.string.menu_colour);
				subMenu.add(100, 100	, 0, R.string.menu_col_red)		.setChecked(track.colorIndex == 0);
				subMenu.add(100, 101	, 0, R.string.menu_col_black)	.setChecked(track.colorIndex == 1);
				subMenu.add(100, 102	, 0, R.string.menu_col_yellow)	.setChecked(track.colorIndex == 2);
				subMenu.add(100, 103	, 0, R.string.menu_col_green)	.setChecked(track.colorIndex == 3);
				subMenu.add(100, 104	, 0, R.string.menu_col_cyan)	.setChecked(track.colorIndex == 4);
				subMenu.add(100, 105	, 0, R.string.menu_col_magenta)	.setChecked(track.colorIndex == 5);
				subMenu.add(100, 106	, 0, R.string.menu_col_blue)	.setChecked(track.colorIndex == 6);
				// Makes the colour group single-choice, so only the item matching track.colorIndex
				// shows as checked.
				subMenu.setGroupCheckable(100, true, true);
			}
		}
	}

	/**
	 * @see Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int p_id)
	{
		// Ids not listed below return null.
		Dialog dialog = null;
		
		switch (p_id)
		{
			case 11:
			dialog = PoiDialogs.createDeleteDialog(this);
				break;
				
			case 1 :
				{
					dialog = new ProgressDialog(this);
					((ProgressDialog)dialog).setMessage("Exportieren nach...");
					((ProgressDialog)dialog).setIndeterminate(true);
					((ProgressDialog)dialog).setCancelable(true);
				}
				break;

			case 7:
					dialog = PoiDialogs.createRenameDialog(this);
				break;

			case 9:
				dialog = PoiDialogs.createExportDialog(this);
				break;
				
		case 2 :		// import progress
			// Kept in importDialog so the progress handler can move its horizontal bar, which runs
			// from 0 to 100.
			importDialog = new ProgressDialog(this);
			importDialog.setTitle("Importing...");
			importDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			importDialog.setMax(100);
			dialog = importDialog;
		break;
			case 13:
					dialog = PoiDialogs.createInfoDialog(this);
				break;	
		}
		return dialog;
	}

	/**
	 * @see Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu p_menu)
	{
		super.onCreateOptionsMenu(p_menu);
		int selected = getSelectedItemPosition();
		if (selected != -1)
		{
			AppState.getInstance().getOverlays(GPSMate.listType).get(selected);
		}


		// List 0 (maps) gets its own item set. Tours and POIs share Open, hide all and show all.
		switch (GPSMate.listType)
		{
			case 0 :
				p_menu.add(0, 0    , 0, R.string.menu_hideall)			.setIcon(R.drawable.btn_check_off);
				p_menu.add(0, 5    , 3, R.string.menu_open)				.setIcon(R.drawable.ic_menu_archive);
				p_menu.add(0, 8  , 4, R.string.menu_thirdparty)		.setIcon(R.drawable.ic_menu_mapmode);
			break;
			
			case 1 :
			case 2 :
				{
					if (GPSMate.listType == 1)
					{
				        // Recording and planning are disabled while liveServer is set.
				        // onPrepareOptionsMenu switches their titles between start and stop.
				        MenuItem btn = p_menu.add(0, 3, 0, R.string.menu_startrecording).setIcon(R.drawable.ic_menu_directions);
				        btn.setEnabled(!AppSettings.liveServer);
						btn = p_menu.add(0, 13   , 1, R.string.menu_startplan).setIcon(R.drawable.ic_menu_directions);
						btn.setEnabled(!AppSettings.liveServer);
						// Stamps a POI into the running recording (SelectPOI, item 4 below).
						p_menu.add(0,  4, 3, "Add POI")				.setIcon(R.drawable.ic_menu_myplaces);
						p_menu.add(0,  6, 5, R.string.menu_setting)		.setIcon(R.drawable.ic_menu_manage);
					}
					else
					{
						p_menu.add(0, 9, 5, R.string.menu_getcontact)		.setIcon(R.drawable.ic_menu_myplaces).setEnabled(!AppSettings.liveServer);;	
					}	
					// For tours and POIs, Open runs the request 24 import rather than addMap.
					MenuItem btn = p_menu.add(0, 7    , 2, R.string.menu_open)				.setIcon(R.drawable.ic_menu_archive);
					btn.setEnabled(!AppSettings.liveServer);
					p_menu.add(0, 0    , 4, R.string.menu_hideall)			.setIcon(R.drawable.btn_check_off);
					p_menu.add(0, 1    , 6, R.string.menu_showall)			.setIcon(R.drawable.btn_check_on);
				}
			break;
		}
		
		return true;
	}
	
	/**
	 * @see Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int p_keyCode, KeyEvent p_event)
	{
		// Back marks an own exit so onPause keeps location running. False is returned whatever
		// super reports.
		if(p_event.getAction() == KeyEvent.ACTION_DOWN && p_keyCode == KeyEvent.KEYCODE_BACK)
		{
			AppSettings.keepLocationOnPause = 1;
		}
		
		super.onKeyDown(p_keyCode, p_event);
		return false;
	}
	
	/**
	 * @see ListActivity#onListItemClick(ListView, View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		super.onListItemClick(list, view, position, id);
		
		// A click whose view has the icon id only flips visibility. Any other click acts by list
		// type.
		if (view.getId() == R.id.icon)
		{
			// flip icon flag 
			((Overlay)AppState.getInstance().getOverlays(GPSMate.listType).get(position)).setVisible(!((Overlay)AppState.getInstance().getOverlays(GPSMate.listType).get(position)).getVisible());
			// refresh list
			((BaseAdapter)getListAdapter()).notifyDataSetChanged(); 
		}
		else switch (GPSMate.listType)
		{
			case 0:
				{
				    // Map rows take the same activation path as context item 0.
				    MapOverlay user = (MapOverlay)AppState.getInstance().getOverlays(0).get(position);

					if (user != null)
					{
						if ((user.flags & 0x10) == 0)
							user.refresh(GPSMate.instance.trackingLayout.trackingView.mapRenderer);
						else
						if (user.path.endsWith("NMAP") || user.path.endsWith("nmap"))
							((TileMapLayer)user).zoomToRegion(0, GPSMate.instance.trackingLayout.trackingView.mapRenderer.viewBounds, GPSMate.instance.trackingLayout.trackingView.mapRenderer.camera.scale);
						else GPSMate.instance.trackingLayout.trackingView.mapRenderer.activateLayer(user, GPSMate.instance.trackingLayout.trackingView.mapRenderer.lockMode != 2);
					}
					
					AppSettings.keepLocationOnPause = 1;					
					finish();
				}
			break;

			case 1:
			case 2:
				// Tour and POI rows open the details screen, as context item 3 does.
				GPSMate.instance.selectedMap = (DashedTrackLayer)AppState.getInstance().getOverlays(GPSMate.listType).get(position);
				AppSettings.keepLocationOnPause = 1;
				
				Intent settingsActivity = new Intent(this, ListMapDetails.class);
				startActivityForResult(settingsActivity, 11);
			break;
		}
	}

	/**
	 * @see Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 5 :
			{
				AppSettings.keepLocationOnPause = 1;
				
				// Generic content picker for any type; request 23 leads to addMap in
				// onActivityResult.
				Intent intent = new Intent("android.intent.action.GET_CONTENT");
				intent.setType("*/*");
				intent.putExtra("android.intent.extra.TITLE", "Hallo");
	        
				try
				{
					startActivityForResult(intent, 23);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this, "no file manager installed!", Toast.LENGTH_SHORT).show();
				}
			}
			break;

			case 7 :
			{
				AppSettings.keepLocationOnPause = 1;
				
				// The same picker as item 5, but request 24 sends the file to the text importer.
				Intent intent = new Intent("android.intent.action.GET_CONTENT");
				intent.setType("*/*");
				intent.putExtra("android.intent.extra.TITLE", "Hallo");

				try
				{
					startActivityForResult(intent, 24);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this, "no file manager installed!", Toast.LENGTH_SHORT).show();
				}
				
			}
			break;

			case 6 :
				AppSettings.keepLocationOnPause = 1;
		        // Tour preferences run as request 11, so a result of 11 closes this list too.
		        startActivityForResult(new Intent(this, PreferencesTour.class), 11);
			break;

			case 3 :
				{
					// No running recorder means a new recording starts through GPSMate dialog 5
					// with planMode false. Otherwise the first recorder is stopped.
					if (GPSMate.instance.tours.size() == 0)
					{
						GPSMate.instance.planMode = false;
						GPSMate.instance.showDialog(5);
					}
					else
					{
						Toast.makeText(this, ((TourRecorder)GPSMate.instance.tours.get(0)).getWriter().getTour().label + GPSMate.instance.getString(R.string.toast_terminaterecording), Toast.LENGTH_SHORT).show();
						((TourRecorder)GPSMate.instance.tours.get(0)).stopRecording();
					}

					AppSettings.keepLocationOnPause = 1;					
					finish();
				}
			break;

			case 13 :
				// Same toggle for planning. Starting clears the last waypoint and the planned distance first; stopping
				// ends the active tour and resets both.
				if (GPSMate.instance.activeTour == null)
				{
					GPSMate.instance.lastWaypoint.index = -1;
					GPSMate.instance.trackDistance = 0.0;
					GPSMate.instance.planMode = true;
					GPSMate.instance.showDialog(5);
				}
				else
				{
					Toast.makeText(this, GPSMate.instance.activeTour.getTour().label + GPSMate.instance.getString(R.string.toast_terminateplanning), Toast.LENGTH_SHORT).show();
					GPSMate.instance.activeTour.endTour();
					// Clearing activeTour makes the next press start planning again, and it flips
					// the title in onPrepareOptionsMenu.
					GPSMate.instance.activeTour = null;

					GPSMate.instance.lastWaypoint.index = -1;
					GPSMate.instance.trackDistance = 0.0;
					// Redraws the info view so the reset distance shows.
					GPSMate.instance.smallInfoView.postInvalidate();
				}
				
				AppSettings.keepLocationOnPause = 1;					
				finish();
			break;

			case 4 :
				AppSettings.keepLocationOnPause = 1;
				// SelectPOI runs as request 11.
				Intent prefsActivity = new Intent(this, SelectPOI.class);
				startActivityForResult(prefsActivity, 11);
			break;

			case 8 :
				AppSettings.keepLocationOnPause = 1;
				// Request 13 makes onActivityResult redraw the list on return.
				startActivityForResult(new Intent(this, ThirdParties.class), 13);
			break;

			case 0 :
				// Hides every overlay of the current list and then closes the screen.
				for (int i = 0; i < AppState.getInstance().getOverlays(GPSMate.listType).size(); i++)
					((Overlay)AppState.getInstance().getOverlays(GPSMate.listType).get(i)).applyVisibility(false, true, true);
				AppSettings.keepLocationOnPause = 1;
				finish();
			break;

			case 1 :
				for (int i = 0; i < AppState.getInstance().getOverlays(GPSMate.listType).size(); i++)
					((Overlay)AppState.getInstance().getOverlays(GPSMate.listType).get(i)).applyVisibility(true,  true, true);
				AppSettings.keepLocationOnPause = 1;
				finish();
			break;

			case 2 :
				((Overlay)AppState.getInstance().getOverlays(GPSMate.listType).get(getSelectedItemPosition())).applyVisibility(!((Overlay)AppState.getInstance().getOverlays(GPSMate.listType).get(getSelectedItemPosition())).getVisible(), true, true);
				AppSettings.keepLocationOnPause = 1;
				finish();
			break;
			
			case 9:
			{
				// open contact manager  
				Intent intent = new Intent(Intent.ACTION_PICK);
				// keepLocationOnPause is not set here, so while the contact picker is open onPause
				// calls stopLocation unless the flag still holds the recording value. The pick
				// returns as request 101.
				intent.setType(ContactsAccess.instance.getMimeType());
				startActivityForResult(intent, 101);
			}
			break;
		}
		
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// keepLocationOnPause is still 0 only when no own action or Back key set it to 1, so location
		// updates stop just when this screen is left some other way. This check must come
		// before the reset below.
		if (AppSettings.keepLocationOnPause == 0)
		{
			GPSMate.instance.stopLocation();
		}
		// While AppSettings.recording is 1 the flag stays 1, so later pauses keep location running
		// too.
		AppSettings.keepLocationOnPause = AppSettings.recording;
		
		// save the row# at the top of the list 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GPSMate.instance);
		SharedPreferences.Editor ed = prefs.edit();
		// Saves the first visible row under the per-type key that onCreate reads back.
		ed.putInt("data_listmaps_toprow" + Integer.valueOf(GPSMate.listType).toString(), getListView().getFirstVisiblePosition());
		ed.commit();		
	}
	
	@Override
	protected void onPrepareDialog(int p_id, Dialog p_dialog)
	{
		switch (p_id)
		{
			// Runs every time the dialog is shown, unlike onCreateDialog, so the field always
			// shows the label of the current selection.
			case 7:
				((EditText)p_dialog.findViewById(R.id.id_dlg_edit_name)).setText(GPSMate.instance.selectedMap.label);
			break;

			case 11:
				p_dialog.setTitle(GPSMate.instance.selectedMap.label);
			break;			

			// show description in text view
			case 13:
				((TextView)p_dialog.findViewById(R.id.id_dlg_edit_comment)).setText(GPSMate.instance.selectedMap.path);
				p_dialog.setTitle(GPSMate.instance.selectedMap.label);
			break;

		}
	}
	

	
	/**
	 * @see Activity#onPrepareOptionsMenu(Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Item 3 exists only in the tour list. findItem returns null elsewhere, and the check
		// skips it.
		MenuItem item = menu.findItem(3);
		if (item != null)
		{
			if (GPSMate.instance.tours.size() == 0)
				item.setTitle(R.string.menu_startrecording);
			else
				item.setTitle(R.string.menu_stoprecording);
		}
		
		item = menu.findItem(13);
		if (item != null)
		{
			if (GPSMate.instance.activeTour == null)
				item.setTitle(R.string.menu_startplan);
			else
				item.setTitle(R.string.menu_stopplan);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * @see Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Location updates start again only when autoCenter (pref_gps) is on.
		if (AppSettings.autoCenter)
		{
			GPSMate.instance.startLocation();
		}
	}
}
