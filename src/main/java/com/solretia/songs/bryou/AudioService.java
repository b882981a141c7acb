/*
 * Holds the latest playlist handed over by either callback. The field is volatile, so a read on
 * another thread sees the last write.
 */
package com.solretia.songs.bryou;

/**
 * The player's side of the playlist manager. Nothing in this part of the app plays audio, so this
 * stand-in only keeps the playlist that it is told of.
 */
final class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

}
