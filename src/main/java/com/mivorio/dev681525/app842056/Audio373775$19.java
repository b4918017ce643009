package com.mivorio.dev681525.app842056;

import android.widget.Toast;

// Dismisses the wait dialog and tells the user the track info could not be fetched.
final class Audio373775$19 implements Runnable {
    final Audio373775 outer;

    Audio373775$19(Audio373775 audio) {
        super();
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. showingTrackInfo and the stored track fields stay as they
        // were.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
