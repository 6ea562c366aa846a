/*
 * Loads, expands and saves a playlist on the IntentService worker thread, with the playlist itself
 * held in a static field so other components can read it. onHandleIntent dispatches on the intent
 * action: LOAD goes through loadPlaylist, EXPAND through expandPlaylist and then optionally
 * savePlaylist, and SAVE goes straight to savePlaylist. Every stage change passes through
 * setStatus, which keeps the status in a volatile field and in private SharedPreferences, so the
 * static helpers can answer without a service instance. Outcomes are announced as local
 * broadcasts. Cancellation arrives through onStartCommand on the main thread, which flips flags
 * that the worker checks after each step.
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

public class Audio551654_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app994010.Audio551654.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app994010.Audio551654.PlaylistManager.action.CANCEL";

    /**
     * Action and broadcast names are built on this prefix, but the extras use a different base
     * string, so receivers must use these exact constants rather than rebuilding the names.
     */
    public static String prefix () { return "com.mivorio.dev842139.app994010.Audio551654.PlaylistManager."; };

    /**
     * Preference file that holds the status under the key "STATUS"; saveStatus writes it and
     * getStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app994010.Audio551654.PlaylistManager";

    private static final String PLAYLIST_SAVED = prefix() + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994010.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Set to true only by a CANCEL intent on the main thread and read by the worker thread, so it
     * is volatile; nothing sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save. onStartCommand and onDestroy mark it CANCELLED from
     * another thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance. It is written by setSharedPlaylist and by both
     * success broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when no status has been stored yet. Values are always written with name(),
     * so valueOf gets a matching constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                st = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return st;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both predicates count EXPANDING because an expansion can end in a save and starts from the
     * loaded playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist()
    {
        return currentPlaylist;
    }

    static void setSharedPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * In-memory copy of the last status set; the error and not-loaded broadcasts send this value,
     * not the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_EXPAND = prefix() + "action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994010.PlaylistManager.extra.STATUS";
    private static final String ACTION_SAVE = prefix() + "action.SAVE";

    private static final String PLAYLIST_LOADED = prefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = prefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = prefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = prefix() + "broadcast.ERROR";

    /**
     * Maximum age applied when a LOAD intent has no age extra: one day, 86,400,000 ms.
     */
    private static final long MILLISECONDS_IN_A_DAY = DateUtils.DAY_IN_MILLIS;

    public Audio551654_PlaylistManager ()
    {
        super("Audio551654_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, loader holds the writer created by savePlaylist, so only a loader that is
        // still loading is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, regardless of the file's age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551654_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check, because loadPlaylist tests maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status readers see activity
                // at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_A_DAY);

                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError adds only non-null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any one of the three signals reports the load as cancelled, even if a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled
                        // open. The not-loaded broadcast carries the status so receivers can tell
                        // these apart.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist, so a load or setSharedPlaylist must
                // have run first; otherwise the else branch reports ERROR_EXPANDING with a null
                // id.
                final Playlist playlist = getSharedPlaylist();
                String playlistId = null;
                Playlist expanded = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each missing resource id defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is true. savePlaylist then
                    // rejects it with ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // When cancelled before starting, the expansion is skipped and the cancel is
                    // reported once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expanded = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, playlist);
                    }

                    // A cancel that arrives during the build is seen only through the expander,
                    // because expandPlaylist stores it in the field before building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the broadcast makes the expanded
                            // playlist shared, then the optional save moves the status on through
                            // SAVING to SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(expanded);
                            broadcastPlaylistExpanded(expanded);
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                    }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; if none is set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        // Stored in the field before open so that a cancel from onStartCommand can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, which exceeds maxAge, so the result is STALE and no playlist. A
                    // timestamp in the future gives a negative age and is also STALE.
                    final long age = now - loader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist is not yet shared here; broadcastPlaylistLoaded does that
                        // after onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The writer replaces the loader field. onDestroy leaves it alone while the status is
            // SAVING, but a CANCEL intent still marks it CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Only a successful write sends PLAYLIST_SAVED; every failure, including a
                    // null playlist or filename, sends ERROR with ERROR_SAVING.
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it is queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is shared before the broadcast goes out, so receivers can fetch it with
            // getSharedPlaylist; the intent itself carries only the filename and id.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private Playlist expandPlaylist(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final Playlist playlist)
    {
        Playlist expanded = null;
        final Resources res = getResources();
        if (res != null) {
            // Stored in the field before the build so that onStartCommand and onDestroy can cancel
            // it while tracks are added.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                // The four arrays are passed to addTracks together; how differing lengths are
                // handled is left to the expander.
                final String[] fileNames = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);

                final Playlist.PlaylistExpander playlistExpander = expander;
                // Metadata is copied from the source playlist, so the expanded playlist keeps its
                // id, title and details with the new tracks.
                playlistExpander.description = playlist.description;
                playlistExpander.imageUrl = playlist.imageUrl;
                playlistExpander.author = playlist.author;
                playlistExpander.link = playlist.link;

                expanded = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
            }
        }
        return expanded;
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one before the broadcast, in the same way
            // as after a load.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the exact cause from the status name; filename and id are added only
        // when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status so receivers can tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent; the saved playlist is the shared one.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast runs.
                editor.commit();
            }
        }
    }
}
