/*
 * Forwards a downloaded track info for one item back to the activity, and keeps the HTML returned
 * with certain errors.
 */
package com.mivorio.dev681525.app842056;

final class Audio373787$16 implements ShoutcastInfoTask.DownloadListener {
   
   final Audio373787 activity;
   
   final AudioItem item;
   
   Audio373787$16(Audio373787 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      Audio373787.access$3300(activity, item, trackInfo);
   }
   
   @Override
   public final void onError(String html, int error) {
      // Only codes -3 and -1 store the HTML on the activity; other errors are dropped.
      if(error == -3 || error == -1) {
         activity.lastBadHtml = html;
      }
   }
}
