/*
 * Tests MainActivityTwo, which logs every request as a RequestRecord and shows the list in
 * LogActivity. In web-view mode each step loads its URL with a ?rd= query and logs page types such
 * as "P M", "P A", "P B", "P O0", the OSS fetch as "O" and health checks as "H". In HTTP mode the
 * packaging answer names the line, loaded as line + "/m/#/". Unless onlyPackage is set false, a
 * failing packaging page goes straight to the warning dialog. The private records list and
 * currentStep are read through AppStart.get.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTwoTest extends AppTest {
    /**
     * Differs from AppTest.WARN; this dialog also offers a log button.
     */
    private static final String WARN_TWO = "该地区目前无法访问，请使用VPN访问或者截屏网络日志联系客服";

    @SuppressWarnings("unchecked")
    private static List<RequestRecord> records(MainActivityTwo a) {
        try {
            // Copied so assertions read a snapshot while the activity keeps appending records.
            return new ArrayList<>((List<RequestRecord>) AppStart.get(a, "records"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> types(MainActivityTwo a) {
        List<String> types = new ArrayList<>();
        for (RequestRecord record : records(a)) {
            types.add(record.type);
        }
        return types;
    }

    private static String url(MainActivityTwo a) {
        return web(a.webView).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheLoadingLoadsThePackagingUrlAndLaterTheLogButton() throws Exception {
        String page = backend.line(false) + "/m/";
        // With showLogTime at 10000 ms, the log button appears only after idle(10000), and the
        // loading title stays up.
        MainActivityTwo a = start(MainActivityTwo.class, "packageUrl", page, "showLogTime", 10000L);
        assertEquals("正在为您匹配最佳线路", a.textLoadingTitle.getText().toString());
        assertEquals(Color.parseColor("#308fff"), a.textLoadingTitle.getCurrentTextColor());
        assertEquals("正在加载中...", a.textLoading.getText().toString());
        assertTrue(shown(a, R.id.progressBar) && shown(a, R.id.progressBarBg) && shown(a, R.id.imageLoading));
        // The page URL gets a ?rd= query appended, so tests match it by prefix.
        assertTrue(url(a).startsWith(page + "?rd="));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.webView.getSettings().getMixedContentMode());
        assertFalse(shown(a, R.id.btnShowLog));
        idle(10000);
        assertTrue(shown(a, R.id.btnShowLog));
        assertTrue(shown(a, R.id.textLoadingTitle));
    }

    @Test
    public void packagingPageThatFailsInPackageOnlyModeEndsInTheWarningDialog() throws Exception {
        // The packaging page on port 9 fails. In the default packaging-only mode that alone brings
        // the dialog and hides the title and progress bar.
        MainActivityTwo a = start(MainActivityTwo.class, "packageUrl", "http://127.0.0.1:9/m/");
        assertTrue(until(() -> dialog() != null));
        assertEquals(WARN_TWO, message(dialog()));
        assertFalse(shown(a, R.id.textLoadingTitle) || shown(a, R.id.progressBar));
    }

    @Test
    public void webViewChainTriesEachStepUntilAHealthyOriginAndSavesIt() throws Exception {
        String up = backend.line(true) + "/m/";
        MainActivityTwo a = start(MainActivityTwo.class, "onlyPackage", false, "packageUrl", backend.line(false) + "/m/",
                "backupUrlA", backend.line(false) + "/m/", "backupUrlB", backend.line(false) + "/api/api/version",
                "ossUrl", backend.oss(backend.line(false) + "/m/", up));
        assertTrue(until(() -> up.equals(saved(a)) && !shown(a, R.id.textLoading)));
        // Traced: package page and its check, backup A and its check, backup B, the OSS fetch,
        // then OSS entries 0 and 1 each with a check. Record 4 is backup B's page failing with
        // 503, with no check logged after it; record 9 is entry 1's check passing.
        assertEquals(Arrays.asList("P M", "H", "P A", "H", "P B", "O", "P O0", "H", "P O1", "H"), types(a));
        assertEquals("Fail 503", records(a).get(4).status);
        assertEquals("OK 200", records(a).get(9).status);
        assertEquals(StepEnum.FINISH, AppStart.get(a, "currentStep"));
    }

    @Test
    public void pageStillLoadingAfterFifteenSecondsIsStoppedAndTheChainMovesOn() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainActivityTwo a = start(MainActivityTwo.class, "onlyPackage", false,
                    "packageUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/m/");
            // The silent socket keeps the page loading. After 15 seconds the load is stopped and
            // logged as Error, and with nothing left to try the dialog follows.
            idle(15000);
            assertTrue(until(() -> dialog() != null));
            assertEquals("Error", records(a).get(0).status);
        }
    }

    @Test
    public void savedLineIsLoadedFirst() throws Exception {
        String up = backend.line(true) + "/m/";
        // Here the saved line is plain text, not DES, and it is logged first as "P L".
        RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", 0).edit().putString("domains", up).commit();
        MainActivityTwo a = start(MainActivityTwo.class, "onlyPackage", false, "packageUrl", backend.line(true) + "/m/");
        assertTrue(url(a).startsWith(up + "?rd="));
        assertEquals("P L", types(a).get(0));
    }

    @Test
    public void healthIsCheckedOnceAnOrigin() throws Exception {
        String dead = backend.line(false);
        MainActivityTwo a = start(MainActivityTwo.class, "onlyPackage", false, "packageUrl", dead + "/m/",
                "backupUrlA", dead + "/m/");
        // Both lines share one dead origin, so after backup A loads no second H is logged, even
        // after another 100 ms.
        assertTrue(until(() -> types(a).contains("P A") && records(a).get(2).status != null));
        idle(100);
        assertEquals(Arrays.asList("P M", "H", "P A"), types(a));
    }

    @Test
    public void errorsCountOnlyForTheCurrentUrl() throws Exception {
        String page = backend.line(true) + "/m/";
        MainActivityTwo a = start(MainActivityTwo.class, "packageUrl", page);
        assertTrue(until(() -> "Success".equals(records(a).get(0).status) && !shown(a, R.id.progressBar)));
        WebViewClient client = web(a.webView).getWebViewClient();
        WebView view = (WebView) a.webView.getView();
        client.onPageStarted(view, page, null);
        // An error for another URL, here a script, leaves currentStep at PACKAGE after the page
        // finishes; only an error for the page URL itself moves the step.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:9/other.js");
        client.onPageFinished(view, page);
        assertEquals(StepEnum.PACKAGE, AppStart.get(a, "currentStep"));
        client.onPageStarted(view, page, null);
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", page);
        client.onPageFinished(view, page);
        // Here the step moves to FINISH and no warning dialog shows.
        assertEquals(StepEnum.FINISH, AppStart.get(a, "currentStep"));
        assertNull(dialog());
    }

    @Test
    public void httpModeLoadsTheHealthyLinesPageAndSavesItsSource() throws Exception {
        String line = backend.line(true);
        String packaging = backend.packaging(line, backend.service());
        MainActivityTwo a = start(MainActivityTwo.class, "loadMode", ModeEnum.HTTP, "packageUrl", packaging);
        assertTrue(until(() -> (line + "/m/#/").equals(url(a)) && !shown(a, R.id.textLoading)));
        // In HTTP mode the saved value is the packaging URL, while domain holds the bare line.
        assertEquals(packaging, saved(a));
        assertEquals(line, a.domain);
    }

    @Test
    public void logButtonOpensTheLogWithTheRecords() throws Exception {
        MainActivityTwo a = start(MainActivityTwo.class, "packageUrl", backend.line(true) + "/m/");
        a.btnShowLog.performClick();
        Intent log = started(a);
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        // The extra holds the activity's own records list, the same instance.
        assertSame(AppStart.get(a, "records"), log.getSerializableExtra("recordList"));
    }

    /**
     * HTTP mode with the whole chain enabled and a dead line in the packaging answer, returned
     * once the warning dialog shows.
     */
    private MainActivityTwo deadInHttpMode() throws Exception {
        MainActivityTwo a = start(MainActivityTwo.class, "loadMode", ModeEnum.HTTP, "onlyPackage", false,
                "packageUrl", backend.packaging(backend.line(false), backend.service()));
        assertTrue(until(() -> dialog() != null));
        return a;
    }

    @Test
    public void warningDialogOffersTheLogAndTheServiceUrl() throws Exception {
        MainActivityTwo a = deadInHttpMode();
        assertEquals(WARN_TWO, message(dialog()));
        // The negative button opens LogActivity and leaves the dialog showing, so the positive
        // button can then open the service URL from the packaging answer.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(LogActivity.class.getName(), started(a).getComponent().getClassName());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(backend.service(), started(a).getDataString());
    }

    @Test
    public void bridgeClosesLoadingLogButtonAndDialog() throws Exception {
        MainActivityTwo a = deadInHttpMode();
        a.btnShowLog.setVisibility(View.VISIBLE);
        a.findViewById(R.id.refresh).performClick();
        // After a refresh, NativeCloseLoading also dismisses the dialog and hides the log button,
        // title and progress bar once the one-second idle has run.
        a.NativeCloseLoading();
        idle(1000);
        assertNull(dialog());
        assertFalse(shown(a, R.id.btnShowLog) || shown(a, R.id.textLoadingTitle) || shown(a, R.id.progressBar));
    }

    @Test
    public void checkJsRecordsTheScriptsCodesAndConnectFailures() throws Exception {
        MainActivityTwo a = start(MainActivityTwo.class, "onlyPackage", false, "showLogTime", 100L,
                "packageUrl", backend.line(true) + "/m/");
        // Waits until the record at index 6 has type J and a status; records 2 to 6 must all read
        // Code 200.
        assertTrue(until(() -> types(a).lastIndexOf("J") == 6 && records(a).get(6).status != null));
        for (RequestRecord record : records(a).subList(2, 7)) {
            assertEquals(record.url, "Code 200", record.status);
        }
        // Pointing currentUrl at port 9 and calling the private checkJs reflectively adds five
        // records, up to 12; record 7, the first new one, reads Connect Fail.
        AppStart.set(a, "currentUrl", "http://127.0.0.1:9/m/");
        Method checkJs = a.getClass().getDeclaredMethod("checkJs");
        checkJs.setAccessible(true);
        checkJs.invoke(a);
        assertTrue(until(() -> types(a).size() == 12 && records(a).get(11).status != null));
        assertEquals("Connect Fail", records(a).get(7).status);
    }

    @Test
    public void buttonsDownloadFileChooserBackKeyAndLaunchScreen() throws Exception {
        // launchScreenTime 10 with the later idle(12000) lets the launch screen run out on its
        // own.
        MainActivityTwo a = start(MainActivityTwo.class, "launchScreenTime", 10, "currentStep", StepEnum.FINISH, "onlyPackage", false);
        ShadowWebView web = web(a.webView);
        a.findViewById(R.id.refresh).performClick();
        assertEquals("javascript:location.href=location.href", web.getLastEvaluatedJavascript());
        a.findViewById(R.id.home).performClick();
        assertEquals("javascript:location.href='https://www.baidu.com'", web.getLastEvaluatedJavascript());
        web.setCanGoBack(true);
        a.findViewById(R.id.back).performClick();
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(2, web.getGoBackInvocations());
        web.getDownloadListener().onDownloadStart("http://127.0.0.1:9/app.apk", "ua", "", "application/octet-stream", 1);
        assertEquals("http://127.0.0.1:9/app.apk", started(a).getDataString());
        assertTrue(web.getWebChromeClient().onShowFileChooser((WebView) a.webView.getView(), value -> { }, null));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // This activity's chooser uses request code 51.
        assertEquals(51, pick.requestCode);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());
        web.setCanGoBack(false);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        // Without history, Back moves the task to the background.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertTrue(shown(a, R.id.launchImage));
        idle(12000);
        assertFalse(shown(a, R.id.launchImage) || shown(a, R.id.launchClose));
    }
}
