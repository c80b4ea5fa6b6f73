/*
 * Tour settings screen, loaded from R.xml.preferencestour. It shows the stored choices for the
 * new-tour color, planned-tour color and filter as summaries and attaches a listener to each. Both
 * color settings read R.array.menu_col but get different listeners, MenuColorPrefListener and
 * MenuColorAltPrefListener. Location follows the shared flag: Back keeps it running, onPause
 * resets the flag to AppSettings.recording, and onResume starts location when autoCenter is set.
 */
package com.brilalix.gpsmates;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.brilalix.locmate.R;

public class PreferencesTour extends PreferenceActivity
{
@Override
protected void onCreate(Bundle icicle)
{
	super.onCreate(icicle);
	setTitle(R.string.preftour_title);
	addPreferencesFromResource(R.xml.preferencestour);

	final Preference newTourPref = findPreference("pref_col_newtour");
	// Each stored value is a string index defaulting to "0"; a stored "3" shows the fourth entry
	// of R.array.menu_col.
	final int newTourIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_col_newtour","0"));
	String[] prefs4 = GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_col);
	newTourPref.setSummary(prefs4[newTourIndex]);   
	newTourPref.setOnPreferenceChangeListener(new MenuColorPrefListener());

	final Preference planTourPref = findPreference("pref_col_plantour");
	final int planTourIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_col_plantour","0"));
	String[] prefs5 = GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_col);
	planTourPref.setSummary(prefs5[planTourIndex]);   
	planTourPref.setOnPreferenceChangeListener(new MenuColorAltPrefListener());

	final Preference filterPref = findPreference("pref_filter");
	// The filter uses its own array, R.array.menu_filter, indexed the same way.
	final int filterIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_filter","0"));
	String[] prefs6 = GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.menu_filter);
	filterPref.setSummary(prefs6[filterIndex]);   
	filterPref.setOnPreferenceChangeListener(new FilterPrefListener());
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) 
{
	// Back sets keepLocationOnPause to 1 so onPause keeps location running.
	if ((event.getAction()==KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_BACK))
	{
		AppSettings.keepLocationOnPause = 1;
	}
	super.onKeyDown(keyCode,event);
	return false;
}

@Override
protected void onPause()
{
	super.onPause();
	// Location stops only when the pause came without keepLocationOnPause 1.
	if(AppSettings.keepLocationOnPause==0)
    {
	    GPSMate.instance.stopLocation();
    }
	// Because the flag is reset to AppSettings.recording, while that value is nonzero the next
	// pause also keeps location running, even without Back.
	AppSettings.keepLocationOnPause = AppSettings.recording;
}

@Override
protected void onResume()
{
	super.onResume();
	if(AppSettings.autoCenter)
    {
        GPSMate.instance.startLocation();
    }
}

}
