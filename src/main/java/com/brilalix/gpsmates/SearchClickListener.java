/*
 * On any dialog button, reads the text typed into the dialog's location field and hands it to
 * PlaceSearch's shared instance for an asynchronous search.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.PlaceSearch;

/**
 * Listener for the location dialog.
 */
final class SearchClickListener implements DialogInterface.OnClickListener {
  private View view;

  SearchClickListener(View view) {
    this.view = view;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The view must be the dialog content that holds id_dlg_edit_location; empty text is passed on
    // unchanged.
    String name = ((EditText) view.findViewById(R.id.id_dlg_edit_location)).getText().toString();
    PlaceSearch.getInstance().searchAsync(name);
  }

}
