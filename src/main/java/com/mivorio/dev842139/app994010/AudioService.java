/*
 * Plays a Playlist with one MediaPlayer, driven by the action intents that reach onStartCommand
 * and by the public methods screens call. startTrack releases the previous player, builds a new
 * one, picks its source (an asset, a cached download or the network) and prepares it
 * asynchronously; onPrepared starts it only if the state is still Preparing. setState is the one
 * place that records the state into the playlist, moves the service in or out of the foreground
 * and broadcasts the change. The static instance lets the playlist manager's worker-thread
 * callbacks hand a loaded playlist to the main thread, where a waiting autoplay request is matched
 * to it. Every playback failure goes through fail, which counts it and stops the service.
 */
package com.mivorio.dev842139.app994010;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen hands it with a MediaPlayer. Assets play from the app's asset
 * files, tracks the download cache holds play from their file, anything else streams. Every
 * change is reported through local broadcasts; while a track plays the service is in the
 * foreground with a notification that reopens the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** The names are sent as the STATE extra and read back with valueOf. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PREFIX = "com.mivorio.dev842139.app994010.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app994010.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994010.extra.";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";

    /** The download cache that both screens select; cached tracks are looked up in it. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";
    static final String CHANNEL_ID = "audio_player";
    static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** Tracks that failed to play since a screen last reset it. */
    public int errorCount;

    /**
     * Playlist callbacks arrive on a worker thread; posting them here keeps all player and field
     * changes on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next releasePlayer; it guards every player call that
     * needs a prepared player (start on resume, seekTo, getDuration, getCurrentPosition).
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Set by pause and cleared when a track starts, stops or fails, or when play resumes; play
     * resumes instead of restarting only while it is set.
     */
    private boolean resumePending;
    private String nowPlayingText = "";
    private AudioItem currentItem;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * An autoplay request waiting for its playlist to load; a null pendingPlaylistId means nothing
     * is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, ACTION_START and any unknown action change nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent, which play turns into the current track, or the first
            // one.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With a playlist id the request may name a playlist the service does not hold yet, so
            // it goes through autoPlay.
            if (playlistId != null) {
                autoPlay(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A track starts only when the playlist agrees to move; otherwise the current playback
            // is left as it is.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The system will not recreate the service after killing it, so onStartCommand never sees
        // a restart intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before leaving the foreground, and instance is cleared so late
        // playlist deliveries find no service.
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Called on the playlist manager's worker thread once a saved playlist is read. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called on the playlist manager's worker thread once a playlist is expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist loaded) {
        final AudioService service = instance;
        // Without a running service or a loaded playlist the delivery is dropped.
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingTrack(loaded);
                }
            });
        }
    }

    //region playback

    /**
     * The download cache's autoplay request. The track plays at once when this playlist is the
     * one the service holds; otherwise the playlist is loaded first and the track plays once it
     * arrives.
     */
    private void autoPlay(String playlistId, int index, String title, PendingIntent loadIntent) {
        // The playlist is already here, so no load is needed; findTrack still corrects the index
        // by title.
        if (playlist != null && playlistId.equals(playlist.id)) {
            startTrack(findTrack(playlist, index, title));
            return;
        }
        // Remembered so that playPendingTrack can match the playlist when it is delivered.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the request, so a later playlist with this id
                // starts nothing.
                pendingPlaylistId = null;
            }
        }
    }

    private void playPendingTrack(Playlist loaded) {
        // Playlists with another id, or any playlist that arrives when nothing is waiting, are
        // ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = findTrack(loaded, pendingTrackIndex, pendingTitle);
            // When no valid track is found, the request stays pending, so a later delivery of the
            // same id (loaded, then expanded) can still satisfy it.
            if (loaded.isValidIndex(index)) {
                pendingPlaylistId = null;
                setPlaylist(loaded);
                // A newly delivered playlist starts with a clean failure count.
                errorCount = 0;
                startTrack(index);
            }
        }
    }

    /** The index, or the first track with the given title when the one at index has another. */
    private static int findTrack(Playlist list, int index, String title) {
        // Example: index 3 holds "B" and the title is "A" at index 1, so the result is 1. With no
        // title match, or a null title, index comes back unchanged even if it is out of range.
        AudioItem item = list.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < list.size(); i++) {
                AudioItem other = list.getItem(i);
                if (other != null && title.equals(other.title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * A play request for the paused current track resumes it unless a screen turned resuming
     * off; any other request starts the track from its beginning. Without a track index the
     * playlist's current track plays, or its first one.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // -1 becomes the current index; a negative current index becomes 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs a paused, resumable player whose track is still the playlist's item at
        // this index; a changed playlist or index starts afresh.
        if (state == PlaybackState.Paused && resumePending && currentItem != null
                && index == playlist.getCurrentIndex() && currentItem.isSameItem(playlist.getItem(index))) {
            resumePending = false;
            // If the pause came during preparation, the player is not ready yet, so the state
            // returns to Preparing and onPrepared will start it.
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // No playlist, or an index with no item, leaves the current playback untouched.
        if (item == null) {
            return;
        }
        // Only one MediaPlayer exists at a time; releasing also clears prepared for the new
        // player.
        releasePlayer();
        resumePending = false;
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An item with a null or empty title shows its uri instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // The track, state and text broadcasts go out before the data source is set, so listeners
        // see the new track even when fail follows at once.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad asset path, an unreadable file or an invalid uri ends in fail: counted,
            // broadcast and the service stopped.
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Reset first so that only the network branch below marks the track as streaming.
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Asset uris are relative to the playlist's folder: folder "shows" and uri "a.mp3"
            // open "shows/a.mp3"; a null or empty folder uses the uri as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed whether or not setDataSource throws.
                afd.close();
            }
            return;
        }
        String cachedPath = getCachedPath(item.uri);
        // A downloaded copy wins over the network for any non-asset track.
        if (cachedPath != null) {
            player.setDataSource(cachedPath);
            return;
        }
        streaming = true;
        player.setDataSource(item.uri);
    }

    /** The file of a track the download cache holds, or null. */
    static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        // Every check must pass: a cache map exists, caching is permitted and the uri is marked
        // downloaded.
        if (cache != null && uri != null && CachePolicy.isCachingPermitted() && cache.isItemDownloaded(uri)) {
            String path = cache.getItemPath(uri);
            // An entry whose file is gone returns null, so the track streams instead.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Pausing while preparing only changes the state; since the state is no longer Preparing,
        // onPrepared will not start the player.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (state == PlaybackState.Playing) {
                player.pause();
            }
            resumePending = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        resumePending = false;
        setState(PlaybackState.Stopped);
        nowPlayingText = "";
        broadcastNowPlayingText();
        // Stopping also ends the service; the cleared now-playing text is broadcast first.
        stopSelf();
    }

    /** The track could not be played: the player stops and the screens show the reason. */
    private void fail() {
        // nowPlayingText is kept, so the error message names the track that failed.
        errorCount++;
        releasePlayer();
        resumePending = false;
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText));
        broadcast(intent);
        stopSelf();
    }

    private void releasePlayer() {
        // prepared is cleared before the release so nothing treats the old player as usable.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A player prepared after a pause or stop stays idle; play later starts it through the
        // resume path.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist moves on by its repeat mode: ONE_TRACK plays the track again, ALL_TRACKS goes on
     * and wraps to the first, OFF goes on and stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's moveToNext decides by repeat mode; false means playback has ended and the
        // service stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The position after the seek is reported in ms.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    //endregion

    //region state and broadcasts

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist so that holders of the playlist can read it.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Each switch to Playing rebuilds the notification, so its title follows the current
            // track.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped and Preparing
            // remove it.
            stopForeground(newState != PlaybackState.Paused);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches intent categories against the receiver's filter, so
        // receivers' filters must include CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The playlist's id names the screen that plays it; a tap reopens that screen. */
    private Notification buildNotification() {
        // Android O and later need a channel; creating one whose id already exists only updates
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }
        if (playlist != null && playlist.id != null && playlist.id.length() > 0) {
            // The playlist id is used as the class name of the activity to open.
            Intent intent = new Intent().setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            // SINGLE_TOP reuses the screen if it is already on top instead of stacking another
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, refreshed with the
            // latest target and extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    //endregion

    //region members the screens call

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** False makes the next play request start the track from its beginning. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public void seekTo(int ms) {
        // Before preparation a seek is dropped; after it, onSeekComplete broadcasts the new
        // position.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    /** The track's length in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the track plays from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the service's field applies when there is no playlist or
        // its mode is null.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The service keeps its own copy, so the mode still applies when there is no playlist.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist or no mode set, the order is SEQUENTIAL.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    //endregion
}
