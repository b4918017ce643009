/*
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373787$19 implements Runnable {
   
   final Audio373787 activity;
   
   Audio373787$19(Audio373787 activity) {
      this.activity = activity;
   }
   
   @Override
   public final void run() {
      activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }
}
