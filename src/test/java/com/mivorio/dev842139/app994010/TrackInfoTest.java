/*
 * Robolectric tests for track info on both audio screens. setUp starts a local HTTP server that
 * answers only /7.html, from statusPage, and counts those requests; it also binds fresh player and
 * cache services and makes AsyncTask run inline. open builds a screen and injects a four-track
 * playlist whose first two addresses point at that server. requestTrackInfo fires the context menu
 * item and checks the progress dialog, and showInfo then checks that the info dialog replaced it.
 * Each test loops over both screens so the same expectations hold for each, and statusRequests
 * shows whether the status page was fetched or reused.
 */
package com.mivorio.dev842139.app994010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the context menu, on both audio screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Indexes into the playlist built by open, in the order of its four tracks; each is passed as
     * the menu item id.
     */
    private static final int STREAM = 0, FILE = 1, ASSET = 2, MISSING_ASSET = 3;
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio551649.class, Audio551664.class);

    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it; null
     * makes the handler answer 404.
     */
    private volatile String statusPage;
    /**
     * Atomic because the server thread increments it and the test thread reads it; only /7.html
     * requests count.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Holds AsyncTask work once the cancellation test swaps the executor, so the test decides
     * when, or whether, the background part runs.
     */
    private final List<Runnable> queued = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back for base; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any other path, /live and /song.mp3 included, gets 404 "not found"; /7.html also gets
        // 404 while statusPage is null.
        server.createContext("/", exchange -> {
            String page = null;
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statusRequests.incrementAndGet();
                page = statusPage;
            }
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not the character count, so a
            // non-ASCII page still ends where the client expects.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // All server addresses in the playlist are built from this, so each test reaches the
        // server it started.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The screens bind the player and the cache service, as the system would hand them over.
        TestHost.bindServices(RuntimeEnvironment.getApplication(), Robolectric.buildService(AudioService.class).create().get(),
                Robolectric.buildService(AudioCacheService.class).create().get());
        // Tasks run on the test thread when execute() is called; their results arrive on idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** A screen whose playlist is a stream on the local server, a remote file and two assets. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        // setup() takes the screen through create, start and resume, so the playlist set below
        // replaces whatever the field held after onCreate.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // The asset folders are the screens' own, which hold tone.wav.
        String folder = screen == Audio551649.class ? "Audio551649/playlist_3" : "Audio551664/playlist_6";
        // Four parallel arrays, one entry per track: address, title, description and type; their
        // order must match STREAM, FILE, ASSET and MISSING_ASSET.
        Playlist playlist = new Playlist.PlaylistExpander("test", folder)
                .addTracks(new String[] {base + "/live", base + "/song.mp3", "tone.wav", "gone.wav"},
                        new String[] {"Radio", "Song", "Tone", "Gone"},
                        new String[] {"Live radio", "A remote file", "A short tone", "No such file"},
                        new String[] {"stream", "file", "asset", "asset"})
                .build();
        // Set by reflection, so both screen classes must keep a field named playlist.
        ReflectionHelpers.setField(controller.get(), "playlist", playlist);
        return controller;
    }

    /** Opens the track info of item index from the context menu and lets the screen finish. */
    private static Dialog requestTrackInfo(Activity activity, int index) {
        // The platform prepares a dialog each time it shows; Robolectric only when it creates one.
        activity.removeDialog(2);
        // The playlist index travels as the menu item id.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Dialog 3 must be the progress dialog and must exist before the looper runs; dialog 2 is
        // the info dialog.
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog);
        // Tasks run inline on execute but deliver their results through the main looper, so idling
        // is what brings the info up.
        shadowOf(Looper.getMainLooper()).idle();
        return progress;
    }

    /** Requests the track info of item index and returns the info dialog, the progress dialog gone. */
    private static Dialog showInfo(Activity activity, int index) {
        requestTrackInfo(activity, index);
        // Null means the screen removed dialog 3 once the result arrived.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden row gives null rather than its text, so tests can assert that a row was not
        // shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsSongAndServerStatus() {
        // Comma-separated values; the expected strings show 12 and 9 as current listeners, 30 as
        // peak, 100 as max, 128 as bitrate, and everything after the sixth comma, commas included,
        // as the song.
        statusPage = "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>";
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            Dialog info = showInfo(activity, STREAM);
            // The title joins the item title and the song with the platform separator and a blank
            // line between them, so the expectation uses the same separator.
            String sep = System.getProperty("line.separator");
            assertEquals(screen.getSimpleName(), "Radio" + sep + sep + "Artist - Song, live", text(info, R.id.title_text));
            // Each status line is a string resource filled with the parsed numbers, joined by the
            // line separator.
            assertEquals(activity.getString(R.string.metadata_status_online) + sep
                    + activity.getString(R.string.metadata_current_listeners, 12, 9) + sep
                    + activity.getString(R.string.metadata_peak_listeners, 30) + sep
                    + activity.getString(R.string.metadata_max_listeners, 100) + sep
                    + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
            assertEquals("Live radio", text(info, R.id.description_text));
        }
        // Two requests, one per screen, each for its single info request.
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void remoteFileShowsItsTagsWithTheItemTitleForAnEmptyTitleTag() {
        String uri = base + "/song.mp3";
        // The shadow keys metadata on the exact address given to the retriever, so uri must equal
        // the playlist entry.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (Class<? extends Activity> screen : SCREENS) {
            Dialog info = showInfo(open(screen).get(), FILE);
            assertEquals(screen.getSimpleName(), "Song", text(info, R.id.title_text));
            assertEquals("The Band", text(info, R.id.artist_text));
            assertEquals("First Album", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
            // A plain file has no stream status, so that row stays hidden.
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("A remote file", text(info, R.id.description_text));
        }
    }

    @Test
    public void assetShowsItsTagsAndAnAssetThatCannotBeOpenedShowsTheItem() {
        // Every file descriptor counts as the one asset these screens open.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Because the transform maps every descriptor to "asset", this source and the one the
        // screen builds compare equal, so the screen reads this metadata.
        DataSource tone = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            Dialog info = showInfo(activity, ASSET);
            assertEquals(screen.getSimpleName(), "Sine", text(info, R.id.title_text));
            assertEquals("Tones", text(info, R.id.album_text));
            assertNull(text(info, R.id.artist_text));

            // gone.wav is not in the folder, so the screen shows the item's own title and
            // description and no tags.
            info = showInfo(activity, MISSING_ASSET);
            assertEquals("Gone", text(info, R.id.title_text));
            assertNull(text(info, R.id.album_text));
            assertEquals("No such file", text(info, R.id.description_text));
        }
    }

    @Test
    public void badStatusPageShowsTheItemAndIsNotFetchedAgain() {
        // Two bad cases: a 404 while statusPage is null, and a page with no comma-separated
        // values.
        for (String page : new String[] {null, "<html><body>no status here</body></html>"}) {
            statusPage = page;
            for (Class<? extends Activity> screen : SCREENS) {
                // Reset per screen so the final check counts only this screen's requests.
                statusRequests.set(0);
                Activity activity = open(screen).get();
                for (int request = 0; request < 2; request++) {
                    Dialog info = showInfo(activity, STREAM);
                    assertEquals(screen.getSimpleName(), "Radio", text(info, R.id.title_text));
                    assertNull(text(info, R.id.shoutcast_text));
                    assertEquals("Live radio", text(info, R.id.description_text));
                }
                // One fetch for two info requests: the failed result is kept rather than fetched
                // again.
                assertEquals(1, statusRequests.get());
            }
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheTaskAndTheInfoSurvivesRotation() {
        statusPage = "<html><body>1,1,1,1,1,64,Song</body></html>";
        // From here tasks are queued instead of run, so the progress dialog can be cancelled while
        // the work is still pending.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            Activity activity = controller.get();
            Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
            Dialog progress = requestTrackInfo(activity, STREAM);
            // The two screens keep their task in fields with different names.
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, screen == Audio551649.class ? "loadTask" : "metadataTask");
            // Cancelling the progress dialog must cancel the task before any of its work has run.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.getSimpleName(), task.isCancelled());
            assertNull(shadowOf(activity).getDialogById(3));
            // The queued work runs only after cancellation, and dialog 2 must still not appear.
            for (Runnable r : queued) {
                r.run();
            }
            queued.clear();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getDialogById(2));

            showInfo(activity, MISSING_ASSET);
            controller.recreate();
            // The platform shows the managed dialogs of the saved state again; Robolectric's
            // activity shadow keeps none, so the test takes that step.
            activity = controller.get();
            // The recreated screen must show the missing asset's title and description again in
            // dialog 2.
            activity.showDialog(2);
            Dialog info = shadowOf(activity).getDialogById(2);
            assertTrue(info.isShowing());
            assertEquals("Gone", text(info, R.id.title_text));
            assertEquals("No such file", text(info, R.id.description_text));

            // An asset lookup still under way when the screen is recreated: the progress comes
            // back before the playlist does (Audio551649 loads it again through its manager).
            ReflectionHelpers.setField(activity, "playlist", playlist);
            // With the queued executor the asset lookup stays pending, so recreate happens while
            // the progress dialog is up.
            requestTrackInfo(activity, ASSET);
            controller.recreate();
            // Showing dialog 3 on the new instance before its lookup ends must not throw; the
            // pending work is then dropped by clearing the queue.
            controller.get().showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            queued.clear();
        }
        // Zero because the only stream work ran after its task was cancelled, so it never fetched
        // the status page.
        assertEquals(0, statusRequests.get());
    }
}
