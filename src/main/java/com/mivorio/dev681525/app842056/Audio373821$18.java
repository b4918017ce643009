/*
 * Runnable that shows an item's track info without fetched metadata: the same steps as
 * Audio373821$17 with null metadata, with title and description taken from the item and every
 * other field left empty, then dialog 2 is shown.
 */
package com.mivorio.dev681525.app842056;

final class Audio373821$18
    implements Runnable
{

    final Audio373821 audio;
    final AudioItem item;

    Audio373821$18(Audio373821 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio373821.dismissLoading(audio);
        Audio373821.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio373821.updateTrackInfoViews(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
