package com.mivorio.dev681525.app842056;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Playback preferences kept in the default shared preferences.
 */
public final class PodcastPreferences {
	static final String PLAYER_TYPE_KEY = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none (or an unknown name) is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String name = prefs.getString(PLAYER_TYPE_KEY, null);
		if (name != null) {
			for (PlayerType type : PlayerType.values()) {
				if (type.name().equals(name)) {
					return type;
				}
			}
		}
		return PlayerType.STREAM;
	}
}
