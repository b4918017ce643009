package com.mivorio.dev681525.app842056;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service. Only the state enum the model needs so far; the playback issue brings the
 * rest.
 */
public class AudioService extends Service {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
