/*
 * Stores a new folder name as the current folder and shows the base and current paths, separated
 * by a space, as the summary.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

final class FolderPrefListener implements Preference.OnPreferenceChangeListener {
  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    // Convert the input to a string.
    AppSettings.folderPaths[1] = (String) newValue;
    preference.setSummary(AppSettings.folderPaths[0] + " " + AppSettings.folderPaths[1]);
    return true;
  }
}
