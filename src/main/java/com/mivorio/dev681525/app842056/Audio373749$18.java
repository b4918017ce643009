package com.mivorio.dev681525.app842056;

final class Audio373749$18
  implements Runnable
{
  final Audio373749 this$0;
  final AudioItem val$item;

  Audio373749$18(Audio373749 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Same display as the callback path but with no metadata. Only the title and description come
    // from the item.
    this.this$0.removeDialog(3);
    Audio373749.clearTrackInfo(this.this$0);
    Audio373749.resetTrackInfoState(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio373749.updateTrackInfoText(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
