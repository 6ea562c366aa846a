/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, while a second bound AudioCacheService records the download and playback state of
 * each track. Loading, expanding and saving the playlist are sent as intents to
 * Audio551649_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist object, while AudioServiceReceiver turns player broadcasts into
 * button, seek bar and title updates. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, cancels CacheSyncTask, unbinds and unregisters, so these steps come
 * in pairs. The playlist field is shared by the screen, the service and the cache sync, and it is
 * replaced whenever the manager or the service supplies a matching playlist. Row taps, context
 * menu groups, option items and the control buttons each become service intents or direct calls on
 * whichever service is bound.
 */
package com.mivorio.dev842139.app994010;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons wired up in onCreate, and as both the row
 * click and row context-menu listener passed to PlaylistAdapter in setupRecyclerAdapter.
 */
public class Audio551649 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Handles player broadcasts registered in onStart through the LocalBroadcastManager, turning
	 * state, position, title and error events into changes of the buttons, seek bar, time text and
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// The playlist check comes before any action is read, so when audioService is null or
			// holds another playlist every event, including errors and title changes, is dropped
			// and this screen keeps its own display.
			if (!isCurrentPlaylistActive()) return;

			if ("com.mivorio.dev842139.app994010.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app994010.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is missing or names no PlaybackState
				// constant, so every STATE_CHANGED sender has to include a valid name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				RecyclerView.Adapter adapter;

				switch (newState) {
					// A new track is starting: the title comes from the service, the pause button
					// shows, any pause blinking stops and the seek bar and time go back to zero so
					// the previous track's position does not linger.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");

						break;
					// onStop sets seekBar to null and only refreshPlaybackUi reassigns it, so the
					// view is looked up again here before it is reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A title that already reads no_track is kept; any other title is blanked,
						// so a stopped player shows no stale track name.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:

						// refreshPlaybackUi sets the seek bar maximum, position and total time and
						// starts the once-a-second progress updates that the Playing state needs.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:

						// The play button returns and the current time starts blinking through
						// BlinkTimer to mark the paused state.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Rows show per-track state, so every state change repaints the whole list;
				// recyclerView is set in onCreate and is used here without a null check.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev842139.app994010.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The position is applied unchanged as progress, so it must share units with
					// the maximum that refreshPlaybackUi takes from getDuration; a missing extra
					// moves the bar to 0.
					final int position = intent.getIntExtra("com.mivorio.dev842139.app994010.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev842139.app994010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String title = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.NOW_PLAYING_TEXT");
				// An empty or absent text shows no_track. A real text is replaced by an empty
				// title while the service is Stopped and the screen shows something other than
				// no_track, matching how the Stopped state blanks the title.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev842139.app994010.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev842139.app994010.broadcast.ERROR".equals(action)) {

				final String error = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.ERROR_MESSAGE");
				// An error replaces the title only when the broadcast carries a message; the
				// buttons and seek bar stay as they were.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Handles playlist manager replies. Loaded and expanded replies adopt the playlist the manager
	 * holds in its static field, a not-loaded reply falls back to building the playlist from the
	 * resource arrays, and an expand error only hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, because it compares the service
				// against the old playlist: true when the service has no playlist or holds the
				// same one, false when no service is bound.
				boolean serviceLoadedPlaylist = (audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the swap so the new playlist carries the repeat and
				// shuffle modes in use on screen rather than whatever the loaded data held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio551649_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergePlaylist runs before the adapter is updated, so the rows are drawn with
					// the current index and player state carried over from the service.
					mergePlaylist(playlist);

					setupRecyclerAdapter();
					refreshIndicators();
					startCacheSync();
					// A loaded playlist is written back to the playlist file here; the expanded
					// branch does not save because its request already asked the manager to save
					// after expanding.
					savePlaylistToFile();

					if (serviceLoadedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Repaints the player area for the new playlist, which may now match or no
					// longer match the service's playlist.
					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No stored playlist came back, so a fresh expansion from the resource arrays is
				// requested, which also shows the refresh spinner.
				requestExpandPlaylist();
			} else if ("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean serviceLoadedPlaylist = (audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio551649_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					setupRecyclerAdapter();
					refreshIndicators();
					startCacheSync();

					if (serviceLoadedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner is hidden after an expansion even when the manager returned no
				// playlist, so it never stays on after a finished request.
				hideRefreshAction();
			} else if ("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.ERROR".equals(action)) {

				String stateName;
				stateName = intent.getStringExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// Only ERROR_EXPANDING has an effect, hiding the spinner that
					// requestExpandPlaylist showed; valueOf throws for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions; neither action
	 * changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev842139.app994010.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev842139.app994010.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}


	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute; doInBackground reads and updates the playlist and
		 * service fields of this activity from the worker thread.
		 */
		Audio551649 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Decides in onPostExecute whether the list is repainted; it is set only when a cache
			// entry was updated.
			boolean anyChanges = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned, so the list is left alone.
			if (activity.playlist != null && activity.audioCacheService != null) {

				// The two policy flags are read once per pass and apply to every item of it.
				boolean canUseCachedFiles = CachePolicy.isCachingPermitted();
				boolean canDownload = CachePolicy.isDownloadingPermitted();

				if (activity.audioService != null) {

					// When this playlist is not the service's, an empty item stands in for the
					// current one; the later playback checks also require isCurrentPlaylist, so no
					// row of another playlist is marked as playing.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int itemCount = activity.playlist.size();

					for (int index = 0; index < itemCount; index += 1) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameItem(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// An entry flagged as downloaded whose file is missing, or whose
								// cached files may not be used, loses the flag so the row no
								// longer offers cached playback.
								if (cacheItem.downloaded) {
									boolean localFileInaccessible = !canUseCachedFiles || !activity.isCachedFile(cacheItem.fileName);
									if (localFileInaccessible) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										anyChanges = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An entry in DOWNLOADED state without the flag gets the flag
									// when its file is usable and falls back to NONE otherwise;
									// either way the list must be repainted.
									boolean localFileAccessible = canUseCachedFiles && activity.isCachedFile(cacheItem.fileName);
									if (localFileAccessible) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									anyChanges = true;
								}
								// The state comes from the CacheItem object fetched before the
								// updates above.
								CacheItem.CacheState state = cacheItem.state;

								// Queued entries are handed to the cache service again when
								// downloads are permitted, skipping items that are not
								// downloadable and live streams; this does not count as a change.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.requestDownload(uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {

									// A row still marked PLAYING or STREAMING that is no longer
									// the service's current track is moved to STOPPED, so only one
									// row shows as active.
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}

							// The current track's state follows the player whether or not it
							// already had a cache entry: STREAMING or PLAYING while playing,
							// PAUSED while paused; a stopped player leaves the state as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									boolean streaming = activity.audioService.isStreaming();
									if (streaming) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									anyChanges = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else {

					// Without a player service only the downloaded flags are reconciled and no
					// playback states are touched.
					final int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount; index += 1) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									boolean localFileAccessible = (canUseCachedFiles && activity.isCachedFile(cacheItem.fileName));
									if (!localFileAccessible) {
										activity.audioCacheService.setItemDownloaded(uri, false);
									} else {
										// The file is still there, so nothing changed and the
										// continue skips the change flag.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean localFileAccessible = (canUseCachedFiles && activity.isCachedFile(cacheItem.fileName));
									if (localFileAccessible) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									// Entries that are neither flagged nor in DOWNLOADED state
									// need nothing, and the continue keeps anyChanges as it was.
									continue;
								}
								anyChanges = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}

			return anyChanges;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {

			// Every path of doInBackground returns a Boolean, so the cast and unboxing cannot fail
			// here.
			boolean anyChanges = (Boolean) result;
			// onStop cancels the task, and a cancelled task skips the repaint even if it finished
			// its pass.
			if (!isCancelled()) {
				if (anyChanges) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Stays -1 until onCreate looks it up; share texts use it to name the app when a track gives
	 * no description.
	 */
	int appNameId = -1;
	private int toolbarColor;

	private static boolean enabled = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state, and it is compared
	 * with no_track to decide whether a title should be replaced or blanked.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Scroll offset of the track info dialog; onPrepareDialog restores it and showTrackInfo sets
	 * it back to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillTrackInfo, shown by onPrepareDialog for dialog 2 and
	 * kept across recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * When true, track 0 starts as soon as the service and playlist are both present;
	 * onServiceConnected and setupRecyclerAdapter clear it once acted on.
	 */
	private boolean playFirstPending;
	private boolean retainingInstance;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist can be expanded from
	 * resources.
	 */
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	/**
	 * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * applies it once the item is created.
	 */
	private boolean startProgressPending;

	/**
	 * True while the track info dialog is open; its OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Item whose info is being loaded while the progress dialog 3 is open; it is saved so a
	 * recreated screen knows a load was under way.
	 */
	AudioItem gettingTrackInfo;
	MetadataTask loadTask;
	/**
	 * A live stream uri equal to this value is not fetched again; onPrepareDialog shows its info
	 * with an empty result instead.
	 */
	volatile String lastBadHtml;
	/**
	 * May be swapped for the service's own playlist object in onServiceConnected, after which the
	 * screen and service share one instance.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private AudioCacheService audioCacheService;
	private TrackListHolder cacheCallbacks;
	/**
	 * True between cacheConnection's connect and disconnect callbacks; startCacheSync needs it and
	 * onStop unbinds only when it is set.
	 */
	private boolean cacheBound;

	private PlayerType streamMode = PlayerType.STREAM;
	private TextView trackTitle;

	/**
	 * A single Toast is kept so that each new message replaces the shown text.
	 */
	private Toast toast = null;
	/**
	 * Both colours are recomputed by applyThemeColor from the toolbar theme in onCreate and again
	 * when the toolbar swatch is ready.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Connection to the player service. On connect it repaints the player area, restores the pause
	 * blink, matches the playlist with the service and starts any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service comes from the binder's reference, and the steps below test audioService
			// for null before using it.
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				if (isCurrentPlaylistActive()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist or an empty one is given this screen's playlist,
					// with the error count and resume flag cleared.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						audioService.setResumePending(false);
					} else {
						// When the service already holds the same playlist, its instance replaces
						// the local one so both share the current index and player state, and the
						// adapter is pointed at it.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;

							audioService.errorCount = 0;
							audioService.setResumePending(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A track from the launch intent wins over playFirstPending; both are cleared
					// so playback starts once per connection.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstPending = false;
					} else {
						if (playFirstPending) {
							playTrack(0);
							playFirstPending = false;
						}
					}
				}
			}

			refreshIndicators();
			// The cache sync starts only when the cache service is also bound and a playlist
			// exists.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private TextView timeCurrent;
	private TextView timeTotal;

	/**
	 * Connection to the cache service; on connect the cache files are selected and merged and a
	 * sync is tried.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;
			// selectCache is called before loadAndMerge; the sync that follows starts only if the
			// player service is also bound and a playlist exists.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio551649_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Disconnecting clears the flag, so startCacheSync stops starting syncs until the
			// service connects again.
			cacheCallbacks = null;
		}
	};

	// Runs CacheSyncTask once the player and the cache service are both bound and the playlist is there.
	private void startCacheSync() {
		// cacheSyncTask is set to null only in onStop, so between onStart and onStop the first
		// call that finds both services bound and a playlist present starts the one sync of that
		// cycle.
		if (serviceBound && cacheBound && playlist != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * pendingRequest and pendingTrack hold a ringtone request, code 1 to 3 and track index, while
	 * the permission dialogs are shown; -1 means no request.
	 */
	private int pendingRequest = -1;
	private int pendingTrack = -1;

	private boolean serviceBound = false;
	/**
	 * Stops onStart from binding again while a bind is under way; onStop clears it together with
	 * serviceBound.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every blinker tick so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private final android.os.Handler handler = new android.os.Handler();

	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra; -1 means none, and it is cleared once the
	 * track has been started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The refresh menu item, or null before the menu is created or when refresh was removed;
	 * showRefreshAction puts the spinner on it.
	 */
	private MenuItem refreshItem;
	/**
	 * Each tick shows or hides the current time text while paused; stopBlinking stops the timer
	 * and makes the text visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item being loaded is saved so onCreate can treat the restore as one with track info
		// open.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog is open; otherwise the key is absent
		// and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The pending spinner flag is stored under the key "StartProgressWhenActionReady" and read
		// back under the same key in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state counts, so storage that is mounted read-only also gives
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Android M there is no runtime check for changing system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Maps RingtoneManager type constants, not this class's 1 to 3 request codes, to a label; any
	 * other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelStringId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelStringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(labelStringId);
	}

	private boolean isPhoneCapable() {
		boolean isCapable;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE reports a device
		// without phone calls.
		isCapable = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isCapable;
	}

	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Shuffle mode is stored under "PLAYLIST_MODE" with SEQUENTIAL as the default; a
			// stored name that is not a ShuffleMode constant makes valueOf throw.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();

		// The saved mode is null only when getPrefs returns null; then the playlist's mode, the
		// service's mode and finally SEQUENTIAL are tried in that order.
		if (mode == null) {

			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Repeat mode is stored under "REPEAT_MODE" with OFF as the default; an unknown stored
			// name makes valueOf throw.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = getSavedRepeatMode();

		// As with shuffle, the fallback to the playlist, then the service, then OFF applies only
		// when no preferences are available.
		if (mode == null) {

			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the stored
	 * preference, then shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putString("REPEAT_MODE", newMode.name());
				// commit writes synchronously, so a getRepeatMode call right after this already
				// sees the new mode.
				e.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

		// Choosing SHUFFLE reorders the local playlist at once and repaints the rows; turning
		// shuffle off only changes the mode field and reorders neither list.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// When a local playlist exists and has the same order as the service's, the
				// service copy is not shuffled again; with no local playlist, or a different
				// order, it is shuffled on its own.
				if (!(playlist == null ? false : servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putString("PLAYLIST_MODE", newMode.name());
				e.commit();
			}
		}

		boolean showMessage = !(message == null || message.length() == 0);
		if (showMessage) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by which, while the cancel listener
	 * covers the back key and a tap outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void setTrackTitle(String title) {

		// statusText is updated even when the view cannot be found; trackTitle is set to null in
		// onStop and playTrack, so the view is looked up again when needed.
		statusText = title;

		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	private void setTimeCurrent(String playingTime) {

		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null) {
			timeCurrent.setText(playingTime);
		}
	}

	private void setTimeTotal(String duration) {

		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null) {
			timeTotal.setText(duration);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button shows only when playing and when this playlist is the service's; the
		// two buttons are always set opposite, one VISIBLE and one GONE.
		boolean showPauseButton = isPlaying && isCurrentPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			int newColor;
			// OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
			// plain icon; the filter set after the switch leaves both active modes in the active
			// colour, while an unknown mode returns early, dimmed.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					newColor = activeColor;

					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					newColor = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {

			int color;
			// SHUFFLE keeps the drawable already on the button and only tints it active;
			// SEQUENTIAL sets the icon and dims it.
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs() {
		SharedPreferences prefs = null;

		// A named preference file that holds the repeat and shuffle modes; the scroll position is
		// kept elsewhere, in the file returned by getPreferences.
		final String PREFS = "com.mivorio.dev842139.app994010.AudioActivity";
		prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		return prefs;
	}

	private void savePlaylistToFile() {

		// The SAVE intent carries only the file name; the playlist itself goes through the
		// manager's static setter before the service is started.
		Intent saveIntent = new Intent("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.action.SAVE", null, this, Audio551649_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", "Audio551649_playlist.json");
		Audio551649_PlaylistManager.setPlaylist(playlist);

		startService(saveIntent);
	}

	private void setRingtoneForItem(int trackIndex, int ringtoneType) {
		// Checks run in order: mounted storage, a playlist, a valid index and a non-live-stream
		// track, and each failure shows its own toast.
		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are set on devices without telephony; only the
					// phone ringtone needs a phone-capable device.
					if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev842139.app994010.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.mivorio.dev842139.app994010.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev842139.app994010.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onItemClick(int index) {

		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int index) {

		// The group id of each menu entry encodes the action and the item id encodes the track
		// index, which onContextItemSelected decodes; the track info entry is added only for an
		// existing item.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (showRingtoneItem && isPhoneCapable()) {
					menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (showNotificationItem) {
					menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmItem) {
					menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (showShareItem) {
					menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
				}
				// Download cache groups 11-19, as they apply to this row's cache state and playback.
				if (item != null) {
					CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
					// current means the service holds this playlist and the row is its current
					// index; playing adds that the service is playing.
					boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean playing = current && audioService.isPlaying();
					// A queued or downloading track offers only cancel; otherwise a track not yet
					// downloaded, downloadable and not a live stream offers download-and-play and
					// download.
					if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
					} else if (!cacheItem.downloaded && item.isDownloadable() && !item.type.isLiveStream()) {
						menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
						menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
					}
					if (playing) {
						menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
					} else {
						// Group 15 plays a cached copy and group 14 a normal one;
						// onContextItemSelected handles both the same way through playTrack.
						menu.add(cacheItem.downloaded ? 15 : 14, index, Menu.NONE, cacheItem.downloaded ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_play);
					}
					// && binds tighter than ||, so stop and restart appear when the row is
					// playing, or when it is current and paused.
					if (playing || current && audioService.isPaused()) {
						menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
					}
					if (cacheItem.downloaded) {
						menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean itemHandled = true;

		// The item id is the track index set in onItemContextMenu; an id of -1 goes straight to
		// the superclass.
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {

			switch (item.getGroupId()) {
				case 1:
					if (showRingtoneItem) {
						// Permission to change system settings is checked first; storage
						// permission is then checked inside trySetRingtone.
						if (canWriteSettings()) {
							trySetRingtone(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2:
					if (showNotificationItem) {
						if (canWriteSettings()) {
							trySetRingtone(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3:
					if (showAlarmItem) {
						if (canWriteSettings()) {
							trySetRingtone(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				case 4:
					if (showShareItem) {
						Intent sendIntent = null;
						String description;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								description = describeItem(audioItem);
								// describeItem returns an empty string only when the item has
								// neither title nor uri, and then the text names the app instead.
								if (description.length() == 0) {
									description = getString(R.string.listening_to, ConfigLookup.getAppName(this, appNameId));
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {

							startActivity(sendIntent);
						}
					}
					break;

				case 6:

					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {

							gettingTrackInfo = audioItem;
							// Opening progress dialog 3 makes onPrepareDialog start the info load
							// for gettingTrackInfo.
							showDialog(3);
						}
					}
					break;
				case 11:

					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Builds a PLAY intent for AudioService, wrapped in a PendingIntent,
							// together with a second PendingIntent that reloads the playlist file,
							// and hands both to the cache service to fire once the download allows
							// playback.
							int requestCode = RequestCodes.next();

							String title = audioItem.title;

							Intent playTrackIntent = new Intent("com.mivorio.dev842139.app994010.audio.action.PLAY", null, this, AudioService.class);
							playTrackIntent.putExtra("com.mivorio.dev842139.app994010.extra.TRACK_INDEX", trackIndex);
							playTrackIntent.putExtra("com.mivorio.dev842139.app994010.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playTrackIntent.putExtra("com.mivorio.dev842139.app994010.extra.PLAYLIST_ID", playlist.id);
							}
							playTrackIntent.putExtra("com.mivorio.dev842139.app994010.extra.PLAYLIST_MANAGER_PREFIX", Audio551649_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playTrackIntent.putExtra("com.mivorio.dev842139.app994010.extra.TITLE", title);
							}
							Intent loadPlaylistIntent = Audio551649_PlaylistManager.buildLoadIntent(this, "Audio551649_playlist.json");
							// Each PendingIntent gets its own code from RequestCodes.next(), so it
							// is not matched to an earlier PendingIntent that has an equal intent.
							playTrackIntent.putExtra("com.mivorio.dev842139.app994010.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

							PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
							if (playTrackPendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request is sent as a DOWNLOAD intent with the autoplay extras.
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, true, playTrackPendingIntent);
								} else {
									Intent cachePlayIntent;
									cachePlayIntent = new Intent("com.mivorio.dev842139.app994010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cachePlayIntent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", audioItem.uri);
									cachePlayIntent.putExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY", true);
									cachePlayIntent.putExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
									startService(cachePlayIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:

					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download without playback: the bound service queues it directly, or
							// a DOWNLOAD intent with AUTOPLAY false starts the service.
							if (audioCacheService == null) {
								Intent cacheDownloadIntent = new Intent("com.mivorio.dev842139.app994010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", audioItem.uri);
								cacheDownloadIntent.putExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY", false);
								startService(cacheDownloadIntent);
							} else {
								audioCacheService.requestDownload(audioItem.uri);
							}
						}
					}
					break;
				case 13:

					if (playlist != null) {
						// Cancelling needs the bound cache service; there is no intent fallback
						// here.
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 14:
				case 15:

					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:

					// Pause and stop act only when the row is the service's current track; the
					// error count and resume flag are cleared first.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {

								audioService.errorCount = 0;
								audioService.setResumePending(false);

								Intent audioPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(audioPauseIntent);
							}
						}
					}
					break;
				case 17:

					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {

								audioService.errorCount = 0;
								audioService.setResumePending(false);

								Intent audioStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(audioStopIntent);
							}
						}
					}
					break;
				case 18:

					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the current track, restart seeks to 0 and resets the cache size; for
						// any other track only the cache size is reset when the cache service is
						// bound, and the rows repaint when anything changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

							audioService.errorCount = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);

							if (audioCacheService != null) audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Deleting goes to the bound cache service or, without one, through a
							// DELETE intent.
							if (audioCacheService == null) {
								Intent cacheDeleteIntent = new Intent("com.mivorio.dev842139.app994010.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheDeleteIntent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", audioItem.uri);
								startService(cacheDeleteIntent);
							} else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				default:
					// Groups not handled here, such as those of other menus, go to the superclass.
					itemHandled = super.onContextItemSelected(item);
					break;
			}
		} else {
			itemHandled = super.onContextItemSelected(item);
		}
		return itemHandled;
	}

	/**
	 * Builds "title (album, album artist, track artist)", leaving out empty parts, followed by the
	 * uri when it is shareable. For title "Song", album "Best" and track artist "Ann" the text is
	 * "Song (Best, Ann)". With no title only the uri is used. A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String shareText = "";

		if (audioItem != null) {

			String title = audioItem.title;
			if (title != null && title.length() > 0) {

				String albumTitle = audioItem.album;
				String albumArtist = audioItem.artist;
				// Both artist slots read audioItem.artist, so for title "Song", album "Best" and
				// artist "Ann" the built text is "Song (Best, Ann, Ann)"; with only an artist it
				// is "Song (Ann, Ann)".
				String trackArtist = audioItem.artist;

				boolean hasAlbumTitle = (albumTitle == null ? false : albumTitle.length() > 0);
				boolean hasAlbumArtist = (albumArtist == null ? false : albumArtist.length() > 0);
				boolean hasTrackArtist = (trackArtist == null ? false : trackArtist.length() > 0);

				if (hasAlbumTitle || hasAlbumArtist || hasTrackArtist) {

					String attribution = title + " (";

					if (hasAlbumTitle || hasAlbumArtist) {
						if (hasAlbumTitle) {
							attribution += albumTitle;
							if (hasAlbumArtist) {
								attribution += ", " + albumArtist;
							}
							if (hasTrackArtist) {
								attribution += ", " + trackArtist;
							}
						} else {
							if (hasAlbumArtist) {
								attribution += albumArtist;
								if (hasTrackArtist) {
									attribution += ", " + trackArtist;
								}
							} else {
								if (hasTrackArtist) {
									attribution += trackArtist;
								}
							}
						}
					} else {
						if (hasTrackArtist) {
							attribution += trackArtist;
						}
					}
					attribution += ")";
					title = attribution;
				}
				shareText = title;

				// The uri is appended after a space only when the item reports a shareable uri.
				if (audioItem.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else {
				// Without a title the uri is used whether or not it is shareable.
				String trackFile = audioItem.uri;
				if (trackFile != null && trackFile.length() > 0) {
					shareText += audioItem.uri;
				}
			}
		}
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
	}

	// requestCode: 1 ringtone, 2 notification sound, 3 alarm sound
	private void trySetRingtone(final int requestCode, final int trackIndex) {
		// The request is stored first, so the dialog callbacks and onRequestPermissionsResult can
		// find it after the system dialog returns.
		pendingRequest = requestCode;
		pendingTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequest doubles as the permission request code,
										// so the result arrives in onRequestPermissionsResult
										// under the same 1 to 3 code.
										ActivityCompat.requestPermissions(Audio551649.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequest = -1;
										pendingTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequest = -1;
								pendingTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {

			// Codes are turned into RingtoneManager types here rather than passed through, since
			// setRingtoneForItem and getTypeLabel expect those constants.
			switch (requestCode) {
				case 1:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequest = -1;
			pendingTrack = -1;
		}
	}

	private void playTrack(int trackIndex) {

		if (playlist != null) {
			// The local current index changes even when no service is bound, so the highlighted
			// row follows the tap.
			playlist.setCurrentIndex(trackIndex);
		}

		// recyclerView must exist and hold a PlaylistAdapter; without an adapter the item is null
		// and no playback starts.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter == null ? null : (AudioItem) adapter.getItem(trackIndex));

		if (item != null && audioService != null) {

			// The service is given this playlist before the PLAY intent, so TRACK_INDEX refers to
			// this playlist's order.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);

			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.mivorio.dev842139.app994010.extra.TRACK_INDEX", trackIndex);
			startService(audioServiceIntent);

			// Forces setTrackTitle to look up the title view again.
			trackTitle = null;

			// When no connection is active yet, the same PLAY intent is used to bind, and
			// onServiceConnected later repaints the player area.
			if (!serviceBound) {
				bindRequested = true;
				bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}

		}

	}

	/**
	 * Activity result code for the system screen that grants changing settings; onActivityResult
	 * matches on it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequest = requestCode;
		pendingTrack = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.mivorio.dev842139.app994010"));
								// OK opens the system screen for this package; on return
								// onActivityResult checks the permission and continues the stored
								// request.
								startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingTrack = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// The permission is checked again with canWriteSettings rather than relying on
				// resultCode; on success trySetRingtone goes on to the storage permission.
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingTrack != -1) {
						trySetRingtone(pendingRequest, pendingTrack);
					}
				} else {
					pendingRequest = -1;
					pendingTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as from an interrupted request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The stored request is cleared after every result, including codes handled by the
		// superclass.
		pendingRequest = -1;
		pendingTrack = -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;

		switch (item.getItemId()) {
			case R.id.share:
				String description = "";
				// A prepared service supplies the now-playing text, skipped when it equals
				// no_track, plus its shareable uri; otherwise the playlist's current item is
				// described, and the app name is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					if (!(title == null || title.length() == 0 || title.equals(getString(R.string.no_track)))) {
						description = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUri()) {
							if (description.length() > 0) {
								description += " ";
							}
							description += audioItem.uri;
						}
					}
				} else {
					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();

						if (trackIndex != -1) {
							description = describeItem(playlist.getCurrentItem());
						}
					}
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to, ConfigLookup.getAppName(this, appNameId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				break;
			case R.id.refresh:

				// The scroll position is saved before the playlist is rebuilt, so
				// restoreScrollPosition can return to it.
				saveScrollAndState();
				requestExpandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:

				if (audioService != null) {

					Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle options return false so the superclass also sees them; the returned
				// value is itemHandled or the superclass result.
				itemHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					// Repeat options apply only when a playlist exists; otherwise they are passed
					// on to the superclass.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				itemHandled = false;
				break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setupRecyclerAdapter() {

		if (recyclerView == null) return;

		// The adapter is created once and later given each new playlist, so the RecyclerView keeps
		// one adapter for its lifetime.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551649);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Autoplay starts only when the service is stopped, or paused on another playlist, so it
		// never interrupts this playlist's playback; without a service the pending flags wait for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {

				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				// The launch track is cleared even when it was not started, so a later adapter
				// setup cannot start it.
				autoPlayTrack = -1;
			} else if (playFirstPending) {

				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			playFirstPending = false;
		}
	}

	private void restoreScrollPosition() {

		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			// Reads the index that saveScrollAndState stored in the activity's own preferences,
			// defaulting to the top.
			int position = sp.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveScrollAndState() {

		// Nothing is saved until the layout manager exists.
		if (layoutManager != null) {
			// When no row is fully visible, position 0 is stored instead.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor e = sp.edit();
				if (e != null) {
					e.putInt("listIndex", position);
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	private void showRefreshAction() {

		// Before the menu exists the request is only remembered, and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void hideRefreshAction() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// The pending flag is cleared as well, so a later menu creation does not bring the spinner
		// back.
		startProgressPending = false;
	}

	/**
	 * maxAge is in milliseconds, and 0 asks for a fresh load.
	 */
	private void requestPlaylistLoad(long maxAge) {

		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.action.LOAD", null, this, Audio551649_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", "Audio551649_playlist.json");
		loadIntent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	private void requestExpandPlaylist() {

		Intent expandIntent = new Intent("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551649_PlaylistManager.class);

		// An empty playlist template with name, modes and id is handed over through the static
		// setter, and the intent carries the resource array ids the manager fills it from.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio551649/playlist_3";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Playlist newPlaylist = expander.build();

		Audio551649_PlaylistManager.setPlaylist(newPlaylist);
		expandIntent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551649_track_files);
		expandIntent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551649_track_titles);
		expandIntent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551649_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551649_track_types);
		expandIntent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", "Audio551649_playlist.json");
		expandIntent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		// The spinner shows until PlaylistManagerReceiver receives PLAYLIST_EXPANDED or an expand
		// error.
		showRefreshAction();
	}

	// Carries the service's current track and state over to a freshly loaded playlist and hands it to the service.
	private void mergePlaylist(Playlist newPlaylist) {

		// With no service or no new playlist nothing happens, and the service keeps what it has.
		if (audioService == null) return;
		if (newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.beginComparison();

			// When the service's playlist is not identical to the old local one and is not the
			// same playlist as the new one, the method returns and the service keeps its own.
			if (!servicePlaylist.isIdentical(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				int newTrackIndex;

				// The service's index is reused when the item there is still its current item;
				// otherwise the current item is searched in the new list, first as an item and
				// then by uri, so a track moved from 4 to 2 is found at 2.
				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem item;
					item = audioService.getCurrentItem();
					if (item != null) {
						newTrackIndex = newPlaylist.indexOf(item);
						if (newTrackIndex == -1) {
							newTrackIndex = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						newTrackIndex = -1;
					}
				} else {
					newTrackIndex = trackIndex;
				}

				// An index of -1 or one out of range leaves the new playlist's own current index.
				if (newPlaylist.isValidIndex(newTrackIndex)) {
					newPlaylist.setCurrentIndex(newTrackIndex);
				}
			}

			// The player state is copied whenever the service had a playlist, so rows show playing
			// or paused correctly.
			newPlaylist.playerState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}

	private boolean isCurrentPlaylistActive() {
		// False when either the service or the playlist is missing.
		return (audioService == null ? false : playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isCachedFile(String path) {
		// The path is a cache file name resolved through the cache service; null or empty names
		// and an unbound service give false.
		if (audioCacheService == null || path == null || path.length() <= 0) return false;

		String filePath = audioCacheService.getItemPath(path);
		File cachedFile = new File(filePath);
		return cachedFile.exists();
	}

	private boolean isNewMetadata(String metadataUrl) {

		// True when a uri is given and it differs from the stored lastBadHtml.
		if (metadataUrl != null && !metadataUrl.equals(lastBadHtml)) return true;

		return false;
	}

	private void fillTrackInfo(AudioItem item, AudioResult metadata) {

		String trackTitle = "";
		String trackStats = "";
		String trackArtist = "";
		String trackAlbum = "";
		String trackYear = "";
		String trackComment = "";

		// The empty result is recognised by reference to AudioResult.empty(); only a real result
		// adds the song line and stream statistics.
		if (metadata != null && metadata != AudioResult.empty()) {
			String newLine = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				// The song title goes below the track title after a blank line, so "Radio" with
				// song "Tune" becomes "Radio", an empty line, then "Tune".
				trackTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackTitle = item.title;
			}

			trackArtist = "";
			trackAlbum = "";
			trackYear = "";
			trackComment = item.description;
			// streamStatus 0 shows offline and any other value online, followed by listener
			// counts, peak, maximum and bitrate on separate lines.
			trackStats = getString(metadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
					+ newLine
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate, metadata.bitrate);

		} else {
			trackTitle = item.title;
			trackStats = "";
			trackArtist = "";
			trackAlbum = "";
			trackYear = "";
			trackComment = item.description;

		}

		// Artist, album and year are set empty in both branches, so onPrepareDialog hides those
		// sections.
		trackInfoTitle = trackTitle;
		trackInfoAlbum = trackAlbum;
		trackInfoArtist = trackArtist;
		trackInfoYear = trackYear;
		trackInfoShoutcast = trackStats;
		trackInfoDescription = trackComment;
	}

	void showTrackInfo(final AudioItem item, final AudioResult metadata) {

		loadTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			// The dialog work is posted to the handler created with this activity, so loaders may
			// call this from their own thread.
			handler.post(new Runnable() {
				@Override
				public void run() {

					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) creates it anew and its loading starts again.
					removeDialog(3);

					fillTrackInfo(item, metadata);

					// New info always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewMetadata(item.uri);
				}
			});
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551649_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static helper with the "material" key to decide whether the parent
		// screen can be reached.
		return navigationHelper.check(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio551649_activity_title);

		// The control bar is inflated before any button lookup, since the play, pause and other
		// controls live inside it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler; it is used without a null check here and in many
		// other methods.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) appNameId = ConfigLookup.getAppNameId(this);

		// The local flag also becomes true when an info load was in progress, so either kind of
		// restore with track info forces a fresh playlist load.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {

			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// When the manager is idle, an expandable playlist is loaded from its stored file and any
		// other playlist is built directly from the resource arrays.
		if (!Audio551649_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio551649_track_types, R.array.Audio551649_track_files);

			if (playlistIsExpandable) {

				needRefreshAction = true;

				// A playlist stored within the last day is reused. A restore with track info open
				// forces a fresh load.
				requestPlaylistLoad(this.showingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Audio551649/playlist_3";
				expander = expander.addTracks(this,
						R.array.Audio551649_track_files,
						R.array.Audio551649_track_titles,
						R.array.Audio551649_track_descriptions,
						R.array.Audio551649_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();

				// A playlist built here is ready at once, so the adapter is set up without waiting
				// for a manager broadcast.
				playlist = expander.build();

				setupRecyclerAdapter();
			}
		} else {

			// While the manager is already busy its broadcast will deliver the playlist; on a
			// fresh start expandability is worked out again, and the spinner shows only during
			// expansion.
			if (savedInstanceState == null) {

				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio551649_track_types, R.array.Audio551649_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio551649_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// White means the colours are taken from the toolbar theme.
		applyThemeColor(Color.WHITE);
	}

	private void applyThemeColor(int newColor) {
		int colorResId;

		// A white input takes the contrast colour of the toolbar theme's background when that
		// attribute resolves; otherwise activeColor is kept.
		if (newColor == Color.WHITE) {
			colorResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (colorResId != 0) {
				newColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, colorResId));
				activeColor = newColor;
			}

		} else {
			activeColor = newColor;
		}

		inactiveColor = activeColor;
		colorResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (colorResId != 0) {
			// The inactive colour is a dimmed mix of the toolbar background and the active colour;
			// without a toolbar theme it equals the active colour.
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getBackgroundColor(this, colorResId), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		// The indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator set their
		// final colour from the mode.
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		// A white swatch leaves the control bar background unchanged; the text colour is still
		// applied, and a white text colour again means taking it from the theme.
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;

			LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);

			if (control != null) {
				control.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog = null;

		switch (id) {
			case 2:
				android.support.v7.app.AlertDialog.Builder builder;

				// showDialog creates each dialog once until removeDialog, so the view is kept in
				// trackInfoView for onPrepareDialog and for saving the scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Loading starts in onPrepareDialog, not here, because a created dialog is reused
				// and only onPrepareDialog runs on each show.
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling during a load stops the loader, forgets the item and removes
						// the dialog so a later request builds it again.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View heading;
		View line;
		TextView textView;
		String text;
		ScrollView scrollView;

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows track_has_no_title; every other section below
					// is hidden when its text is empty.
					text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					textView.setText(text);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (gettingTrackInfo != null) {

				final AudioItem item = gettingTrackInfo;

				if (item.type.isLiveStream()) {
					// A live stream already stored in lastBadHtml is shown at once with an empty
					// result instead of being fetched again.
					if (isNewMetadata(item.uri)) {
						gettingTrackInfo = item;
						Audio551649ResultListener metadataCallbacks = new Audio551649ResultListener(this, item);
						loadTask = new DialogListener(metadataCallbacks);
						loadTask.execute(item.uri);
					} else {
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					gettingTrackInfo = item;
					Audio551649TrackInfoCallback metadataCallbacks = new Audio551649TrackInfoCallback(this, item);

					if (item.isAsset()) {
						loadTask = new AssetMetadataTask(metadataCallbacks);

						AssetFileDescriptor assetFile;

						try {
							String audioFile = item.uri;

							// Assets live under playlist.folder when it is set. For folder
							// "audio" and uri "a.mp3" the asset path is "audio/a.mp3".
							if (playlist == null || playlist.folder == null || playlist.folder.equals("")) {
								audioFile = item.uri;
							} else {
								audioFile = playlist.folder + "/" + item.uri;
							}
							// openFd throws IOException when no asset exists at the path; the
							// handler below then clears the load state and posts a reload.
							assetFile = getAssets().openFd(audioFile);
							loadTask.execute(assetFile);
						} catch (IOException e) {

							e.printStackTrace();

							loadTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Audio551649ReloadRunnable(this, item));
							}
						}
					} else {

						// Items that are neither live streams nor assets have their info read over
						// HTTP from the item uri.
						loadTask = new HttpMetadataTask(metadataCallbacks);
						loadTask.execute(item.uri);
					}
				}
			} else {

				if (handler != null) {
					// Without an item to load, a failure runnable is posted instead of leaving the
					// progress dialog open.
					handler.post(new Audio551649TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Both services are bound once per start, and bindRequested keeps a second onStart from
		// binding again before the player connects.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev842139.app994010.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev842139.app994010.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are set to null in onStop, so each onStart registers a fresh one for local
		// broadcasts only.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994010.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994010.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994010.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994010.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app994010.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the player connects this shows the no-track state; onServiceConnected repaints
		// once the service is there.
		refreshPlaybackUi();
	}

	private void refreshPlaybackUi() {

		int position;
		int duration;
		String timeString;

		// The seek bar is looked up on every call, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && isCurrentPlaylistActive()) {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// The title is taken from the service only when none is shown yet or it reads
				// no_track, so an error message already shown is not overwritten.
				if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				position = audioService.getCurrentPosition();
				// A position or duration of -1 from the service shows as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setTimeCurrent(timeString);

				duration = audioService.getDuration();
				timeString = (duration != -1 ? TimeFormat.format(duration) : "0:00");
				setTimeTotal(timeString);

				if (audioService.isPlaying()) {
					// progressRunnable then reschedules itself every second while the service
					// keeps playing.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					// Only user drags seek, and only while this playlist is the service's; the
					// time text follows the drag even otherwise.
					if (!fromUser || audioService == null) return;
					if (isCurrentPlaylistActive()) {

						audioService.seekTo(progress);
					}
					setTimeCurrent(TimeFormat.format(progress));
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {

			// With no service or another playlist active the player area shows an idle state and
			// all rows repaint.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			// The text is made visible after stopping, so a pause blink never leaves the time
			// hidden.
			if (timeCurrent != null) {
				blinker.stop();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					int position;
					String playingTime;

					// Reads the position once per tick and stops rescheduling as soon as the
					// service is no longer playing.
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						playingTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(position);
						playingTime = "0:00";
					}
					setTimeCurrent(playingTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Set during a configuration change; the next onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On restart an expandable playlist is refreshed by the manager's last status: EXPANDED
		// expands again, SAVED loads a playlist stored within the last day, and any other status
		// does nothing.
		if (playlistIsExpandable) {

			AdHelper.onActivityRestart();

			PlaylistStatus playlistStatus = Audio551649_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				requestExpandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and current track are stored on every pause, so
		// restoreScrollPosition has a value after recreation.
		saveScrollAndState();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistIsExpandable) {

			// The playlist is saved unless the manager is already saving or expanding.
			if (!Audio551649_PlaylistManager.isSavingOrExpanding(this)) {

				savePlaylistToFile();
			}
		}

		// Cancelling the sync keeps it from touching the screen after stop, and the null lets the
		// next start run a new sync.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still pending, since bindService has already registered the
		// connection.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next use look them up again.
		trackTitle = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {

		// A running metadata loader is cancelled so it cannot report to a destroyed screen.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon; refresh is kept only when
		// the playlist can be expanded.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that the refresh item is
			// found.
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		MenuItem subMenuItem;
		Playlist.RepeatMode repeatMode;
		int checkedMenuId;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// The submenus are checked to match the current modes each time the menu is shown.
				checkedMenuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				subMenuItem = subMenu.findItem(checkedMenuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();
				checkedMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedMenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subMenuItem = subMenu.findItem(checkedMenuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad is shown again once the delayed ad load completes.
		AdHelper.showContentAd(this, layout);
	}

	@Override
	public void onClick(View v) {

		if (v == null) return;

		int viewId = v.getId();
		if (viewId == R.id.play) {

			if (audioService != null) {

				// The service gets this playlist and plays its current index, or 0 when there is
				// no playlist.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent startIntent;

				startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				startIntent.putExtra("com.mivorio.dev842139.app994010.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.mivorio.dev842139.app994010.extra.PLAYER_TYPE", 0);

				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {

			// While this playlist is the service's, the service changes track; otherwise only the
			// local current index moves and the rows repaint, with no playback started.
			if (isCurrentPlaylistActive()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {

			if (isCurrentPlaylistActive()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
			// the new state.
			Playlist.ShuffleMode newMode = (mode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);

			String message = (newMode == Playlist.ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on));
			setShuffleMode(newMode, message);
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			Playlist.RepeatMode newMode;

			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			switch (mode) {
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
}
