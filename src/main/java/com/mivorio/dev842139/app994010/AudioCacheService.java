/*
 * Keeps an in-memory audio cache map for the cache file currently selected by name, and hands the
 * slow work to other services through intents. FileDownloader fetches items, AudioCacheSaver and
 * AudioCacheLoader write and read whole maps, and AudioCacheUpdater marks items downloaded in a
 * cache file that is not the current one. Their results come back as local broadcasts to four
 * inner receivers registered in onCreate. These receivers update item states, the pending-download
 * set and the active-download counter, then re-broadcast under AudioCache actions. A static
 * registry lets maps be found by file name across service instances, and change and save
 * timestamps decide when the current map is written again. A foreground notification is held while
 * downloads run and is dropped, with a save, once the counter reaches zero.
 */
package com.mivorio.dev842139.app994010;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service (onBind hands out a ServiceBinder around this instance) and as a
 * started service driven by the actions handled in onStartCommand; the bound and started paths
 * share the same current map and receivers.
 */
public class AudioCacheService extends Service implements TrackListHolder {

    /**
     * Registry from cache file name to map; being static it outlives any one service instance, so
     * a map registered before onDestroy can be picked up again by switchCache. It is created
     * lazily by registerCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file the current map belongs to; empty until selectCache or switchCache sets it.
     * It is the fallback for SAVE_CACHE and LOAD_CACHE and is attached to each download so results
     * can be matched back.
     */
    private String currentFileName = "";
    /**
     * File name whose load waits until the running save ends; each saver outcome starts its
     * loader, and startLoader and the loader receiver clear it once that load is under way or
     * done.
     */
    private String pendingFileName = "";
    /**
     * File currently being saved; saveFile refuses another save of the same name while it is set,
     * and each saver result for that name resets it to empty.
     */
    private String savingFileName;
    /**
     * File currently being loaded; startLoader skips a repeat load of this name, and the loader
     * receiver resets it on LOADED, CANCELLED or a non-merge failure.
     */
    private String loadingFileName;
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Time the last save was requested; copied into lastSaveTime only when that save succeeds, so
     * the save counts as covering changes up to its request, not its completion.
     */
    private long saveRequestTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so none of the
     * broadcast helpers may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Keys handed to FileDownloader or reported as downloading; it is set back to null whenever
     * the last key is removed, and a key present here makes downloadItem return at once.
     */
    private Set<String> pendingDownloads;
    private NotificationManager mNotificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so progress updates edit the same
     * notification rather than building a new one.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Raised once per showForegroundNotification call and lowered by each finished, cancelled or
     * failed pending download, or by a download request that starts none. It is clamped at 0.
     * Reaching 0 triggers a save and removes the foreground notification.
     */
    private int activeDownloadCount;

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Turns the map's file-deletion callbacks into DELETED or ERROR broadcasts; it is handed to
     * every map this service creates or adopts, and onDestroy detaches it.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onFileDeleted(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                // The item key goes into the FILE extra while the message names the destination
                // path that could not be removed.
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /**
     * Each item state change stamps lastChangeTime, which makes hasChangedSinceSave true so the
     * next saveIfChanged writes the map. It then broadcasts STATUS_CHANGE with the state's enum
     * name and the key, and finally forwards to statusListener if one is set.
     */
    private TrackListHolder.StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app994010.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev842139.app994010.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Built during construction, before onCreate; it relies on cacheListener being declared above,
     * since field initializers run in text order and moving this line higher would pass a null
     * listener. The status listener is attached only in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Size passed to every map created here, both in the initializer and in onCreate and
     * switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Optional listener notified after each STATUS_CHANGE broadcast; when null, only the broadcast
     * is sent.
     */
    private StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Receivers are unregistered first so no late FileDownloader, saver, loader or updater result
     * reaches a map being torn down. A final save is then requested while currentCache is still
     * set, because saveFile does nothing once it is null. Last, the listeners are detached, since
     * the map may stay in the static registry and would otherwise call back into a destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.cacheListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions the "audio_cache" id
        // used by the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id must match the one passed to NotificationCompat.Builder in
            // getNotificationBuilder, or the download notification will not show on API 26 and
            // later.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // A fresh map replaces the shared EMPTY instance so the status listener attached next is
        // never set on that shared object.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered only if absent, and its in-progress file name is reset
        // alongside, so no save or load appears to be running when the service starts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app994010.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app994010.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app994010.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994010.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app994010.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994010.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app994010.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app994010.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994010.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app994010.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994010.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action; SET_ITEM is accepted but does nothing. START_NOT_STICKY
     * means the system will not recreate the service for these commands if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up, which runs onCreate and registers the receivers.
        if (action.equals("com.mivorio.dev842139.app994010.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.mivorio.dev842139.app994010.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
            // Example: an empty FILENAME extra with currentFileName "a" saves "a"; if both are
            // empty, saveFile receives an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app994010.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save happens even when nothing changed since the last
            // successful save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.mivorio.dev842139.app994010.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // LOAD_CACHE does not change currentFileName; the loaded map is applied only if its
            // name equals currentFileName when LOADED arrives.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev842139.app994010.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev842139.app994010.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app994010.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is passed on to FileDownloader, and the downloader
            // receiver sends it when DOWNLOADED comes back with AUTOPLAY set.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev842139.app994010.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    private boolean hasChangedSinceSave() {
        // Example: a change at 1000 and a successful save requested at 1200 gives false, while a
        // further change at 1300 makes it true again.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * The map is registered under the file name before the saver starts, so it can be found by
     * that name. A repeat save of the name already in progress is dropped. A save of a different
     * name replaces savingFileName, and the saver receiver then acts only on results for the newer
     * name.
     */
    private void saveFile(String filename) {
        if (filename != null && filename.length() > 0 && currentCache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, currentCache);
            intent.putExtra("com.mivorio.dev842139.app994010.extra.FILENAME", filename);
            savingFileName = filename;
            saveRequestTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService uses startForegroundService on API 26 and
            // later, so the saver is started as a foreground service there.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each call must be matched by one decrement on a finish, cancel, error or early exit; using
     * the same notification id makes repeated calls update one notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The channel id "audio_cache" matches the channel from onCreate. setOnlyAlertOnce keeps
     * frequent progress updates from alerting again, and setOngoing keeps the user from swiping
     * the notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (mNotificationBuilder == null) {
            mNotificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return mNotificationBuilder;
    }

    /**
     * A null map removes the entry and an empty or null name is ignored; these checks also keep
     * nulls out of ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when the name is absent.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Like the other item setters below, this forwards to the current map and does nothing once
     * onDestroy has cleared it.
     */
    public final void setItemSizeAndState(String key, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemSizeAndState(key, size, status);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setState(key, status);
        }
    }

    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setItemSize(key, size);
        }

    }

    public final void setItemDownloaded(String itemKey, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setItemDownloaded(itemKey, downloaded);
        }
    }

    /**
     * The notification is shown before the checks, so every path that starts no download takes it
     * back. The method returns true when the item is already pending, already cached with its file
     * present, or handed to FileDownloader, and false otherwise.
     */
    public final boolean downloadItem(String itemKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning here, before the counter is raised, keeps a second request for the same key
        // from counting twice.
        if (isDownloading(itemKey)) {
            return true;
        }
        // The text is cleared so the file name from an earlier download's progress is not shown on
        // the new notification.
        Notification notification = getNotificationBuilder().setContentText("").build();

        showForegroundNotification(notification);
        if (currentCache != null && itemKey != null && itemKey.length() > 0) {
            // overwrite skips this reuse check; an item marked downloaded whose file has vanished
            // falls through to a fresh download.
            if (!overwrite && currentCache.isItemDownloaded(itemKey)) {
                String path = currentCache.getItemPath(itemKey);
                File localFile = new File(path);

                if (!localFile.exists()) {
                    // file doesn't exist, need to download
                } else {
                    // file exists
                    currentCache.setState(itemKey, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(itemKey, path);
                    // Nothing is downloaded, so the notification shown above is taken back.
                    activeDownloadCount--;
                    // When the last active download goes, pending changes are saved and
                    // stopForeground(true) removes the notification as well as the foreground
                    // state.
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (CachePolicy.isCacheAvailable()) {
                // The QUEUED state is what lets cancelDownload cancel the item before
                // FileDownloader reports DOWNLOADING.
                currentCache.setState(itemKey, CacheItem.CacheState.QUEUED);
                File dir = new File(currentCache.getCacheDirectory());
                // Creates the cache directory and any parents so the generated path has somewhere
                // to be written; it returns false when the directory already exists.
                dir.mkdirs();
                // The new path is stored in the map and read back for TO_PATH, so the intent
                // carries exactly what the map holds.
                String path = currentCache.generateFileNameForItem(itemKey);
                currentCache.setItemPath(itemKey, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", itemKey);
                intent.putExtra("com.mivorio.dev842139.app994010.extra.TO_PATH", currentCache.getItemPath(itemKey));
                intent.putExtra("com.mivorio.dev842139.app994010.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY", autoplay);
                // The download is tagged with the current cache file name; the downloader receiver
                // compares it with currentFileName to tell whether the result belongs to the
                // current map.
                intent.putExtra("com.mivorio.dev842139.app994010.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev842139.app994010.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is sent as false whatever the overwrite argument was; that argument
                // only controls the reuse check above.
                intent.putExtra("com.mivorio.dev842139.app994010.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev842139.app994010.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The DOWNLOADING broadcast adds the same key again; the set absorbs the
                // duplicate.
                addPendingDownload(itemKey);
                return true;
            }
        }
        // Reached when there is no map, the key is empty, or CachePolicy reports the cache
        // unavailable. The notification shown above is taken back.
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    /**
     * filename must not be null, since length() is called on it first; an empty name is ignored
     * and reselecting the current name does nothing.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    // already the current cache
                    return;
                } else {
                    // A named current cache is saved before switching away and is not merged; an
                    // unnamed one (empty currentFileName) is merged into the target so items added
                    // before any file was chosen are kept.
                    if (currentFileName != null && currentFileName.length() > 0) {
                        saveCurrent();
                        switchCache(filename, false);
                    } else {
                        switchCache(filename, true);
                    }
                }
            } else {
                // With no current map, as after onDestroy, there is nothing to save or merge.
                switchCache(filename, false);
            }
        }
    }

    /**
     * With no registered map, a fresh empty one is registered and the loader started; the LOADED
     * broadcast for this name later calls switchCache again with merging, picking up whatever map
     * is then registered under it.
     */
    private void switchCache(String filename, boolean mergeExistingItems) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            currentCache.statusListener = cacheStatusListener;
            registerCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            newCache.cacheListener = cacheListener;
            newCache.statusListener = cacheStatusListener;
            // Merging is skipped when the registered map already is the current one, so a map is
            // never merged into itself.
            if (mergeExistingItems && currentCache != null && newCache != currentCache) {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }
        // currentFileName changes only after the map is chosen, in both branches.
        currentFileName = filename;
    }

    /**
     * Loads another cache file to fold into the current one, marked MERGE_AND_DELETE; names
     * flagged not found and the current name are skipped. This load is not tracked in
     * loadingFileName, so repeated calls each start a loader. filename must not be null.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename) && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev842139.app994010.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev842139.app994010.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A second request for the name already loading is dropped; loading the name that waited
     * behind a save clears pendingFileName.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app994010.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * With an empty currentFileName both calls do nothing.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * ArraySet keeps a small set compact; it is rebuilt on first use after being nulled when
     * emptied.
     */
    private void addPendingDownload(String itemKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(itemKey);
    }

    final boolean isDownloading(String itemKey) {
        return (pendingDownloads != null && itemKey != null && pendingDownloads.contains(itemKey));
    }

    /**
     * A plain request: reuse a cached file if present, no autoplay.
     */
    public final boolean requestDownload(String itemKey) {
        return downloadItem(itemKey, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a cancel request; the state change and counter
     * decrement happen later, when FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String itemKey) {
        if (currentCache != null && itemKey != null && itemKey.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(itemKey);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // An explicit intent carrying both the CANCEL action and the FileDownloader
                // component.
                Intent intent = new Intent("com.mivorio.dev842139.app994010.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", itemKey);
                intent.putExtra("com.mivorio.dev842139.app994010.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev842139.app994010.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the guards pass, even if the path is empty or the deletion later
     * fails; failure is reported only through the ERROR broadcast. It returns false when the item
     * is not downloaded or CachePolicy reports the cache unavailable.
     */
    public final boolean deleteItem(final String itemKey) {
        if (currentCache != null && itemKey != null && itemKey.length() > 0 && CachePolicy.isCacheAvailable()
                && currentCache.isItemDownloaded(itemKey)) {
            final String path = currentCache.getItemPath(itemKey);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The item is reset in the map it was deleted from, even if the service is
                    // destroyed or another cache is selected before the deletion completes.
                    final AudioCacheMap cache = currentCache;
                    // The map is reset and DELETED broadcast only from the completion callback,
                    // once FileDeleter reports success.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                            if (success) {
                                cache.setItemDownloaded(itemKey, false);
                                cache.setState(itemKey, CacheItem.CacheState.READY);
                                broadcastDeleted(itemKey, path);
                            } else {
                                broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setItemDownloaded(itemKey, false);
                    currentCache.setState(itemKey, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String itemKey) {
        if (currentCache != null) {
            return currentCache.getItem(itemKey);
        }
        // Without a map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    public final boolean hasItem(String itemKey) {
        if (currentCache != null) {
            return currentCache.hasItem(itemKey);
        }
        return false;
    }

    public final boolean isCached(String itemKey) {
        if (currentCache != null) {
            return currentCache.isItemDownloaded(itemKey);
        }
        return false;
    }

    /**
     * An empty string is returned when there is no map.
     */
    public final String getItemPath(String itemKey) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getItemPath(itemKey);
        }
        return result;
    }

    public final String getItemName(String itemKey) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getItemName(itemKey);
        }
        return result;
    }

    /**
     * Every AudioCache broadcast in this class is sent through LocalBroadcastManager, so only
     * receivers registered in this app's process see it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Remembers cache files that could not be found so they are not loaded for merging again
    private static void markNotFound(Context context, String filename) {
        // The flag lives in the "AudioCacheService" preferences under "notfound_" plus the file
        // name, and apply() writes it in the background.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, with false for empty names and names never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    final void broadcastDownloaded(String itemKey, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", itemKey);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String itemKey, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", itemKey);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String itemKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", itemKey);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, it carries no ERROR_MESSAGE and an empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String itemKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev842139.app994010.extra.FILE", itemKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader results. Each action acts only when the item belongs to the current
     * file or the current map already has its key, then updates state and the pending set and
     * re-broadcasts under an AudioCache action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String itemCacheFileName = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started before any cache was selected carries "" and still
            // matches while currentFileName is "", but a missing extra (null) never matches.
            boolean isInCurrentFile = itemCacheFileName != null && itemCacheFileName.equals(currentFileName);

            if ("com.mivorio.dev842139.app994010.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isInCurrentFile || currentCache.hasItem(fromUri))) {
                    String to = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Downloads started from elsewhere are tracked here too, but this does not
                    // raise activeDownloadCount.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev842139.app994010.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev842139.app994010.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isInCurrentFile || currentCache.hasItem(fromUri)) {
                        String to = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.TO_PATH");
                        currentCache.setItemDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pintent = intent.getParcelableExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY_INTENT");
                            if (pintent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException, which is swallowed so the rest of the
                                    // result handling still runs.
                                    pintent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Worked out before the key is removed below, since isDownloading would
                        // report false afterwards.
                        boolean countedAsPending = isInCurrentFile || isDownloading(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, to);
                        if (countedAsPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For an item from another cache file, AudioCacheUpdater records it in that
                    // file. This block can run alongside the one above when the key is also in the
                    // current map.
                    if (!isInCurrentFile) {
                        // The item belongs to another cache file, so that file is updated in the background
                        String to = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.TO_PATH");
                        if (itemCacheFileName != null && itemCacheFileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && to != null && to.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.dev842139.app994010.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so AUTOPLAY and
                                // AUTOPLAY_INTENT travel with the update; the puts that follow set
                                // the file name, key and path.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev842139.app994010.extra.AUDIO_CACHE_FILENAME", itemCacheFileName);
                            updateIntent.putExtra("com.mivorio.dev842139.app994010.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev842139.app994010.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            }
            // Updates the text and progress bar of the foreground notification by reusing its id.
            if ("com.mivorio.dev842139.app994010.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isInCurrentFile || currentCache.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev842139.app994010.extra.PROGRESS_BYTES", 0);
                    long maxProgress = intent.getLongExtra("com.mivorio.dev842139.app994010.extra.TOTAL_BYTES", 0);
                    String desc = "";
                    String to = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.TO_PATH");
                    if (to != null) {
                        desc = to;
                        // The notification text is the last path segment. Example:
                        // "/data/cache/a1.mp3" becomes "a1.mp3", and a path with neither separator
                        // is shown whole.
                        int pos = desc.lastIndexOf('/');
                        if (pos < 0) pos = desc.lastIndexOf('\\');
                        if (pos >= 0) desc = desc.substring(pos + 1);
                    }
                    // A missing TOTAL_BYTES gives a maximum of 0, and both longs are narrowed to
                    // int for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(desc)
                            .setProgress((int) maxProgress, (int) progress, false)
                            .build();
                    mNotificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev842139.app994010.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isInCurrentFile || currentCache.hasItem(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // The counter is lowered only for downloads this service counted; the state is
                    // set to CANCELLED either way.
                    if (isInCurrentFile || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev842139.app994010.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isInCurrentFile || currentCache.hasItem(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.ERROR_MESSAGE");
                    // A missing or empty message sends the generic error with no item key;
                    // otherwise the message and the item key are broadcast.
                    if (message == null || message.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev842139.app994010.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.mivorio.dev842139.app994010.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    if (isInCurrentFile || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each outcome for the file being saved clears savingFileName, so that name can be saved
     * again, and then starts any load waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994010.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. lastSaveTime is
                // stamped only on success, with the time the save was requested, so a change made
                // while the save ran still counts as unsaved.
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveRequestTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev842139.app994010.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev842139.app994010.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app994010.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is not touched on cancel or error, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app994010.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves only when a change is newer than the last successful save; an empty currentFileName
     * makes saveFile do nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveFile(currentFileName);
        }
    }

    /**
     * Handles loader results, both ordinary loads of the current file and MERGE_AND_DELETE loads
     * started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app994010.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In a merge, the map registered under the loaded name absorbs the current
                    // map's items and becomes current. The source file is then deleted, flagged
                    // not found and dropped from the registry, so loadAndMerge will not load it
                    // again.
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app994010.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean proceed = false;

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loadedCache = getCacheMap(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.cacheListener = cacheListener;
                                    loadedCache.statusListener = cacheStatusListener;
                                    if (loadedCache != currentCache && currentCache != null) {
                                        loadedCache.mergeFrom(currentCache);
                                    }
                                    currentCache = loadedCache;
                                    // Re-registered under the current name so later saves write
                                    // the merged map to the current file rather than the
                                    // merged-away one.
                                    registerCacheMap(currentFileName, currentCache);
                                }
                                proceed = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                            //do nothing
                                        }
                                    }).execute(fullPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                        // Without a map registered under the loaded name nothing changes and no
                        // LOADED broadcast is sent.
                        if (proceed) {
                            // The change stamp makes the next saveIfChanged write the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load is applied only if its file is still current; merging passes the
                        // items from the previously current map into the loaded one when they
                        // differ. A load for a name no longer current only clears loadingFileName.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";

                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev842139.app994010.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            // For a merge, the missing file is only flagged so loadAndMerge skips it next time; an
            // ordinary load of the tracked file reports an error.
            if ("com.mivorio.dev842139.app994010.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app994010.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app994010.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app994010.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped without flagging the file, so a later loadAndMerge
                // will try it again.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for items downloaded into a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994010.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pintent = intent.getParcelableExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches, but only a key still pending
                    // lowers the counter and can end the foreground state.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Cancel and error results change nothing for keys that are not pending, and neither
            // sends a broadcast.
            if ("com.mivorio.dev842139.app994010.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev842139.app994010.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
