package com.mivorio.dev681525.app842056;

/**
 * Status of a Shoutcast v1 stream, from its /7.html line
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the stream is online. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	/**
	 * The song now playing; "" rather than null.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * The one "no information" instance, compared by reference.
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}
}
