package uk.dralarix.davidoyedepo;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the Uris that the web screens hand to other apps.
 */
public final class IntentFactory {
	private IntentFactory() {
	}

	/** The number that the callers pass has no meaning that the code shows; the Uri is kept as it is. */
	public static Uri prepareUri(Uri uri, int options) {
		return uri;
	}

	/** An intent: link becomes the data Uri of the intent that it describes; other links stay as they are. */
	public static Uri toExternalUri(Uri uri) {
		if (!"intent".equals(uri.getScheme())) {
			return uri;
		}
		try {
			return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
