/*
 * Reports a track info failure: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373749$19
  implements Runnable
{
  final Audio373749 activity;

  Audio373749$19(Audio373749 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 before showing the error.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
