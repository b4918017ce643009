/*
 * Runnable for the failure path: it removes dialog 3, then shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class  Audio373777$19
    implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio373777 activity;

    Audio373777$19(Audio373777 activity) {
        super();
        this.activity = activity;
    }
}
