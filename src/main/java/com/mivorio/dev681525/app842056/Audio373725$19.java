/*
 * Runnable that removes the owning screen's dialog and tells the user with a long toast that track
 * info could not be fetched.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373725$19 implements Runnable {
    final Audio373725 outer;

    Audio373725$19(Audio373725 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
