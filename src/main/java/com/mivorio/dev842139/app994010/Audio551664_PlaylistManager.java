/*
 * Loads, expands and saves one playlist on the IntentService worker thread, which handles one
 * queued intent at a time. onHandleIntent picks the action; load and expand results go into the
 * static sharedPlaylist, so any expand or save must follow a successful load or a
 * setSharedPlaylist call. Each step stores a PlaylistStatus in a field and in SharedPreferences,
 * which lets the static getters read it from any context, and reports the outcome as a local
 * broadcast. Cancel intents are handled in onStartCommand on the main thread, and they set flags
 * that the worker checks after each stage.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio551664_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it; the save path also stores its writer here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the stored preference; broadcastError and the not-loaded broadcast send its name to
	 * receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here, so every later load or expand handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; the loaded and expanded broadcasts replace it,
	 * and expand and save read it as their input.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Assigned in onCreate, which the framework calls before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio551664_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio551664_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the playlist with the given filename,
	 * without checking the age of the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio551664_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, which differs from the one-day default
		// used when the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist file identified by the given filename. If maxAgeMillisecs is positive
	 * and the file is older than that (or dated in the future), the playlist is not loaded and
	 * the status is set to STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null on every path except a fresh read, so the caller uses the cancel flags and
		// the status to tell the cases apart.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return result;
		}
		try {
			// Taken before open, so the file's age is measured from the start of the request.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// A failed read is ERROR_LOADING; a cancelled one returns null without changing the
			// status, and the caller reports it as cancelled.
			if(!loader.isCancelled() && loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.hasFailed()) return result;
			boolean loadPlaylist = true;
			// Example: with maxAgeMillisecs at one day (86,400,000) and a timestamp 90,000,000 ms
			// before now, the age exceeds the limit, so the status becomes STALE and nothing is
			// read; a timestamp after now gives a negative age and is also STALE.
			long age = now - loader.timestamp;
			if(maxAgeMillisecs > 0L) {
				if((age < 0) || (age > maxAgeMillisecs)) {
					loadPlaylist = false;
					setStatus(PlaylistStatus.STALE);
				}
			}
			if(loadPlaylist) {
				// Status becomes FRESH and AudioService is notified here, before the caller sends
				// the loaded broadcast.
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			return result;
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return result;
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return result;
		}
	}

	/**
	 * Private actions are requests this service accepts; the package-visible ones are the
	 * broadcast actions that receivers filter on.
	 */
	private static final String ACTION_LOAD  = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND  = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.";
	/**
	 * Preference file that holds the persisted status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app994010.Audio551664.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME";
	// Used to dictate how old a playlist must be before attempting to get a fresher copy
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994010.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays that are read in parallel when expanding; each defaults to 0
	 * when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(), which getStatus can turn back into a status with valueOf.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994010.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994010.PlaylistManager.extra.PLAYLIST_ID";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any work, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day, used only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A missing or empty name fails without touching storage.
				if((filename == null)||("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes priority over the result: any of the three flags turns
					// this request into CANCELLED_LOADING on the error broadcast, not the
					// not-loaded one.
					if(cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if(playlist == null) {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
						// loadPlaylist, and receivers read it from EXTRA_STATUS.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
				}
				if(playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion works on whatever playlist was last loaded, expanded or set.
				Playlist playlist = sharedPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Captured before expanding, so the cancel and error broadcasts can still carry
				// the id.
				final String playlistId = playlist.id;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save. A null filename still honours the extra, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename))
						? false
						:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if(resources != null) {
						// Stored in the field before the build, so a cancel arriving meanwhile can
						// reach it through onStartCommand.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expander != null) {
							// The four arrays are passed in matching order, one entry per track.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so the expanded playlist keeps
							// it.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during addTracks or build is reported even when a result was built.
				if((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// On success the order is: EXPANDED, AudioService is notified, the broadcast
				// replaces sharedPlaylist, and then the optional save runs.
				if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					broadcastPlaylistExpanded(result);
					if(saveAfterExpanding) savePlaylist(result, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current shared playlist; a null playlist or filename gives
				// ERROR_SAVING.
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null)||(filename == null)||("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with a writer, which lets the cancel path reach it; onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null) expander.cancel();
				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while saving, so a write in progress is not cut off.
		if((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Writes the field and the preference, so the static getters and new instances see the latest
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Make status persistent such that an instance of this service can
		// get its latest status on a fresh create
		saveStatusPref(KEY_STATUS, status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio551664_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio551664_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String statusKey, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences == null) return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if(editor == null) return;
		editor.putString(statusKey, status.name());
		// commit writes synchronously on the worker thread; its success result is ignored.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell which step failed or was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	static void setSharedPlaylist(Playlist playlist) {
		Audio551664_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((sharedPreferences != null) && (sharedPreferences.contains(KEY_STATUS))) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING);
	}

}
