package com.brilalix.gpsmates;

import android.os.Message;
import android.widget.Toast;

import com.brilalix.locmate.R;

/**
 * Saves the map for the zoom range from zoomFrom to zoomTo, then signals completion, or the
 * failure, to the UI thread.
 */
final class SaveMapTask implements Runnable
{
  private SaveMapClickListener owner;
  private int zoomFrom;
  private int zoomTo;
  
  SaveMapTask(SaveMapClickListener listener, int zoomFrom, int zoomTo)
  {
    this.owner = listener;
    this.zoomFrom = zoomFrom;
    this.zoomTo = zoomTo;
  }
  
  public final void run()
  {
    try
    {
      owner.mate.mapExporter.exportToDb(owner.mate.mapFileName, owner.mate.trackingLayout.trackingView.mapRenderer
          .viewBounds, this.zoomFrom, this.zoomTo);
      // arg1 = 3 makes GpsMateMessageHandler hide the save progress and refresh the map list.
      Message message = new Message();
      message.arg1 = 3;
      GPSMate.messageHandler.sendMessage(message);
    }
    catch (final Exception e)
    {
      // A failed save hides the progress as message 3 does, but shows the error instead of the
      // map name.
      GPSMate.messageHandler.post(new Runnable()
      {
        public void run()
        {
          owner.mate.setProgressBarIndeterminateVisibility(false);
          owner.mate.notificationManager.cancel(R.layout.gpsmate_layout);
          owner.mate.showMessage(e.toString(), Toast.LENGTH_LONG);
        }
      });
    }
  }
}
