/*
 * One-shot task: the result of File.delete on the first path is handed to the callback.
 */
package com.cyrevik.ahmed_alhajiri;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the given path off the main thread, then reports on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; the result is false when the file was absent or could not be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
