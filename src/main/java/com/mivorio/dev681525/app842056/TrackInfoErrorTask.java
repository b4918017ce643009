/*
 * Runnable that removes dialog 3 and shows the unable-to-get-track-info message as a toast; a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio373812 audio;
	
	TrackInfoErrorTask(Audio373812 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
