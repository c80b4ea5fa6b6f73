/*
 * Builds the SMS text from the SMS info dialog's choice. The free text entry (item 3) takes the
 * typed text, and any other checked item takes its menu_smsinfo string. The listener then opens
 * dialog 14 while a send is pending, or otherwise sends to smsNumber at once.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.brilalix.locmate.R;

final class SmsInfoListener implements DialogInterface.OnClickListener {
  /**
   * The parent.
   */
  private GPSMate mate;

  /**
   * The text field.
   */
  private EditText textField;

  SmsInfoListener(GPSMate mate, EditText textField) {
    this.mate = mate;
    this.textField = textField;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // With no item checked, the text stays empty.
    mate.smsText = "";
    ListView list = mate.smsInfoDialog.getListView();
    if (list.isItemChecked(3)) {
      mate.smsText = textField.getText().toString();
    } else {
      for (int i = 0; i <= 3; i++) {
        if (list.isItemChecked(i)) {
          mate.smsText = GPSMate.instance.getApplicationContext()
              .getResources().getStringArray(R.array.menu_smsinfo)[i];
        }
      }
    }
    if (mate.smsPending) mate.showDialog(14);
    else mate.sendSmsInfo(mate.smsNumber, mate.smsText);
  }
}
