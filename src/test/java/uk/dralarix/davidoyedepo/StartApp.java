/*
 * Resolves an activity intent: the launcher by default, or a class given by start.activity, with
 * string extras from start.extras. Every declared service except intent services is created up
 * front, and its binder, if any, is registered for bindService. The activity is then built, and
 * started service intents are drained, one per looper idle. Bound services get onStartCommand;
 * anything else runs as a new intent service. Finally the test prints the title, the visible menu
 * items and every shown text, and saves a PNG of the window.
 */
package uk.dralarix.davidoyedepo;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launcher screen as a user would (or -Dstart.activity=.Other), prints what it shows
 * and writes target/&lt;Activity&gt;.png. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName(), name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(pkg)
                : new Intent().setClassName(pkg, name.startsWith(".") ? pkg + name : name);
        // resolveActivity returns null for a class the manifest does not declare, so the test
        // fails early with that message.
        if (intent == null || app.getPackageManager().resolveActivity(intent, 0) == null)
            throw new IllegalArgumentException("no such declared activity: " + (intent == null ? "launcher" : intent));
        // Entries are comma-separated and split at the first "=", so "a=b=c" gives key "a" and
        // value "b=c"; entries without "=" are skipped.
        for (String kv : System.getProperty("start.extras", "").split(","))
            if (kv.contains("=")) intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        // The host binds and runs the app's services: each bound service hands out its own binder,
        // and every intent started for a service reaches it.
        Map<String, Service> services = new HashMap<>();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SERVICES).services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            // Intent services are skipped here and built anew for each started intent in the loop
            // below.
            if (IntentService.class.isAssignableFrom(type)) continue;
            Service service = Robolectric.buildService(type).create().get();
            services.put(info.name, service);
            IBinder binder = service.onBind(new Intent());
            // Services whose onBind returns null are created and started but cannot be bound.
            if (binder != null) shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(pkg, info.name), binder);
        }
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // With the looper paused, the screen's posted work runs only when the clock is advanced
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Intent started; (started = shadowOf((Application) app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))) {
            // A class missing from the map is treated as an IntentService, since only those were
            // left out of the map.
            Service service = services.get(started.getComponent().getClassName());
            if (service != null) service.onStartCommand(started, 0, 1);
            else Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started).create().handleIntent();
        }
        System.out.println("Started " + intent.getComponent().flattenToShortString());
        System.out.println("Action bar: " + (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null
                ? ((AppCompatActivity) a).getSupportActionBar().getTitle() : "(none)"));
        Menu menu = new RoboMenu(a);
        // Items are listed only when both onCreateOptionsMenu and onPrepareOptionsMenu return
        // true, and only the visible ones.
        if (a.onCreateOptionsMenu(menu) && a.onPrepareOptionsMenu(menu))
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) System.out.println("Menu item: " + menu.getItem(i).getTitle());
        View decor = a.getWindow().getDecorView();
        print(decor);
        // The bitmap takes the decor view's size from the layout done by setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", a.getClass().getSimpleName() + ".png");
        // PNG is lossless, so the quality argument of 100 does not change the output.
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + png.getPath());
    }

    private static void print(View v) {
        // Uses a TextView's text, or otherwise the content description; a view is printed only
        // when shown and non-empty.
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (v.isShown() && text != null && text.length() > 0) System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
        // Visits children depth-first in child order, so the output follows the view tree.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
