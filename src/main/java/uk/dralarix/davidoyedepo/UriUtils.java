package uk.dralarix.davidoyedepo;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the links that the web screens route.
 */
public final class UriUtils {
	private UriUtils() {
	}

	/** An andromo: link names a screen of this app. */
	public static boolean isAppLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** A local (file:) page stays in the WebView even when links open in other apps. */
	public static boolean isLocalUri(Uri uri) {
		return "file".equals(uri.getScheme());
	}

	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** The last part of a path, e.g. the file name of a local page. */
	public static String formatDisplayString(String text) {
		return text.substring(text.lastIndexOf('/') + 1);
	}

	/** A tel: link with the separators taken out of its number, ready for the dialer. */
	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}
}
