/*
 * Shared base for the track-info tasks. A subclass opens a MediaMetadataRetriever on its source
 * and calls readTags to collect the title, artist, album, genre and year. It then calls release
 * once it is done. readTags turns a source with no tags at all into null, so the listener handles
 * "nothing found" as a single case.
 */
package com.mivorio.dev842139.app994010;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The track-info task that both audio screens keep in a field and cancel. Its parameter is a
 * String uri or an AssetFileDescriptor. The listener is called on the UI thread, and a cancelled
 * task calls none.
 */
abstract class MetadataTask extends AsyncTask<Object, Void, Object> {

    /** @return the tags of the retriever's data source, or null when it holds none */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The result is null only when all five tags are null or empty; a single tag, such as just
        // a year, still gives a TrackInfo.
        if (TextUtils.isEmpty(info.title) && TextUtils.isEmpty(info.artist) && TextUtils.isEmpty(info.album)
                && TextUtils.isEmpty(info.genre) && TextUtils.isEmpty(info.year)) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failure while releasing is logged and swallowed, so it never replaces the task's
        // result.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
