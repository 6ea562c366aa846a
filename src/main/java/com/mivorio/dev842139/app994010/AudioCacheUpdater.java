/*
 * Records one finished download in a cache map file and saves it. The map comes from
 * AudioCacheService when one is registered under the file name. Otherwise it is read from the
 * file, or a new empty map is made when the file is absent. The key gets the downloaded file's
 * name, the downloaded flag and DOWNLOADED state, and the whole map is written back. A broadcast
 * ending in SAVED or ERROR is always sent for a non-null intent.
 */
package com.mivorio.dev842139.app994010;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map file AUDIO_CACHE_FILENAME (one
 * that is not current) and saves it, in the foreground. Broadcasts SAVED or ERROR echoing the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(0x5a7f, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without broadcasting.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.PATH");
        String result = "ERROR";
        // A missing file name, key or path skips the update and reports ERROR.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A map read from the file, or created new, has no listeners, so the setState
                    // below notifies no one.
                    map = file.exists() ? AudioCacheMap.read(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Only the last path segment is kept. Example: a path ending in
                // "audio_cache/ab.mp3" stores "ab.mp3", which getItemPath resolves against the
                // cache directory.
                map.setItemPath(key, new File(path).getName());
                map.setItemDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The whole map is rewritten, not just this entry.
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent done = new Intent("com.mivorio.dev842139.app994010.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so KEY, PATH and the autoplay extras come back on
        // both SAVED and ERROR.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
