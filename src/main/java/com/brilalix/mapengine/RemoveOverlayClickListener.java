/*
 * Dialog button handler that removes the currently selected map overlay and then redraws the list
 * that opened the dialog. It reads the folder and the selection from GPSMate's shared static
 * state.
 */
package com.brilalix.mapengine;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseAdapter;

import com.brilalix.gpsmates.GPSMate;

final class RemoveOverlayClickListener
 implements DialogInterface.OnClickListener
{
  private Context context;

  RemoveOverlayClickListener(Context listContext)
  {
    this.context = listContext;
  }

  /**
   * which is never read, so every button this listener is attached to removes the overlay.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // The overlay is removed before the adapter is notified, so the list redraws without it. The
    // context must be a ListActivity.
    AppState.getInstance().removeOverlay(GPSMate.baseDir, GPSMate.instance.selectedMap);
    ((BaseAdapter)((ListActivity)this.context).getListAdapter()).notifyDataSetChanged();
  }
}
