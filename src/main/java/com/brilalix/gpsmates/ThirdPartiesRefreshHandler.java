/*
 * Receives the download tasks' finish message on the UI thread. An arg1 of 1 closes ThirdParties
 * dialog 1 and refreshes its list; any other value is ignored.
 */
package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

/**
 * Handler for the completed download task.
 */
final class ThirdPartiesRefreshHandler extends Handler {
  private ThirdParties parties;

  ThirdPartiesRefreshHandler(ThirdParties parties) {
    super();
    this.parties = parties;
  }

  @Override
  final public void handleMessage(Message message) {
    switch (message.arg1) {
      case 1:
        parties.removeDialog(1);
        ((BaseAdapter) parties.getListAdapter()).notifyDataSetChanged();
        break;
      default:
        break;
    }
  }
}
