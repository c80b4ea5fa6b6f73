/*
 * Shows a newly entered name by appending it to the pref_title_myname title; the summary is left
 * unchanged.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.locmate.R;

final class MyNamePrefListener implements Preference.OnPreferenceChangeListener {
  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    preference.setTitle(GPSMate.instance.getApplicationContext().getResources().getString(R.string.pref_title_myname) +
        (String) newValue);
    return true;
  }
}
