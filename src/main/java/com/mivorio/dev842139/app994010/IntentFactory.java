/*
 * Turns the web screen's links into URIs to launch. encodeUri returns its input unchanged.
 * toFallbackUri replaces an intent: URI with its browser_fallback_url extra when it has one.
 */
package com.mivorio.dev842139.app994010;

import android.net.Uri;

/**
 * Builds the URIs that the web screen hands to other apps.
 */
public final class IntentFactory {
	private IntentFactory() {
	}

	/** The code has no visible meaning; the URI is launched as given. */
	public static Uri encodeUri(Uri uri, int code) {
		return uri;
	}

	/**
	 * The web address an app link falls back to: the browser_fallback_url of an intent: URI,
	 * else the URI itself. Throws when the intent: URI cannot be parsed.
	 */
	public static Uri toFallbackUri(Uri uri) throws java.net.URISyntaxException {
		// equalsIgnoreCase on a null scheme gives false, so a relative URI comes back unchanged.
		if ("intent".equalsIgnoreCase(uri.getScheme())) {
			// Parsing happens only for the intent scheme; a malformed one throws
			// URISyntaxException to the caller.
			String fallback = android.content.Intent.parseUri(uri.toString(), android.content.Intent.URI_INTENT_SCHEME)
					.getStringExtra("browser_fallback_url");
			if (fallback != null) {
				return Uri.parse(fallback);
			}
		}
		return uri;
	}
}
