/*
 * Callback that fills the Audio373772 track-info fields for the captured item, after removing
 * dialog 3 and clearing the old info. Artist, album and year come from the metadata, or become
 * empty strings when it is null, and the shoutcast field is always emptied. Progress refreshing is
 * cancelled before dialog 2 is shown.
 */
package com.mivorio.dev681525.app842056;

final class Audio373772$17 implements TrackInfoCallback {

	final Audio373772 audio;
	final AudioItem item;
	Audio373772$17(Audio373772 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.cancelRefreshProgress();
        audio.showDialog(2);
	}

}
