/*
 * Fields are written through AppStart.set on the instance before onCreate runs, so the activity
 * starts with them. Waits go through AppStart.pump with a 15 second limit, and the looper helpers
 * run work the activity posted to the main thread.
 */
package com.lanlenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the activity tests share: a backend per test, an activity started with its URL fields pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The base warning text; some activities append one or two full-width exclamation marks, which
     * tests add to it before comparing.
     */
    static final String WARN = "该地区目前无法访问，请使用VPN或者联系客服！";
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Backend(false) is the shared backend; a test needing Backend(true) builds and stops its
        // own.
        backend = new Backend(false);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** builds the activity, sets the given fields (name, value, ...) before onCreate, and starts it */
    static <T extends Activity> T start(Class<T> type, Object... fields) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        // Fields come as name, value pairs, so an odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            AppStart.set(controller.get(), (String) fields[i], fields[i + 1]);
        }
        // setup() runs create, start and resume, so every field must already be set here for
        // onCreate to see it.
        return controller.setup().get();
    }

    static ShadowWebView web(com.tencent.smtt.sdk.WebView webView) {
        return shadowOf((android.webkit.WebView) webView.getView());
    }

    static boolean until(BooleanSupplier done) throws InterruptedException {
        // Returns whether done turned true within 15000 ms; callers assert on the result instead
        // of catching a timeout.
        return AppStart.pump(done, 15000);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts, so a dismissed earlier one reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String saved(Activity activity) {
        return activity.getSharedPreferences("my_prefs", Activity.MODE_PRIVATE).getString("domains", "");
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
