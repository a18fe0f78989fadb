/*
 * Tests MainActivity's line search against a local Backend. The order is packageUrl, then
 * backupUrlA and backupUrlB, then each entry of the OSS list at ossUrl, each loaded in the web
 * view in turn. A health answer of exactly ok marks a line good; it is then saved in plain text
 * and kept in domain. When every line fails, a warning dialog with one extra mark appears, and its
 * service button opens the first reachable entry of the DES-encrypted serviceUrl list. Other tests
 * preset currentStep to FINISH to drive buttons, back key, downloads, file chooser and launch
 * screen directly.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsLoadingAndLoadsThePackagingUrlInASetUpWebView() throws Exception {
        // A socket with backlog 1 that is never read or answered keeps the page loading, so the
        // state right after start can be checked.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String page = "http://127.0.0.1:" + silent.getLocalPort() + "/app";
            MainActivity a = start(MainActivity.class, "packageUrl", page);
            assertEquals(Color.WHITE, a.getWindow().getStatusBarColor());
            assertFalse(shown(a, R.id.launchImage) || shown(a, R.id.launchClose));
            assertTrue(shown(a, R.id.imageLoading) && shown(a, R.id.textLoading));
            assertEquals(page, web(a.webView).getLastLoadedUrl());
            // The activity itself is registered as JsBridge, so the page calls the activity's
            // bridge methods.
            assertSame(a, web(a.webView).getJavascriptInterface("JsBridge"));
            assertTrue(a.webView.getSettings().getJavaScriptEnabled());
            assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" webViewInApp"));
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.webView.getSettings().getMixedContentMode());
        }
    }

    @Test
    public void healthyPackagingLineIsKeptSavedClosesLoadingAndHomeGoesToIt() throws Exception {
        String page = backend.line(true) + "/m/";
        MainActivity a = start(MainActivity.class, "packageUrl", page);
        // Waits for both the saved line and the end of loading; the saved value is the whole
        // packaging URL, including "/m/".
        assertTrue(until(() -> page.equals(saved(a)) && !shown(a, R.id.textLoading)));
        assertEquals(page, a.domain);
        a.findViewById(R.id.home).performClick();
        // Home resets the progress text to 0%, shows the loading, and navigates by a javascript:
        // location.href assignment to domain.
        assertEquals("0%", a.textLoading.getText().toString());
        assertTrue(shown(a, R.id.textLoading));
        assertEquals("javascript:location.href='" + page + "'", web(a.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void deadLinesFallBackInOrderToTheOssDomainsUntilAHealthyOneWins() throws Exception {
        String backupA = backend.line(false) + "/api/api/version";
        String backupB = backend.line(false) + "/api/api/version";
        String deadOss = backend.line(false) + "/m/";
        String up = backend.line(true) + "/m/";
        MainActivity a = start(MainActivity.class, "packageUrl", backend.line(false) + "/m/",
                "backupUrlA", backupA, "backupUrlB", backupB, "ossUrl", backend.oss(deadOss, up));
        // The URLs must be loaded in exactly this order: backup A, backup B, the dead OSS entry,
        // then the healthy one.
        for (String url : new String[]{backupA, backupB, deadOss, up}) {
            assertTrue(url, until(() -> url.equals(web(a.webView).getLastLoadedUrl())));
        }
        assertTrue(until(() -> up.equals(saved(a))));
        assertEquals(up, a.domain);
    }

    @Test
    public void healthAnswerCountsOnlyWhenItIsExactlyOk() throws Exception {
        // Answers {"data": "ok"} with a space after the colon. That is not the exact ok answer, so
        // this line is rejected and backupUrlA wins.
        HttpServer nearlyOk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nearlyOk.createContext("/", exchange -> {
            byte[] body = "{\"data\": \"ok\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        nearlyOk.start();
        try {
            String backupA = backend.line(true) + "/m/";
            MainActivity a = start(MainActivity.class, "packageUrl", "http://127.0.0.1:" + nearlyOk.getAddress().getPort() + "/m/",
                    "backupUrlA", backupA);
            assertTrue(until(() -> backupA.equals(saved(a))));
        } finally {
            nearlyOk.stop(0);
        }
    }

    @Test
    public void noHealthyLineEndsInTheWarningDialogWhoseServiceButtonOpensAReachableServiceUrl() throws Exception {
        String dead = backend.line(false) + "/m/";
        // Service URLs are given DES-encrypted. The first points at port 9, which is closed, so
        // the button must skip it and open the backend's service URL.
        List<String> services = new ArrayList<>(Arrays.asList(DES.encrypt("http://127.0.0.1:9/closed"), DES.encrypt(backend.service())));
        MainActivity a = start(MainActivity.class, "packageUrl", dead, "backupUrlA", dead, "backupUrlB", dead,
                "ossUrl", backend.oss(dead), "serviceUrl", services);
        assertTrue(until(() -> dialog() != null));
        assertEquals(WARN + "！", message(dialog()));
        // On failure the loading text hides and nothing is saved; the service click below also
        // finishes the activity.
        assertFalse(shown(a, R.id.textLoading));
        assertEquals("", saved(a));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent service = started(a);
        assertEquals(Intent.ACTION_VIEW, service.getAction());
        assertEquals(backend.service(), service.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void ossAnswerThatIsNoArrayEndsInTheWarningDialogWithoutServiceButton() throws Exception {
        String dead = backend.line(false) + "/m/";
        // ossUrl answers with the service page, which is no JSON array, so the OSS step fails at
        // once and the positive button stays hidden.
        start(MainActivity.class, "packageUrl", dead, "backupUrlA", dead, "backupUrlB", dead, "ossUrl", backend.service());
        assertTrue(until(() -> dialog() != null));
        assertEquals(WARN + "！", message(dialog()));
        assertNotEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void refreshBackButtonAndBackKeyFollowTheHistory() throws Exception {
        // currentStep FINISH skips the search and leaves a web view to drive directly.
        MainActivity a = start(MainActivity.class, "currentStep", StepEnum.FINISH);
        ShadowWebView web = web(a.webView);
        a.findViewById(R.id.refresh).performClick();
        assertEquals("javascript:location.href=location.href", web.getLastEvaluatedJavascript());
        web.setCanGoBack(false);
        a.findViewById(R.id.back).performClick();
        // Back button and Back key call goBack only when the web view can go back. Otherwise Back
        // moves the task to the background, so the two goBack calls come only after
        // setCanGoBack(true).
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(0, web.getGoBackInvocations());
        assertTrue(shadowOf(a).isTaskMovedToBack());
        web.setCanGoBack(true);
        a.findViewById(R.id.back).performClick();
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(2, web.getGoBackInvocations());
    }

    @Test
    public void progressAndTheBridgeCloseTheLoading() throws Exception {
        MainActivity a = start(MainActivity.class, "currentStep", StepEnum.FINISH);
        WebView view = (WebView) a.webView.getView();
        web(a.webView).getWebChromeClient().onProgressChanged(view, 50);
        assertEquals("50%", a.textLoading.getText().toString());
        web(a.webView).getWebChromeClient().onProgressChanged(view, 100);
        assertFalse(shown(a, R.id.textLoading) || shown(a, R.id.imageLoading));
        a.findViewById(R.id.refresh).performClick();
        // After refresh shows the loading again, the bridge call hides it only once the one-second
        // idle has run, not at once.
        a.NativeCloseLoading();
        assertTrue(shown(a, R.id.textLoading));
        idle(1000);
        assertFalse(shown(a, R.id.textLoading) || shown(a, R.id.imageLoading));
    }

    @Test
    public void downloadOpensOutsideAndTheFileChooserHandsThePickBack() throws Exception {
        MainActivity a = start(MainActivity.class, "currentStep", StepEnum.FINISH);
        ShadowWebView web = web(a.webView);
        web.setCanGoBack(true);
        web.getDownloadListener().onDownloadStart("http://127.0.0.1:9/app.apk", "ua", "", "application/octet-stream", 1);
        Intent download = started(a);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:9/app.apk", download.getDataString());
        // The download also steps the web view back once, since it could go back.
        assertEquals(1, web.getGoBackInvocations());

        List<Uri[]> picked = new ArrayList<>();
        assertTrue(web.getWebChromeClient().onShowFileChooser((WebView) a.webView.getView(), picked::add, null));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.CHOOSER_REQUEST, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());
        // The picked Uri from the result intent reaches the stored chooser callback exactly once.
        a.onActivityResult(MainActivity.CHOOSER_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(1, picked.size());
    }

    @Test
    public void launchScreenCountsDownAndItsButtonClosesIt() throws Exception {
        MainActivity a = start(MainActivity.class, "launchScreenTime", 3, "currentStep", StepEnum.FINISH);
        assertTrue(shown(a, R.id.launchImage));
        idle(1000);
        // After one second of a 3 second launch screen, the button shows the remaining seconds;
        // clicking it hides the launch views early.
        assertTrue(a.launchCloseButton.getText().toString().endsWith("秒 ｜ 关闭"));
        a.launchCloseButton.performClick();
        idle(500);
        assertFalse(shown(a, R.id.launchImage) || shown(a, R.id.launchClose));
    }

    @Test
    public void isArrayStringTakesOnlyBracketedLists() {
        // isArrayString is public on all three activities and called reflectively so one loop
        // covers them. Only text bracketed at both ends passes, and null gives false.
        for (Object activity : new Object[]{new MainActivity(), new MainActivityOld(), new MainActivityTwo()}) {
            for (String text : new String[]{"[\"a\", \"b\"]", "[\"a\"]"}) {
                assertTrue(text, isArray(activity, text));
            }
            for (String text : new String[]{null, "{\"data\":\"a\"}", "[", "\"a\"]"}) {
                assertFalse(text, isArray(activity, text));
            }
        }
    }

    private static boolean isArray(Object activity, String text) {
        try {
            return (boolean) activity.getClass().getMethod("isArrayString", String.class).invoke(activity, text);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails without a throws
            // clause.
            throw new AssertionError(e);
        }
    }
}
