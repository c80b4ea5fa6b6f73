/*
 * Any key pressed while the SMS info dialog's text field has focus checks the free text entry
 * alone. This matches ListFocusListener for typing that starts without a focus change.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

final class ListKeyListener implements DialogInterface.OnKeyListener {
  /**
   * The parent.
   */
  private GPSMate mate;

  /**
   * The text field.
   */
  private EditText textField;

  ListKeyListener(GPSMate mate, EditText textField) {
    this.mate = mate;
    this.textField = textField;
  }

  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Select the free text entry (4th item) when a key is pressed in the text field.
    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
      if (textField.hasFocus()) {
        ListView list = mate.smsInfoDialog.getListView();
        list.clearChoices();
        list.setItemChecked(3, true);
      }
    }
    // Returning false lets the key still reach the dialog, so typing and the back key work as
    // usual.
    return false;
  }
}
