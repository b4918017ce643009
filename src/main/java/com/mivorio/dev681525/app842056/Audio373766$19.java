/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373766$19 implements Runnable {

    final Audio373766 activity;

    Audio373766$19(final Audio373766 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
