/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of
 * track details.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373827$19 implements Runnable {
    final Audio373827 audio;

    Audio373827$19(final Audio373827 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
