/*
 * Runs a MediaMetadataRetriever over an asset's descriptor, hands the tags from readTags to the
 * callback, and always releases the retriever and closes the descriptor.
 */
package com.mivorio.dev842139.app994010;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's tags from its file descriptor, which it closes. */
final class AssetMetadataTask extends MetadataTask {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The first parameter must be an AssetFileDescriptor; any other type fails the cast before
        // the try block.
        AssetFileDescriptor file = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this asset's bytes within the
            // descriptor's file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be read has no tags.
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on success and on failure, so the retriever is released and
            // the descriptor closed on both paths.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // On a read failure result is null, so the callback must accept a null TrackInfo.
        callback.onTrackInfo((TrackInfo) result);
    }
}
