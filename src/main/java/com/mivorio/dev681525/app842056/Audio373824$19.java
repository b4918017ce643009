/*
 * Closes dialog 3 of the given activity and uses a long toast to tell the user that track info
 * could not be fetched.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373824$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio373824$19(Audio373824 activity)
    {
        this.activity = activity;
    }

    final Audio373824 activity;
}
