/*
 * Consumes back-key presses so a dialog given this listener stays open, and lets every other key
 * through to the dialog's normal handling.
 */
package com.brilalix.gpsmates;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * A simple listener that handles the back key so that it doesn't cancel the dialog.
 */
final class BackKeyListener implements DialogInterface.OnKeyListener {
  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Only the down action is consumed, and the matching up event still returns false.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
      return true;
    }
    return false;
  }
}
