package com.brilalix.gpsmates;

import android.media.MediaPlayer;
import android.os.Environment;

/**
 * Loads bell.mp3 from external storage and notifies GPSMate.instance when prepared. Failures are
 * ignored.
 */
final class BellSoundRunnable implements Runnable {

	@Override
	public final void run() {
		try {

			final MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(Environment.getExternalStorageDirectory()
					+ "/GPS-Mate/Sound/bell.mp3");
			mp.setOnPreparedListener(GPSMate.instance);
			mp.prepare();
		} catch (Exception e) {

		}

	}
}
