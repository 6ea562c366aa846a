/*
 * Starts the activities that links lead to. openUrl hands any address to a viewer.
 * openInternalLink maps a mivorio: link to one of the app's screens by matching its name against
 * the simple class names in R.array.activity_000_classes. createMessagingIntent splits an sms link
 * into its number and body. Only openInternalLink catches a missing activity itself.
 */
package com.mivorio.dev842139.app994010;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the activities that the web screen's links lead to.
 */
public final class IntentHelper {
	private IntentHelper() {
	}

	/** Opens the address in a viewer; an ActivityNotFoundException goes to the caller. */
	public static void openUrl(Context context, String url) throws ActivityNotFoundException {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the screen a mivorio: link names (mivorio://Audio551649 or mivorio:Audio551649);
	 * false when the link names none of the app's screens.
	 */
	public static boolean openInternalLink(Context context, Uri uri) {
		String name = uri.getHost();
		if (name == null || name.length() == 0) {
			name = uri.getSchemeSpecificPart();
		}
		if (name == null) {
			return false;
		}
		name = name.replaceAll("^/+|/+$", "");
		for (String className : context.getResources().getStringArray(R.array.activity_000_classes)) {
			// Compares against the text after the last dot, ignoring case, so a class ending in
			// .Audio551649 matches audio551649; the first match wins.
			if (name.equalsIgnoreCase(className.substring(className.lastIndexOf('.') + 1))) {
				try {
					context.startActivity(new Intent().setClassName(context, className));
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		}
		return false;
	}

	/** An sms: or smsto: intent for the link's number and its body= query, if any. */
	public static Intent createMessagingIntent(Uri uri, String scheme) {
		// Example: sms:123?body=hi gives the encoded part 123?body=hi, which splits into number
		// 123 and body hi.
		String ssp = uri.getEncodedSchemeSpecificPart();
		String number = ssp;
		String body = null;
		int query = ssp == null ? -1 : ssp.indexOf('?');
		if (query >= 0) {
			number = ssp.substring(0, query);
			// The query is parsed again under a hierarchical dummy URI, because getQueryParameter
			// throws on an opaque URI such as sms:123.
			body = Uri.parse("x:/?" + ssp.substring(query + 1)).getQueryParameter("body");
		}
		// Decoding happens only after the split, so an encoded %3F in the number is not taken as
		// the start of the query.
		number = Uri.decode(number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		return intent;
	}
}
