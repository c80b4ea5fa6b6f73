package com.brilalix.gpsmates;

import android.media.MediaPlayer;
import android.os.Environment;

/**
 * Loads bell.mp3 from external storage and notifies GPSMate.instance when prepared. On a failure
 * the player is released and nothing else happens.
 */
final class BellSoundRunnable implements Runnable {

	@Override
	public final void run() {
		final MediaPlayer mp = new MediaPlayer();
		try {

			mp.setDataSource(Environment.getExternalStorageDirectory()
					+ "/GPS-Mate/Sound/bell.mp3");
			mp.setOnPreparedListener(GPSMate.instance);
			mp.prepare();
		} catch (Exception e) {
			mp.release();
		}

	}
}
