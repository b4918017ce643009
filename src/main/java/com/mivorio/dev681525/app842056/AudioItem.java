package com.mivorio.dev681525.app842056;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an entry of the screen's track arrays, or of an expanded M3U list.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where the track comes from, parsed from a track_types entry.
	 */
	public enum Type {
		/** A file under assets/<folder>/. */
		ASSET("asset"),
		/** An audio file at a URL; downloadable. */
		REMOTE("remote"),
		/** A live stream at a URL. */
		LIVE("live"),
		/** A remote M3U list, replaced by its entries when the playlist is expanded. */
		PLAYLIST("playlist");

		final String key;

		Type(String key) {
			this.key = key;
		}

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/**
		 * Parses a track_types entry ("asset", "remote", "live" or "playlist"); anything else is
		 * an asset.
		 */
		public static Type parse(String value) {
			for (Type type : values()) {
				if (type.key.equals(value)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

	/** Asset name relative to the playlist folder, or URL. Also the cache key. */
	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = (type != null) ? type : Type.ASSET;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote audio file, which the cache can download. */
	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	/** The uri is a URL rather than an asset name. */
	public boolean isRemote() {
		return (type == Type.REMOTE) || (type == Type.LIVE);
	}

	/**
	 * Same track: the same object, or the same uri. False for null.
	 */
	public boolean isSameAs(AudioItem other) {
		return (other != null) && ((other == this) || ((uri != null) && uri.equals(other.uri)));
	}

	/**
	 * Same object (both may be null).
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b;
	}

	/**
	 * The "no item" sentinel; it is the same as no real item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
