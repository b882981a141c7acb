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
		final String fileName = new File(path).getName();
		if (success) {
			service.broadcastDeleted(fileName, path);
		} else {
			service.broadcastErrorMessage(fileName, service.getString(R.string.unable_to_delete_file, path));
		}
	}

}
