/*
 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373718$19 implements Runnable {
	final Audio373718 outer;

	Audio373718$19(final Audio373718 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
