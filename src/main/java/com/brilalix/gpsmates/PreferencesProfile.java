/*
 * Profile settings screen. It loads R.xml.preferencesprofile, shows the stored unit choice as the
 * unit summary and attaches UnitPrefListener. Back sets keepLocationOnPause to 1, and onPause
 * stops location only when the flag is still 0, then resets it to AppSettings.recording.
 */
package com.brilalix.gpsmates;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.brilalix.locmate.R;

public class PreferencesProfile extends PreferenceActivity
{
@Override
protected void onCreate(Bundle icicle)
{
	super.onCreate(icicle);
	setTitle(R.string.prefprof_title);
	addPreferencesFromResource(R.xml.preferencesprofile);
	
	final Preference unitPref = findPreference("pref_unit");
	// The unit is stored as a string index, "0" by default, so a stored "1" shows the second entry
	// of R.array.pref_unit.
	final int unitIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_unit","0"));
	String[] prefs = GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.pref_unit);
	unitPref.setSummary(prefs[unitIndex]);   
	unitPref.setOnPreferenceChangeListener(new UnitPrefListener());
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) 
{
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
	// Location stops only when no keepLocationOnPause 1 preceded the pause.
	if(AppSettings.keepLocationOnPause==0)
    {
	    GPSMate.instance.stopLocation();
    }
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
