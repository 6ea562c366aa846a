/*
 * Shows one WebView screen whose first page is an asset page named by an intent extra, a restored
 * saved state or a URL from string resources, with a content ad loaded below it. ViewClient tracks
 * page start and finish to drive a refresh spinner in the options menu, and records lastLoadedUrl
 * for refresh and retry. It sends non-web schemes such as tel, sms, mailto, geo, market and
 * vnd.youtube, plus internal links, to other activities. When the main page fails to load, it
 * swaps in about:blank and offers a retry dialog. ChromeClient answers geolocation prompts,
 * holding the WebView callback until onRequestPermissionsResult when runtime permission is
 * missing.
 */
package com.mivorio.dev842139.app994010;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook68921 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;

	/**
	 * -1 marks the name as not yet looked up; onCreate fills it in from ConfigLookup.
	 */
	int appNameId = -1;
	/**
	 * Set in onPageStarted for every URL except about:blank, so after an error swaps in the blank
	 * page it still names the page that failed; refresh and Retry reload it, and showRetryDialog
	 * compares failing URLs against it.
	 */
	private String lastLoadedUrl;
	/**
	 * True between onResume and onPause; the retry dialog is built only while it is true.
	 */
	private boolean resumed;
	private int lastRequestCode = -1;
	private static MivorioActivity.NavigationHelper navigationHelper =
			new MivorioActivity.NavigationHelper();
	/**
	 * Not assigned anywhere else in this class; while false, sms and smsto links go through
	 * openIntentForUri and the generic fallback branch of handleUrlScheme is skipped.
	 */
	private boolean intentFallbackEnabled = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created mid-load still shows the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in
	 * ChromeClient; while false every geolocation prompt is denied.
	 */
	private boolean locationEnabled = false;
	/**
	 * Requested together under request code 1, and onRequestPermissionsResult grants location only
	 * when every entry is granted.
	 */
	private static String[] locationPermissions = new String[]{
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION"
	};
	/**
	 * Holds the WebView's geolocation prompt while the system permission dialog is open;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Drives the four zoom and viewport settings in onCreate; the on-screen zoom buttons are
	 * hidden either way.
	 */
	private boolean zoomEnabled = true;

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


	public void onBackPressed() {
		super.onBackPressed();

	}

	// Invoke a no-argument WebView method by name via reflection.
	private void invokeWebViewMethod(String name) {
		// webView can be null after onRenderProcessGone destroys it.
		if (webView != null) {
			try {
				// Lookup and invocation failures are all swallowed, so a missing method never
				// interrupts onPause or onResume.
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Swaps the refresh menu item for a progress layout; this does nothing before
	 * onCreateOptionsMenu has run, and onPageFinished restores the item.
	 */
	protected final void showLoadingIcon() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app's name is looked up only once per instance.
		if (appNameId == -1) {
			appNameId = ConfigLookup.getAppNameId(this);
		}
		setToolbarTitle(R.string.Facebook68921_activity_title);

		// Must run before onPause, onResume and onPageFinished call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if(locationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new ViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under this app's own data directory, which is built from its package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed content and third-party cookies on API level 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are passed to an ACTION_VIEW intent with the reported MIME type; if no
		// activity accepts that pair, the URL alone is handed to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		Intent intent = this.getIntent();
		// getStringExtra returns null when the extra is absent, so null and the empty string both
		// mean no page was requested.
		String navigationPage = "";
		if (intent != null)
		{
			navigationPage = intent.getStringExtra("com.mivorio.dev842139.app994010.NAVIGATION_PAGE");
		}
		if (navigationPage == null || navigationPage.equals(""))
		{
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Facebook68921_webview_content));
			}
		}
		else
		{
			String url = "file:///android_asset/Facebook68921" + navigationPage;
			webView.loadUrl(url);
		}
		// onDelayedAdLoad repeats this same call into the same layout.
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentLayout, AdConfig.Position.CONTENT, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Cached so the page callbacks can swap its action view.
		refreshItem = menu.findItem(R.id.refresh);

		// A load that began before the menu existed shows its spinner here.
		if (pageLoading) {
			this.showLoadingIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentLayout, AdConfig.Position.CONTENT, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; the activity handles the key only when there
		// is no history or the WebView was destroyed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// After a load error the current page is about:blank, with its history cleared, so
				// reload would only reload the blank page; lastLoadedUrl still names the page the
				// user wanted.
				if (lastLoadedUrl != null) {
					webView.loadUrl(lastLoadedUrl);
				}
				else {
					webView.reload();
				}

			}

			// The item counts as handled even when the WebView is gone.
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed, which stops any new retry
		// dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a held prompt is handled here; anything else goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// An empty result array, as happens when the request is interrupted, counts as denied.
			boolean granted = grantResults.length > 0;

			if (granted) {
				int count = grantResults.length;

				for (int index = 0; index < count; ++index) {
					int result = grantResults[index];
					// Any entry other than PERMISSION_GRANTED denies location, so both fine
					// and coarse must be granted.
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// retain is false, so the WebView does not remember the answer; clearing both fields
			// stops a later result from reusing a callback that has already been answered.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// After the renderer crash path nulls webView, no WebView state is saved.
		if(webView != null){
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();


	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * currentUrl holds the last URL routed through handleUrlScheme and is replayed by its
	 * about:blank branch.
	 */
	final class ViewClient extends WebViewClient {
		String currentUrl = "";

		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears the spinner and flushes cookies. Clearing history on about:blank stops the back
		 * key from stepping from the blank error page back into the failed page.
		 */
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				view.clearHistory();
			}

		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps lastLoadedUrl pointing at the page that failed.
			if (!url.equals("about:blank")) {
				lastLoadedUrl = url;
			}
			pageLoading = true;
			showLoadingIcon();
		}

		/**
		 * Both error callbacks end in showRetryDialog, which filters out failures of anything but
		 * the main page.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showRetryDialog(view, request.getUrl().toString());
		}

		/**
		 * Detaches and destroys the dead WebView and nulls the field; returning true reports the
		 * crash as handled. Later null checks in the lifecycle, key and menu code then skip
		 * WebView work.
		 */
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if(webView != null){
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}
			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			return this.handleUrlScheme(view, req.getUrl());
		}

		/**
		 * A null or empty URL is consumed and stored as currentUrl, so nothing loads.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
				return this.handleUrlScheme(view, Uri.parse(url));
			} else {
				this.currentUrl = url;
				return true;
			}
		}

		/**
		 * Returns true when the app handles the URL itself and false to let the WebView load it.
		 * Branches are tried in order: internal links, tel, sms and smsto (only while the fallback
		 * is disabled), mailto, geo, market, vnd.youtube, the generic fallback, the asset page,
		 * about:blank, and then the default.
		 */
		private boolean handleUrlScheme(WebView view, Uri url) {
			String scheme = url.getScheme();
			String urlString = url.toString();
			boolean canOpen;
			// If an internal link cannot be opened, a toast shows the link in its display form;
			// either way the URL is consumed.
			if (UrlSchemeChecker.isInternalLink(url)) {
				canOpen = IntentHelper.openInternalLink(Facebook68921.this, url);
				if (!canOpen) {
					Toast.makeText(Facebook68921.this.getApplicationContext(), Facebook68921.this.getString(R.string.failed_to_open_url, new Object[]{UrlSchemeChecker.getDisplayUrl(url)}), Toast.LENGTH_SHORT).show();
				}

				currentUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the normalized number without placing the
				// call.
				this.startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.encodeUri(UrlSchemeChecker.normalizeTelUri(url),5432), R.string.dialer_not_available);
				return true;
			} else if (!intentFallbackEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				this.openIntentForUri(IntentFactory.encodeUri(url, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.encodeUri(url,5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.encodeUri(url,5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.encodeUri(url,5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.encodeUri(url,5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (intentFallbackEnabled) {
				Uri fallbackUrl = null;
				String urlFallbackString = null;

				try {
					// Let the WebView load URLs it can handle itself
					if (UrlSchemeChecker.isWebUrl(url)) {
						this.currentUrl = urlString;

						return false;
					}

					fallbackUrl = IntentFactory.toFallbackUri(url);
					urlFallbackString = fallbackUrl.toString();

					try {
						IntentHelper.openUrl(view.getContext(), urlFallbackString);
					} catch (ActivityNotFoundException notFound) {
						Toast.makeText(Facebook68921.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.currentUrl = urlFallbackString;

					return true;
				} catch (Exception e) {
					if (UrlSchemeChecker.isWebUrl(url)) {
						Toast.makeText(Facebook68921.this.getApplicationContext(), Facebook68921.this.getString(R.string.failed_to_open_url, new Object[]{UrlSchemeChecker.formatDisplayUrl(UrlSchemeChecker.getDisplayUrl(url))}), Toast.LENGTH_SHORT).show();
						this.currentUrl = urlString;
					} else if (fallbackUrl != null) {
						Toast.makeText(Facebook68921.this.getApplicationContext(), Facebook68921.this.getString(R.string.failed_to_open_url, new Object[]{UrlSchemeChecker.getDisplayUrl(fallbackUrl)}), Toast.LENGTH_SHORT).show();
						this.currentUrl = urlFallbackString;
					} else {
						Toast.makeText(Facebook68921.this.getApplicationContext(), Facebook68921.this.getString(R.string.failed_to_open_url, new Object[]{UrlSchemeChecker.getDisplayUrl(url)}), Toast.LENGTH_SHORT).show();
						this.currentUrl = urlString;
					}

					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				boolean handleAsUrlScheme = false;
				Uri currentUri = Uri.parse(this.currentUrl);
				if (currentUri != null) {
					String currentScheme = currentUri.getScheme();
					if (!"mivorio".equals(currentScheme) && !"tel".equals(currentScheme) && !"mailto".equals(currentScheme) && !"geo".equals(currentScheme) && !"market".equals(currentScheme) && !"vnd.youtube".equals(currentScheme) && !"sms".equals(currentScheme) && !"smsto".equals(currentScheme)) {
						handleAsUrlScheme = false;
					} else {
						handleAsUrlScheme = true;
					}
				}

				if (handleAsUrlScheme) {
					this.handleUrlScheme(view, currentUri);
				} else {
					view.loadUrl(this.currentUrl);
				}

				return true;
			} else {
				this.currentUrl = urlString;
				return false;
			}
		}

		/**
		 * currentUrl is set before the launch, so the about:blank branch can replay it even when
		 * no app is found.
		 */
		private boolean openIntentForUri(Uri url, String scheme) {
			this.currentUrl = url.toString();

			try {
				startActivity(IntentHelper.createMessagingIntent(url, scheme));
				return true;
			} catch (Exception ex) {
				Toast.makeText(Facebook68921.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorMsgId of 0 suppresses the toast; currentUrl is recorded whatever the outcome.
		 */
		private boolean startIntentWithFallback(String intentAction, Uri uri, int errorMsgId) {
			this.currentUrl = uri.toString();

			try {
				startActivity(new Intent(intentAction, uri));
				return true;
			} catch (Exception ex) {
				if (errorMsgId != 0) {
					Toast.makeText(Facebook68921.this.getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		/**
		 * Acts only when the failing URL equals lastLoadedUrl, so failed sub-resources are
		 * ignored. The blank page loads even when the dialog is skipped because the activity is
		 * paused or finishing, and Retry reloads lastLoadedUrl, which the blank load leaves
		 * unchanged.
		 */
		private void showRetryDialog(final WebView view, String url) {
			if (lastLoadedUrl != null) {
				if (lastLoadedUrl.equals(url)) {
					view.loadUrl("about:blank");
					if (resumed && !isFinishing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68921.this);

						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								if (lastLoadedUrl != null) {
									view.loadUrl(lastLoadedUrl);
								}

							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				}
			}
		}
	}

	final class ChromeClient extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB gives a quota of
			// 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (locationEnabled) {
				// When both permissions are already held, the prompt is allowed at once.
				if (ContextCompat.checkSelfPermission(Facebook68921.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook68921.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					Facebook68921.this.pendingGeoCallback = callback;
					Facebook68921.this.pendingGeoOrigin = origin;
					// With no rationale needed, the system dialog is shown directly. Otherwise an
					// explanation comes first: OK requests the permissions, while Cancel or
					// dismissing the dialog denies the prompt.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook68921.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook68921.this, "android.permission.ACCESS_COARSE_LOCATION")) {
						ActivityCompat.requestPermissions(Facebook68921.this, Facebook68921.locationPermissions, 1);
					} else {
						String message = Facebook68921.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Facebook68921.this.pendingGeoCallback.invoke(Facebook68921.this.pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook68921.this, Facebook68921.locationPermissions, 1);
										break;
									default:
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								Facebook68921.this.pendingGeoCallback.invoke(Facebook68921.this.pendingGeoOrigin, false, false);
							}
						};
						(new AlertDialog.Builder(Facebook68921.this)).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
					}
				}
			} else {
				// While location is disabled, every origin is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Facebook68921_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity() { return false; }

	/**
	 * Whether the parent screen is reachable is decided by the shared static helper with the
	 * "material" key.
	 */
	protected boolean isParentReachable() {
		return navigationHelper.check(this, "material");
	}


	protected boolean isToolbarEnabled() { return true; }

	/**
	 * The layout must contain webView1 and contentAdLayout, because onCreate looks both up.
	 */
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
