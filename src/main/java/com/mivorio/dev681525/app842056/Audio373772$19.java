/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using audio as the context.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373772$19 implements Runnable {

	final Audio373772 audio;
	
	Audio373772$19(Audio373772 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
