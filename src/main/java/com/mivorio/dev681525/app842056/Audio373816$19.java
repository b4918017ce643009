/*
 * Runnable that removes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373816$19 implements Runnable {
    final Audio373816 owner;

    Audio373816$19(Audio373816 activity)
    {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
