/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the branch by action: LOAD
 * reads a file through explicitLoadPlaylist, EXPAND builds a new playlist from string-array
 * resources around the shared playlist, and SAVE (and EXPAND when asked) write through
 * savePlaylist. Every status change goes through setStatus, which keeps it in a volatile field and
 * in shared preferences, so the static helpers such as readStatus can query it from other
 * components. The static shared playlist is set after a successful load or expand and read by
 * expand and save. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander without waiting in the queue.
 */
package com.mivorio.dev842139.app994010;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that handles the load, expand and save actions of audio playlists.
 *
 * The following commands are supported:
 *
 * <ul>
 * <li>LOAD (use buildLoadIntent() to build the intent)</li>
 * <li>EXPAND</li>
 * <li>SAVE</li>
 * <li>CANCEL (LOAD, EXPAND)</li>
 *
 * </ul>
 */
public class Audio551649_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the persisted status under the PREF_STATUS key, read by
     * readStatus and written by saveStatus.
     */
    protected static final String PREF_NAME = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Broadcast actions go out through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_LOAD = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in explicitLoadPlaylist, so the file is read
     * whatever its timestamp.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994010.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app994010.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Returns the prefix shared by the action and broadcast constants; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.";
    }

    // Identifies the current loaded playlist
    private static Playlist sharedPlaylist;

    /**
     * Kept in memory so broadcastError and the NOT_LOADED broadcast can report it. It is volatile
     * because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager localBroadcasts;

    /**
     * Written on the worker thread and read or cancelled from the main thread by onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private volatile boolean cancelled;

    public Audio551649_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super(Audio551649_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns UNKNOWN when the key was never written. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the field, so they reflect the last setStatus
     * even when called from another component.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus curStatus = readStatus(cw);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus curStatus = readStatus(cw);
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this instance. The service lifecycle runs onCreate
        // before any intent reaches onHandleIntent.
        localBroadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the writer created by savePlaylist, so it is not
        // flagged; the expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // ask the loader to cancel
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            // ask builder to cancel
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // 24 hours
    // Re-loads the play-list regardless of its cached data
    private static final long FORCE_RELOAD_MAX_AGE_MILLISECS = 0;

    /**
     * Creates an intent to load the playlist from a file
     *
     * @param c   Context to create Intent
     * @param filename the name of the file that holds the playlist
     * @return Specification for a Service to start and handle a LOAD action
     */
    static Intent buildLoadIntent(final Context c, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio551649_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero fails the maxAgeMillisecs > 0 test in explicitLoadPlaylist, so the stale check is
        // skipped and the file is always read.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, FORCE_RELOAD_MAX_AGE_MILLISECS); // force reloading of the file
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time and in order on the worker thread. CANCEL also arrives
        // here after onStartCommand passes it on, and it matches no branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);

                // With a null filename, the error broadcast carries only the ERROR_LOADING status
                // and no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = explicitLoadPlaylist(filename, maxAgeMillisecs);

                // A CANCEL can land on the main thread during the read, so any of the three flags
                // discards the result, even a playlist that was read in full, and the shared
                // playlist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is stored before the broadcast, so a receiver that
                        // calls getPlaylist sees the new one.
                        setPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcasts.sendBroadcast(broadcast);
                    }
                } else {
                    // No error message implies that information was not found
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcasts.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already stored by a load or by setPlaylist; without
                // one the result is ERROR_EXPANDING with no id.
                Playlist originalPlaylist = getPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playListId = originalPlaylist.id;
                    // All four resource extras must be supplied. A missing one stays 0, which is
                    // not a valid resource id for getStringArray.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag set and a non-empty filename. A null filename passes
                    // this test, but savePlaylist rejects it and ends in ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // If a CANCEL came before any work, the original playlist id is reported with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources r = getResources();

                        if (r != null) {

                            // Kept in the field so that onStartCommand and onDestroy can cancel
                            // the build while it runs.
                            builder = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (builder != null) {
                                final String[] files = r.getStringArray(filesArrayId);
                                final String[] titles = r.getStringArray(titlesArrayId);
                                final String[] descriptions = r.getStringArray(descriptionsArrayId);
                                final String[] types = r.getStringArray(typesArrayId);

                                // copy properties from the raw playlist to the expanded one
                                Playlist.PlaylistExpander expander = builder;
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;

                                // A null result from build is reported below as ERROR_EXPANDING.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built just before a
                    // cancel is dropped.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the shared playlist is replaced and before
                        // receivers get the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE intent writes the
                            // expanded version.
                            setPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcasts.sendBroadcast(broadcast);
                        }

                        // savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING,
                        // so after an expand with save the final status is a save status, not
                        // EXPANDED.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever shared playlist exists; a null one ends in ERROR_SAVING through
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns the playlist, or null when it is cancelled, failed, missing or stale. On cancel
     * without an exception, status stays LOADING.
     */
    private Playlist explicitLoadPlaylist(String playlistFile, long maxAgeMillisecs) {
        Playlist result = null;

        // Stored in the field so that a CANCEL can set its state to CANCELLED while open or read
        // is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so the time spent opening the file is not added to the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFile);
                // On a plain cancel no status is set here; the caller's own cancel check reports
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Play-list isn't loaded, due to a cancel or error.
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    boolean refresh = false;
                    // If a positive shelf life is set, enforce that limit
                    if (maxAgeMillisecs > 0) {
                        // For example, now = 100,000,000 and timestamp = 20,000,000 give an age of
                        // 80,000,000, which is under the 86,400,000 default, so the file counts as
                        // fresh. A timestamp in the future gives a negative age, which is treated
                        // as stale.
                        long age = now - loader.timestamp;
                        if (age < 0 || age > maxAgeMillisecs) {
                            refresh = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (!refresh) {
                        // The playlist is only read after open has succeeded and the age check has
                        // passed.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so CANCEL takes effect at once instead of waiting behind
        // the intent that is being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // loading
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // expanding
                if (builder != null)  {
                    builder.cancel();
                }

                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancel of any pending loader or expander.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra comes from the field, so callers set the status before calling. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playListId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playListId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        localBroadcasts.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // ok stays false for a null playlist, a null or empty filename, or an IOException from
        // write, and each of these ends in ERROR_SAVING and an error broadcast.
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the loader field; with status SAVING, onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                ok = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Tells receivers which file was written; it is sent only after write has returned without an
     * exception.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcasts.sendBroadcast(intent);
    }

    /**
     * The field is set before persisting, so a broadcast sent right after this call carries the
     * new status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }
}
