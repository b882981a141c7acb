/*
 * Runs File.delete over the paths passed to execute and reduces the results to one boolean.
 */
package com.solretia.songs.bryou;

import android.os.AsyncTask;

import java.io.File;

// Deletes the files at the given paths and hands the result to the callback on the main thread
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}

}
