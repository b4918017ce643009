/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373763$19 implements Runnable {
    final Audio373763 activity;

    Audio373763$19(Audio373763 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
