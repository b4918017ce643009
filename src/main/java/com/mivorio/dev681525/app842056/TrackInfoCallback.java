package com.mivorio.dev681525.app842056;

/** Receives the tags read from a track's file on the main thread; null when it has none. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
