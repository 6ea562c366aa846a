/*
 * Exercises the playlist managers behind the feed screen Audio551649 and the fixed-track screen
 * Audio551664, plus Playlist's move rules at the ends. setUp clears local broadcasts and the
 * shared static playlist and keeps both player services unbound. It also starts a local HTTP
 * server whose status, body and optional hold latch each test can change, routes HTTP to it, and
 * records every manager broadcast as a short name or name:status string. Screens start through
 * startScreen, which drains manager intents with runManagers; direct manager calls use
 * managerIntent and expandThroughManager. The saved playlist is the file FILE in the app's files
 * directory, and ageSavedFile edits its timestamp to simulate age.
 */
package com.mivorio.dev842139.app994010;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Action prefix of Audio551649's manager: actions are PM + "action." + name, and broadcasts
	 * are PM + "broadcast." + name.
	 */
	private static final String PM = "com.mivorio.dev842139.app994010.Audio551649.PlaylistManager.";
	/**
	 * Prefix of the extra keys, shared by every manager, including the STATUS extra read from
	 * broadcasts.
	 */
	private static final String EXTRA = "com.mivorio.dev842139.app994010.PlaylistManager.extra.";
	private static final String FILE = "Audio551649_playlist.json";
	/**
	 * Episode count of the default feed; a full expansion lists the 3 fixed tracks plus these 20
	 * rows, 23 in all.
	 */
	private static final int EPISODES = 20;

	private Application app;
	private HttpServer server;
	private ProxySelector savedProxy;
	/**
	 * Counts the requests the server received; an unchanged count shows a start was served from
	 * the saved file rather than the network.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * These fields are volatile because the server's handler thread reads them while the test
	 * thread changes them between steps.
	 */
	private volatile int httpStatus = 200;
	private volatile String body = feed(EPISODES);
	/**
	 * When set, each request waits on this latch for up to 20 s before answering, which keeps an
	 * expansion in flight; tearDown releases it.
	 */
	private volatile CountDownLatch hold;
	/**
	 * Each entry drops the prefix and PLAYLIST_, then adds :STATUS when the extra is present, for
	 * example NOT_LOADED:NOT_FOUND.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestHost.resetLocalBroadcasts();
		// The players stay unbound: these tests are about the screens' own playlists.
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.declareComponentUnbindable(new ComponentName(app, AudioService.class));
		shadowApp.declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		// The manager's playlist is static and would otherwise carry over from an earlier test in
		// the same JVM.
		Audio551649_PlaylistManager.setPlaylist(null);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			try {
				// hold is read on every request, so a test can set it just before the request
				// arrives.
				if (hold != null) hold.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The body goes out with whatever status is set, so a 404 or 500 response still
			// carries the feed text.
			exchange.sendResponseHeaders(httpStatus, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			} catch (java.io.IOException ignored) {
				// the client went away (cancelled)
			}
		});
		server.start();
		// The shipped feed address is an example.com placeholder: the JVM's proxy setting points
		// every HTTP request at the local server instead.
		savedProxy = TestHost.routeHttpTo(server.getAddress());

		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PM + "broadcast." + a);
		}
		// An intent that carries categories matches only a filter holding all of them, so DEFAULT
		// is added for broadcasts sent with it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// The substring skips the prefix plus the 10 characters of "broadcast.";
				// NOT_LOADED with status NOT_FOUND becomes NOT_LOADED:NOT_FOUND.
				broadcasts.add(intent.getAction().substring(PM.length() + 10).replace("PLAYLIST_", "") + (status == null ? "" : ":" + status));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releasing the latch lets a handler thread that is still held finish before the server
		// stops.
		if (hold != null) hold.countDown();
		server.stop(0);
		ProxySelector.setDefault(savedProxy);
	}

	private static String feed(int episodes) {
		// Builds the feed with the channel details the expansion copies (self link, link,
		// description, iTunes author, cover image), then episodes 1 to episodes, each with the
		// enclosure ep<i>.mp3.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" "
				+ "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>Show</title>"
				+ "<atom:link href=\"http://example.com/podcast/feed.xml\" rel=\"self\"/>"
				+ "<link>http://example.com/show</link><description>Show notes</description>"
				+ "<itunes:author>Host</itunes:author><image><url>http://example.com/cover.png</url></image>");
		for (int i = 1; i <= episodes; i++) {
			sb.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
					.append("</description><enclosure url=\"http://example.com/ep").append(i)
					.append(".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every playlist manager intent the app started, as the system would, until none is left. */
	private void runManagers() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(Audio551649_PlaylistManager.class.getName())) {
				// Each intent gets a fresh service that is destroyed after onHandleIntent, so no
				// manager instance is reused between intents.
				ServiceController<Audio551649_PlaylistManager> c = Robolectric.buildService(Audio551649_PlaylistManager.class, intent).create();
				c.get().onHandleIntent(intent);
				c.destroy();
			} else if (name.equals(Audio551664_PlaylistManager.class.getName())) {
				ServiceController<Audio551664_PlaylistManager> c = Robolectric.buildService(Audio551664_PlaylistManager.class, intent).create();
				c.get().onHandleIntent(intent);
				c.destroy();
			}
			idle();
		}
	}

	private ActivityController<Audio551649> startScreen() {
		// Starting the screen may start manager work to load or expand its playlist, so that work
		// is drained before the controller is returned.
		ActivityController<Audio551649> c = Robolectric.buildActivity(Audio551649.class).setup();
		runManagers();
		return c;
	}

	private static RecyclerView list(android.app.Activity a) {
		return layout((RecyclerView) a.findViewById(R.id.recycler));
	}

	private static RecyclerView layout(RecyclerView list) {
		// Exact 480 x 800 specs give the list a real size, so rows in view get holders; rows off
		// screen have none.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static String title(RecyclerView list, int position) {
		return ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position)).title;
	}

	private static boolean marked(RecyclerView list, int position) {
		// Scrolling and then laying out again brings the row into view so it has a holder; only
		// the row's state view is checked.
		list.scrollToPosition(position);
		View row = layout(list).findViewHolderForAdapterPosition(position).itemView;
		return row.findViewById(R.id.state).getVisibility() == View.VISIBLE;
	}

	private void stop(ActivityController<?> c) {
		c.pause().stop().destroy();
		runManagers();
	}

	private void ageSavedFile(long byMillis) throws Exception {
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Only the timestamp is rewritten, as now minus byMillis: a positive value ages the file
		// and a negative one dates it in the future.
		json.put("timestamp", System.currentTimeMillis() - byMillis);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private Intent managerIntent(String action) {
		Intent intent = new Intent(PM + "action." + action, null, app, Audio551649_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio551649_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio551649_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio551649_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio551649_track_types);
		// A successful EXPAND with this set writes FILE, which ageSavedFile and the later LOAD
		// depend on.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** Starts an EXPAND as the screen does: the base playlist is handed over through the manager. */
	private void expandThroughManager() {
		// The base playlist has only a name and an id; the name comes back as the expanded
		// playlist's folder.
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		base.name = "Audio551649/playlist_3";
		base.id = Audio551649.class.getName();
		Audio551649_PlaylistManager.setPlaylist(base.build());
		app.startService(managerIntent("EXPAND"));
		runManagers();
	}

	@Test
	public void screenWithoutFeedShowsTracksFromArrays() {
		// This screen has no feed, so it must fill three rows from its arrays without sending any
		// request.
		Audio551664 a = Robolectric.buildActivity(Audio551664.class).setup().get();
		runManagers();
		RecyclerView list = list(a);
		assertEquals(3, list.getAdapter().getItemCount());
		View row = list.findViewHolderForAdapterPosition(2).itemView;
		assertEquals("Tone", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("A one-second tone", ((TextView) row.findViewById(R.id.description)).getText().toString());
		assertEquals(0, requests.get());
		// A long press opens the screen's context menu for the row.
		assertTrue(row.performLongClick());
		idle();
		// The context menu appears as an AlertDialog; only that it is showing with at least one
		// entry is checked.
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		assertTrue(menu.getListView().getAdapter().getCount() > 0);
	}

	@Test
	public void feedScreenExpandsSavesThenLoadsFreshAndReexpandsStale() throws Exception {
		ActivityController<Audio551649> c = startScreen();
		// On the first start there is no saved file (NOT_FOUND), so the manager expands from the
		// feed and then saves the result.
		assertEquals("[NOT_LOADED:NOT_FOUND, EXPANDED, SAVED]", broadcasts.toString());
		RecyclerView list = list(c.get());
		// stream, file, asset, then the feed's episodes in the feed entry's place
		assertEquals(3 + EPISODES, list.getAdapter().getItemCount());
		assertEquals("Episode 1", title(list, 3));
		Playlist expanded = Audio551649_PlaylistManager.getPlaylist();
		assertEquals("http://example.com/ep1.mp3", expanded.getUri(3));
		assertEquals("Host", expanded.author);
		assertEquals("Show notes", expanded.description);
		assertEquals("http://example.com/cover.png", expanded.imageUrl);
		assertEquals("http://example.com/show", expanded.link);
		assertEquals("Audio551649/playlist_3", expanded.folder);
		assertTrue(app.getFileStreamPath(FILE).exists());
		stop(c);

		broadcasts.clear();
		c = startScreen();
		// On the second start the saved file is fresh, so it loads and the request count stays at
		// 1.
		assertEquals("LOADED", broadcasts.get(0));
		assertEquals(3 + EPISODES, list(c.get()).getAdapter().getItemCount());
		assertEquals(1, requests.get());
		stop(c);

		// 2 * 86400000 ms is two days, old enough for the load to report STALE, so the feed is
		// fetched again and the count reaches 2.
		ageSavedFile(2 * 86400000L);
		broadcasts.clear();
		c = startScreen();
		assertEquals("[NOT_LOADED:STALE, EXPANDED, SAVED]", broadcasts.toString());
		assertEquals(2, requests.get());
		assertEquals(3 + EPISODES, list(c.get()).getAdapter().getItemCount());
	}

	@Test
	public void refreshShowsSpinnerUntilExpandedOrError() {
		ActivityController<Audio551649> c = startScreen();
		Menu menu = shadowOf(c.get()).getOptionsMenu();
		assertNotNull(menu);
		// With no action view the refresh item shows its plain icon; while a refresh runs it holds
		// a progress view.
		assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));

		// feed(2) shrinks the feed, so a refresh gives 3 fixed tracks plus 2 episodes, 5 rows.
		body = feed(2);
		shadowOf(c.get()).clickMenuItem(R.id.refresh);
		// The spinner is present before any manager runs, so the click itself sets it.
		assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
		runManagers();
		assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
		assertEquals(5, list(c.get()).getAdapter().getItemCount());

		// A 500 fails the expansion: the spinner still clears, and the 5 rows from the last good
		// expansion stay.
		httpStatus = 500;
		shadowOf(c.get()).clickMenuItem(R.id.refresh);
		assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
		runManagers();
		assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
		assertTrue(broadcasts.contains("ERROR:ERROR_EXPANDING"));
		assertEquals(5, list(c.get()).getAdapter().getItemCount());
	}

	@Test
	public void shuffleRepeatAndPrevNextFromButtonsAndMenus() {
		ActivityController<Audio551649> c = startScreen();
		Audio551649 a = c.get();
		RecyclerView list = list(a);
		List<String> before = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) before.add(title(list, i));

		ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
		android.graphics.ColorFilter off = shuffle.getColorFilter();
		// Shuffle changes the row order but keeps the same titles, compared as sets, and changes
		// the icon's colour filter.
		shuffle.performClick();
		assertNotEquals(off, shuffle.getColorFilter());
		List<String> after = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) after.add(title(list, i));
		assertNotEquals(before, after);
		assertEquals(new java.util.HashSet<>(before), new java.util.HashSet<>(after));

		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		// One tap on repeat shows the repeat-one icon, and the menu's off item restores the plain
		// repeat icon.
		repeat.performClick();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// Off then on shuffles again; ending on shuffle and repeat all sets the modes the restart
		// below must find.
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);

		// The player does not hold this playlist, so prev/next move the screen's current track.
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.next).performClick();
		// After two nexts row 1 is marked and row 0 is not; two prevs then go back past the start
		// to the last row.
		assertTrue(marked(list, 1));
		assertFalse(marked(list, 0));
		a.findViewById(R.id.prev).performClick();
		a.findViewById(R.id.prev).performClick();
		assertTrue("ALL_TRACKS wraps to the last track", marked(list, list.getAdapter().getItemCount() - 1));
		stop(c);

		startScreen();
		// The modes survive destroy and restart, read back from the manager's playlist once it has
		// loaded.
		Playlist shown = Audio551649_PlaylistManager.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
	}

	@Test
	public void listPositionKeptAcrossRestart() {
		ActivityController<Audio551649> c = startScreen();
		RecyclerView list = list(c.get());
		((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(12, 0);
		list(c.get());
		stop(c);

		c = startScreen();
		LinearLayoutManager lm = (LinearLayoutManager) list(c.get()).getLayoutManager();
		assertTrue(lm.findFirstVisibleItemPosition() > 0);
		assertTrue(lm.findFirstVisibleItemPosition() <= 12 && 12 <= lm.findLastVisibleItemPosition());
	}

	/** The screen test covers a stale file; a file dated in the future is refused too. */
	@Test
	public void loaderAgeCheckRefusesFutureDatedFile() throws Exception {
		// ageSavedFile(-3600000) dates the file one hour ahead; against a one-day limit the load
		// still reports STALE.
		expandThroughManager();
		ageSavedFile(-3600000L);
		broadcasts.clear();
		Intent load = managerIntent("LOAD");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		app.startService(load);
		runManagers();
		assertEquals("[NOT_LOADED:STALE]", broadcasts.toString());
	}

	@Test
	public void cancelStopsExpansionUnderWay() throws Exception {
		// The latch keeps the server from answering, so the expansion is still waiting on its
		// request when CANCEL arrives.
		hold = new CountDownLatch(1);
		Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
		base.id = Audio551649.class.getName();
		Audio551649_PlaylistManager.setPlaylist(base.build());
		Intent expand = managerIntent("EXPAND");
		ServiceController<Audio551649_PlaylistManager> c = Robolectric.buildService(Audio551649_PlaylistManager.class, expand).create();
		// onHandleIntent blocks on the held request, so it runs on its own thread and leaves this
		// thread free to send CANCEL.
		Thread worker = new Thread(() -> c.get().onHandleIntent(expand));
		worker.start();
		// Polls for at most 200 x 50 ms = 10 s until the request reaches the server.
		for (int i = 0; i < 200 && requests.get() == 0; i++) Thread.sleep(50);
		assertEquals(1, requests.get());

		// CANCEL is delivered through onStartCommand while the worker is blocked; the server would
		// hold for 20 s, so a 10 s join shows the cancel ended the worker without waiting for it.
		c.get().onStartCommand(new Intent(PM + "action.CANCEL", null, app, Audio551649_PlaylistManager.class), 0, 2);
		worker.join(10000);
		assertFalse("cancel must not wait for the server", worker.isAlive());
		idle();
		// The cancel is stored as the status, reported as an ERROR broadcast, and leaves no saved
		// file.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio551649_PlaylistManager.readStatus(app));
		assertTrue(broadcasts.contains("ERROR:CANCELLED_EXPANDING"));
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void feedThatCannotBeFetchedOrParsedFailsExpansion() {
		// Both a 404 and a 200 page that is not RSS end in ERROR_EXPANDING and leave no saved
		// file.
		httpStatus = 404;
		expandThroughManager();
		assertEquals("[ERROR:ERROR_EXPANDING]", broadcasts.toString());

		httpStatus = 200;
		body = "<html><body>not a feed</body></html>";
		broadcasts.clear();
		expandThroughManager();
		assertEquals("[ERROR:ERROR_EXPANDING]", broadcasts.toString());
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	/**
	 * The eight managers share their rules: an unreadable saved file is ERROR_LOADING, the player
	 * gets the expanded playlist, and an EXPAND after a CANCEL reports the cancel once.
	 */
	@Test
	public void everyManagerReportsFailedLoadsHandsOnExpansionsAndCancelsOnce() throws Exception {
		// Mode 0 is MODE_PRIVATE; the file holds text that is not a playlist, for each manager's
		// LOAD step.
		try (OutputStream out = app.openFileOutput("unreadable.json", 0)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		for (String n : new String[] {"551628", "551633", "551647", "551649", "551654", "551659", "551664", "551677"}) {
			Class<?> cls = Class.forName(getClass().getPackage().getName() + ".Audio" + n + "_PlaylistManager");
			String pm = "com.mivorio.dev842139.app994010.Audio" + n + ".PlaylistManager.";
			List<String> seen = new ArrayList<>();
			IntentFilter filter = new IntentFilter();
			for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
				filter.addAction(pm + "broadcast." + a);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// This receiver keeps PLAYLIST_ in the name and always appends the status,
					// even when it is null.
					seen.add(intent.getAction().substring(pm.length() + 10) + ":" + intent.getStringExtra(EXTRA + "STATUS"));
				}
			}, filter);
			// Each manager is a separate class, so onHandleIntent is found and called by
			// reflection; setAccessible allows a declaration that is not public.
			Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			Method setShared = null, getShared = null;
			// The shared playlist's setter and getter are found by shape: a static set method
			// taking one Playlist, and a static no-argument method returning Playlist.
			for (Method m : cls.getDeclaredMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("set")
						&& m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class) setShared = m;
				if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
						&& m.getReturnType() == Playlist.class) getShared = m;
			}

			// Loading the unreadable file must produce exactly one NOT_LOADED broadcast with
			// ERROR_LOADING.
			Intent load = new Intent(pm + "action.LOAD");
			load.putExtra(EXTRA + "FILENAME", "unreadable.json");
			handle.invoke(Robolectric.buildService(cls.asSubclass(Service.class)).create().get(), load);
			idle();
			assertEquals(n, "[PLAYLIST_NOT_LOADED:ERROR_LOADING]", seen.toString());

			// The player waits for this playlist's third track, which only the expansion holds.
			AudioService player = Robolectric.buildService(AudioService.class).create().get();
			Intent play = new Intent(player.getPlayAction());
			play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "p" + n);
			play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
			player.onStartCommand(play, 0, 1);
			// The base playlist carries the id p<n> that the player waits for; expanding it from
			// Audio551664's three-track arrays must hand that same object to the player.
			setShared.invoke(null, new Playlist.PlaylistExpander("p" + n, "Audio551664/playlist_6").build());
			Intent expand = new Intent(pm + "action.EXPAND");
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio551664_track_files);
			expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio551664_track_titles);
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio551664_track_descriptions);
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio551664_track_types);
			handle.invoke(Robolectric.buildService(cls.asSubclass(Service.class)).create().get(), expand);
			idle();
			// A size of 3 matches the three entries in Audio551664's arrays, and assertSame
			// requires the very object the manager holds, not an equal copy.
			assertEquals(n, 3, ((Playlist) getShared.invoke(null)).size());
			assertSame(n, getShared.invoke(null), player.getPlaylist());

			seen.clear();
			// A fresh manager receives CANCEL before the EXPAND; exactly one
			// ERROR:CANCELLED_EXPANDING follows, and the status is stored in preferences named
			// after the prefix without its final dot.
			Service cancelled = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
			cancelled.onStartCommand(new Intent(pm + "action.CANCEL"), 0, 1);
			handle.invoke(cancelled, expand);
			idle();
			assertEquals(n, "[ERROR:CANCELLED_EXPANDING]", seen.toString());
			assertEquals(n, "CANCELLED_EXPANDING", app.getSharedPreferences(pm.substring(0, pm.length() - 1), 0).getString("STATUS", null));
			// Clears the static playlist so the next manager in the loop starts with none.
			setShared.invoke(null, (Playlist) null);
		}
	}

	/** The other end rules are met through the screen and the player; these two are not. */
	@Test
	public void moveRulesAtTheEnds() {
		// Two asset tracks, with the current index set to 1, the last one.
		Playlist p = new Playlist.PlaylistExpander("id", "folder")
				.addTracks(new String[] {"a", "b"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "asset"})
				.build();
		p.setCurrentIndex(1);
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK a MANUAL next still moves and returns true, going from the last index 1
		// round to 0.
		assertTrue("next by hand leaves a repeated track", p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		// Under OFF at index 0, previous returns false and the index stays at 0.
		assertFalse(p.moveToPrevious());
		assertEquals(0, p.getCurrentIndex());
	}
}
