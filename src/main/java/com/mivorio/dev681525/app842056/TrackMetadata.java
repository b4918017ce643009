package com.mivorio.dev681525.app842056;

/**
 * Tags read from an audio file (ID3v2 text frames, else ID3v1). Any field may be null.
 */
public class TrackMetadata {
	public String artist;
	public String album;
	public String year;
	public String genre;

	public TrackMetadata(String artist, String album, String year, String genre) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}
}
