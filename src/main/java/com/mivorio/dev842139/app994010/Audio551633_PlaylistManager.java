/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. Each phase is recorded as a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Results go out as local broadcasts: loaded, not loaded, expanded, saved or error. A successful
 * load or expand is stored in a static field that EXPAND and SAVE work on, so one of those, or
 * setCurrentPlaylist, must come first. CANCEL intents act at once from the main thread by flagging
 * whichever loader or expander is held in the volatile fields.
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

public class Audio551633_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist; EXPAND and SAVE read it, and LOAD and EXPAND
	 * replace it on success.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread; setStatus also mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent on the main thread; the worker checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Held so CANCEL and onDestroy can mark the current read or write as cancelled from another
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Max age 0 makes loadPlaylist accept the file whatever its age; an intent without the extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.action.LOAD", null, context, Audio551633_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio551633_PlaylistManager()
	{
		super("Audio551633_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the header read was
	 * cancelled or failed. When it was cancelled the status stays LOADING. The loader is kept in a
	 * field so CANCEL can reach it.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		long now = 0;

		if (loader != null)
		{
			try
			{
				// Taken before open so the age is measured from the start of the load.
				now = System.currentTimeMillis();
				loader.open(this, path);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a one-day max age of 86,400,000 ms and a file stamped two
					// hours ago, age is 7,200,000 ms and the playlist is read; a timestamp in the
					// future gives a negative age and STALE.
					long age = now - loader.timestamp;

					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see it, but onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error status and broadcast below for invalid arguments
				// or an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it with setStatus before calling this.
		intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// The stored string is a constant name written by saveStatus; a missing key leaves
			// UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * without an instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Matches the start of the action and broadcast names, but not of the extra keys.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast below has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is not cancelled so a write already under way can finish.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel the loader
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String path;

		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisting LOADING first makes isLoadingOrExpanding true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				path = intent.getStringExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A missing or empty path falls through to ERROR_LOADING below.
				if (path != null && !"".equals(path))
				{
					final Playlist playlist = loadPlaylist(path, maxAgeMillisecs);
					// A cancel that arrives during loading wins even if a playlist was read:
					// CANCELLED_LOADING replaces FRESH and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", path);
							broadcast.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", path);
						broadcastManager.sendBroadcast(broadcast);
					}

					return;
				}

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(path, null);
			}
			else if ("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPANDING is persisted first so isExpanding and the other helpers report it
				// during the build.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;

					// Each id must name a string array resource, since all four are read with
					// getStringArray.
					final int filesId = intent.getIntExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					path = intent.getStringExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME");

					// Saving needs SAVE_AFTER_EXPANDING true and a non-empty path; a null path
					// passes this test and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(path) && intent.getBooleanExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					final Playlist expandedPlaylist;
					// Catches a CANCEL that arrived before this intent began expanding.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so CANCEL or onDestroy can stop addTracks and
							// build while they run.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);

								// Metadata is copied from the current playlist, so only the tracks
								// come from the resource arrays.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
							expandedPlaylist = null;
					}
					else
					{
						expandedPlaylist = null;
					}

					// Cancellation wins over a finished result, so a cancelled run reports
					// CANCELLED_EXPANDING even if build returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes it.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (savePlaylist)
							savePlaylist(expandedPlaylist, path);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

					return;
				}

				// Reached when there is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if ("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				path = intent.getStringExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, path);
			}
			else if ("com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
		// the loader or expander while the worker is still busy with an earlier intent.
		if (intent != null && "com.mivorio.dev842139.app994010.Audio551633.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			// Stopping the service also runs onDestroy, which cancels the expander again if it is
			// still pending or running.
			stopSelf();
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
