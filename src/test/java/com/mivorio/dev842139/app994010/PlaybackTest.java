/*
 * Plays tracks through a real AudioService instance and Robolectric's fake media player, driven
 * from an Audio551664 screen bound to it. setUp registers a duration for each of the three track
 * sources, binds the service, opens the screen and drains pending work. Robolectric records
 * started services instead of delivering them, so run hands each recorded AudioService intent to
 * onStartCommand and idles the main looper. Every action helper (tap, click, menu, advance) ends
 * in run, so the service and the screen agree before any assertion. advance moves the looper
 * clock, and that clock drives playback position and the screen's timers.
 */
package com.mivorio.dev842139.app994010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback through AudioService, driven from the Audio551664 screen bound to it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    // Audio551664's tracks (res/values/tracks.xml): 0 a live stream, 1 a remote file, 2 an asset.
    private static final String STREAM = "http://example.com/live";
    private static final String FILE = "http://example.com/audio/sample.mp3";
    private static final String ASSET = "asset:tone.wav";

    private Application app;
    private AudioService service;
    private Audio551664 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay: the stream lasts 3600000 ms, the
        // file 125000 ms (125 s, shown as 2:05) and the asset 1000 ms, and a delay of 0 lets
        // preparation finish at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(125000, 0));
        // An asset plays from a file descriptor; every descriptor stands for the one asset here.
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET);
        // Registered under the same key that the descriptor transform returns, so preparing any
        // asset finds this one-second duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ASSET), new MediaInfo(1000, 0));

        // The service object bound to the screen is the same one that run feeds intents to, so
        // assertions on it see what the screen drove.
        service = Robolectric.buildService(AudioService.class).create().get();
        TestHost.bindServices(app, service, Robolectric.buildService(AudioCacheService.class).create().get());
        screen = Robolectric.buildActivity(Audio551664.class).setup().get();
        // Drains whatever the screen started while binding and loading, so every test begins with
        // an idle looper.
        run();
    }

    /** Hands the player's started intents to the service, as the system would, then idles. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Flags 0 and start id 1 are fixed here; intents for other components are dequeued
                // and dropped.
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void advance(long ms) {
        // idleFor moves the fake clock forward and runs everything due in that span; advance(3100)
        // passes three whole seconds of playback, so the current time reads 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    private void tap(int track) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A holder exists only after measure and layout; the plain 1000 is read as a measure spec
        // with mode UNSPECIFIED and size 1000.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(track).itemView.performClick();
        run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        // clickMenuItem reports whether an item with that id was handled, so a missing menu item
        // fails here rather than doing nothing.
        assertTrue(shadowOf(screen).clickMenuItem(id));
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(String title) {
        // When the service is not playing, the failure message shows its playback state and the
        // title the screen displays.
        assertTrue(service.getPlaybackState() + " " + text(R.id.track_title), service.isPlaying());
        assertEquals(title, service.getNowPlayingText());
        assertEquals(title, text(R.id.track_title));
        // Play and pause swap visibility, so exactly one of them is shown at a time.
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void tappedTrackPlaysWithTitleAndTimes() {
        tap(1);
        assertPlaying("Sample track");
        assertEquals(FILE, service.getCurrentItem().uri);
        // The http file counts as streaming; nextPreviousAndSeek checks that the asset does not.
        assertTrue(service.isStreaming());
        assertEquals("2:05", text(R.id.time_total));
        advance(3100);
        assertEquals("0:03", text(R.id.time_current));

        // While it plays the service is in the foreground; its notification reopens this screen.
        PendingIntent reopen = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(reopen).getSavedIntent();
        assertEquals(Audio551664.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tap(1);
        advance(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        int position = service.getCurrentPosition();
        boolean hidden = false;
        boolean visible = false;
        // Six steps of 250 ms span 1.5 s; the time view has to be seen both hidden and shown
        // across them, which fails if it never toggles in that span.
        for (int i = 0; i < 6; i++) {
            advance(250);
            hidden |= !shown(R.id.time_current);
            visible |= shown(R.id.time_current);
        }
        assertTrue("the paused time blinks", hidden && visible);

        click(R.id.play);
        assertPlaying("Sample track");
        assertTrue(shown(R.id.time_current));
        int resumed = service.getCurrentPosition();
        // The resumed position may run at most 250 ms past the paused one; anything less than the
        // paused position means playback did not continue from where it stopped.
        assertTrue("resumed where it paused", resumed >= position && resumed < position + 250);
    }

    @Test
    public void stopFromTheMenuShowsNoTrack() {
        tap(1);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Unlike pause, stop leaves the player unprepared, drops the title back to no_track,
        // resets the time to 0:00 and ends the foreground state.
        assertFalse(service.isPrepared());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndSeek() {
        tap(1);
        // From track 1, next moves to track 2, the asset, and prev returns to track 1.
        click(R.id.next);
        assertPlaying("Tone");
        assertFalse("an asset plays from its file", service.isStreaming());
        click(R.id.prev);
        assertPlaying("Sample track");

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; the progress is in
        // milliseconds, so 60000 reads as 1:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        run();
        // The 1000 ms window allows for the seek landing a little after its target.
        assertTrue(service.getCurrentPosition() >= 60000 && service.getCurrentPosition() < 61000);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void repeatOneRepeatAllAndOffAtTrackEnd() {
        // Repeat one: the 1000 ms tone ends within advance(1100) and restarts, so the index stays
        // 2. Under repeat all, the end of the last track wraps to index 0, the live stream. Under
        // off, it stops playback.
        menu(R.id.repeat_mode_single);
        tap(2);
        advance(1100);
        assertPlaying("Tone");
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        menu(R.id.repeat_mode_all);
        advance(1100);
        assertPlaying("Live stream");
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        menu(R.id.repeat_mode_off);
        tap(2);
        advance(1100);
        assertTrue("stops after the last track", service.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void trackThatFailsShowsTheErrorAsTitle() {
        ((AudioItem) service.getPlaylist().getItem(1)).uri = "http://example.com/missing.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/missing.mp3"), new IOException("404"));
        tap(1);
        assertTrue(service.isStopped());
        assertEquals(1, service.errorCount);
        // After a failure the title row shows unable_to_play_track formatted with the item's own
        // title, and play is offered again.
        assertEquals(screen.getString(R.string.unable_to_play_track, "Sample track"), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shareNamesThePlayingTrackAndItsAddress() {
        tap(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to with the title, then one space, then the track's
        // address.
        assertEquals(screen.getString(R.string.listening_to, "Sample track") + " " + FILE,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoplayOfAnotherPlaylistLoadsItThenPlays() throws Exception {
        tap(1);
        // load is only wrapped in a PendingIntent; the service has to fire it, which is checked by
        // reading the next started service.
        Intent load = new Intent("load", null, app, Audio551664_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.mivorio.dev842139.app994010.extra.TRACK_INDEX", 0);
        play.putExtra("com.mivorio.dev842139.app994010.extra.PLAYLIST_ID", "other");
        play.putExtra("com.mivorio.dev842139.app994010.extra.TITLE", "Second");
        play.putExtra("com.mivorio.dev842139.app994010.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 7, load, 0));
        // The request names playlist other, which the service does not hold, so it fires the load
        // and keeps the current track until that playlist arrives.
        service.onStartCommand(play, 0, 2);
        Intent fired = shadowOf(app).getNextStartedService();
        assertNotNull("the load intent is fired", fired);
        assertEquals("load", fired.getAction());
        assertEquals("Sample track", service.getNowPlayingText());

        // TRACK_INDEX is 0, which is First, but TITLE is Second; the assertion expects Second, so
        // the named title picks the track once onPlaylistLoaded hands the playlist over.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("other", "Other");
        Playlist other = expander.addTracks(new String[] {STREAM, FILE}, new String[] {"First", "Second"},
                new String[] {"", ""}, new String[] {"stream", "file"}).build();
        AudioService.onPlaylistLoaded(other);
        run();
        assertTrue(service.isPlaying());
        assertEquals(other, service.getPlaylist());
        assertEquals("the track named in the request", "Second", service.getNowPlayingText());
    }
}
