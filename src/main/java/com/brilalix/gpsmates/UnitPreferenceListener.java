/*
 * Shows the chosen unit as the preference summary by using the new value, a decimal index string,
 * to pick a label from pref_unit.
 */
package com.brilalix.gpsmates;

import android.preference.Preference;

import com.brilalix.locmate.R;

final class UnitPreferenceListener implements Preference.OnPreferenceChangeListener {
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		int value = Integer.parseInt((String)newValue);
		preference.setSummary(GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.pref_unit)[value]);
		return true;
	}
}
