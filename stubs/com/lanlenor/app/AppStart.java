/*
 * Picks an activity by name, fills its URL fields from a local Backend, runs the main looper in
 * real time for start.seconds, then prints the visible views, the web view's last URL, any open
 * dialog with its buttons, the saved line and, for MainActivityTwo, its records.
 */
package com.lanlenor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The app's start here (README): Robolectric is its host, {@link Backend} its servers, {@link WebEngine} its web
 * engine. Options (system properties): start.activity (MainActivity, MainActivityOld, MainActivityTwo),
 * start.mode (WEBVIEW, HTTP) and start.onlyPackage (true, false) for MainActivityTwo, start.androidSelf,
 * start.down (every line down), start.seconds. The URL fields, constants of each build, are pointed at the backend
 * on the instance before onCreate: the packaging step of a build, done here. Then the main looper runs while the app
 * works, and what the screen shows is printed. It is no test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "MainActivity");
        boolean down = Boolean.getBoolean("start.down");
        Backend backend = new Backend(Boolean.getBoolean("start.androidSelf"));
        String line = backend.line(!down);
        String service = backend.service();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName("com.lanlenor.app." + name).asSubclass(Activity.class));
        Activity activity = controller.get();
        boolean http = "HTTP".equals(System.getProperty("start.mode"));
        boolean onlyPackage = Boolean.parseBoolean(System.getProperty("start.onlyPackage", "true"));
        if (activity instanceof MainActivityTwo) {
            set(activity, "loadMode", http ? ModeEnum.HTTP : ModeEnum.WEBVIEW);
            set(activity, "onlyPackage", onlyPackage);
        } else {
            onlyPackage = false;
            set(activity, "serviceUrl", new ArrayList<>(Arrays.asList(DES.encrypt(service))));
        }
        // each step of the line search gets a line of its own (the health check runs once an origin)
        String first = onlyPackage ? line : backend.line(false);
        if (activity instanceof MainActivityOld) {
            set(activity, "packageUrl", backend.packaging(first, service));
            set(activity, "packageUrl2", backend.oss(backend.packaging(line, service)));
        } else if (http) {
            set(activity, "packageUrl", backend.packaging(first, service));
            set(activity, "backupUrlA", backend.packaging(backend.line(false), service));
            set(activity, "backupUrlB", backend.packaging(backend.line(false), service));
            set(activity, "ossUrl", backend.oss(backend.packaging(backend.line(false), service), backend.packaging(line, service)));
        } else {
            set(activity, "packageUrl", first + "/m/");
            set(activity, "backupUrlA", backend.line(false) + "/api/api/version");
            set(activity, "backupUrlB", backend.line(false) + "/api/api/version");
            set(activity, "ossUrl", backend.oss(backend.line(false) + "/m/", line + "/m/"));
        }
        controller.setup();
        pump(() -> false, 1000L * Integer.getInteger("start.seconds", 5));
        print(activity);
        backend.stop();
    }

    /** sets a field of the activity, private or not */
    public static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static Object get(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** runs the main looper, its clock following real time, until done or the time is up; tells whether done */
    public static boolean pump(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static void print(Activity activity) throws ReflectiveOperationException {
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        for (String id : new String[]{"launchImage", "imageLoading", "textLoadingTitle", "textLoading", "progressBar",
                "home", "refresh", "back", "btnShowLog"}) {
            View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            if (view.getVisibility() == View.VISIBLE) {
                System.out.println("  shown: " + id + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
            }
        }
        com.tencent.smtt.sdk.WebView webView = (com.tencent.smtt.sdk.WebView) get(activity, "webView");
        System.out.println("  web view: " + (webView == null ? null
                : Shadows.shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + Shadows.shadowOf(dialog).getTitle() + " / " + Shadows.shadowOf(dialog).getMessage());
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  dialog button: " + button.getText());
                }
            }
        }
        System.out.println("  saved line (my_prefs/domains): "
                + activity.getSharedPreferences("my_prefs", Activity.MODE_PRIVATE).getString("domains", ""));
        if (activity instanceof MainActivityTwo) {
            for (RequestRecord record : new ArrayList<>((ArrayList<RequestRecord>) get(activity, "records"))) {
                System.out.println("  record: " + record.type + "  " + record.url + "  " + record.status);
            }
        }
    }
}
