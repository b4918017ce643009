package com.mivorio.dev681525.app842056;

final class Audio373787$18 implements Runnable {
   
   final Audio373787 this$0;
   
   final AudioItem item;
   
   Audio373787$18(Audio373787 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.item = item;
   }
   
   @Override
   public final void run() {
      this$0.removeDialog(3);
      Audio373787.access$5300(this$0);
      Audio373787.access$5500(this$0);
      // Same display as the metadata callback, but with no metadata. Only title and description
      // come from the item, and the rest are cleared.
      this$0.trackTitle = item.title;
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
      this$0.trackShoutcast = "";
      this$0.trackDescription = item.description;
      Audio373787.access$5100(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
