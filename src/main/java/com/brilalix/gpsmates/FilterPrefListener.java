/*
 * Reacts to a change of the track filter preference by showing the chosen menu_filter entry as the
 * summary and giving the recorder the matching gap filter. The preference stores the index as a
 * string. applyFilter is static, so it can be called without a listener instance.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.locmate.R;
import com.brilalix.mapengine.TightGapTrackFilter;
import com.brilalix.mapengine.SmallGapTrackFilter;
import com.brilalix.mapengine.WideGapTrackFilter;
import com.brilalix.mapengine.LargeGapTrackFilter;
import com.brilalix.mapengine.TourRecorder;

/**
 * A preference value change listener that updates the preference's summary
 * to reflect its new value.
 */
final class FilterPrefListener implements Preference.OnPreferenceChangeListener {
  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    // Convert the input to an array index.
    int arrayIndex = Integer.parseInt((String) newValue);
    // An index outside menu_filter throws here, before any filter is applied.
    preference.setSummary(GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_filter)[arrayIndex]);
    applyFilter(arrayIndex);
    return true;
  }

  /**
   * Gives the recorder the filter of entry arrayIndex of menu_filter; GPSMate applies the stored
   * entry at a start.
   */
  static void applyFilter(int arrayIndex) {
    // Indices 0 to 3 map to the Tight, Small, Wide and Large gap filters, and any other index
    // leaves the recorder's filter as it was.
    if (arrayIndex == 0) TourRecorder.setPointFilter(new TightGapTrackFilter());
    else if (arrayIndex == 1) TourRecorder.setPointFilter(new SmallGapTrackFilter());
    else if (arrayIndex == 2) TourRecorder.setPointFilter(new WideGapTrackFilter());
    else if (arrayIndex == 3) TourRecorder.setPointFilter(new LargeGapTrackFilter());      
  }
}
