/*
 * Downloads one map file on a worker thread and registers it with AppState once it is fully
 * written. The target file name and the server address are both derived from the map name through
 * p. Failures are shown as a long toast posted to GPSMate's message handler. Whatever the result,
 * a message with arg1 1 goes to the ThirdParties handler, which closes its progress dialog and
 * refreshes the list.
 */
package com.brilalix.gpsmates;

import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.android.vending.licensing.p;
import com.brilalix.mapengine.AppState;

/**
 * A runnable class that will download and store the maps on behalf of the UI thread.
 */
final class MapDownloadTask implements Runnable {
  private ThirdParties parties;

  private String mapName;

  MapDownloadTask(ThirdParties parties, String name) {
    this.parties = parties;
    this.mapName = name;
  }

  @Override
  public final void run() {
    try {
      String mapPath = AppSettings.mapDir + p.a(mapName);
      // Bytes are copied in 16 KB chunks, and each write uses the count actually read, because the
      // last read is usually shorter.
      byte[] buffer = new byte[16384];
      URL url = null;
      try {
        // Encode the file name part of the address.
        String address = p.c(mapName) + "/" + URLEncoder.encode(p.a(mapName), "UTF-8");
        url = new URL(address);
      } catch (Exception e) {
      }
      HttpURLConnection connection = null;
      FileOutputStream stream = null;
      try {
        new File(p.c(mapPath)).mkdirs();
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream inputStream = connection.getInputStream();
        // The file is made once the server answers with the map, so a failed request leaves none.
        stream = new FileOutputStream(mapPath);
        while (true) {
          int read = inputStream.read(buffer, 0, 16384);
          if (read == -1) {
            break;
          }
          stream.write(buffer, 0, read);
        }
        connection.disconnect();
        stream.close();
        stream = null;
        // The map is added only after the stream has closed, so AppState never sees a half-written
        // file.
        AppState.getInstance().addMap(mapPath);
      } catch (final Exception e) {
        // A download that breaks off leaves no partial file, and its failure is shown.
        if (connection != null)
          connection.disconnect();
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception closeError) {
          }
          new File(mapPath).delete();
        }
        // The toast must be shown on the UI thread, so this worker posts it to the message
        // handler.
        GPSMate.messageHandler.post(new Runnable() {
          public void run() {
            GPSMate.instance.showMessage(e.toString(), Toast.LENGTH_LONG);
          }
        });
      }
      // Tell the list that the download has finished.
      Message message = new Message();
      message.arg1 = 1;
      parties.handler.sendMessage(message);
    } catch (Exception e) {
    }
  }
}
