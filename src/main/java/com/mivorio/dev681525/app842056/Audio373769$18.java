/*
 * Shows the track-info dialog for an item with only its title and description set and every other
 * field blank.
 */
package com.mivorio.dev681525.app842056;

final class Audio373769$18 implements Runnable
	{
		final Audio373769 audio;
		final AudioItem item;

		Audio373769$18(Audio373769 activity, AudioItem item)
		{
		this.audio = activity; this.item = item;
		}

@Override
public final void run()
		{
		this.audio.removeDialog(3);
		Audio373769.clearTrackInfo(this.audio);
		// Here the dialog is prepared before the fields are filled in, and the views are refreshed
		// afterwards.
		Audio373769.prepareTrackInfoDialog(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio373769.refreshTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		}
	}
