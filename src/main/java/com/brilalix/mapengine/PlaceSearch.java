/*
 * Runs two kinds of network lookups: a synchronous elevation query for one point, and a place
 * search whose XML answer is parsed into results. Only one instance exists, because the
 * constructor is private. That instance also holds the parser's in-element flags, which
 * PlaceXmlHandler reads and writes through getInstance. searchAsync and fetchElevationAsync start
 * worker threads that call the synchronous methods and report through the app's message handler.
 */
package com.brilalix.mapengine;

import com.brilalix.gpsmates.GPSMate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class PlaceSearch {

   private static PlaceSearch instance = new PlaceSearch();

   private PlaceSearch() {
      this.inPlacemark = false;
      this.inGeoname = false;
      this.inName = false;
      this.inCountryName = false;
      this.inLongitude = false;
      this.inLatitude = false;
      this.inCoordinates = false;
      this.inThoroughfare = false;
      this.results = new Vector();
   }

   public static PlaceSearch getInstance() {
      return instance;
   }

   public static void fetchElevationAsync(TrackPoint t, boolean callback) {
      new Thread(new ElevationTask(t, callback)).start();
   }

   public static boolean fetchElevation(TrackPoint t) {
      URL url = null;
      // 1.7453292519943295E06 is π/180 times 1E08, so this turns stored radians times 1E08 into
      // degrees for the query.
      double longitude = t.longitude / 1.7453292519943295E06;
      double latitude = t.latitude / 1.7453292519943295E06;
      String address = "http://ws.geonames.org/";
      address = address + String.format(Locale.ENGLISH, "srtm3?lat=%f&lng=%f", latitude, longitude);
      boolean ok = false;
      try {
         url = new URL(address);
      } catch (MalformedURLException e) {
      }

      HttpURLConnection conn = null;
      try {
         conn = (HttpURLConnection) url.openConnection();
         conn.setDoInput(true);
         conn.connect();
         InputStream in = conn.getInputStream();
         // Reads at most 20 bytes. Unused bytes stay zero, and parseDouble trims every char up to
         // U+0020, which drops them.
         byte[] b = new byte[20];
         in.read(b);
         String str = new String(b);
         // A non-numeric body throws NumberFormatException, which reaches the caller after the
         // finally block disconnects.
         double elev = Double.parseDouble(str);
         // -32768 marks a missing elevation value
         if (elev != Short.MIN_VALUE) t.elevation= (int)(elev*100F);
         ok = true;
      } catch (IOException e) {            
      } finally {
         // Also after an error status or a body that is no number.
         if (conn != null)
            conn.disconnect();
      }
      return ok;
   }

   public boolean inPlacemark;
   public boolean inGeoname;
   public boolean inName;
   public boolean inCountryName;
   public boolean inLongitude;
   public boolean inLatitude;
   public boolean inCoordinates;

   public boolean inThoroughfare;
   public Vector results;

	public final boolean searchGoogleMaps(String query) { 
	   return (this.queryHost(query, "maps.google.com"));
	}

   private boolean queryHost(String query, String host) {
      URL url = null;
      String s = "http://" + host + "/";
      try {
         query = URLEncoder.encode(query , "UTF-8");
         if (host.equals("maps.google.com")) 
            s += "maps/geo?q=" + query + "&output=xml"; 
         else
            s += "search?q=" + query + "&maxRows=50";
      } catch (Exception e) {}
      boolean ok = false;
      try {
         url = new URL(s);
      } catch (MalformedURLException e) {
      }

      try {
         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
         conn.setDoInput(true);
         conn.connect();
         InputStream in = conn.getInputStream();
         // Old results are cleared only once the response stream has opened, so a failed
         // connection leaves the previous list in place.
         this.results.removeAllElements();
         // Selects the XmlPull SAX2 driver, which createXMLReader reads from this system property.
         System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
         XMLReader xr;
         try {
            xr = XMLReaderFactory.createXMLReader();
            xr.setContentHandler(new PlaceXmlHandler());

            xr.parse(new InputSource(in));
         } catch (IOException e) {
         } catch (SAXException ae) {
         }
         // ok is true whenever the response stream opened, even if parsing failed; results then
         // hold whatever was parsed before the error.
         ok = true;
         conn.disconnect();
      } catch (IOException e) {
      }
      return ok;
   }

   public final void searchAsync(String query) {
      // The dialog is shown before the thread starts, and SearchTask later posts the outcome.
      GPSMate.instance.showDialog(4);
      Thread sThread = new Thread(new SearchTask(this, query));
      sThread.start();
   }


}
