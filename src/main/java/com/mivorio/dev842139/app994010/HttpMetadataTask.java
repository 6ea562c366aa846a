/*
 * Reads the tags of a track at a remote uri off the UI thread and passes them to a callback.
 * doInBackground opens a MediaMetadataRetriever on the String in params[0], reads the tags through
 * the shared readTags, and releases the retriever on every path. onPostExecute then hands the
 * result, which may be null, to the callback on the UI thread.
 */
package com.mivorio.dev842139.app994010;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags from its uri. */
final class HttpMetadataTask extends MetadataTask {
    private final TrackInfoCallback callback;

    HttpMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be reached or read has no tags.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because doInBackground returns only a TrackInfo or null.
        callback.onTrackInfo((TrackInfo) result);
    }
}
