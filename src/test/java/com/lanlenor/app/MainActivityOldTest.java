/*
 * Drives MainActivityOld against a local Backend: packaging URLs that name a line and a service
 * link, an OSS list of further packaging URLs, a saved encrypted line, and the warning dialog when
 * nothing answers. Each test injects packageUrl, packageUrl2, retryTimes, needPingTimes, domain or
 * launchScreenTime before onCreate. It then waits for the web view to load the expected page or
 * for a dialog to show. ENVIRONMENT is a static shared across tests, so the @After hook restores
 * PACKAGE after tests that switch to NORMAL.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityOldTest extends AppTest {

    @After
    public void packageEnvironment() {
        MainActivityOld.ENVIRONMENT = MainActivityOld.ENV.PACKAGE;
    }

    private static boolean loaded(MainActivityOld a, String url) throws InterruptedException {
        // A null webView keeps the poll going instead of failing, and the last loaded URL must
        // match exactly.
        return until(() -> a.webView != null && url.equals(web(a.webView).getLastLoadedUrl()));
    }

    @Test
    public void packagingLineIsPingedSavedAndItsPageLoaded() throws Exception {
        String line = backend.line(true);
        MainActivityOld a = start(MainActivityOld.class, "packageUrl", backend.packaging(line, backend.service()));
        // A healthy line loads as line + "/m/#/". The preference holds it DES-encrypted, so
        // decrypting gives the line back.
        assertTrue(loaded(a, line + "/m/#/"));
        assertEquals(line, DES.decrypt(saved(a)));
        assertFalse(shown(a, R.id.home) || shown(a, R.id.textView));
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.webView.getSettings().getMixedContentMode());
        // In this flow a progress callback must not write a percentage into textLoading, unlike
        // the NORMAL test below, where 30 shows as "30%".
        web(a.webView).getWebChromeClient().onProgressChanged((WebView) a.webView.getView(), 50);
        assertNotEquals("50%", a.textLoading.getText().toString());
        assertTrue(until(() -> !shown(a, R.id.textLoading)));
    }

    @Test
    public void savedLineIsTriedFirst() throws Exception {
        String savedLine = backend.line(true);
        // The saved value is stored encrypted and is tried before a different healthy packaging
        // line.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", 0).edit()
                .putString("domains", DES.encrypt(savedLine)).commit();
        MainActivityOld a = start(MainActivityOld.class, "packageUrl", backend.packaging(backend.line(true), ""));
        assertTrue(loaded(a, savedLine + "/m/#/"));
    }

    @Test
    public void deadPackagingLineFallsBackToTheOssPackagingUrls() throws Exception {
        String line = backend.line(true);
        // packageUrl names a dead line, so the activity must move on to the OSS list at
        // packageUrl2, whose single entry names the healthy line.
        MainActivityOld a = start(MainActivityOld.class, "packageUrl", backend.packaging(backend.line(false), ""),
                "packageUrl2", backend.oss(backend.packaging(line, "")));
        assertTrue(loaded(a, line + "/m/#/"));
    }

    @Test
    public void ossListNamingTheFailedPackagingUrlIsFetchedOnce() throws Exception {
        String line = backend.line(true);
        String notJson = backend.service();
        // packageUrl answers with the service page, not packaging JSON. The OSS list names that
        // same URL first, and a single OSS fetch shows the list is read once while its entries are
        // tried in turn.
        MainActivityOld a = start(MainActivityOld.class, "packageUrl", notJson,
                "packageUrl2", backend.oss(notJson, backend.packaging(line, "")));
        assertTrue(loaded(a, line + "/m/#/"));
        assertEquals(1, backend.ossFetches.get());
    }

    @Test
    public void unreadableConfigurationAndPageFileStillLoadTheLine() throws Exception {
        // With brokenFiles set on the backend, the line must still load.
        backend.brokenFiles = true;
        String line = backend.line(true);
        MainActivityOld a = start(MainActivityOld.class, "packageUrl", backend.packaging(line, ""));
        assertTrue(loaded(a, line + "/m/#/"));
    }

    @Test
    public void ossPackagingUrlsAllUnreachableEndInTheWarningDialogAtOnce() throws Exception {
        // The only OSS entry points at port 9 on loopback, which answers nothing. The plain WARN
        // message and one OSS fetch show the dialog came without a retry round.
        start(MainActivityOld.class, "packageUrl", backend.service(), "packageUrl2", backend.oss("http://127.0.0.1:9/package"));
        assertTrue(until(() -> dialog() != null));
        assertEquals(WARN, message(dialog()));
        assertEquals(1, backend.ossFetches.get());
    }

    @Test
    public void nothingReachableAfterTheRetriesEndsInTheWarningDialogWithService() throws Exception {
        String service = backend.service();
        // With retryTimes 2 the dead lines are retried until alreadyTry reaches 2. The message
        // then ends in two extra marks, and the positive button opens the service URL from the
        // packaging answer.
        MainActivityOld a = start(MainActivityOld.class, "retryTimes", 2,
                "packageUrl", backend.packaging(backend.line(false), service),
                "packageUrl2", backend.oss(backend.packaging(backend.line(false), service)));
        assertTrue(until(() -> dialog() != null));
        assertEquals(WARN + "！！", message(dialog()));
        assertEquals(2, a.alreadyTry);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the started intent is read.
        idle(0);
        assertEquals(service, started(a).getDataString());
    }

    @Test
    public void withoutPingRoundsTheOssListIsNotAsked() throws Exception {
        // With needPingTimes 0 and retryTimes 0, the OSS list names a healthy line yet the dialog
        // shows and no web view exists, so the list is never consulted.
        MainActivityOld a = start(MainActivityOld.class, "retryTimes", 0, "needPingTimes", 0,
                "packageUrl", backend.packaging(backend.line(false), ""),
                "packageUrl2", backend.oss(backend.packaging(backend.line(true), "")));
        assertTrue(until(() -> dialog() != null));
        assertEquals(WARN + "！！", message(dialog()));
        assertNull(a.webView);
    }

    @Test
    public void emptyPackagingUrlEndsInTheWarningDialog() throws Exception {
        MainActivityOld a = start(MainActivityOld.class);
        assertTrue(until(() -> dialog() != null));
        assertEquals(WARN, message(dialog()));
        // With no fields set, the empty packaging URL gives the bare WARN with the service button
        // hidden. Back without a web view then moves the task to the background.
        assertNotEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertNull(a.webView);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void urlJumpOpensOtherLinksOutside() throws Exception {
        String line = backend.line(true);
        MainActivityOld a = start(MainActivityOld.class, "packageUrl", backend.packaging(line, ""));
        assertTrue(loaded(a, line + "/m/#/"));
        WebView view = (WebView) a.webView.getView();
        // The page's own URL stays in the web view, while another scheme leaves through an intent.
        assertFalse(web(a.webView).getWebViewClient().shouldOverrideUrlLoading(view, line + "/m/#/"));
        assertTrue(web(a.webView).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://pay"));
        assertEquals("weixin://pay", started(a).getDataString());
        // Once Robolectric requires a resolvable activity, the same URL is still consumed but
        // shows the not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(web(a.webView).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://pay"));
        assertEquals("未安装该应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void androidSelfShowsTheBarShortensTheWebViewAndDownloads() throws Exception {
        // A second Backend flavour, stopped in finally because the @After hook only stops the
        // shared one.
        Backend self = new Backend(true);
        try {
            String line = self.line(true);
            MainActivityOld a = start(MainActivityOld.class, "packageUrl", self.packaging(line, ""));
            assertTrue(loaded(a, line + "/m/#/"));
            assertTrue(shown(a, R.id.home) && shown(a, R.id.refresh) && shown(a, R.id.back) && shown(a, R.id.textView));
            // With the bar shown, the web view height is the screen height minus 140 pixels, so an
            // 800 px screen gives 660.
            assertEquals(a.getResources().getDisplayMetrics().heightPixels - 140, a.webView.getLayoutParams().height);
            // In this flavour the other scheme is not intercepted, and a download opens an
            // ACTION_VIEW intent.
            assertFalse(web(a.webView).getWebViewClient().shouldOverrideUrlLoading((WebView) a.webView.getView(), "weixin://pay"));
            web(a.webView).getDownloadListener().onDownloadStart(line + "/app.apk", "ua", "", "application/octet-stream", 1);
            assertEquals(Intent.ACTION_VIEW, started(a).getAction());
        } finally {
            self.stop();
        }
    }

    @Test
    public void normalEnvironmentLoadsTheDomainsPageDirectly() throws Exception {
        // NORMAL skips the line search: domain loads as given and nothing is saved, so the
        // preference reads as the empty default.
        MainActivityOld.ENVIRONMENT = MainActivityOld.ENV.NORMAL;
        String line = backend.line(true);
        MainActivityOld a = start(MainActivityOld.class, "domain", line);
        assertTrue(loaded(a, line));
        assertEquals("", saved(a));
    }

    @Test
    public void progressBridgeBackKeyFileChooserAndLaunchScreen() throws Exception {
        MainActivityOld.ENVIRONMENT = MainActivityOld.ENV.NORMAL;
        // launchScreenTime 1 with the later idle(2500) lets the launch image time out; the page
        // only has to be requested, not answered.
        MainActivityOld a = start(MainActivityOld.class, "domain", "http://127.0.0.1:9", "launchScreenTime", 1);
        assertTrue(loaded(a, "http://127.0.0.1:9"));
        ShadowWebView web = web(a.webView);
        WebView view = (WebView) a.webView.getView();
        web.getWebChromeClient().onProgressChanged(view, 30);
        assertEquals("30%", a.textLoading.getText().toString());
        web.getWebChromeClient().onProgressChanged(view, 100);
        idle(2500);
        assertFalse(shown(a, R.id.textLoading) || shown(a, R.id.launchImage));
        a.findViewById(R.id.home).performClick();
        // Home shows the loading again, and the bridge call NativeCloseLoading hides it after the
        // one-second idle.
        a.NativeCloseLoading();
        idle(1000);
        assertFalse(shown(a, R.id.imageLoading));
        web.setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, web.getGoBackInvocations());
        // The chooser asks for images from MediaStore under CHOOSER_REQUEST.
        assertTrue(web.getWebChromeClient().onShowFileChooser(view, value -> { }, null));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivityOld.CHOOSER_REQUEST, pick.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());
    }
}
