/*
 * Handler that picks a GPSMate UI step by message.arg1. Code 1 opens PlainList for request code 2,
 * 2 swaps dialog 4 for dialog 3, 3 ends a map save, 4 shows elevation and 5 resumes after loading;
 * any other value does nothing.
 */
package com.brilalix.gpsmates;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.GeoReference;

final class GpsMateMessageHandler extends Handler
{
  private GPSMate mate;
  
  GpsMateMessageHandler(GPSMate gpsMate)
  {
    this.mate = gpsMate;
  }
  
  public final void handleMessage(Message message)
  {
    Intent intent;
    switch (message.arg1)
    {
      case 1:
    	this.mate.removeDialog(4);
    	AppSettings.keepLocationOnPause=1;
    	intent = new Intent(GPSMate.instance,PlainList.class);
    	this.mate.startActivityForResult(intent, 2);
        break;
      case 2:
        this.mate.removeDialog(4);
        this.mate.showDialog(3);
        break;
      // SaveMapTask sends this after a successful export: the spinner and notification are
      // cleared, then the map list is refreshed.
      case 3:
        this.mate
            .setProgressBarIndeterminateVisibility(false);
        this.mate.notificationManager.cancel(R.layout.gpsmate_layout);
        this.mate.hideSaveProgress();
        this.mate.refreshMapList();
        break;
      case 4:
        // Skipped while the pointer position holds the 190-degree longitude, which this code
        // treats as unset.
        if (mate.trackingLayout.trackingView.mapRenderer.getLastPosition().longitude != GeoReference.degreesMinutesToInt(190.0F, 0.0F, 0.0F))
          mate.showElevation(mate.trackingLayout.trackingView.mapRenderer.getLastPosition().elevation / 100);
        break;
      case 5:
    	this.mate.removeDialog(17);
        GPSMate.renderingSuspended=false;
        this.mate.resumeAfterLoading();
        // This makes the view's next onDraw call updateViewBounds once.
        mate.trackingLayout.trackingView.mapRenderer.needsRedraw=true;
    }
  }
}
