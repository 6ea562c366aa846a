/*
 * Drives the download cache end to end under Robolectric, against an HttpServer on a free local
 * port. Each test opens a screen with AudioService and AudioCacheService bound through TestHost
 * and picks row context-menu items by group id. It then acts as the system by running every
 * started service intent itself in runStartedServices. A receiver records the cache's local
 * broadcasts so the assertions can read their extras. Static state shared between tests (local
 * broadcasts, registered cache maps, the playlist) is reset in setUp and tearDown.
 */
package com.mivorio.dev842139.app994010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Download cache: the row menu's download groups on Audio551664 through
 * AudioCacheService, FileDownloader and the cache loader/saver, against a local HTTP server; the
 * cache sync on Audio551649 once its manager hands it the playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * Prefix of the extra keys on the cache broadcasts, e.g. EXTRA + "TO_PATH".
     */
    private static final String EXTRA = "com.mivorio.dev842139.app994010.extra.";
    /**
     * Adapter position 1; openScreen points its URI at the local server.
     */
    private static final int TRACK = 1; // the screen's remote file track
    /**
     * Filled in setUp with bytes cycling through all 256 values, so assertArrayEquals checks the
     * content as well as the length.
     */
    private static final byte[] SONG = new byte[40000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counted down by /slow.mp3 once half the body is flushed; the test waits on it before it
     * cancels.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * Lets /slow.mp3 send the rest. tearDown also counts it down, so a blocked handler ends with
     * the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the receiver when the main looper is idled; lastBroadcast searches it from the
     * newest end.
     */
    private final List<Intent> cacheBroadcasts = new ArrayList<>();
    private AudioService audio;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private Audio551664 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The support library's singleton would keep the receivers of earlier tests' services.
        TestHost.resetLocalBroadcasts();
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the OS choose a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets /slow.mp3 block in one handler while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        // Serves SONG with an audio type: the normal successful download.
        server.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SONG.length);
            ex.getResponseBody().write(SONG);
            ex.close();
        });
        // An HTML content type behind a .mp3 address, which the refused-type test expects to end
        // in ERROR.
        server.createContext("/page.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("<html>".getBytes());
            ex.close();
        });
        // -1 sends the 404 with no body.
        server.createContext("/missing.mp3", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // The first request sends half, then waits for the test; later ones send all at once.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SONG.length);
            OutputStream out = ex.getResponseBody();
            out.write(SONG, 0, SONG.length / 2);
            out.flush();
            firstHalfSent.countDown();
            try {
                // Gives up after 10 s, so the handler finishes even when no test releases it.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // send the rest
            }
            out.write(SONG, SONG.length / 2, SONG.length / 2);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Listens to the four cache actions. CATEGORY_DEFAULT is added so intents that carry that
        // category still match, since a filter rejects any intent category it does not list.
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction("com.mivorio.dev842139.app994010.AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheBroadcasts.add(intent);
            }
        }, filter);
        // One instance receives both download intents, through onHandleIntent, and cancel intents,
        // through onStartCommand, in runStartedServices.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        // The maps are shared statics; a new test is a new process.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio551664_cache.dat", null);
        Audio551649_PlaylistManager.setPlaylist(null);
    }

    /** Opens the screen with the player and the cache service bound, its track 1 served locally. */
    private void openScreen(String path) {
        audio = Robolectric.buildService(AudioService.class).create().get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        TestHost.bindServices(app, audio, cache);
        screen = Robolectric.buildActivity(Audio551664.class).setup().get();
        // Runs the main-looper work that setup queued before the track's URI is changed.
        idle();
        // null keeps the adapter's own URI, for tests that do not download from the server.
        if (path != null) {
            ((AudioItem) adapter().getItem(TRACK)).uri = base + path;
        }
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String uri(int track) {
        return ((AudioItem) adapter().getItem(track)).uri;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's context menu item of that group (null when not offered), built by the row view. */
    private MenuItem menuItem(int track, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out makes the RecyclerView create its row holders, which
        // findViewHolderForAdapterPosition needs.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row view fills the menu as a long press would, so the test sees exactly the groups
        // offered for the track's current state.
        list.findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by group id; these tests use 11 download and play, 12 download, 13
            // cancel and 19 delete.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void choose(int track, int group, int label) {
        MenuItem item = menuItem(track, group);
        assertNotNull("group " + group + " offered", item);
        assertEquals(screen.getString(label), item.getTitle().toString());
        // Selects the item as the user would, then idle() runs the work it posted.
        screen.onContextItemSelected(item);
        idle();
    }

    /** Runs what the app started, as the system would: downloads, cache files, the player. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains the started-service queue; a handled intent may start further services, which the
        // same loop picks up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                    // A cancel runs on the test thread through onStartCommand, while a download
                    // may still be running in onHandleIntent on another thread.
                    downloader.onStartCommand(intent, 0, 2);
                } else {
                    downloader.onHandleIntent(intent);
                }
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // Each loader, saver or manager intent gets a fresh service instance, as the
                // system would create.
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio551649_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio551649_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName()) && intent.getAction().endsWith("PLAY")) {
                audio.onStartCommand(intent, 0, 1);
            }
            // Lets the main looper deliver broadcasts and callbacks before the next intent is
            // taken.
            idle();
        }
    }

    /** The next service intent the app started for FileDownloader; others are passed over. */
    private Intent nextDownload() {
        Intent intent;
        // Discards every other started intent, so those services never run in the tests that use
        // this helper.
        while (!FileDownloader.class.getName().equals((intent = shadowOf(app).getNextStartedService()).getComponent().getClassName())) {
            // the screen's binds and cache file loads
        }
        return intent;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls for up to 500 × 10 ms = 5 s and idles the main looper between tries so posted
        // broadcasts are delivered; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent lastBroadcast(String what) {
        // Searches newest first, so a repeated action gives its latest intent; the action is
        // matched on its suffix, e.g. ".DELETED".
        for (int i = cacheBroadcasts.size() - 1; i >= 0; i--) {
            if (cacheBroadcasts.get(i).getAction().endsWith("." + what)) return cacheBroadcasts.get(i);
        }
        return null;
    }

    @Test
    public void downloadFromRowMenuLandsInCacheWithNotification() throws Exception {
        openScreen("/song.mp3");
        String uri = uri(TRACK);
        // Group 19 (delete) appears only once the track is downloaded.
        assertNull("nothing to delete yet", menuItem(TRACK, 19));
        // Group 12 queues the download and raises the cache's foreground notification before any
        // byte arrives.
        choose(TRACK, 12, R.string.audio_context_menu_download);

        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
        assertFalse(shadowOf(cache).isForegroundStopped());
        runStartedServices();

        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(cache.getItemPath(uri));
        assertEquals(new File(app.getFilesDir(), "audio_cache").getAbsolutePath(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("notification gone", shadowOf(cache).isForegroundStopped());
        // The finished download was saved to the shared cache file.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertNotNull(menuItem(TRACK, 19));

        // Asked again for a track already cached: nothing is downloaded, no notification stays.
        assertTrue(cache.requestDownload(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        openScreen("/song.mp3");
        String uri = uri(TRACK);
        choose(TRACK, 11, R.string.audio_context_menu_download_and_play);
        // Skips the screen's other started services and takes the download request.
        Intent request = nextDownload();
        // The download runs synchronously on the test thread; runStartedServices then runs the
        // PLAY it led to.
        downloader.onHandleIntent(request);
        // Only the cached file is known to the player, so streaming the address would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(request.getStringExtra(EXTRA + "TO_PATH")),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        idle();
        runStartedServices();

        assertEquals(uri, audio.getCurrentItem().uri);
        // isStreaming false shows the player opened the cached file rather than the address.
        assertFalse(audio.isStreaming());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void cancelDownloadUnderWayThenDeleteDownloadedTrack() throws Exception {
        openScreen("/slow.mp3");
        String uri = uri(TRACK);
        choose(TRACK, 12, R.string.audio_context_menu_download);
        final Intent request = nextDownload();
        // The download gets its own thread because /slow.mp3 blocks it halfway, and the test must
        // act in the meantime.
        Thread download = new Thread(() -> downloader.onHandleIntent(request));
        download.start();
        // Waiting for the first half makes the state below DOWNLOADING rather than QUEUED.
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(uri).state);
        assertNull("no new download while one runs", menuItem(TRACK, 12));

        // The cancel reaches the downloader through runStartedServices while the download thread
        // is still blocked.
        choose(TRACK, 13, R.string.audio_context_menu_cancel_download);
        runStartedServices();
        // Releasing the server lets the blocked read return so the download thread can finish;
        // join waits up to 10 s.
        release.countDown();
        download.join(10000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(cache.isCached(uri));
        // The partial file at the requested path is removed too.
        assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Downloaded again, then deleted from the row menu.
        choose(TRACK, 12, R.string.audio_context_menu_download);
        runStartedServices();
        final File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());
        AudioCacheMap shared = AudioCacheService.getCacheMap("audio_cache.dat");
        MenuItem delete = menuItem(TRACK, 19);
        assertEquals(screen.getString(R.string.audio_context_menu_delete_download), delete.getTitle().toString());
        screen.onContextItemSelected(delete);
        // Another cache is selected before the deletion reports back.
        cache.selectCache("Audio551664_cache.dat");
        // The deletion reports back later, so waitFor polls until its broadcast is recorded.
        waitFor(() -> lastBroadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(shared.getItem(uri).downloaded);
        // The item is also absent from the Audio551664 cache selected now.
        assertFalse(cache.hasItem(uri));
        cache.selectCache("audio_cache.dat");
        assertEquals(uri, lastBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertNotNull("can be downloaded again", menuItem(TRACK, 12));
    }

    @Test
    public void cacheIsSavedThenLoadedAndMergedOnNextStart() throws Exception {
        // A first run downloads into the shared cache; an older run left this screen's own file.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // Two service instances each select a different cache file and change one entry before
        // they are destroyed.
        first.get().selectCache("audio_cache.dat");
        first.get().setItemDownloaded("http://a/1.mp3", true);
        first.get().setItemState("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
        ServiceController<AudioCacheService> older = Robolectric.buildService(AudioCacheService.class).create();
        older.get().selectCache("Audio551664_cache.dat");
        older.get().setItemState("http://a/2.mp3", CacheItem.CacheState.STOPPED);
        // After destroy, running the started services must write both files, as the asserts check.
        first.destroy();
        older.destroy();
        runStartedServices();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(app.getFileStreamPath("Audio551664_cache.dat").exists());
        // Dropping the registered maps makes the next service read the files, as a new process
        // would.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio551664_cache.dat", null);

        // Next start: the screen binds the cache, which selects the shared file and merges its own.
        openScreen(null);
        runStartedServices();
        assertTrue(cache.isCached("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem("http://a/2.mp3").state);
        assertEquals("Audio551664_cache.dat", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The merged file is deleted after the merge; waitFor allows this to happen later.
        waitFor(() -> !app.getFileStreamPath("Audio551664_cache.dat").exists());
        // The merged file is not requested again.
        cache.loadAndMerge("Audio551664_cache.dat");
        // An empty queue shows that loadAndMerge started nothing for a file already merged.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cacheSyncClearsMissingFilesAndStalePlayingMarks() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Audio551649_track_files);
        String live = files[0];
        String file = files[1];
        // The saved map claims one track is downloaded at a path that does not exist and marks the
        // other as PLAYING, both left over from an earlier run.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.setItemPath(file, "gone.mp3");
        saved.setItemDownloaded(file, true);
        saved.setState(file, CacheItem.CacheState.DOWNLOADED);
        saved.setState(live, CacheItem.CacheState.PLAYING);
        // Registered as the shared cache, so the service uses this map without reading a file.
        AudioCacheService.registerCacheMap("audio_cache.dat", saved);
        // Audio551649's playlist comes from its manager, here from the saved playlist file, after
        // the player and the cache service are bound.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(Audio551649.class.getName(), "Audio551649/playlist_3")
                .addTracks(new String[] {live, file}, new String[] {"Live", "Sample"}, new String[] {"", ""},
                        new String[] {"stream", "file"}).build()).write(app, "Audio551649_playlist.json");
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        TestHost.bindServices(app, audio, cache);
        Audio551649 podcastScreen = Robolectric.buildActivity(Audio551649.class).setup().get();
        idle();
        runStartedServices();
        // Two rows show that the saved playlist arrived through the manager's intent.
        assertEquals(2, ((RecyclerView) podcastScreen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The sync drops the missing file's downloaded mark and turns PLAYING back into STOPPED,
        // both some time after start-up.
        waitFor(() -> !cache.isCached(file));
        waitFor(() -> cache.getCacheItem(live).state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void refusedTypeAndFailedDownloadEndInError() throws Exception {
        openScreen(null);
        // A text/html reply and a 404 must end the same way: ERROR state, nothing cached, no file
        // left, and an ERROR broadcast naming the URI.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = base + path;
            assertTrue(cache.requestDownload(uri));
            runStartedServices();
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
            assertTrue(lastBroadcast("ERROR").getStringExtra(EXTRA + "FILE").contains(uri));
        }
        // The last error comes from the 404, so its message must contain the status code.
        assertTrue(lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mapEvictsOldestEntryAndItsFilePastCapacity() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each removal as "from to success".
        AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + to + " " + success));
        File dir = new File(map.getCacheDirectory());
        assertTrue(dir.mkdirs());
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            String key = "http://h/" + i + ".mp3";
            // Each key gets a generated name, and its empty file is created before the item is
            // marked downloaded, because eviction deletes that file.
            map.setItemPath(key, map.generateFileNameForItem(key));
            files[i] = new File(map.getItemPath(key));
            new FileOutputStream(files[i]).close();
            map.setItemDownloaded(key, true);
        }
        // Marking the third item downloaded evicts the oldest, key 0, and deletes its file; the
        // listener fires once, with success true.
        assertFalse(map.hasItem("http://h/0.mp3"));
        assertFalse(files[0].exists());
        assertEquals(1, deleted.size());
        assertEquals("http://h/0.mp3 " + files[0].getAbsolutePath() + " true", deleted.get(0));
        assertTrue(files[1].exists() && files[2].exists());
        // A stored file name gives the same path as its key.
        assertEquals(files[2].getAbsolutePath(), map.getItemPath(map.getItemName("http://h/2.mp3")));
    }
}
