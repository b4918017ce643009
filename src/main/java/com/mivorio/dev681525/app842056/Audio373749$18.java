/*
 * Shows dialog 2 for one item with only its title and description, leaving every other track info
 * field empty. It matches the null-metadata path of the metadata callback, but calls
 * resetTrackInfoState before the fields are set.
 */
package com.mivorio.dev681525.app842056;

final class Audio373749$18
  implements Runnable
{
  final Audio373749 activity;
  final AudioItem item;

  Audio373749$18(Audio373749 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio373749.clearTrackInfo(this.activity);
    Audio373749.resetTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio373749.updateTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
