/*
 * Static checks and rewrites for the URIs the web screen meets. The scheme tests accept null and
 * any letter case, and the others build display strings and clean up tel: numbers.
 */
package com.mivorio.dev842139.app994010;

import android.net.Uri;

/**
 * Recognises the kinds of address the web screen handles itself.
 */
public final class UrlSchemeChecker {
	/** The app's own scheme for links to its screens, e.g. mivorio://Audio551649. */
	public static final String INTERNAL_SCHEME = "mivorio";

	private UrlSchemeChecker() {
	}

	public static boolean isInternalLink(Uri uri) {
		return uri != null && INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isWebUrl(Uri uri) {
		String scheme = uri == null ? null : uri.getScheme();
		// Only http and https count; a null URI or a missing scheme gives false rather than
		// throwing.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The address as shown to the user: the whole URI, decoded. */
	public static String getDisplayUrl(Uri uri) {
		return uri == null ? "" : Uri.decode(uri.toString());
	}

	/** Shortens a web address for a toast: no scheme and no trailing slash. */
	public static String formatDisplayUrl(String url) {
		if (url == null) {
			return "";
		}
		String shown = url.replaceFirst("(?i)^https?://", "");
		return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
	}

	/** A tel: URI with only what a dialer dials: digits, a leading +, *, # and the pause characters. */
	public static Uri normalizeTelUri(Uri uri) {
		// getSchemeSpecificPart returns the decoded text, so an encoded %2B arrives here as a
		// plus.
		String number = uri.getSchemeSpecificPart();
		if (number == null) {
			return uri;
		}
		StringBuilder dialable = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// e.g. "+1 (23) 45-6,7" keeps "+123456,7"; a plus after the first kept character is
			// dropped.
			if ((c >= '0' && c <= '9') || c == '*' || c == '#' || c == ',' || c == ';'
					|| (c == '+' && dialable.length() == 0)) {
				dialable.append(c);
			}
		}
		// Rebuilds the URI with the scheme "tel" and no fragment.
		return Uri.fromParts("tel", dialable.toString(), null);
	}
}
