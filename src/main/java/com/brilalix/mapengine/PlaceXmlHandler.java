/*
 * Streams a SAX parse of a place-search response into PlaceSearch's results. A geoname element
 * (GeoNames layout) or a placemark element (Google geocoder KML layout) appends a fresh Place.
 * Opening and closing the inner elements raises and lowers flags on the PlaceSearch instance.
 * characters then writes text into the most recently appended Place according to whichever flags
 * are up. All tag matching ignores case.
 */
package com.brilalix.mapengine;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

final class PlaceXmlHandler implements ContentHandler {
   @Override
   public final void characters(char[] ch, int start, int length) {

      // Each inner flag is raised only inside a geoname or placemark, which has already appended a
      // Place, so lastElement has a target whenever one of these flags is set.
      if (length > 0) {
         // Multiplying degrees by π/180·1E08 gives stored radians times 1E08; for example, 1.0
         // degree becomes 1745329.
         if (PlaceSearch.getInstance().inLongitude) {
            String s = new String(ch, start, length);
            ((Place) PlaceSearch.getInstance().results.lastElement()).location.longitude = (int) (Double.parseDouble(s) * 1.7453292519943295E06);
         }
         if (PlaceSearch.getInstance().inLatitude) {
            String s = new String(ch, start, length);
            ((Place) PlaceSearch.getInstance().results.lastElement()).location.latitude = (int) (Double.parseDouble(s) * 1.7453292519943295E06);
         }
         if (PlaceSearch.getInstance().inCoordinates) {
            String s = new String(ch, start, length);
            // Tokens are read as longitude, latitude and optional altitude, so "13.4,52.5,0" fills
            // all three. A leading separator yields an empty first token, whose parse throws and
            // leaves the location unchanged.
            String[] coords = s.split("[ ,]+");
            try {
               if (coords.length > 0)
                  ((Place) PlaceSearch.getInstance().results.lastElement()).location.longitude = (int) (Double.parseDouble(coords[0]) * 1.7453292519943295E06);
               if (coords.length > 1)
                  ((Place) PlaceSearch.getInstance().results.lastElement()).location.latitude = (int) (Double.parseDouble(coords[1]) * 1.7453292519943295E06);
               if (coords.length > 2)
                  ((Place) PlaceSearch.getInstance().results.lastElement()).location.elevation= (int) (Double.parseDouble(coords[2]) * 100.0f);
            } catch (Exception e) {}
         }
         // SAX may deliver one text node in several chunks, and name and country keep only the
         // last chunk.
         if (PlaceSearch.getInstance().inName) {
            String s = new String(ch, start, length);
            ((Place) PlaceSearch.getInstance().results.lastElement()).address = s;
         }
         // Each chunk is appended after ", ". Locality "Springfield" and thoroughfare "Main St"
         // give "Springfield, Main St", and with no locality the address starts with ", ".
         if (PlaceSearch.getInstance().inThoroughfare) {
            ((Place) PlaceSearch.getInstance().results.lastElement()).address = (((Place) PlaceSearch.getInstance().results.lastElement()).address) + ", ";
            ((Place) PlaceSearch.getInstance().results.lastElement()).address = (((Place) PlaceSearch.getInstance().results.lastElement()).address) + new String(ch, start, length);
         }
         if (PlaceSearch.getInstance().inCountryName) {
            String s = new String(ch, start, length);
            ((Place) PlaceSearch.getInstance().results.lastElement()).country = s;
         }
      }
   }

   @Override
   public final void endDocument() {
   }

   @Override
   public final void endElement(String uri, String localName, String qName) {

      // Flags are lowered without checking the enclosing element. The two chains are separate ifs,
      // so a closing tag from either layout is handled.
      if (localName.equalsIgnoreCase("geoname"))
         PlaceSearch.getInstance().inGeoname = false;
      else if (localName.equalsIgnoreCase("name"))
         PlaceSearch.getInstance().inName = false;
      else if (localName.equalsIgnoreCase("countryName"))
         PlaceSearch.getInstance().inCountryName = false;
      else if (localName.equalsIgnoreCase("lng"))
         PlaceSearch.getInstance().inLongitude = false;
      else if (localName.equalsIgnoreCase("lat"))
         PlaceSearch.getInstance().inLatitude = false;
      if (localName.equalsIgnoreCase("placemark"))
         PlaceSearch.getInstance().inPlacemark = false;
      else if (localName.equalsIgnoreCase("LocalityName"))
         PlaceSearch.getInstance().inName = false;
      else if (localName.equalsIgnoreCase("CountryName"))
         PlaceSearch.getInstance().inCountryName = false;
      else if (localName.equalsIgnoreCase("coordinates"))
         PlaceSearch.getInstance().inCoordinates = false;
      else if (localName.equalsIgnoreCase("ThoroughfareName"))
         PlaceSearch.getInstance().inThoroughfare = false;
   }

   @Override
   public final void endPrefixMapping(String prefix) {
   }

   @Override
   public final void ignorableWhitespace(char[] ch, int start, int length) {
   }

   @Override
   public final void processingInstruction(String target, String data) {
   }

   @Override
   public final void setDocumentLocator(Locator locator) {
   }

   @Override
   public final void skippedEntity(String name) {
   }

   @Override
   public final void startDocument() {
   }

   @Override
   public final void startElement(String uri, String localName, String qName, Attributes atts) {

      // A new Place is appended at each opening tag, so the last element is always the one being
      // filled.
      if (localName.equalsIgnoreCase("geoname")) {
         Place p = new Place();
         PlaceSearch.getInstance().results.add(p);
         PlaceSearch.getInstance().inGeoname = true;
      }
      if (PlaceSearch.getInstance().inGeoname) {
         if (localName.equalsIgnoreCase("name")) {
            PlaceSearch.getInstance().inName = true;
         } else if (localName.equalsIgnoreCase("countryName")) {
            PlaceSearch.getInstance().inCountryName = true;
         } else if (localName.equalsIgnoreCase("lng")) {
            PlaceSearch.getInstance().inLongitude = true;
         } else if (localName.equalsIgnoreCase("lat")) {
            PlaceSearch.getInstance().inLatitude = true;
         }
      }
      // Because matching ignores case, CountryName here and countryName above are the same tag,
      // and both set inCountryName.
      if (localName.equalsIgnoreCase("placemark")) {
         Place p = new Place();
         PlaceSearch.getInstance().results.add(p);
         PlaceSearch.getInstance().inPlacemark = true;
      }
      if (PlaceSearch.getInstance().inPlacemark) {
         if (localName.equalsIgnoreCase("LocalityName")) {
            PlaceSearch.getInstance().inName = true;
         } else if (localName.equalsIgnoreCase("CountryName")) {
            PlaceSearch.getInstance().inCountryName = true;
         } else if (localName.equalsIgnoreCase("coordinates")) {
            PlaceSearch.getInstance().inCoordinates = true;
         } else if (localName.equalsIgnoreCase("ThoroughfareName")) {
            PlaceSearch.getInstance().inThoroughfare = true;
         }
      }
   }

   @Override
   public final void startPrefixMapping(String prefix, String uri) {
   }

}
