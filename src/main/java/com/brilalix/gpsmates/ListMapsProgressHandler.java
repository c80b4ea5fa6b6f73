/*
 * Relays import progress from messages to the ListMaps activity's progress dialog.
 */
package com.brilalix.gpsmates;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

final class ListMapsProgressHandler extends Handler {
	ListMapsProgressHandler(ListMaps activityRef) {
		super();
		mActivityRef = activityRef;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// An arg1 above 100 marks the end: for example, 101 dismisses the dialog and refreshes the
		// list, while 0 to 100 only moves the bar.
		if (msg.arg1 > 100) {
			mActivityRef.importDialog.dismiss();

			BaseAdapter adapter = (BaseAdapter) ListMaps.instance
					.getListAdapter();
			adapter.notifyDataSetChanged();
		} else {
			mActivityRef.importDialog.setProgress(msg.arg1);
		}
	}

	private ListMaps mActivityRef = null;
}
