package uk.dralarix.davidoyedepo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * Starts the activities that the web screens' links ask for.
 */
public final class IntentHelper {
	private IntentHelper() {
	}

	/**
	 * andromo://&lt;screen class&gt;[/page] starts that screen of R.array.activity_000_classes, with the
	 * page as its NAVIGATION_PAGE extra. False when the link names no listed screen.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		String screen = uri.getHost();
		if (screen == null || !Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).contains(screen)) {
			return false;
		}
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
		String page = uri.getPath();
		if (page != null && page.length() > 1) {
			intent.putExtra("uk.dralarix.davidoyedepo.NAVIGATION_PAGE", page);
		}
		activity.startActivity(intent);
		return true;
	}

	/** An sms: or smsto: link as an intent to write a message, with the link's body, if any. */
	public static Intent createIntent(Uri uri, String scheme) {
		String recipient = uri.getSchemeSpecificPart();
		String body = null;
		int query = recipient.indexOf('?');
		if (query >= 0) {
			body = Uri.parse("sms://x?" + recipient.substring(query + 1)).getQueryParameter("body");
			recipient = recipient.substring(0, query);
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, recipient, null));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		return intent;
	}

	/** Opens the URL in another app; throws ActivityNotFoundException when none views it. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
