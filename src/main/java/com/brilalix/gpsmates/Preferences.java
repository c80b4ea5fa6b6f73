/*
 * Builds the main settings screen from R.xml.preferences and attaches a change listener to each
 * setting it reads. For each list setting, the stored choice is shown as its summary. The summary
 * is found by parsing the stored string as an index into the matching string array, using "0" when
 * nothing is stored. The name setting works differently: its title is the title string followed by
 * the stored name. Its location handling matches the other screens, except that onPause also stops
 * location whenever autoCenter is off.
 */
package com.brilalix.gpsmates;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.brilalix.locmate.R;

public class Preferences extends PreferenceActivity
{
@Override
protected void onCreate(Bundle icicle)
{
	super.onCreate(icicle);
	addPreferencesFromResource(R.xml.preferences);
	
	// pref_gps only gets a listener; its summary is left as the XML defines it.
	findPreference("pref_gps").setOnPreferenceChangeListener(new BooleanPreferenceListener());

	final Preference unitPref = findPreference("pref_unit");
	// The stored value is an index held as a string, so "2" shows the third entry of
	// R.array.pref_unit; a value that does not parse as an int, or falls outside the array, throws
	// here and onCreate fails.
	final int unitIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_unit","0"));
	String[] prefs = GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.pref_unit);
	unitPref.setSummary(prefs[unitIndex]);   
	unitPref.setOnPreferenceChangeListener(new UnitPreferenceListener());

	final Preference formatPref = findPreference("pref_format");
	final int formatIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_format","0"));
	String[] prefs2 = GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.pref_format);
	formatPref.setSummary(prefs2[formatIndex]);   
	formatPref.setOnPreferenceChangeListener(new FormatPreferenceListener());

	final Preference nameprefPref = findPreference("pref_myname");
	final String myname = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_myname","LocMate");
	// The stored name is appended directly after the title string, with no separator added here.
	String myPref = GPSMate.instance.getApplicationContext().getResources().getString(R.string.pref_title_myname)+myname;
	nameprefPref.setTitle(myPref);   
	nameprefPref.setOnPreferenceChangeListener(new MyNamePrefListener());
	
	final Preference folderPref = findPreference("pref_searchpath");
	// The summary joins the first two entries of AppSettings.folderPaths with a space, so that
	// array needs at least two entries.
	folderPref.setSummary(AppSettings.folderPaths[0]+" "+AppSettings.folderPaths[1]);   
	folderPref.setOnPreferenceChangeListener(new FolderPrefListener());

	final Preference infobarformatPref = findPreference("pref_infobarformat");
	final int infobarformatIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_infobarformat","0"));
	String[] prefs3 = GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.pref_infobar_formats);
	infobarformatPref.setSummary(prefs3[infobarformatIndex]);   
	infobarformatPref.setOnPreferenceChangeListener(new InfoBarFormatListener());

	final Preference infobarmainvaluePref = findPreference("pref_infobarmainvalue");
	final int infobarmainvalueIndex = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_infobarmainvalue","0"));
	String[] prefs4 = GPSMate.instance.getApplicationContext().getResources().getStringArray(R.array.pref_infobar_mainvalues);
	infobarmainvaluePref.setSummary(prefs4[infobarmainvalueIndex]);   
	infobarmainvaluePref.setOnPreferenceChangeListener(new InfoBarMainValueListener());
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) 
{
	// Back sets keepLocationOnPause to 1 so onPause can tell an in-app exit.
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
	// Unlike the sibling screens, location also stops here when autoCenter is off, even after
	// Back; onResume then does not restart it for the same reason.
	if(AppSettings.keepLocationOnPause==0||(!AppSettings.autoCenter))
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
