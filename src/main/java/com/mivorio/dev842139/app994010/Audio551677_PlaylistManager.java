/*
 * Runs as an IntentService that loads, expands and saves a Playlist on one worker thread, handling
 * one queued intent at a time and reporting each outcome by local broadcast. onHandleIntent
 * dispatches on the action: LOAD reads a stored playlist through a PlaylistLoader and checks its
 * age, EXPAND builds a larger playlist from four string-array resources through a
 * PlaylistExpander, and SAVE writes the shared playlist out. LOAD and EXPAND put their result in
 * the static sharedPlaylist, which EXPAND and SAVE later read, so those two need an earlier LOAD
 * or setSharedPlaylist call. Each status change is written to shared preferences, so other
 * components can query it through the static helpers without binding. CANCEL is handled in
 * onStartCommand on the main thread, where it marks the running loader and expander as cancelled.
 */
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

public class Audio551677_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and read by the worker; nothing in this class clears it, so later
     * LOAD or EXPAND intents handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts send its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance within the process and carries a loaded
     * playlist over to a later EXPAND or SAVE.
     */
    private static Playlist sharedPlaylist;

    public Audio551677_PlaylistManager() {
        super("Audio551677_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio551677_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path and null otherwise, leaving the outcome in status.
     * Example: with the one-day default and a timestamp two days old, age is 172,800,000 ms, which
     * exceeds 86,400,000, so the status becomes STALE and null comes back. A negative age (a
     * timestamp later than now) is also STALE unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader is cancelled, the status stays LOADING and null is returned; the
                // caller reports it as cancelled.
                if (!loader.isCancelled() && !loader.hasFailed()){
                    long age = now - loader.timestamp;
                    // A max age of zero or less accepts a stored playlist of any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Null or empty input skips writing entirely and goes straight to ERROR_SAVING with an error
     * broadcast. The loader field is replaced by a writer, so a CANCEL arriving now targets the
     * write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
            	loader.write(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastSaved(filename);
            } catch(IOException e) {
                error = true;
            	e.printStackTrace();
            }
        }
        if (error) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first so a broadcast sent right after carries the new name, then writes it
     * to preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PERSISTENCE_STATUS, status);
    }
    
    /**
     * Gives UNKNOWN when the key was never written; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sp != null) {
    		if (sp.contains(PERSISTENCE_STATUS)) {
    			status = PlaylistStatus.valueOf(sp.getString(PERSISTENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so readStatus in another
				// component sees the new value as soon as setStatus returns.
				editor.commit();
			}
    	}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and all broadcast
        // methods use this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active loader cancelled when the service stops, except while SAVING so that a
        // write in progress is not cut short.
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to one day when the extra is absent; intents from createLoadIntent
            	// always carry 0.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            	} else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading finishes, because a cancel can only mark the loader
                    // while it is running. The expander check also picks up an expander left from
                    // an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                	    if (playlist != null) {
                		    Intent toBroadcast = new Intent();
                            toBroadcast
                                    .setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, because the broadcast carries
                            // only the file name and playlist id and receivers fetch the playlist
                            // itself through getSharedPlaylist.
                            sharedPlaylist = playlist;
                            toBroadcast.putExtra(EXTRA_FILENAME, filename);
                            toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(toBroadcast);
                	    }

                    } else {
            		    Intent toBroadcast = new Intent();
                        toBroadcast
                                .setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        toBroadcast.putExtra(EXTRA_STATUS, status.name());
                        toBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(toBroadcast);
                    }
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = sharedPlaylist;
                Playlist expandedPlaylist = null;
            	if (originalPlaylist != null) {
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving needs both the flag and a file name that is not empty; a null name
	            	// passes this test, and savePlaylist then ends in ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                // Checked before any resources are read, so a cancel that came before this
	                // point skips the expansion work.
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, originalPlaylist.id);
	                    return;
	                } else if (originalPlaylist != null) {
	                	Resources r = getResources();
	                	if (r != null) {
	                		// The expanded playlist keeps the original's id, title and metadata
	                		// and takes its tracks from the four parallel string arrays.
	                		expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
	                		if (expander != null) {
	                			String[] files = r.getStringArray(filesResId);
	                			String[] titles = r.getStringArray(titlesResId);
	                			String[] descriptions = r.getStringArray(descriptionsResId);
	                			String[] trackTypes = r.getStringArray(trackTypesResId);
	                			expander.description = originalPlaylist.description;
	                			expander.imageUrl = originalPlaylist.imageUrl;
	                			expander.author = originalPlaylist.author;
	                			expander.link = originalPlaylist.link;
	                			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                		            			                 .build();
	                		} 
	                	}
	                }

	                // Catches a cancel that arrived while addTracks or build was running.
	                if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
	                } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order is AudioService notification, shared playlist swap, EXPANDED
                        // broadcast, then the optional save, so any SAVED broadcast follows
                        // EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                    		Intent toBroadcast = new Intent();
                            toBroadcast
                                    .setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            toBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(toBroadcast);
                    	}
                        if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, originalPlaylist.id);
	                }
            	} else {
                	// No playlist was loaded or set, so the error broadcast carries neither a file
                	// name nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);            		
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Uses whatever playlist is shared when this intent is handled, which may be the
            	// result of an EXPAND queued ahead of it.
            	Playlist playlist = sharedPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * The status name is always included; file name and id are added only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent toBroadcast = new Intent();
        toBroadcast.setAction(ACTION_BROADCAST_ERROR);
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        toBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {        
            toBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {        
            toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(toBroadcast);
    }

    private void broadcastSaved(String filename) {
        Intent toBroadcast = new Intent();
        toBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        toBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(toBroadcast);
    }
    
    /**
     * Static accessors with no synchronization; setSharedPlaylist lets a caller supply the
     * playlist that a later EXPAND or SAVE will use.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status, so it reports the last stored value even when no instance of the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio551677_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusyLoading(ContextWrapper context) {
    	PlaylistStatus status = Audio551677_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		   status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as busy both here and in isBusyLoading.
     */
    static boolean isBusySaving(ContextWrapper context) {
    	PlaylistStatus status = Audio551677_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		   status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Prefix shared by the action names and the preferences file name; extras use the separate
     * EXTRA_PREFIX.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    private static final String PREFIX = "com.mivorio.dev842139.app994010.Audio551677.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994010.PlaylistManager.extra.";

    private static final String PREFS_NAME = "com.mivorio.dev842139.app994010.Audio551677.PlaylistManager";
    private static final String PERSISTENCE_STATUS = "STATUS";

    /**
     * 86,400,000 ms, used as the LOAD max age when the intent does not supply one.
     */
    private static final long MILLISECS_PER_DAY = DateUtils.DAY_IN_MILLIS;

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX
    	+ "broadcast.PLAYLIST_SAVED";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
}
