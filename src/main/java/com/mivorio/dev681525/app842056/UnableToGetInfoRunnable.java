/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    private final Audio373797 owner;

    UnableToGetInfoRunnable(Audio373797 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
