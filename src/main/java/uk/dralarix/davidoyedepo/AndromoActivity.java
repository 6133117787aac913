/*
 * Base screen of the app. onCreate runs a fixed order of hooks that subclasses fill in: content
 * layout, title, theme colours and, when shouldShowAds allows, loadAds. Any layout given to
 * setContentView is placed inside a navigation drawer. The drawer's list has one title per entry
 * of getActivityClasses, and a tap starts the chosen screen unless it is the current one. The
 * drawer toggle made there is kept in step with the action bar through onPostCreate, configuration
 * changes and menu selections.
 */
package uk.dralarix.davidoyedepo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The base of every screen. onCreate sets the screen's layout (inside the navigation drawer that lists
 * every screen of R.array.activity_000_classes), its title and theme colours, and loads the content ad
 * when the screen's ad gate allows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen shows ads from the given ad network; "none" means no network.
	 */
	public static class ActivityHelper {
		/**
		 * "none" is the receiver of equals, so a null network name counts as enabled.
		 */
		public boolean isEnabled(Context context, String adNetwork) {
			return !"none".equals(adNetwork);
		}
	}

	/**
	 * Set only by setContentView and null until a layout is installed, which is why the lifecycle
	 * callbacks below check it.
	 */
	private ActionBarDrawerToggle drawerToggle;

	public abstract String[] getActivityClasses();

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	protected abstract boolean shouldShowAds();

	protected abstract void setContentLayout();

	public void loadAds() {
	}

	protected void onThemeColorsChanged(int backgroundColor, int foregroundColor) {
	}

	protected void setActivityTitle(int titleId) {
		setTitle(titleId);
	}

	protected boolean setupOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first, so that a subclass calling setContentView builds the drawer and its toggle
		// before the title is set and ads are loaded.
		setContentLayout();
		setTitle(getActivityTitle());
		onThemeColorsChanged(ContextCompat.getColor(this, R.color.primary), ContextCompat.getColor(this, R.color.accent));
		// The subclass decides; the base loadAds does nothing unless it is overridden.
		if (shouldShowAds()) {
			loadAds();
		}
	}

	/**
	 * Puts the screen's layout into the drawer layout; the drawer lists the screens by title, and a
	 * tap on one starts it.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Each screen's own layout is inflated into the navigation_content container of the shared
		// drawer layout rather than set directly.
		super.setContentView(R.layout.navigation_drawer);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.navigation_content));
		final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_open, R.string.navigation_close);
		drawerLayout.addDrawerListener(drawerToggle);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Titles are fetched by position, so title i matches classes[i] only while
		// getActivityClasses keeps the order of R.array.activity_000_classes.
		final String[] classes = getActivityClasses();
		String[] titles = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			titles[i] = ActivityTitles.getTitle(this, i);
		}
		ListView list = (ListView) findViewById(R.id.navigation_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawers();
				// List entries are class names relative to the package; for example, an entry
				// "Foo" becomes the package name plus ".Foo". Tapping the current screen only
				// closes the drawer.
				String className = getPackageName() + "." + classes[position];
				if (!className.equals(getClass().getName())) {
					startActivity(new Intent().setClassName(AndromoActivity.this, className));
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After a restore, syncState sets the toggle icon to match the drawer's open or closed
		// state.
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A tap on the home button toggles the drawer and is consumed here, before other menu
		// handling.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
