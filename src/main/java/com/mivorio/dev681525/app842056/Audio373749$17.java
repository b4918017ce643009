package com.mivorio.dev681525.app842056;

final class Audio373749$17
  implements TrackInfoCallback
{
  final Audio373749 this$0;
  final AudioItem val$item;

  Audio373749$17(Audio373749 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio373749.clearTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      // With no metadata these are set to empty strings, so no values remain from an earlier
      // track.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio373749.updateTrackInfoText(this.this$0);
    this.this$0.showingTrackInfo = true;
    // Here the state is reset after the text is updated; in the Runnable variant it is reset
    // before.
    Audio373749.resetTrackInfoState(this.this$0);
    this.this$0.showDialog(2);
  }
}
