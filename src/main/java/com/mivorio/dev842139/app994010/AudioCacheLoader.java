/*
 * Loads one saved cache map on the service's worker thread and reports the outcome through a local
 * broadcast. The file name comes from the FILENAME extra. A map that parses is registered with
 * AudioCacheService before the broadcast is sent, so receivers of LOADED can fetch it by that
 * name.
 */
package com.mivorio.dev842139.app994010;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files dir, registers the map under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without broadcasting, so nothing is reported for it.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
        // The default covers a null or empty name and a missing file alike, so none of these is
        // reported as ERROR.
        String result = "FILE_NOT_FOUND";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                try {
                    AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
                    result = "LOADED";
                } catch (IOException e) {
                    // read wraps JSON and unknown-state errors in IOException, so a malformed file
                    // is reported as ERROR, as a failed read is.
                    result = "ERROR";
                }
            }
        }
        // The action ends with the result, for example "...AudioCacheLoader.broadcast.LOADED".
        Intent done = new Intent("com.mivorio.dev842139.app994010.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev842139.app994010.extra.FILENAME", filename);
        // The request's MERGE_AND_DELETE flag is passed back unchanged, defaulting to false when
        // absent.
        done.putExtra("com.mivorio.dev842139.app994010.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev842139.app994010.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
