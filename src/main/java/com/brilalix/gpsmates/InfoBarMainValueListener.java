/*
 * Keeps the summary of the info bar main value preference in step with the choice by looking up
 * the pref_infobar_mainvalues entry named by the stored index.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.locmate.R;

final class InfoBarMainValueListener implements Preference.OnPreferenceChangeListener {
  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    // Convert the input to an array index.
    int arrayIndex = Integer.parseInt((String) newValue);
    preference.setSummary(GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.pref_infobar_mainvalues)[arrayIndex]);
    return true;
  }
}
