/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373769$19 implements Runnable
	{
		final Audio373769 audio;

		Audio373769$19(Audio373769 activity)
		{
		audio = activity;
		}

@Override
public final void run()
		{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
