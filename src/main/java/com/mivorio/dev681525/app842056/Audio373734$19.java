/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373734$19 implements Runnable {
	final Audio373734 owner;

	Audio373734$19(Audio373734 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
