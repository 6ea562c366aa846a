/*
 * Shows a list of audio tracks and works as a remote control for AudioService. The playlist is
 * either built here from resource arrays or loaded and expanded by Audio551664_PlaylistManager,
 * which returns it through a shared static slot and local broadcasts. onStart binds AudioService
 * and AudioCacheService and registers receivers, and onStop undoes all of this. The connection
 * callbacks, PlaylistManagerReceiver and CacheSyncTask keep the local playlist, the service's
 * playlist and the download cache in step. Row context menus start the ringtone, share, download
 * and track-info actions, and shuffle and repeat modes are kept in SharedPreferences.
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

public class Audio551664 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Static, so one helper is shared by every instance; isParentReachable passes it this activity
     * and the string "material".
     */
    private static MivorioActivity.NavigationHelper reachabilityChecker = new MivorioActivity.NavigationHelper();
    /**
     * -1 means the id has not been looked up yet; onCreate fills it through ConfigLookup, and the
     * share actions use it to build the fallback "listening to" text from the app name.
     */
    int            appNameId                    = -1;
    /**
     * The track whose details dialog 3 is fetching. Context menu group 6 sets it before
     * showDialog(3), and onPrepareDialog reads it to start the fetch. It is cleared once a result
     * is shown, when the fetch is cancelled and in onDestroy. It is saved under
     * "GettingTrackInfo", so a recreated screen can resume the fetch.
     */
    AudioItem      pendingItem;
    /**
     * The fetch that is running, if any: a DialogListener, AssetMetadataTask or HttpMetadataTask.
     * Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    MetadataTask   metadataTask;
    /**
     * Uri of the last live stream whose metadata fetch called onError. isNewMetadata compares each
     * request against it, so a repeat request for that stream shows empty info at once instead of
     * fetching again. It is kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo* strings hold the text of dialog 2. showTrackInfo or onMetadataLoaded fills
     * them, onPrepareDialog copies them into the views, and the Bundle keeps them across
     * recreation.
     */
    String         trackInfoTitle;
    String         trackInfoAlbum;
    String         trackInfoArtist;
    String         trackInfoYear;
    String         trackInfoShoutcast;
    String         trackInfoDescription;
    /**
     * Scroll offset of the description ScrollView in dialog 2. onSaveInstanceState reads it from
     * the view, and onPrepareDialog restores it with a posted scrollTo. Every new result resets it
     * to 0.
     */
    int            trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it. When it is
     * true after recreation, onCreate loads the playlist with the age limit lifted, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean        showingTrackInfo;

    /**
     * Many methods call playlistView.getAdapter() without a null check, so onCreate must assign
     * this before any callback can run.
     */
    protected RecyclerView        playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps its refresh item. showRefreshAction swaps in a
     * progress layout as its action view, and hideRefreshAction removes it.
     */
    private   MenuItem            refreshMenuItem;
    /**
     * At most one sync runs. The field is not cleared when the task finishes, so startCacheSync
     * does nothing more until onStop cancels and nulls it; the next onStart can then start a new
     * pass.
     */
    private   CacheSyncTask       cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. This keeps registrations one to one with the start/stop
     * cycle.
     */
    private   AudioServiceReceiver audioServiceReceiver;
    private   SetRingtoneReceiver ringtoneReceiver;
    private   PlaylistManagerReceiver playlistReceiver;
    private   LocalBroadcastManager broadcastManager;
    /**
     * 1 = ringtone, 2 = notification sound, 3 = alarm, matching context menu groups 1 to 3 and the
     * requestPermissions codes; -1 means no request is waiting. The code and the track index live
     * across the permission dialog and the system write-settings screen, which reports back with
     * code 50.
     */
    private   int               pendingRequestCode           = -1;
    private   int               pendingTrackIndex            = -1;
    private   PlayerType        playerType                   = PlayerType.STREAM;
    private   Playlist          playlist;
    private   Toast             toast                        = null;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes from the manager service: the refresh item is offered, and the playlist is saved in
     * onStop and reloaded or expanded again in onRestart.
     */
    private   boolean           playlistExpandable;
    /**
     * When true and autoPlayTrack is -1, track 0 plays as soon as both the service and the
     * playlist are available; onServiceConnected or refreshPlaylistView clears it after use.
     */
    private   boolean           pendingAutoPlay;
    /**
     * Play and pause share one spot in the controls; updatePlayButtons shows one of them and hides
     * the other.
     */
    private   ImageButton       playButton;
    private   ImageButton       pauseButton;
    private   int               toolbarColor;
    /**
     * applyToolbarColor recomputes both tints. The active tint colours the transport buttons and
     * the time and title text, and the inactive tint colours the shuffle and repeat indicators in
     * their off states.
     */
    private   int               activeTintColor              = 0xDFFFFFFF;
    private   int               inactiveTintColor            = 0xDFFFFFFF;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy. Every call into the
     * service first checks it for null.
     */
    private   AudioService      audioService;
    private   boolean           serviceBound                 = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected fires. onStart uses it to
     * avoid binding twice, and onStop unbinds when either this flag or serviceBound is set.
     */
    private   boolean           serviceBinding               = false;
    /**
     * These flags gate both the context menu entries and their handlers; the share flag also
     * decides whether the toolbar share action is shown.
     */
    private   boolean           ringtoneAllowed              = true;
    private   boolean           notificationAllowed          = true;
    private   boolean           alarmAllowed                 = true;
    private   boolean           shareAllowed                 = true;
    private   boolean           showShareAction              = true;
    private   TrackListHolder   trackListHolder;
    private   AudioCacheService cacheService;
    private   boolean           cacheBound;
    /**
     * The control views are looked up lazily and cached. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView, so the next access finds them again.
     */
    private   SeekBar           seekBar;
    private   TextView          currentTimeView;
    private   TextView          totalTimeView;
    private   TextView          titleView;
    /**
     * Phase of the blink: each tick shows the time when it is true and hides it when it is false,
     * then flips it. Starting from false, the first tick hides the time and the second shows it
     * again.
     */
    private   boolean           timeBlinking                 = false;
    /**
     * Started whenever this playlist's playback is paused; resetTimeBlink stops it and forces the
     * time visible again.
     */
    private   BlinkTimer        blinkTimer                   = new BlinkTimer(new Runnable() {
                                                                 @Override
                                                                 public final void run() {
                                                                     if (currentTimeView != null) {
                                                                         currentTimeView.setVisibility(timeBlinking ? View.VISIBLE : View.INVISIBLE);
                                                                         timeBlinking = !timeBlinking;
                                                                     }
                                                                 }
                                                             });
    /**
     * The last text given to setTrackTitleText. It is saved and restored across recreation, and
     * the no_track string is compared against it to decide whether a new title may replace it.
     */
    private   String            statusText;
    /**
     * Created during construction, so posted runnables run on the activity's main thread; the
     * metadata callbacks use it for all dialog and field work.
     */
    private   final Handler     handler                      = new Handler();
    private   int               displayRotation              = -1;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private   boolean           refreshNeeded;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none.
     * onServiceConnected or refreshPlaylistView uses it once and then resets it to -1.
     */
    private   int               autoPlayTrack                = -1;
    /**
     * Records that showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * applies the progress view once it finds the item.
     */
    private   boolean           progressStartPending;
    private   boolean           retainingConfig;
    /**
     * Root of dialog 2's layout. It is inflated once in onCreateDialog, filled in onPrepareDialog,
     * and read by onSaveInstanceState for the scroll offset.
     */
    private   View              trackInfoView;
    private   ServiceConnection playerConnection             = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only holds a reference to the service, and get() may yield null, so the
            // code after this checks audioService before using it.
            ServiceBinder sb = (ServiceBinder)binder;
            //noinspection unchecked
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // If the service is already paused on this playlist, the time display starts blinking
            // at once, just as a Paused broadcast would make it.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that is the
            // same list, the service's object is adopted, so both sides share one current index
            // and order. If the service's playlist is null or empty, the local one is pushed to
            // it. A different non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
                // Auto-play runs only after the reconcile, so playTrack hands the service the
                // final playlist. An explicit track from the intent wins over the plain auto-play
                // flag, which starts at track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are refreshed here because getShuffleMode and getRepeatMode can only fall
            // back to the service's modes once it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            // The sync also needs the cache service bound, so it is attempted from both connection
            // callbacks; whichever connects last starts it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Binds the download cache service. Its callbacks maintain cacheBound and give the context
     * menu, the download actions and CacheSyncTask direct access to the service.
     */
    private   ServiceConnection cacheConnection              = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            //noinspection unchecked
            cacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            // selectCache and loadAndMerge run before startCacheSync, so whatever entries they add
            // are already in the service when the sync reads them.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio551664_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackListHolder = null;
        }
    };

    /** Runs CacheSyncTask once the player and the cache service are both bound and the playlist is there. */
    private void startCacheSync() {
        // Called from both connection callbacks and from the playlist receivers, because the three
        // preconditions can become true in any order. The null check stops a second sync while the
        // first one's object is still held.
        if (serviceBound && cacheBound && playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Updates the seek bar and time once a second. It reposts itself only while the service
     * reports playing, so pausing or stopping ends the chain, and refreshPlaybackUi starts it
     * again.
     */
    private   Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position; the label then shows
                // 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

//region list item handlers; a tap plays the track

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), means the tap hit no row, so
        // nothing plays.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String eventName = getAnalyticsEventName();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        // Rows that the playlist does not hold get no menu at all, since every entry below carries
        // the row index.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        // Each entry uses its group id to name the action and its item id to carry the row
        // position; onContextItemSelected decodes both. Group 6 (track info) is added only when
        // the item exists.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone is offered only when ringtones are allowed and the device has a phone radio;
        // startSetRingtoneService checks the telephony condition again.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Download cache groups 11-19, as they apply to this row's cache state and playback.
        if (item != null) {
            // Without a bound cache service, CacheItem.empty() is used, so the checks below run
            // against a default entry instead of a null.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            // The row is current only when the service holds this same playlist and its current
            // index is this row; the pause, stop and restart entries depend on this.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            boolean playing = current && audioService.isPlaying();
            // A queued or running download offers only Cancel. Otherwise a row that is not
            // downloaded, can be downloaded and is not a live stream offers "download and play"
            // (11) and "download" (12).
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cacheItem.downloaded && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else {
                // Groups 15 and 14 run the same playTrack code; only the label changes, to "play
                // cached" when the file is downloaded.
                menu.add(cacheItem.downloaded ? 15 : 14, position, 0, cacheItem.downloaded ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_play);
            }
            // && binds tighter than ||, so Stop and Restart appear when this row is playing, or
            // when it is the current row and the service is paused.
            if (playing || current && audioService.isPaused()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (cacheItem.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries from onItemContextMenu carry the row position as their id; an id of -1 goes to
        // the superclass unhandled.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Handled groups return true at the end even when their guards skip the work; unknown
        // groups go to the superclass.
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings access, which on API 23 and up must come
            // from the system screen. Only then is storage permission checked. The group number
            // also serves as the request code for both steps.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String info = describeTrack(audioItem);
                            // describeTrack returns "" when the item has neither a title nor a
                            // uri; the share text then falls back to "listening to" plus the app
                            // name.
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, ConfigLookup.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(Audio551664.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio551664.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Group 6 only records the item and shows progress dialog 3. onPrepareDialog for id 3
            // starts the actual fetch, which later swaps in dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // "Download and play": the download runs first, and the cache service
                        // fires the autoPlay PendingIntent once it is done. That intent asks
                        // AudioService to play this track of this playlist.
                        int code = RequestCodes.next();
                        Playlist currentPlaylist = playlist;

                        int trackIndex = position;
                        String trackTitle = audioItem.title;

                        // The play intent names the track index, player type 0, the playlist id,
                        // the manager's action prefix and, when not empty, the title. This lets
                        // the service find the track even if the activity is gone by then.
                        Intent svc = new Intent("com.mivorio.dev842139.app994010.audio.action.PLAY", null, this, AudioService.class);
                        svc.putExtra("com.mivorio.dev842139.app994010.extra.TRACK_INDEX", trackIndex);
                        svc.putExtra("com.mivorio.dev842139.app994010.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            svc.putExtra("com.mivorio.dev842139.app994010.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        svc.putExtra("com.mivorio.dev842139.app994010.extra.PLAYLIST_MANAGER_PREFIX", Audio551664_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            svc.putExtra("com.mivorio.dev842139.app994010.extra.TITLE", trackTitle);
                        }
                        // allow the service to reload the playlist
                        Intent loadPlaylist = Audio551664_PlaylistManager.createLoadIntent(this, "Audio551664_playlist.json");
                        // A nested PendingIntent starts the manager's load of
                        // Audio551664_playlist.json, so the service can rebuild the playlist
                        // itself; it uses a separate code from RequestCodes.next().
                        svc.putExtra("com.mivorio.dev842139.app994010.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, code, svc, 0);
                        if (autoPlay != null) {
                            // With the cache service bound, it is called directly. Otherwise a
                            // DOWNLOAD intent carries the same uri and autoplay data as extras,
                            // and startService creates the service if needed.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, true, autoPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev842139.app994010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(intent);
                            }

                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same checks as group 11, but without autoplay: requestDownload when bound, otherwise
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev842139.app994010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev842139.app994010.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; unlike download and delete, there is no
            // intent path when it is unbound.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play labels start the row's track the same way a tap does.
            case 14:
            case 15:
                playTrack(position);

                String eventName = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();
                break;

            // Pause is sent only if the row is still the service's current track of this playlist,
            // since the menu may be stale. The error count and resume flag are reset before the
            // service's own pause action is started.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                }
                break;

            // Same currency check as pause, but it sends the service's stop action.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                }
                break;

            // Restart seeks the current track to 0. For both current and other rows, the cached
            // item size is set to 0. Any change redraws the list so the rows show the new cache
            // state.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // position is a playlist index
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // For a row that is not current, only the cache entry is touched, and only
                        // when the cache service is bound.
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete uses the bound service directly, or a DELETE intent with the uri when it is
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev842139.app994010.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app994010.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
//endregion

//region set up activity in onCreate()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class creates the layout, so every findViewById below relies on super.onCreate
        // having run first.
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister the three receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551664_activity_title);

        // Inflate the music control view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout rather than
            // taking the stub's. onToolbarSwatchReady later finds the controls by
            // R.id.music_controls and casts them to LinearLayout.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates to nothing, it is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached and wired to this activity's onClick; updatePlayButtons later
        // toggles which one is visible.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip relayout of the list's own bounds when only rows
        // change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Looked up once; later recreations of the same instance keep the id.
        if (appNameId == -1) {
            appNameId = ConfigLookup.getAppNameId(this);
        }

        // Set when a track-info fetch was interrupted by recreation, so the playlist is loaded
        // with no age limit before the fetch resumes.
        boolean needPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem audioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (audioItem != null) {
                pendingItem = audioItem;
                needPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is put back into the view at once, before the service rebinds
            // and sends fresh state.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing. A value of 0 or more is played once the service and
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so auto-play comes only from the intent's track index.
        pendingAutoPlay = false;

        // Three cases. If the manager is idle and the list can be expanded, a LOAD is started and
        // the result comes back by broadcast. If it cannot be expanded, the playlist is built here
        // at once. If the manager is busy, the result of that work is awaited instead.
        if (!Audio551664_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551664_track_types, R.array.Audio551664_track_files);
            // Example: a list with no expandable tracks skips the manager and gets no refresh
            // item; an expandable one loads its saved copy if it is at most DAY_IN_MILLIS
            // (86,400,000 ms) old.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS; // default 24 hours
                // no age limit while track info is shown or pending
                if (showingTrackInfo || needPlaylist) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // The fixed list is built from four parallel resource arrays. Its id is this
                // class's name, and its modes come from preferences first.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio551664/playlist_6";
                expander = expander.addTracks(this,
                                      R.array.Audio551664_track_files,
                                      R.array.Audio551664_track_titles,
                                      R.array.Audio551664_track_descriptions,
                                      R.array.Audio551664_track_types);
                // default expander values
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                // handles auto play here
                refreshPlaylistView();
            }
        } else {
            // A fresh start still has to work out expandability. After recreation the saved flags
            // are kept, because the manager's broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio551664_track_types, R.array.Audio551664_track_files);
                refreshNeeded = playlistExpandable;
            }
            // While the manager is expanding, the refresh progress is shown; if the menu does not
            // exist yet, progressStartPending records it.
            if (Audio551664_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Control stream with volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad handling
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take its tints from the toolbar theme before
        // onToolbarSwatchReady can supply a real colour.
        applyToolbarColor(-1);
    }
//endregion

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)", skipping empty parts. For example, title "Song",
        // artist "A", no album and year "1999" give "Song (A, 1999)". A shareable uri is added
        // after a space, and a titleless item uses its uri alone. A non-empty result is wrapped in
        // R.string.listening_to; an empty one is returned as "" so callers can fall back.
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                info = title;
                if (item.hasShareableUri()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return info.length() > 0 ? getString(R.string.listening_to, info) : info;
    }

    /**
     * Stores the request first so the permission callbacks can find it. With storage permission
     * granted, it maps code 1, 2 or 3 to RingtoneManager's ringtone, notification or alarm type
     * and clears the pending values. Otherwise it asks for permission, showing a rationale dialog
     * first when Android says one is due, and the pending values stay set until
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User confirmed OK button.
                                ActivityCompat.requestPermissions(Audio551664.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User clicked Cancel button.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

            }
        }
    }

    /**
     * Asks the manager service to load Audio551664_playlist.json if it is no older than
     * maxAgeMillisecs. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent svc = new Intent("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.action.LOAD", null, this, Audio551664_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", "Audio551664_playlist.json");
        svc.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(svc);
    }

    /**
     * Common end of every fetch path. The pending fields are cleared at once, and all dialog and
     * field work is posted to the main-thread handler. The progress dialog is removed, the
     * trackInfo fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult info) {
        pendingItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops dialog 3 entirely, so the next showDialog(3) builds a
                    // fresh progress dialog and runs onPrepareDialog again.
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    String streamInfo = "";
                    // The check is by reference, so only the AudioResult.empty() instance counts as
                    // no data. The stream status block is built only for real results.
                    if (info != null && info != AudioResult.empty()) {
                        boolean hasTitle = info.getSongTitle().length() > 0;
                        // With a song title, the dialog title becomes the item title, two line
                        // separators and the song. For example, "Station" and "Tune" give
                        // "Station", a blank line, then "Tune".
                        trackInfoTitle = hasTitle ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;

                        StringBuilder sb = new StringBuilder();
                        // A non-zero streamStatus reads as online. Listener counts, peak, maximum
                        // and bitrate follow, one per line, with no separator after the last.
                        sb.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        streamInfo = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream results carry no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackInfoShoutcast = streamInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint. SHUFFLE keeps the current
     * drawable and uses the active tint. Any other value falls back to the inactive look and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveTintColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeTintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local playlist is reshuffled at once and the list redrawn so rows appear in the new
        // order. Turning shuffle off only changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (playlistView.getAdapter() != null) playlistView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may be the same object as the local one (onServiceConnected can
        // adopt it). If its order already matches the local one, it is not shuffled again, so the
        // two do not end up in different orders.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doUpdate = true;
                if (playlist != null) {
                    doUpdate = !servicePlaylist.hasSameOrder(playlist);
                }
                if (doUpdate) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Saved under "PLAYLIST_MODE" with commit, so the write is done before getShuffleMode
        // reads it again.
        SharedPreferences p = getAudioPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu items pass null and get no toast; the indicator button passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
     * ALL_TRACKS shows the plain icon active. The SRC_IN filter after the switch sets the final
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeTintColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = activeTintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, refreshes the icon and saves it under
     * "REPEAT_MODE", where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences p = getAudioPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id. cancelListener covers
     * back and outside taps, which press no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when show is true and the service holds this playlist. For example, show
     * true while the service plays another list still leaves Play visible.
     */
    private void updatePlayButtons(boolean show) {
        boolean isActive = show && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri and for the uri whose last fetch failed, which sends live streams
     * straight to empty info.
     */
    private boolean isNewMetadata(String metadataUrl) {
        return metadataUrl != null && !metadataUrl.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one instead of queueing
     * behind it.
     */
    private void showToast(String text) {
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

//region clean up activity in onDestroy()

    @Override
    public void onDestroy() {
        // Cancelling the fetch and dropping the item stops a late callback from showing a dialog
        // on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
//endregion

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour came with the swatch, so only the text colour is applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * With -1, the active tint is the contrast colour of the toolbar theme's background, or the
     * previous value if there is no theme. The inactive tint is a dimmed mix of that background
     * and the active tint. Both are then applied to every control view that exists.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTintColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                activeTintColor = ThemeUtils.getContrastColor(activeTintColor);
            }
        } else {
            activeTintColor = color;
        }
        inactiveTintColor = activeTintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarBackground = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            inactiveTintColor = ThemeUtils.getDimmedColor(toolbarBackground, activeTintColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTintColor);
        }
    }

    /**
     * Left empty, so leaving the app does not run any base-class handling for this hint.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item found, not a
     * live stream, and a phone radio when the type is ringtone. Each failure gets its own toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void startSetRingtoneService(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio551664.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent svc = new Intent(this, SetRingtoneService.class);
                            svc.putExtra("com.mivorio.dev842139.app994010.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("com.mivorio.dev842139.app994010.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svc.putExtra("com.mivorio.dev842139.app994010.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(svc);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only when it is not cached yet; a missing view simply drops the text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state and later
     * comparisons still see the last title.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds a bare playlist with name, source, modes and id, and puts it in the manager's shared
     * slot before starting EXPAND. The intent names the four resource arrays and asks for the
     * result to be saved to the JSON file. PLAYLIST_EXPANDED or an ERROR broadcast ends the
     * progress shown here.
     */
    private void expandPlaylist() {
        String basePath = "Audio551664/playlist_6";

        Intent intent = new Intent("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio551664_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = basePath;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio551664_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551664_track_files);
        intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551664_track_titles);
        intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551664_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551664_track_types);
        // name and save playlist
        intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", "Audio551664_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Hands the playlist to the list view, restores the list position and
     * starts a pending auto-play track.
     */
    private void refreshPlaylistView() {
        // sanity check
        if (playlistView == null) {
            return;
        }
        // The adapter is created once and then only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551664);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The stored scroll index is applied after every new playlist, since the row count may
        // have changed.
        restoreListPosition();

        // check for autoplay pending
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Modes live in this named file, while the list position uses the activity's own
     * getPreferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app994010.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The local playlist, then the service, then OFF are used only
     * when loadRepeatMode yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, local playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key reads as OFF. valueOf throws IllegalArgumentException if the stored name is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences p = getAudioPrefs();
        if (p != null) {
            String modeName = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences p = getAudioPrefs();
        if (p != null) {
            String modeName = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Besides the first fully visible row, it saves the playlist's player state and current index;
     * onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
        // so the top position 0 is stored instead.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whatever its playback state; paused and
     * stopped also count.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean ok = audioService != null && playlist != null;
        if (ok) {
            Playlist servicePlaylist = audioService.getPlaylist();
            ok = playlist.isSamePlaylist(servicePlaylist);
        }
        return ok;
    }

    /**
     * Sets the local current index, reads the row's item from the adapter and, if the service is
     * bound, hands it this playlist and starts its play action with the index. Without a service
     * nothing is sent. If the connection is gone, the same intent is bound again; otherwise the
     * controls are refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResumePending(false);

                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.mivorio.dev842139.app994010.extra.TRACK_INDEX", index);
                startService(svc);

                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Applies a service playlist's current track and state to a newly loaded playlist
     * before handing it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, pushing nothing, when the service holds a different playlist that is not
        // identical to the current local one. Otherwise the service's current track is carried
        // into the new list. For example, if the current item was at index 3 and the new list has
        // it at 5, indexOf (or indexOfUri) finds 5, and the service's playback state is copied
        // before the service gets the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item still equals the service's
                    // current item; otherwise the new list is searched by item, then by uri, and
                    // -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Below API 23 the permission comes with the install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Saves the request, then asks for confirmation. OK opens the system write-settings screen for
     * this package with result code 50, and onActivityResult resumes from there; Cancel or
     * dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app994010"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * These overrides configure the base activity: toolbar on, audio_main as the layout, no custom
     * window colour.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Content ads are laid out again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Respond to clicks on the main control panel.
     */
    @Override
    public void onClick(View v) {
        // Play sends the current index, or 0 without a playlist. Prev and next go to the service
        // when it holds this playlist; otherwise they only move the local index and redraw the
        // list. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
        // then back to OFF.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.mivorio.dev842139.app994010.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.mivorio.dev842139.app994010.extra.PLAYER_TYPE", 0);
                startService(svc);

                String name = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    //region menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored modes each time the menu opens; a repeat
        // mode outside the switch leaves repeat_mode_off checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced into the toolbar with its icon. The refresh item survives only when
     * refreshNeeded, and a progress request saved while the menu did not exist is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text, but only when it is prepared and the text is
     * not the no_track string, and it adds the current item's shareable uri. Without that, it
     * describes the local current item, and as a last resort it uses the app name. The shuffle and
     * repeat items leave done false when they act, and the repeat ones also when there is no
     * playlist, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean done = true;
        if (id == R.id.share) {
            String toShareString = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    toShareString = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (toShareString.length() > 0) {
                        toShareString += " ";
                    }
                    toShareString += currentItem.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    toShareString = describeTrack(currentItem);
                }
            }
            if (toShareString.length() == 0) {
                toShareString = getString(R.string.listening_to, ConfigLookup.getAppName(this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, toShareString);
            startActivity(shareIntent);

        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            String eventName = getAnalyticsEventName();
            String title = getActivityTitleForAnalytics();

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }

        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            done = false;

        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            done = false;

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                done = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                done = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                done = false;
            }
        } else {
            done = false;
        }
        if (done) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once here and reused, with onPrepareDialog run
        // before every show. removeDialog discards one so it is rebuilt.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 copies the trackInfo fields into its views. Dialog 3 starts the fetch for
     * pendingItem, so each showDialog(3) begins a new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below follows one rule: heading, divider and text are shown with the
            // value when it is non-empty, and all three are hidden otherwise.
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // header.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }
                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would be clamped to 0.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 starts the fetch. Live streams use DialogListener unless their uri failed
            // before, in which case empty info is shown at once. Assets and other items use the
            // tag readers.
            final AudioItem item = pendingItem;
            // A null item, for example after a failed restore, falls to the final branch, which
            // closes dialog 3 and shows an error toast.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        DialogListener.ResultListener cb = new DialogListener.ResultListener() {
                            @Override
                            public final void onResult(final AudioResult info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Recording the uri makes isNewMetadata false for it, so a later
                                // request for this stream skips the network.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, AudioResult.empty());
                            }
                        };
                        // The task is kept in metadataTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        DialogListener task = new DialogListener(cb);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback cb = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // A null TrackInfo counts as a failure and shows the item's own title
                            // and description with no tag data.
                            if (info != null) onMetadataLoaded(info.title, info.album, info.artist, info.year); else onMetadataFailed();
                        }

                        public final void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // Tag fields are applied on the main thread; an empty tag
                                        // title falls back to the playlist's title, and the stream
                                        // section stays blank.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public final void onMetadataFailed() {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    };
                    // Bundled assets are read through a file descriptor opened here, and other
                    // items by HttpMetadataTask from their uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(cb);
                        metadataTask = task;
                        try {
                            String path = item.uri;
                            // A non-empty folder is prefixed, so folder "audio" with uri "a.mp3"
                            // opens "audio/a.mp3". A recreated screen may have no playlist yet.
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // If the asset cannot be opened, the fetch is abandoned and empty info
                            // is shown through showTrackInfo, which also closes dialog 3.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, AudioResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(cb);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio551664.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase()).append("_event");
        return sb.toString();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

//region onSaveInstanceState() saves state when the app's activity is dying


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is written only while dialog 2 is showing, so otherwise onCreate reads
        // its default of 0. A pendingItem is saved so the fetch can restart after recreation.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

//endregion

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after a reload or
     * restart.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to an expandable list: if the manager reports EXPANDED, expansion runs again; if
     * SAVED, the file is reloaded. 1000 * 60 * 60 * 24 = 86,400,000 ms, the same limit onCreate
     * uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio551664_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // allow for 24 hour old playlist
            }
        }
    }

    /**
     * Binds both services, but only when the player is neither bound nor binding, so the cache
     * binding shares that guard. It then registers the three local receivers and draws the
     * controls from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The stored player type is read here, while every intent this class sends to AudioService
        // carries player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action only binds, with BIND_AUTO_CREATE creating the service if needed;
            // playback starts later through the play actions.
            Intent svc = new Intent("com.mivorio.dev842139.app994010.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev842139.app994010.extra.PLAYER_TYPE", 0);
            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a receiver for state changes that occur in the service
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process, so these
            // receivers hear only the app's own services.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994010.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994010.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994010.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994010.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app994010.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before onServiceConnected this finds no service and resets the controls to the no-track
        // state.
        refreshPlaybackUi();
    }

    /**
     * With the menu item present, the progress layout is shown at once and nothing is left
     * pending; otherwise the request is stored for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            start = false;
        }
        progressStartPending = start;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync, unbinds both services, unregisters the receivers and drops the cached views. A
     * binding still in progress is also unbound.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio551664_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again in the current layout.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * When the service holds this playlist, the seek bar is enabled. If prepared, the bar gets the
     * duration and position, the title is taken from the service and the once-a-second updater
     * starts while playing. Otherwise every control is reset to the no-track state and the list is
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is cached
                    // yet or the current text is null or no_track, so an error message set by the
                    // receiver stays.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currTime);
                    int total = audioService.getDuration();
                    String totTime = "0:00";
                    if (total != -1) {
                        totTime = TimeFormat.format(total);
                    }
                    setTotalTimeText(totTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only user drags act: they seek only
                // while the service still holds this playlist, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE intent starts, and the
     * manager writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.action.SAVE", null, this, Audio551664_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.FILENAME", "Audio551664_playlist.json");
        Audio551664_PlaylistManager.setSharedPlaylist(playlist);
        startService(svc);
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens until the time view has been
     * looked up.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts as having telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Only Environment.MEDIA_MOUNTED counts; read-only and other states return false.
     */
    private static boolean isStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Background pass over the playlist that brings cache entries back in line with the files on
     * disk and with playback. It returns a Boolean telling whether anything changed, and
     * onPostExecute redraws the list only in that case. It reads the activity's fields and calls
     * the cache service from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551664 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set by any correction below, so one change is enough to redraw the list.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean binaryCachePermitted = CachePolicy.isCachingPermitted();
                boolean binaryDownloadPermitted = CachePolicy.isDownloadingPermitted();
                // With a bound player, file checks, queued downloads and play states are all
                // handled; without one, only the downloaded flag and the DOWNLOADED state are
                // checked.
                if (activity.audioService != null) {
                    boolean currentPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked at each track, so onStop's cancel ends the loop
                    // between items.
                    for (int i=0; i<trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            // Only uris the cache already knows are checked; others keep no entry.
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A downloaded flag is kept only if caching is permitted, the
                                // entry names a file and that file exists at getItemPath.
                                if (cacheItem.downloaded) {
                                    // does file exist? If not, no justification for claiming
                                    // we have it
                                    boolean fileExists = binaryCachePermitted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry marked DOWNLOADED without the flag gets the flag if
                                    // its file exists, or is reset to NONE if it does not.
                                    switch (cacheItem.state) {
                                        case DOWNLOADED: {
                                            boolean fileExists = binaryCachePermitted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                            if (fileExists) {
                                                activity.cacheService.setItemDownloaded(fromUri, true);
                                            } else {
                                                activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                            }
                                            changed = true;
                                            break;
                                        }
                                    }
                                }
                                // The switch uses the state read into cacheItem, before the changes
                                // above. An entry just moved to NONE can still be handled under
                                // its earlier state here.
                                switch (cacheItem.state) {
                                    // Queued items are requested again when downloading is
                                    // permitted and the item can be downloaded and is not a live
                                    // stream.
                                    case QUEUED:
                                        if (binaryDownloadPermitted) {
                                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                activity.cacheService.requestDownload(item.uri);
                                            }
                                        }
                                        break;
                                    case DOWNLOADED:
                                        break;
                                    case PLAYING:
                                    case STREAMING:
                                        if (!currentPlaying || !isCurrentItem) {
                                            activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The current item of a playlist held by the service gets STREAMING or
                            // PLAYING while playing, or PAUSED, after the stale-state pass above.
                            if (currentPlaying) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run; play states are left as they
                    // are.
                    int trackCount = activity.playlist.size();
                    for (int i=0; i<trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // does file exist? If not, no justification for claiming
                                    // we have it
                                    boolean fileExists = binaryCachePermitted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = binaryCachePermitted && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object aBoolean) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = (Boolean)aBoolean;
            if (!isCancelled() && changed) {
                // list needs refreshing to show updated tracks
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Codes 1 to 3 match pendingRequestCode from setRingtoneWithPermission. An empty grant array
     * means the request was cancelled. The pending values are cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Code 50 returns from the write-settings screen. If the permission is now held and a request
     * is stored, the ringtone flow restarts at the storage-permission step; otherwise the request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The analytics title is the same string as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551664_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.check(this, "material");
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994010.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app994010.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED install the shared playlist
     * with the preference modes, sync it with the service and redraw. NOT_LOADED starts an
     * expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceMatches is worked out before playlist is replaced, so it compares the
                // service against the previous local playlist. It is true when the service has no
                // playlist or was playing the old one, and only then is the new list pushed to
                // the service further down.
                boolean serviceMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the shared playlist is installed, so the stored
                // preferences override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio551664_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs before the adapter update, so the list shows the
                    // current index carried over from the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    startCacheSync();

                    // A loaded list is saved straight back through the manager; the expanded
                    // branch below skips this step because expansion was asked to save already.
                    savePlaylist();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, without the save and the control refresh; the progress
                // ends whether or not a playlist arrived.
                boolean serviceMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio551664_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    startCacheSync();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app994010.Audio551664.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name, and valueOf throws on an unknown name; only
                // ERROR_EXPANDING changes the screen.
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app994010.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service holds this
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev842139.app994010.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994010.extra.PLAYER_TYPE", 0);
                // The state travels as a PlaybackState name; valueOf throws if it is null or
                // unknown.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the bar, time, buttons and blink. A real title is blanked,
                    // while the no_track text is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button at once, before any
                    // position exists.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs the full refresh, which sets the duration and restarts the
                    // once-a-second progress updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    // Paused shows Play again and starts the time blinking until playback resumes
                    // or stops.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }
                // Every state change redraws the rows so the current track's status follows.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app994010.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only while the seek bar is cached; refreshPlaybackUi
                // will redraw it otherwise.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app994010.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev842139.app994010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, new text does not replace a title
                // that is already shown; it blanks it instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev842139.app994010.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app994010.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text; refreshPlaybackUi keeps it
                // because it is neither null nor no_track.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app994010.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

}
