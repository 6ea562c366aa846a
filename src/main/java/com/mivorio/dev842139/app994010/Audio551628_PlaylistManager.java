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
  * This service is an {@link IntentService} subclass for loading,
  * expanding and saving Playlists in a background thread for
  * Audio.  Broadcasts send the result of operations to the
  * activity and the service keeps the playlist loaded in memory.  In the case
  * of loading and saving, a filename associated with the playlist
  * is also broadcast.
  */
 public class Audio551628_PlaylistManager extends IntentService {
	/**
	 * Action names carry the "Audio551628" segment but extra names do not, so senders must use
	 * these constants rather than rebuilding the strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app994010.Audio551628.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994010.PlaylistManager.";
	/**
	 * Status is persisted in this preferences file so the static helpers can read it from any
	 * ContextWrapper without a service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app994010.Audio551628.PlaylistManager";
  	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  	/**
  	 * Holds PlaylistStatus.name() and is parsed with valueOf, so renaming or removing an enum
  	 * constant makes a stored old value throw IllegalArgumentException on read.
  	 */
  	private static final String STATUS = "STATUS";
  	/**
  	 * The maximum age of the playlist file that will be loaded.
  	 */
  	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  	/**
  	 * The default maximum age (1 day in millisecs) of a playlist
  	 * file that is loaded.
  	 */
  	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
  	/**
  	 * The {@link Intent} extra for specifying the _FILES resource ID for the
  	 * expanding a playlist.
  	 */
  	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  	/**
  	 * The {@link Intent} extra for specifying the _TITLES resource ID for the
  	 * expanding a playlist.
  	 */
  	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  	/**
  	 * The {@link Intent} extra for specifying the _DESCRIPTIONS resource ID for the
  	 * expanding a playlist.
  	 */
  	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  	/**
  	 * The {@link Intent} extra for specifying the _TRACK_TYPES resource ID for the
  	 * expanding a playlist.
  	 */
  	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  	/**
  	 * The {@link Intent} extra for specifying whether the playlist should be saved
  	 * after expanding.
  	 */
  	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  	
  	/**
  	 * These fields are written on the IntentService worker thread in onHandleIntent and read on
  	 * the main thread in onStartCommand and onDestroy, hence volatile.
  	 */
  	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  	
  	/**
  	 * Set only by ACTION_CANCEL and never cleared in this class, so every later LOAD or EXPAND
  	 * handled by this instance reports cancellation.
  	 */
  	private volatile boolean cancelled;
  	
  	private volatile Playlist.PlaylistLoader loader;
  	
  	private volatile Playlist.PlaylistExpander expander;
      
  	/**
  	 * Set in onCreate; every broadcast method dereferences it and relies on onCreate having run.
  	 */
  	private LocalBroadcastManager broadcastManager;

  	/**
	 * The currently loaded playlist.  It is static so that it can be
	 * shared with the services and activities using it.
	 */
  	private static Playlist sharedPlaylist;

	/**
	 * Creates an {@link Intent} that when started will load a playlist from a file,
	 * regardless of the file's age.
	 * @param c the Context for the Intent
	 * @param filename the name of the playlist file to be loaded
	 * @return an Intent to use to load a playlist
	 */
	static Intent createLoadIntent(final Context c, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, c, Audio551628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which applies it only when
        // positive, so the file loads whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
  	
    /**
	 * Loads the playlist from the specified file.  A file older than the
	 * given maximum age (if positive) is treated as stale and not loaded.
	 * @param filename the name of the playlist file
	 * @param maxAgeMillisecs the maximum age in millisecs of the file
	 * @return the loaded playlist, or null if none was loaded
	 */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				// Taken before load so the time spent loading is not counted toward the file's
				// age.
				final long now = System.currentTimeMillis();
				
				// Load the playlist
				loader.open(this, filename);
				final long age = now - loader.timestamp;
				// When the loader is cancelled without an exception, no status is set here and
				// the caller reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the default 86400000 ms (one day): a file stamped 90000000 ms
					// ago is stale. A negative age, from a timestamp in the future, is also stale.
					if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent publishes the playlist in
						// sharedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
	 * Read the status of this {@link Audio551628_PlaylistManager} from the global
	 * {@link SharedPreferences} for this class.
	 * @param c {@link ContextWrapper} used to retrieve the {@link SharedPreferences}
	 * @return the read status
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		// A missing key yields UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the prefix used for the actions of this service.
	 * @return the name of the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the static referenced to the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Saves the specified playlist to the specified file.
	 * @param playlist the playlist to save
	 * @param filename the filename to save it in
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast that carries the filename only if it is non-null.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				// SAVED is stored before the broadcast, so receivers that call readStatus already
				// see it.
				setStatus(PlaylistStatus.SAVED);
				
				// Notify the activity
				broadcastSaved(filename);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status of this {@link Audio551628_PlaylistManager}.
	 * @param status the status value
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds EXTRA_STATUS and onDestroy, and the preference feeds the static is*
		// helpers, so both are updated together.
		this.status = status;
		putStatus(STATUS, status);
	}
	
	/**
	 * Sends a {@link Intent}, broadcasting the fact that a playlist
	 * has been saved successfully.
	 */
	private void broadcastSaved(final String filename) {
		final Intent intent =  new Intent();
		intent.setAction(BROADCAST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Puts a {@link PlaylistStatus} into the {@link SharedPreferences}
	 * for this {@link Audio551628_PlaylistManager}.
	 * @param key the preference key
	 * @param value the preference value
	 */
	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before the caller goes on to broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends a {@link Intent}, broadcasting an error.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent =  new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Reports the current status field, so callers must call setStatus before this.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Get the currently loaded playlist.
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Returns true if a playlist is currently expanding.
	 * @param c {@link ContextWrapper} used to retrieve the {@link SharedPreferences}
	 * @return true if a playlist is currently expanding
	 */
    static boolean isExpanding(final ContextWrapper c) {
    	return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if a playlist is currently loading or expanding.
	 * @param c {@link ContextWrapper} used to retrieve the {@link SharedPreferences}
	 * @return true if a playlist is currently loading
	 */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if a playlist is currently saving or expanding.
	 * @param c {@link ContextWrapper} used to retrieve the {@link SharedPreferences}
	 * @return true if a playlist is currently saving
	 */
    static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
      /**
       * The name is passed to IntentService, which uses it for the worker thread.
       */
      public Audio551628_PlaylistManager() {
          super("Audio551628_PlaylistManager");
      }
      
      @Override
  	public void onCreate() {
  		super.onCreate();
  		
  		broadcastManager = LocalBroadcastManager.getInstance(this);
  	}
      
      @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
          // onStartCommand runs on the main thread, so CANCEL takes effect while a LOAD or EXPAND
          // runs on the worker thread instead of waiting in the queue behind it.
          if (intent != null) {
        	  if (ACTION_CANCEL.equals(intent.getAction())) {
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
          // The CANCEL intent is still queued and later reaches onHandleIntent, which has no
          // branch for it and ignores it.
          return super.onStartCommand(intent, flags, startId);
      }
      
      @Override
      public void onDestroy() {
          // Cancel any loading or expanding still under way, unless a save is in progress
          if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
        	  loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      	  }
    	  if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		  expander.cancel();
    	  }
          super.onDestroy();
      }
      
      @Override
      protected void onHandleIntent(final Intent intent) {
          if (intent != null) {
              final String action = intent.getAction();
              if (ACTION_LOAD.equals(action)) {
            	  // Stored before the filename check so isLoadingOrExpanding is true for the whole
            	  // load.
            	  setStatus(PlaylistStatus.LOADING);
            	  
                  // Load the playlist, unless it is stale
                  final String filename = intent.getStringExtra(EXTRA_FILENAME);
                  // The default applies only when the extra is absent. createLoadIntent always
                  // sets 0.
                  final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                  if (filename != null && !"".equals(filename)) {
	                  final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                  
	                  // Cancellation is checked before the result, so a cancel that arrives after
	                  // the build still reports CANCELLED_LOADING. This also covers an expander
	                  // left over from an earlier EXPAND.
	                  if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
	                	  setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	  broadcastError(filename, null);
	                  }
	                  else if (playlist != null) {
	                	  broadcastLoaded(playlist, filename);
	                  }
	                  else {
	                	  // This covers stale, not-found and I/O-error loads; EXTRA_STATUS tells
	                	  // them apart.
	                	  broadcastNotLoaded(filename);
	                  }
                  }
                  else {
                	  setStatus(PlaylistStatus.ERROR_LOADING);
                	  broadcastError(filename, null);
                  }
              }
              else if (ACTION_EXPAND.equals(action)) {
            	  setStatus(PlaylistStatus.EXPANDING);
            	  
            	  // Expansion works on sharedPlaylist, so a playlist must already be loaded or set
            	  // with setCurrentPlaylist.
            	  final Playlist originalPlaylist = sharedPlaylist;
            	  if (originalPlaylist != null) {
	            	  final String playlistId = originalPlaylist.id;

	                  // Expand the playlist
	            	  final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                  final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                  final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                  final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                  final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                  // A null filename passes this check, and savePlaylist then rejects it with
	                  // ERROR_SAVING.
	                  final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                  Playlist playlist = null;
	                  if (cancelled) {
	                	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	  broadcastError(null, originalPlaylist.id);
	                	  return;
	                  }
	                  else if (originalPlaylist != null){
		            	  final Resources r = getResources();
		            	  if (r != null) {
		            		  expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
		            		  if (expander != null) {
			                      final String[] mediaFileNames = r.getStringArray(filesResId);
			                      final String[] mediaTitles = r.getStringArray(titlesResId);
			                      final String[] mediaDescriptions = r.getStringArray(descriptionsResId);
			                      final String[] trackTypeStrings = r.getStringArray(trackTypesResId);
		                    	  expander.description = originalPlaylist.description;
		                    	  expander.imageUrl = originalPlaylist.imageUrl;
		                    	  expander.author = originalPlaylist.author;
		                    	  expander.link = originalPlaylist.link;
		                      playlist = expander.addTracks(mediaFileNames, mediaTitles, mediaDescriptions, trackTypeStrings).build();
		            		  }
		            	  }
	                  }
	                  
	                  // onStartCommand may cancel the expander during addTracks, and cancellation
	                  // wins even if build returned a playlist.
	                  if ((expander != null) && expander.isCancelled()) {
	                	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	  broadcastError(null, playlistId);
	                  }
	                  else if (playlist != null) {
	                	  setStatus(PlaylistStatus.EXPANDED);
	                	  AudioService.onPlaylistExpanded(playlist);
	                      broadcastExpanded(playlist, saveAfterExpanding, filename);
	                  }
	                  else {
	                	  setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	  broadcastError(null, playlistId);
	                  }
            	  }
            	  else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	  }
              }
              else if (ACTION_SAVE.equals(action)) {
            	  setStatus(PlaylistStatus.SAVING);
            	  // Save the playlist
            	  savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
              }
          }
          
      }
      
    /**
	 * Sends a {@link Intent}, broadcasting the fact that a playlist
	 * has been loaded.
	 */
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent =  new Intent();
			intent.setAction(BROADCAST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Published before the broadcast so receivers calling getCurrentPlaylist get the new
		    // playlist.
		    sharedPlaylist = playlist;
		    intent.putExtra(EXTRA_FILENAME, filename);
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sends a {@link Intent}, broadcasting the fact that no valid playlist
	 * has been loaded, along with the current status.
	 */
	private void broadcastNotLoaded(final String filename) {
		final Intent intent =  new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status shows why no playlist was loaded, e.g. STALE, NOT_FOUND or ERROR_LOADING.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends a {@link Intent}, broadcasting the fact that a playlist
	 * has been expanded.
	 * @param playlist the expanded playlist that was loaded
	 * @param saveAfterExpanding save the playlist to a file
	 * @param filename the name of the file to be saved
	 */
	private void broadcastExpanded(final Playlist playlist, final boolean saveAfterExpanding, final String filename) {
		if (playlist != null) {
		    // Published before the broadcast. The save runs after it, so the EXPANDED broadcast
		    // comes before the SAVED or error broadcast, and the save status replaces EXPANDED.
		    sharedPlaylist = playlist;
			final Intent intent =  new Intent();
			intent.setAction(BROADCAST_EXPANDED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(intent);
		    if (saveAfterExpanding) {
		    	savePlaylist(playlist, filename);
		    }
		}
	}
             
  }
