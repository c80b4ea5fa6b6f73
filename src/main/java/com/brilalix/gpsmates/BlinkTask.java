/*
 * Drives a blink cycle on the cockpit's handler: each run samples the clock, asks for one redraw
 * per phase change, and reschedules itself.
 */
package com.brilalix.gpsmates;

import android.os.Message;

/**
 * A runnable task that requests redraw for every period when blink value changes.
 */
final class BlinkTask implements Runnable {
  /**
   * The parent cockpit.
   */
  private Cockpit cockpit;

  /**
   * Constructor receives the cockpit.
   *
   * @param c the cockpit
   */
  BlinkTask(Cockpit c) {
    cockpit = c;
  }

  @Override
  public final void run() {
    // Bit 1024 of the millisecond clock flips about every 1.024 seconds; for example, 1000 gives
    // false and 1100 gives true.
    Cockpit.blinkPhase = (System.currentTimeMillis() & 1024) != 0;
    // Request a redraw when the blink phase changes.
    if (Cockpit.blinkPhase != Cockpit.lastBlinkPhase) {
      Message message = new Message();
      message.arg1 = 1;
      cockpit.refreshHandler.sendMessage(message);
      Cockpit.lastBlinkPhase = Cockpit.blinkPhase;
    }
    // Post the task again so we stay active.
    cockpit.refreshHandler.postDelayed(this, 1024);
  }
}
