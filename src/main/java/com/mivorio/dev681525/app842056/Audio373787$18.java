/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * Shoutcast text cleared to empty strings.
 */
package com.mivorio.dev681525.app842056;

final class Audio373787$18 implements Runnable {
   
   final Audio373787 activity;
   
   final AudioItem item;
   
   Audio373787$18(Audio373787 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void run() {
      activity.removeDialog(3);
      Audio373787.access$5300(activity);
      // This call runs before the fields are filled, not after them as in the metadata callback.
      Audio373787.access$5500(activity);
      activity.trackTitle = item.title;
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
      activity.trackShoutcast = "";
      activity.trackDescription = item.description;
      Audio373787.access$5100(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
