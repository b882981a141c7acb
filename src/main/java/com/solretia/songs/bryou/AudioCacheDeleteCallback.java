package com.solretia.songs.bryou;

import java.io.File;

// Callback for deleting a merged cache file
final class AudioCacheDeleteCallback implements FileDeleteTask.Callback {
	final AudioCacheService service;
	final String path;
	/**
	 * Keeps the service and the path of the file being deleted.
	 */
	AudioCacheDeleteCallback(AudioCacheService audioCacheService, String path) {
		service = audioCacheService;
		this.path = path;
	}

	@Override public final void onResult(boolean success) {
		// Reported as the service reports an evicted item's file
		service.deleteListener.onDelete(new File(path).getName(), path, success);
	}

}
