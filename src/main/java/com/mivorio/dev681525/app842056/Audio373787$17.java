package com.mivorio.dev681525.app842056;

final class Audio373787$17 implements TrackInfoCallback {
   
   final Audio373787 this$0;
   
   final AudioItem item;
   
   Audio373787$17(Audio373787 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfoReceived(TrackMetadata trackMetadata) {
      this$0.removeDialog(3);
      Audio373787.access$5300(this$0);
      this$0.trackTitle = item.title;
      // With no metadata, artist, album and year are cleared so values from the previous track
      // never show. The shoutcast field is always cleared.
      if(trackMetadata != null) {
         this$0.trackArtist = trackMetadata.artist;
         this$0.trackAlbum = trackMetadata.album;
         this$0.trackYear = trackMetadata.year;
      } else {
         this$0.trackArtist = "";
         this$0.trackAlbum = "";
         this$0.trackYear = "";
      }
      this$0.trackShoutcast = "";
      this$0.trackDescription = item.description;
      Audio373787.access$5100(this$0);
      // Set before showDialog(2) is called.
      this$0.showingTrackInfo = true;
      Audio373787.access$5500(this$0);
      this$0.showDialog(2);
   }
}
