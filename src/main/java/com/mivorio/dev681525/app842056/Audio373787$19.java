package com.mivorio.dev681525.app842056;

import android.widget.Toast;

final class Audio373787$19 implements Runnable {
   
   final Audio373787 this$0;
   
   Audio373787$19(Audio373787 this$0) {
      this.this$0 = this$0;
   }
   
   @Override
   public final void run() {
      this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
