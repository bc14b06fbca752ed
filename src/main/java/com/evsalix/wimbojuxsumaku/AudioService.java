/*
 * Keeps the last playlist reported; the field is volatile, so a write from a service thread is
 * seen by other threads, and the last call wins.
 */
package com.evsalix.wimbojuxsumaku;

/**
 * Playback is not part of this code: these are only the hooks the playlist manager calls, and
 * they keep the playlist they were last told about.
 */
class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(final Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
