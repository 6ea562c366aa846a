/*
 * Deletes the given paths in the background and passes one combined success flag to an optional
 * callback.
 */
package com.mivorio.dev842139.app994010;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done when delete succeeds or the file no longer exists, so a
            // missing path succeeds; one failure makes the result false, but the loop still tries
            // the rest. No paths gives true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback simply skips the report.
        if (callback != null) {
            callback.onDeleteComplete(success);
        }
    }
}
