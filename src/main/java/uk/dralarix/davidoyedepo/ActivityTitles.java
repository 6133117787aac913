package uk.dralarix.davidoyedepo;

import android.content.Context;

/**
 * A screen's title by its index in R.array.activity_000_classes: the string
 * &lt;class&gt;_activity_title, or the app's name for an index outside the list.
 */
public final class ActivityTitles {
	private ActivityTitles() {
	}

	public static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return context.getString(R.string.app_name);
		}
		int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
		return context.getString(id);
	}
}
