/*
 * When the SMS info dialog's text field gains focus, the free text entry becomes the only checked
 * choice, so the typed text is what gets sent.
 */
package com.brilalix.gpsmates;

import android.view.View;
import android.widget.ListView;

final class ListFocusListener implements View.OnFocusChangeListener {
  /**
   * The parent.
   */
  private GPSMate mate;

  ListFocusListener(GPSMate mate) {
    this.mate = mate;
  }

  @Override
  public final void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      // Select the free text entry (4th item) when the text field gets the focus.
      ListView list = mate.smsInfoDialog.getListView();
      list.clearChoices();
      list.setItemChecked(3, true);
    }
  }
}
