package com.mivorio.dev681525.app842056;

import android.content.Context;

/**
 * Playback preferences. Nothing in the app sets a player type, so it is always STREAM.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
