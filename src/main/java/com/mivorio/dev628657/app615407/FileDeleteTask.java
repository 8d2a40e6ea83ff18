/*
 * An AsyncTask that deletes each given path on a worker thread and hands one combined result to
 * the callback on the main thread; with no paths the result is true.
 */
package com.mivorio.dev628657.app615407;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file paths in the background and reports on the main thread whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        /**
         * Called once on the main thread; result is true when every file was deleted.
         */
        public void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done when it was deleted or is already missing; &= keeps the loop
            // going after a failure, so every path is still tried.
            result &= file.delete() || !file.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
