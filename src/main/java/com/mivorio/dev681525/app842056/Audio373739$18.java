/*
 * Runnable that removes dialog 3 and opens dialog 2 showing only the item's title and URL, with
 * artist, album, year and comment cleared.
 */
package com.mivorio.dev681525.app842056;

final class Audio373739$18
	implements Runnable
{
	final Audio373739 audio;
	final AudioItem item;

	Audio373739$18(Audio373739 activity, AudioItem item)
	{
		audio = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio373739.access$5300(audio);
		Audio373739.access$5500(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio373739.access$5100(audio);
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
