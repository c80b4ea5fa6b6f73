/*
 * One search result. Its fields start non-null, so the parser can fill them directly.
 */
package com.brilalix.mapengine;

public final class Place {
   public String address;
   public String country;
   public TrackPoint location;
   
   public Place() {
      this.address = "";
      this.country = "";
      this.location = new TrackPoint();
   }
}
