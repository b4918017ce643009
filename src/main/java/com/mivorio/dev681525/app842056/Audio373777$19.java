package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class  Audio373777$19
    implements Runnable {
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Removes dialog 3 and shows a toast; no track info fields change.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio373777 this$0;

    Audio373777$19(Audio373777 audio373777) {
        super();
        this$0 = audio373777;
    }
}
