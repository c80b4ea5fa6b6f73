/*
 * Copies a changed checkbox preference's new value into the shared AppSettings.autoCenter flag and
 * accepts the change.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

final class BooleanPreferenceListener implements
		Preference.OnPreferenceChangeListener {
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		AppSettings.autoCenter = (Boolean)newValue;
		return true;
	}
}
