package com.brilalix.gpsmates;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brilalix.locmate.R;

import java.util.Vector;

/**
 * Lists third-party and GPS-Mate download links, which MapListDownloader fills in the background.
 */
public class ThirdParties extends ListActivity {
	public Handler handler = new ThirdPartiesRefreshHandler(this);
	public static Vector thirdPartyLinks;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 11 is passed up and also closes this screen, so a close in a child closes the
		// whole chain.
		if (resultCode == 11) {
			this.setResult(11);
			finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The static list is reused and emptied, so only links from this download are shown.
		if (thirdPartyLinks == null)
			thirdPartyLinks = new Vector();
		else
			thirdPartyLinks.removeAllElements();

		// The progress dialog is shown before the download thread starts.
		showDialog(1);
		new Thread(new MapListDownloader(this)).start();

		setListAdapter(new ThirdPartiesAdapter(this));
		setContentView(R.layout.custom_list_activity_view);
		setTitle(R.string.menu_thirdparty);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Downloading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnKeyListener(new BackKeyListener());
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// keepLocationOnPause 1 keeps onPause from stopping location updates when leaving with Back.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
			AppSettings.keepLocationOnPause = 1;
		super.onKeyDown(keyCode, event);
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Same as Back: keepLocationOnPause 1 keeps location updates running while this screen pauses.
		AppSettings.keepLocationOnPause = 1;
		IconLink data = (IconLink) thirdPartyLinks.get(position);

		try {
			String url = data.url;
			// A URL that starts with a quote loses its first and last character.
			if (url.startsWith("\""))
				url = url.substring(1, url.length() - 1);
			// check if this an GPS-Mate download or a third party location
			if (data.order != 0) {
				// show a modal dialog
				showDialog(1);
				// download and install the tour
				new Thread(new MapDownloadTask(this, url)).start();
			} else {
				// call the installed browser
				Intent i = new Intent().setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				this.startActivity(i);
			}
		} catch (Exception e) {

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only keepLocationOnPause 0 stops updates. It is then reset to AppSettings.recording for the next pause.
		if (AppSettings.keepLocationOnPause == 0)
			GPSMate.instance.stopLocation();
		AppSettings.keepLocationOnPause = AppSettings.recording;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (AppSettings.autoCenter) {
			GPSMate.instance.startLocation();
		}
	}

}
