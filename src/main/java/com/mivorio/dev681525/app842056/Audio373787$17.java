/*
 * Fills the activity's track fields from fetched metadata for one item, then shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev681525.app842056;

final class Audio373787$17 implements TrackInfoCallback {
   
   final Audio373787 activity;
   
   final AudioItem item;
   
   Audio373787$17(Audio373787 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackMetadata trackMetadata) {
      activity.removeDialog(3);
      Audio373787.access$5300(activity);
      // Title and description always come from the item, whatever the metadata holds.
      activity.trackTitle = item.title;
      // Without metadata, artist, album and year become empty strings rather than keeping values
      // from a previous track.
      if(trackMetadata != null) {
         activity.trackArtist = trackMetadata.artist;
         activity.trackAlbum = trackMetadata.album;
         activity.trackYear = trackMetadata.year;
      } else {
         activity.trackArtist = "";
         activity.trackAlbum = "";
         activity.trackYear = "";
      }
      activity.trackShoutcast = "";
      activity.trackDescription = item.description;
      Audio373787.access$5100(activity);
      activity.showingTrackInfo = true;
      Audio373787.access$5500(activity);
      activity.showDialog(2);
   }
}
