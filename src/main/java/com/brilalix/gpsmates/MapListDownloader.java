/*
 * Fetches the third party map list on a worker thread and passes the XML to ThirdPartiesXmlHandler
 * through a SAX reader. AppSettings.liveServer picks between the live list and the test list. A
 * message with arg1 1 then tells the ThirdParties list to refresh. That message is sent whether
 * parsing succeeds or breaks off, so the progress dialog closes in both cases.
 */
package com.brilalix.gpsmates;

import android.os.Message;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

final class MapListDownloader implements Runnable {
  private ThirdParties parties;

  MapListDownloader(ThirdParties parties) {
    this.parties = parties;
  }

  @Override
  public final void run() {
    try {
      // XMLReaderFactory reads this property to pick the driver class, so it must be set before
      // createXMLReader is called.
      System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
      URL url = null;
      HttpURLConnection connection = null;
      try {
        try {
          url = AppSettings.liveServer ? new URL("http://www.mapserver.example/download/locmatemaps.xml")
              : new URL("http://www.mapserver.example/download/mapstest.xml");
        } catch (MalformedURLException e) {
        }
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream inputStream = connection.getInputStream();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(new ThirdPartiesXmlHandler());
        reader.parse(new InputSource(inputStream));
        inputStream.close();
        connection.disconnect();
      } catch (final Exception e) {
        e.getMessage();
        // The list shows what was read; the failure is shown too.
        if (connection != null)
          connection.disconnect();
        // The toast is posted so that it runs on the UI thread.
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
