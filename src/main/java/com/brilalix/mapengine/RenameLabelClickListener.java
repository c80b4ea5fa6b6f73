/*
 * Confirm handler for a rename dialog. It copies the dialog's text field into the label of
 * GPSMate's selected overlay and asks the list adapter to redraw, so the renamed row shows the new
 * text.
 */
package com.brilalix.mapengine;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.brilalix.gpsmates.GPSMate;

final class RenameLabelClickListener
 implements DialogInterface.OnClickListener
{
  /**
   * Read only when the button is pressed, so the stored label is whatever was typed up to that
   * moment.
   */
  private EditText nameInput;
  private Context context;

  RenameLabelClickListener(EditText nameEdit, Context listContext)
  {
    this.nameInput = nameEdit;
    this.context = listContext;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Sets the typed text as the current overlay's label, then refreshes the list. The context
    // must be a ListActivity whose adapter is a BaseAdapter.
    GPSMate.instance.selectedMap.setLabel(this.nameInput.getText().toString());
    ((BaseAdapter)((ListActivity)this.context).getListAdapter()).notifyDataSetChanged();
  }
}
