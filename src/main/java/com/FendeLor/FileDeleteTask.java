/*
 * Deletes one file off the main thread and passes whether File.delete succeeded back to the
 * listener on the main thread.
 */
package com.FendeLor;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() and hands the result to its listener on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. false means the file was not deleted, including when it did
		// not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}
