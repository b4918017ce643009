/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373804$19 implements Runnable {
	final Audio373804 activity;
	
	Audio373804$19(Audio373804 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
