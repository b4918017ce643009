/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast with
 * long duration (1).
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373739$19
	implements Runnable
{

	final Audio373739 audio;

	Audio373739$19(Audio373739 activity)
	{
		audio = activity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
