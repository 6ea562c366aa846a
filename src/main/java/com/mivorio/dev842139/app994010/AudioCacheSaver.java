/*
 * Saves the cache map that AudioCacheService has registered under the FILENAME extra to the file
 * of the same name. It runs as a foreground service while the intent is handled. The result is
 * reported as a local broadcast whose action ends in SAVED or ERROR and carries the file name.
 */
package com.mivorio.dev842139.app994010;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files dir, in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground when it is created, before any intent is handled. Its
        // id differs from AudioCacheUpdater's.
        startForeground(0x5a7e, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent == null ? null : intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The default is ERROR, so when no map is registered the broadcast reports ERROR and
        // nothing is written.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        // The action ends with the result, for example "...AudioCacheSaver.broadcast.SAVED".
        Intent done = new Intent("com.mivorio.dev842139.app994010.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev842139.app994010.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
