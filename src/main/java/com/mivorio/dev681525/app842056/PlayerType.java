package com.mivorio.dev681525.app842056;

/**
 * How the player plays a track.
 */
public enum PlayerType {
	STREAM
}
