package uk.dralarix.davidoyedepo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (no ad network is set up: every screen's ad gate says "none").
 * It requests and shows no ad.
 */
public final class AdLoader {
	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement.Position position) {
	}

	public static void onActivityRestart() {
	}
}
