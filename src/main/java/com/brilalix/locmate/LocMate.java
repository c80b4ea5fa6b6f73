/*
 * GPSMate variant that turns on AppSettings.liveServer after the base onCreate has run.
 */
package com.brilalix.locmate;

import android.os.Bundle;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;

public class LocMate extends GPSMate
{
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppSettings.liveServer=true;
  }
}
