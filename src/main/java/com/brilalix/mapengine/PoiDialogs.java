/*
 * Builds Android AlertDialogs for the selected map and the current tour point. Each static method
 * inflates a layout, fills its views from GPSMate.instance, and hands the editable views to a
 * click listener, which then reads the user's input when a button is pressed. Values are copied
 * into the views when the dialog is built, so later changes to GPSMate.instance do not show in a
 * dialog already made.
 */
package com.brilalix.mapengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.gpsmates.GPSMate;
import com.brilalix.locmate.R;

/**
 * Builds the point-of-interest dialogs. Each one reads GPSMate.instance when created, so the
 * fields it shows (selectedMap, tourTitle, tourIcon, tourNameField, tourComment) must be set first.
 * selectedMap must not be null. Its instances are the regions of a TileMapLayer: a title, bounds,
 * an anchor and the zoom range minZoom to maxZoom.
 */
public final class PoiDialogs
{
  public String title;
  public Rect bounds;
  public Point anchor;
  public int minZoom;
  public int maxZoom;

  /**
   * Leaves title, bounds and anchor null and both zoom levels at 0.
   */
  public PoiDialogs () { }

  /**
   * anchor.x gets the same 190-degree value that parseCoordinate returns for unreadable text;
   * anchor.y stays 0 and bounds starts empty.
   */
  public PoiDialogs (final String s)
  {
    title = s;
    bounds = new Rect();
    anchor = new Point();
    anchor.x = GeoReference.degreesMinutesToInt(190.0f, 0.0f, 0.0f);
  }

  public static Dialog createInfoDialog(final Context context)
  {
    LayoutInflater factory = LayoutInflater.from(context);
    // A null parent is fine here because AlertDialog.Builder.setView attaches the inflated view.
    View view = factory.inflate (R.layout.dialog_info, null);
    ((TextView)view.findViewById(R.id.id_dlg_edit_comment)).setText(GPSMate.instance.selectedMap.path);
    return new AlertDialog.Builder(context)
              .setTitle(GPSMate.instance.selectedMap.label)
              .setView(view)
              .setPositiveButton("OK", new EmptyClickListener())
              .create();
  }

  public static Dialog createEditPoiDialog(final Context context)
  {
    LayoutInflater factory = LayoutInflater.from(context);
    View view = factory.inflate (R.layout.dialog_editpoi, null);
    TextView ctour = (TextView)view.findViewById(R.id.id_dlg_text_tourname);
    ImageView cicon = (ImageView)view.findViewById(R.id.icon);
    EditText cname = (EditText)view.findViewById(R.id.id_dlg_edit_name);
    EditText ccomment = (EditText)view.findViewById(R.id.id_dlg_edit_comment);
    ctour.setText(GPSMate.instance.tourTitle);
    Bitmap image = (Bitmap)MarkerLayer.getInstance().bitmaps.get(GPSMate.instance.tourIcon);
    // Falls back to the "unknown" bitmap when tourIcon has no entry.
    if (image == null)
      image = (Bitmap)MarkerLayer.getInstance().bitmaps.get("unknown");
    cicon.setImageBitmap(image);
    cname.setText(GPSMate.instance.tourNameField);
    ccomment.setText(GPSMate.instance.tourComment);
    // The listener gets the name and comment fields themselves, not their text, so it sees
    // whatever the user typed before pressing apply.
    return new AlertDialog.Builder(context)
              .setView(view)
              .setPositiveButton(R.string.dlg_apply, new SaveTrackClickListener(cname,ccomment))
              .setNegativeButton(R.string.cancel, new ResetPendingClickListener())
              .create();
  }

  public static Dialog createRenameDialog(final Context context)
  {
    LayoutInflater factory = LayoutInflater.from(context);
    View view = factory.inflate (R.layout.dialog_rename, null);
    EditText cname = (EditText)view.findViewById(R.id.id_dlg_edit_name);
    // The field starts with the current label, and RenameLabelClickListener receives the field and
    // the context.
    cname.setText(GPSMate.instance.selectedMap.label);
    return new AlertDialog.Builder(context)
              .setTitle(R.string.dlg_title_rename)
              .setView(view)
              .setPositiveButton(R.string.dlg_apply, new RenameLabelClickListener(cname,context))
              .setNegativeButton(R.string.cancel, new EmptyClickListener())
              .create();
  }

  public static Dialog createExportDialog(final Context context)
  {
    LayoutInflater factory = LayoutInflater.from(context);
    View view = factory.inflate (R.layout.dialog_export, null);
    CheckBox cgpx = (CheckBox)view.findViewById(R.id.id_dlg_check_gpx);
    CheckBox ckml = (CheckBox)view.findViewById(R.id.id_dlg_check_kml);
    CheckBox cloc = (CheckBox)view.findViewById(R.id.id_dlg_check_loc);
    // Nothing sets the three checkboxes here, so they start as the layout defines them, and
    // ExportOptionsClickListener reads them on export.
    return new AlertDialog.Builder(context)
              .setTitle(GPSMate.instance.selectedMap.label)
              .setView(view)
              .setPositiveButton(R.string.dlg_export, new ExportOptionsClickListener(cgpx,ckml,cloc))
              .setNegativeButton(R.string.cancel, new EmptyClickListener())
              .create();
  }

  public static Dialog createDeleteDialog(final Context context)
  {
    LayoutInflater factory = LayoutInflater.from(context);
    View view = factory.inflate (R.layout.dialog_askfordelete, null);
    // The view shows only the layout's fixed content; the map label in the title names what the
    // delete button acts on.
    return new AlertDialog.Builder(context)
              .setTitle(GPSMate.instance.selectedMap.label)
              .setView(view)
              .setPositiveButton(R.string.menu_delete, new RemoveOverlayClickListener(context))
              .setNegativeButton(R.string.cancel, new EmptyClickListener())
              .create();
  }
}
