/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373821$19
    implements Runnable
{

    final Audio373821 audio;

    Audio373821$19(Audio373821 activity)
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
