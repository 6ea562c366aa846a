/*
 * Drives the app from its launcher list into each screen it opens, under Robolectric, and prints
 * each screen's toolbar title and rows. setUp starts a local HTTP server on a free port that
 * answers every path with the one-item RSS feed. It then routes the JVM's HTTP to that server
 * through TestHost and binds the two player services the screens use. tearDown stops the server
 * and restores the saved proxy selector. The test taps each launcher row, builds the activity from
 * the intent the launcher started, and calls runManagers after setup and again after destroy, so
 * every playlist manager intent is handled before the next check.
 */
package com.mivorio.dev842139.app994010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does: the launcher screen, then each screen tapped from it. Doubles as
 * the README's start command: it prints what each screen shows. The shipped podcast address is an
 * example.com placeholder: the JVM's proxy setting sends HTTP to a feed served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The same RSS 2.0 body is served for every request: one channel titled Show with one item
     * whose enclosure carries an audio address.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description>The first episode</description>"
            + "<enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    private Application app;
    private HttpServer server;
    /**
     * The proxy selector in force before setUp rerouted HTTP; tearDown puts it back so later tests
     * in the same JVM do not send requests to a stopped server.
     */
    private ProxySelector savedProxy;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default; the
        // bound address is read back with getAddress when HTTP is routed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = FEED.getBytes(StandardCharsets.UTF_8);
            // The exact byte count is sent as the content length, so the whole body has to be
            // written before the stream closes.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        savedProxy = TestHost.routeHttpTo(server.getAddress());

        // The services the screens bind to are created as the system would.
        TestHost.bindServices(app, Robolectric.buildService(AudioService.class).create().get(),
                Robolectric.buildService(AudioCacheService.class).create().get());
    }

    @After
    public void tearDown() {
        server.stop(0);
        ProxySelector.setDefault(savedProxy);
    }

    @Test
    public void launcherListsTheScreensAndOpensEachOne() {
        // setup runs create, start, postCreate, resume and visible, so the screen list is already
        // filled when it is read.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.screen_list);
        System.out.println("== " + toolbarTitle(launcher));

        // These are parallel arrays: screens[i] is the activity that row i opens and titles[i] is
        // its title string, in launcher row order, which the first loop checks row by row.
        Class<?>[] screens = {Audio551649.class, Audio551664.class, Facebook68921.class};
        int[] titles = {R.string.Audio551649_activity_title, R.string.Audio551664_activity_title,
                R.string.Facebook68921_activity_title};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            String title = launcher.getString(titles[i]);
            assertEquals(title, list.getItemAtPosition(i));
            System.out.println("  " + title);
        }

        for (int i = 0; i < screens.length; i++) {
            // The shadow records the activity the click starts instead of launching it, so the
            // intent is read back and the screen is built from it by hand.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());

            @SuppressWarnings("unchecked")
            ActivityController<MivorioActivity> controller =
                    Robolectric.buildActivity((Class<MivorioActivity>) screens[i], started).setup();
            // A screen may start a playlist manager while it sets up, and that work has to run
            // before its rows are printed.
            runManagers();
            MivorioActivity screen = controller.get();
            assertEquals(launcher.getString(titles[i]), toolbarTitle(screen));
            System.out.println("== " + toolbarTitle(screen));
            printRows(screen);
            // Destroying the screen and draining managers again before the next tap keeps one
            // screen's service starts from being handled while the next screen is checked.
            controller.pause().stop().destroy();
            runManagers();
        }
    }

    /** Runs each playlist manager intent the screens started, as the system would. */
    private void runManagers() {
        // Idling first delivers posted work that may start services. Each recorded service start
        // is then handled synchronously on this thread through the matching manager's
        // onHandleIntent. Idling after each one catches callbacks or further starts that this work
        // posts. Intents for any other component are dequeued and dropped.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio551649_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio551649_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio551664_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio551664_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String toolbarTitle(MivorioActivity activity) {
        // getTitle may return null, and String.valueOf turns that into the text null instead of
        // throwing.
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /** Prints each list row's title and description, or the page a web screen loaded. */
    private static void printRows(MivorioActivity screen) {
        // A web screen has webView1 and no recycler, so it returns early and the recycler lookup
        // below never meets a missing view.
        WebView web = screen.findViewById(R.id.webView1);
        if (web != null) {
            System.out.println("  page: " + shadowOf(web).getLastLoadedUrl());
            return;
        }
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        // Fails when a list screen has no adapter or no rows, so an empty playlist cannot pass
        // silently.
        assertTrue(adapter != null && adapter.getItemCount() > 0);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are created and bound straight through the adapter, with no layout, so every
            // row is printed whatever the screen size; each row layout needs title and description
            // TextViews.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.title);
            TextView description = holder.itemView.findViewById(R.id.description);
            System.out.println("  " + title.getText() + " | " + description.getText());
        }
    }
}
