/*
 * Runs playlist work for the app on the single worker thread of an IntentService: LOAD reads a
 * saved playlist file, EXPAND builds a playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Every outcome goes out as a local broadcast carrying the status
 * name, filename or playlist id. Each status change is kept in a volatile field and written to
 * shared preferences, so the static checks can read it without a service instance. The static
 * current playlist is set after a successful load or expand and is read by expand and save. CANCEL
 * is acted on in onStartCommand rather than waiting in the intent queue.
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

//Playlist manager service. Manages loading, expanding and saving of playlists.

public class Audio551659_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread. broadcastError copies
	 * its name into the broadcast, so setStatus must run before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and never reset, so every later request handled by
	 * this instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * savePlaylist also stores its writer here, so during a save this holds the save loader, not a
	 * load.
	 */
	private volatile Playlist.PlaylistLoader loader; // used to cancel load
	private volatile Playlist.PlaylistExpander expander; // used to cancel expanding
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is shared with callers on other threads.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Used only by getActionPrefix, whose result matches the action and broadcast names below; the
	 * extra names use a shorter prefix.
	 */
	private static final String  PACKAGE = "com.mivorio.dev842139.app994010.Audio551659.";

	private static final String ACTION_LOAD = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994010"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994010"
			+ ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994010"
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994010"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994010"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994010"
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994010"
			+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994010"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994010"
			+ ".PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * The STATUS key inside this file holds the name of a PlaylistStatus constant.
	 */
	private static final String SHARED_PREFERENCES = "com.mivorio.dev842139.app994010.Audio551659"
			+ ".PlaylistManager";
	private static final String STATUS = "STATUS";

	public Audio551659_PlaylistManager() {
		super("Audio551659_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent; broadcasts stay
		// within the app process.
		broadcaster = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	// Prefix of the action and broadcast names of this service.
	public static String getActionPrefix() {
		return PACKAGE + "PlaylistManager.";
	}

	// Returns the current playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	// Sets the current playlist from outside this service.
	// Use with care because this field can be referenced by objects on multiple
	// threads/service instances so updating it while it's in use can have
	// unpredictable results.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reflects only the last status written by any instance, not whether a service is running now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because that field then holds the writer of a save
		// in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default is 24 hours. createLoadIntent passes
				// 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename reports ERROR_LOADING without touching the loader.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander check can also match an expand cancelled earlier by this same
					// instance.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						// Loading or expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						// The playlist couldn't be loaded.
					} else if (playlist == null) {
						// The status extra is what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
						// The playlist was loaded.
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so that receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else {

				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = getCurrentPlaylist();
					if (playlist != null) {
						String playlistId = playlist.id;
						int filesResId = intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent
								.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this check, so with the flag set the save still
						// runs and then fails in savePlaylist with ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(filename)
								&& intent.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING, false);
						Playlist expandedPlaylist = null;
						// A cancel that arrived before this request returns here with
						// CANCELLED_EXPANDING, and no expander is built.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Kept in the field so onStartCommand or onDestroy can cancel it
								// while addTracks runs.
								expander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title);
								// Read resources
								if (expander != null) {
									// Tracks come from four string arrays, while the title,
									// description, image, author and link come from the current
									// playlist.
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									expander.description = playlist.description;

									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.link = playlist.link;
									expandedPlaylist = expander
											.addTracks(files, titles, descriptions,
													trackTypes).build();
								}
							}
						}
						// Cancellation is checked first, so a build cut short by cancel reports
						// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
						if ((expander != null)
								&& expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist before it becomes current and before
							// the EXPANDED broadcast goes out.
							AudioService
									.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(
										EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so the status then moves to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(
										expandedPlaylist,
										filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					Playlist playlist = getCurrentPlaylist();
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves whatever playlist is current; if none was loaded or expanded,
					// savePlaylist reports ERROR_SAVING.
					savePlaylist(playlist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
					// handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running load or expand at once. The CANCEL intent is still queued, and
		// onHandleIntent ignores it.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Keeps the status in memory and in the shared preferences.
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory field is set first for broadcastError; the preference copy serves
		// readStatus from other components.
		status = newStatus;
		putStatus(STATUS, newStatus);
	}

	// Reads the status even if no PlaylistManager instance is running.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// A stored string that is not a PlaylistStatus name makes valueOf throw
		// IllegalArgumentException.
		if ((preferences != null) && preferences.contains(STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the new status is stored when setStatus returns;
				// its boolean result is ignored.
				edit.commit();
			}
		}
	}

	// Loads the playlist file if it isn't older than maxAge; a max age of 0 or
	// less accepts a file of any age.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// A fresh loader for each load keeps an earlier cancel or failure from carrying over.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before open. With DAY_IN_MILLIS = 86,400,000, a timestamp
				// of 1,000 and now = 90,000,000 give an age of 89,999,000, which exceeds the
				// limit, so the file is STALE. A timestamp later than now makes the age negative
				// and the file STALE, unless the max age is 0 or less.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the load task wasn't cancelled and didn't fail...
				if (!loader.isCancelled()
						&& !loader.hasFailed()) { 
					// ...and the loaded file isn't too old...
					long age = now - loader.timestamp;
					if ((maxAgeMilliSecs <= 0)
							|| ((age >= 0) && (age <= maxAgeMilliSecs))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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

	// Saves a playlist file and broadcasts the result, or an error broadcast.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and goes straight to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy checks for SAVING before cancelling
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.write(this, filename);
				// Success returns here, so the error path below runs only after a rejected input
				// or an IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// A null filename or playlist id is left out of the broadcast rather than sent as an empty
		// extra.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Builds the intent only; the caller starts it, and the max age of 0 it sets accepts a file of
	 * any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio551659_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

}
