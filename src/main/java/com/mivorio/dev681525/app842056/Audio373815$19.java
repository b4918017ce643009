package com.mivorio.dev681525.app842056;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev681525.app842056:
//            Audio373815

final class Audio373815$19
    implements Runnable
{

    Audio373815$19(Audio373815 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio373815 outer;
}
