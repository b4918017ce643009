/*
 * Fills the activity's track info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description come from the item. Artist, album and year come from the metadata, or are
 * empty strings when it is null. The Shoutcast field is always cleared, and resetTrackInfoState
 * runs after showingTrackInfo is set.
 */
package com.mivorio.dev681525.app842056;

final class Audio373749$17
  implements TrackInfoCallback
{
  final Audio373749 activity;
  final AudioItem item;

  Audio373749$17(Audio373749 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    Audio373749.clearTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata still shows the dialog, with only the item's own fields filled in.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio373749.updateTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    Audio373749.resetTrackInfoState(this.activity);
    this.activity.showDialog(2);
  }
}
