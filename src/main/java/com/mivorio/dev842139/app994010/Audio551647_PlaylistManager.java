package com.mivorio.dev842139.app994010;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <ul>
 * <li>loads a Playlist from a file</li>
 * <li>expands the shared playlist from resource arrays</li>
 * <li>saves a playlist to a file</li>
 * </ul>
 * Progress is kept as a status in shared preferences and reported with local broadcasts.
 */
public class Audio551647_PlaylistManager extends IntentService {
    /**
     * Service actions ...
     */

    /** Save the shared playlist to a file */
    private static final String ACTION_SAVE = 
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.action.SAVE";
    /** Expand the shared playlist from resource arrays, optionally saving it afterwards */
    private static final String ACTION_EXPAND = 
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.action.EXPAND";
    /** Load a playlist from a file */
    private static final String ACTION_LOAD = 
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.action.LOAD";
    /** Cancel any current load/expand/saves */
    public static final String ACTION_CANCEL = 
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.action.CANCEL";
    
    /**
     * Service parameters ...
     */

    /** Filename of playlist being loaded/expanded/saved */
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME";
    /** Max age in milliseconds after which a stored playlist is not loaded */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev842139.app994010.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Resource id of array of filenames to use when expanding playlist */
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev842139.app994010.PlaylistManager.extra.FILES_RES_ID";
    /** Resource id of array of titles to use when expanding playlist */
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev842139.app994010.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource id of array of descriptions to use when expanding playlist */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev842139.app994010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource id of array of track types to use when expanding playlist */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev842139.app994010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Whether to save playlist immediately after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev842139.app994010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Status of playlist manager */
    private static final String EXTRA_STATUS =
        "com.mivorio.dev842139.app994010.PlaylistManager.extra.STATUS";
    /** Unique id of current playlist */
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev842139.app994010.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Service broadcasts ...
     */

    /** Notification of saved playlist (saving completed) */
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Notification of loaded playlist (loading completed) */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Notification of expanded playlist (expanding completed) */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Notification of failed playlist load */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Notification that an error occurred when loading, expanding or saving a playlist */
    private static final String BROADCAST_ERROR =
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.broadcast.ERROR";

    private static final long sMaxFreshAge = DateUtils.DAY_IN_MILLIS; // default max age of a loadable playlist in milliseconds (one day)

    // last loaded or expanded playlist
    private static Playlist sharedPlaylist = null;

    /**
     * Constructor
     */
    public Audio551647_PlaylistManager() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("Audio551647_PlaylistManager");
    }

    /**
     * Convenience method for getting an Intent to load a playlist
     * 
     * @param ctx Context of caller
     * @param filename filename of playlist
     * @return Intent to launch PlaylistManager service to load a playlist
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Explicit intent aimed at this service class, so the action string only selects the
        // branch in onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio551647_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 matters: without this extra, onHandleIntent falls back to the one-day
        // sMaxFreshAge limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Volatile because these are written on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Load a playlist
     * 
     * @param filename name of file to reference when loading
     * @param maxFreshAge Max age of the stored playlist; older playlists are not loaded (0 or less for no limit)
     * @return a loaded Playlist or null if failure or playlist considered too stale
     */
    private Playlist loadPlaylist(String filename, long maxFreshAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so slow file reads do not add to the age.
                final long then = System.currentTimeMillis();
                
                // The loader is stored in the field first, so a cancel arriving while the read is
                // running can reach it.
                loader.open(this, filename);
                
                // If the read is cancelled, no status is set here, so the caller's LOADING status
                // remains and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1,000 and then 86,401,000 give an age of 86,400,000,
                    // exactly one day, which still passes the default limit.
                    final long age = then  - (loader.timestamp);
                    
                    // With a limit, a negative age (timestamp later than now) is rejected as
                    // stale. With a limit of 0 or less, any age is accepted.
                    if ((maxFreshAge <= 0L) || ((age >= 0L) && (age <= maxFreshAge))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // too stale to be considered for load
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass, and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Read the current status of Playlist Manager
     * @param ctx Context for caller
     * @return current status
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
        if (settings != null && settings.contains("STATUS")) {
            // The stored string always comes from PlaylistStatus.name() in putStatus, so valueOf
            // maps it back to the enum. Renaming an enum constant breaks statuses that were
            // already stored.
            ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return ret;
    }
    
    /** name of the shared preferences holding the status */
    private static final String PREFS_NAME =
        "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager";
    
    /**
     * This matches the start of the action and broadcast names, but not the extra names, which use
     * a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev842139.app994010.Audio551647.PlaylistManager.";
    }
    
    /** status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Save a playlist to local file storage
     * 
     * @param playlist Playlist to save
     * @param filename file path of saved playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save reuses the loader field. onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
           }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
  
    /**
     * The field feeds the status extra in broadcasts, and the stored copy feeds readStatus in
     * other components. Both must be set before any broadcast is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        putStatus("STATUS", status);
    }
    
    private LocalBroadcastManager mBroadcastManager;   

    @Override
    public void onCreate() {
        super.onCreate();
        
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** broadcast a message saying that a playlist has been successfully saved */
    private void broadcastSaved(final String filename) {
        final Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);

        mBroadcastManager.sendBroadcast(responseIntent);
    }
    
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null) {
                settingsEditor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows.
                settingsEditor.commit();
            }
        }
    }
    
    /** broadcast a message saying that an error occurred whilst attempting operation */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set last, so callers set the status before calling
        // this.
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        mBroadcastManager.sendBroadcast(responseIntent);
    }
     
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles one intent at a time on its worker thread, so load, expand and
        // save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status readers see it for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxFreshAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, sMaxFreshAge);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxFreshAge);
                    
                    // A cancel wins over a result that has already loaded. In that case
                    // sharedPlaylist is not replaced.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a load that succeeded
                                // and was not cancelled.
                                sharedPlaylist = playlist;
                                responseIntent.putExtra(EXTRA_FILENAME, filename);
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                mBroadcastManager.sendBroadcast(responseIntent);
                            }
                        } else {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // On a stale, missing or failed file, this carries STALE, NOT_FOUND,
                            // ERROR_LOADING or the still-set LOADING.
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, filename);

                            mBroadcastManager.sendBroadcast(responseIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a shared playlist from an earlier load or setSharedPlaylist.
                // Without one, it ends in ERROR_EXPANDING with no playlist id.
                Playlist basePlaylist = sharedPlaylist;

                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // Callers are expected to supply all four array ids. A missing extra yields 0,
                    // which is passed straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename with the flag set still
                    // attempts a save, which then reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist playlist = null;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // The expander is stored in the field before it runs, so
                            // onStartCommand and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);

                                // Playlist-level metadata is carried over from the base playlist.
                                // Only the tracks come from the resource arrays.
                                expander.link = basePlaylist.link;
                                expander.author = basePlaylist.author;
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;

                                // The arrays are passed in the order files, titles, descriptions,
                                // types.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces sharedPlaylist or saves.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            mBroadcastManager.sendBroadcast(responseIntent);
                        }
                        
                        // The save runs after the EXPANDED broadcast, so listeners receive
                        // EXPANDED first, then SAVED or ERROR.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                Playlist basePlaylist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // This saves whatever playlist is shared at this moment. If none is shared, the
                // result is ERROR_SAVING.
                savePlaylist(basePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * These read the stored status, so callers need only a context, not a running or bound
     * service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * This is never cleared in this instance, so once set it marks later loads and expansions
     * handled here as cancelled.
     */
    private volatile boolean cancelled; // set from onStartCommand when a cancel request arrives

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a write in progress is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before queuing, so a cancel reaches the running
        // job immediately instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without an id stops the service even while other intents are still
            // queued.
            stopSelf();
        }

        // The super call queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set the current shared Playlist object
     * @param playlist the playlist to share
     */
    static void setSharedPlaylist(Playlist playlist) {
        // Both EXPAND and SAVE use this as their input.
        sharedPlaylist = playlist;
    }

    /**
     * Get the current shared Playlist object
     * @return the shared playlist, or null
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
}
