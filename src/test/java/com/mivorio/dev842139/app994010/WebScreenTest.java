/*
 * Robolectric tests of the Facebook68921 web screen, driven through the WebView shadow. setUp
 * builds the screen and takes the WebViewClient it installed, and the tests then call that
 * client's callbacks directly, as a WebView would. Started activities are read back with
 * nextStarted, toasts and dialogs through their shadows, and idle runs work posted to the main
 * looper. The tests cover page loading, history and the Back key, routing links to other apps or
 * screens, error recovery and downloads.
 */
package com.mivorio.dev842139.app994010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
	/**
	 * Used only as an address string: the shadow WebView records loads and does not fetch them.
	 */
	private static final String PAGE = "http://127.0.0.1:8/page.html";

	private Facebook68921 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Facebook68921.class).setup().get();
		webView = activity.findViewById(R.id.webView1);
		// The client the screen set on its WebView during setup.
		client = shadowOf(webView).getWebViewClient();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void loadsStartAddressOrNavigationPage() {
		// With no extra, the screen loads the address held in a string resource.
		assertEquals(activity.getString(R.string.Facebook68921_webview_content), shadowOf(webView).getLastLoadedUrl());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Facebook68921.class)
				.putExtra("com.mivorio.dev842139.app994010.NAVIGATION_PAGE", "/index.html");
		Facebook68921 page = Robolectric.buildActivity(Facebook68921.class, intent).setup().get();
		assertEquals("file:///android_asset/Facebook68921/index.html",
				shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsLastPageAndBackWalksHistory() {
		ShadowWebView shadow = shadowOf(webView);
		// From here loadUrl calls the client's page callbacks as a real load would, so the screen
		// sees PAGE and about:blank being loaded.
		shadow.performSuccessfulPageLoadClientCallbacks();
		webView.loadUrl(PAGE);
		idle();
		// After an error the WebView shows about:blank; Refresh loads the page again, not the blank.
		webView.loadUrl("about:blank");
		idle();
		assertTrue(shadow.wasClearHistoryCalled());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// Refresh loads PAGE, the last real page, and not the blank one.
		assertEquals(PAGE, shadow.getLastLoadedUrl());

		shadow.pushEntryToHistory(PAGE);
		shadow.pushEntryToHistory("http://127.0.0.1:8/second.html");
		// With two pushed entries, Back goes one step to PAGE and reports the key as handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(PAGE, webView.getUrl());
		assertFalse(activity.isFinishing());

		// With no history left, Back leaves the screen.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back is taken on key up after a down; with no history left, the screen finishes, and
		// goBack stays at the one earlier call.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void goneRenderProcessTakesTheViewAwayAndBackLeaves() {
		// Returning true tells the WebView the screen handled the crash; the screen drops the
		// view, so findViewById gives null.
		assertTrue(client.onRenderProcessGone(webView, null));
		assertNull(activity.findViewById(R.id.webView1));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linkSchemesStartTheirActivities() {
		// Spaces, parentheses and dashes are stripped: "+1 (555) 010-0199" becomes +15550100199.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 (555) 010-0199"));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+15550100199", dial.getData().getSchemeSpecificPart());

		// The query becomes the decoded sms_body extra ("%20" becomes a space), and the data keeps
		// only smsto:5550100.
		assertTrue(client.shouldOverrideUrlLoading(webView, "smsto:5550100?body=Hi%20there"));
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:5550100", sms.getDataString());
		assertEquals("Hi there", sms.getStringExtra("sms_body"));

		// These schemes go out unchanged as ACTION_VIEW intents with the link as data.
		for (String link : new String[]{"mailto:a@example.org", "geo:47.6,-122.3", "market://details?id=x.y",
				"vnd.youtube:abc"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, link));
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}

		// Web addresses stay in the WebView.
		assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
		// getNextStartedActivity takes each intent off the queue, so null means nothing new was
		// started.
		assertNull(nextStarted());
	}

	@Test
	public void internalLinksOpenTheNamedScreen() {
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Audio551649"));
		assertEquals(Audio551649.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:Audio551664"));
		assertEquals(Audio551664.class.getName(), nextStarted().getComponent().getClassName());

		// An unknown name is still reported as handled, but starts nothing and shows a toast with
		// the link.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
		assertNull(nextStarted());
		assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkWithNoAppShowsItsToast() {
		// checkActivities(true) makes starting an activity that nothing resolves throw, which
		// sends the screen to its fallback toasts; sms gets the general message.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);

		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
		assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0"));
		assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100"));
		assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedPageShowsRetryDialogAndRetryLoadsIt() {
		// Marks PAGE as the page being loaded, so only an error for that address counts as a page
		// failure.
		client.onPageStarted(webView, PAGE, null);

		// A failing subresource shows nothing.
		client.onReceivedError(webView, -2, "failed", "http://127.0.0.1:8/image.png");
		assertNull(ShadowDialog.getLatestDialog());

		client.onReceivedError(webView, -2, "failed", PAGE);
		// A main-page error replaces the page with about:blank and shows the retry dialog.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());

		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work the click posted before checking that PAGE was loaded again.
		idle();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void downloadGoesToAViewerForItsType() {
		String file = "http://127.0.0.1:8/file.pdf";
		// The arguments are address, user agent, content disposition, MIME type and length; the
		// type goes on the viewer intent.
		shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 10);
		Intent typed = nextStarted();
		assertEquals(Intent.ACTION_VIEW, typed.getAction());
		assertEquals(Uri.parse(file), typed.getData());
		assertEquals("application/pdf", typed.getType());

		// With no viewer for the type, the address goes to the browser.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		// A made-up browser that handles http VIEW intents, so with activity checks on, only a
		// typeless intent for the address can resolve.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
		// Nothing handles application/x-unknown, so the screen falls back to an intent carrying
		// only the address, which the browser filter matches.
		shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "", "application/x-unknown", 10);
		Intent plain = nextStarted();
		assertEquals(Uri.parse(file), plain.getData());
		assertNull(plain.getType());
	}
}
