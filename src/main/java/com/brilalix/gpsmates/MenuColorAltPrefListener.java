/*
 * Applies a new planned tour colour: the summary shows the chosen menu_col name, and the index
 * becomes AppSettings.plannedTourColor, which is given to each new planned tour file.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.locmate.R;

/**
 * A preference value change listener that updates the preference's summary
 * to reflect its new value.
 */
final class MenuColorAltPrefListener implements Preference.OnPreferenceChangeListener {
  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    // Convert the input to an array index.
    int arrayIndex = Integer.parseInt((String) newValue);
    preference.setSummary(GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_col)[arrayIndex]);
    // The palette index of planned tours (StartRecordingListener).
    AppSettings.plannedTourColor = arrayIndex;
    return true;
  }
}
