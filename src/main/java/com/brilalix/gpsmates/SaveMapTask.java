package com.brilalix.gpsmates;

import android.os.Message;

/**
 * Saves the map for the zoom range from zoomFrom to zoomTo, then signals completion to the UI
 * thread.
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
    catch (Exception e)
    {
    }
  }
}
