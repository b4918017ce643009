package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373804$19 implements Runnable {
	final Audio373804 this$0;
	
	Audio373804$19(Audio373804 audio) {
		super();
		this.this$0 = audio;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The activity is the Toast's context, and the message shows after dialog 3 is removed.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
