/*
 * Shows a web page in an X5 WebView and finds a working entry address through a chain of
 * fallbacks. The chain is: the packaged URL, backup A, backup B, and then a list of addresses
 * fetched from an OSS JSON file and passed through DES.decrypt. Each finished page load triggers a
 * health request on a single background executor. A failed check calls onLoadError, which advances
 * currentStep, and then doLoad loads the next candidate. The first passing address is kept in the
 * domain field and stored in SharedPreferences, and the loading spinner is closed. If every
 * candidate fails, a non-cancelable warning dialog is shown, which may offer a customer-service
 * link. The activity also handles launch-screen countdowns, file-chooser uploads, downloads and
 * back navigation.
 */
package com.lanlenor.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends Activity {
    private final String TAG = "MAIN TAG";
    /**
     * Handler bound to the main looper. Work running on the executor posts through it, because the
     * WebView, the spinner and the dialogs must be touched on the main thread.
     */
    private Handler H = new Handler(Looper.getMainLooper());

    Context activity;
    WebView webView;
    ImageView launchImage;
    Button launchCloseButton;
    TextView textLoading;
    ImageView imageLoading;
    CountDownTimer timer;
    View maskView;

    OkHttpClient httpClient;

    /**
     * A single thread, so the OSS fetch and the health checks run one at a time, in the order they
     * were submitted.
     */
    private ExecutorService executors = Executors.newSingleThreadExecutor();

    private String packageUrl = "https://package.example/app.json";
    private String backupUrlA = "https://backup-a.example:18899/api/api/version";
    private String backupUrlB = "http://backup-b.example/api/api/version";

    private String ossUrl = "https://oss.example/pack-app.json";

    /**
     * Drives the failover. On failure, onLoadError moves it LOCAL to PACKAGE to BACKUP_A to
     * BACKUP_B to GET_OSS, and LOAD_OSS stays at LOAD_OSS. The executor sets LOAD_OSS, ERROR or
     * FINISH. Once it is FINISH or ERROR, onPageFinished stops starting health checks.
     */
    private StepEnum currentStep = StepEnum.LOCAL;

    private String currentUrl = "";
    private String redirectUrl = "";

    private ArrayList<String> ossDomains = new ArrayList<>();
    /**
     * Starts at -1 because the LOAD_OSS branch of doLoad increments before loading, so the first
     * OSS address used is index 0.
     */
    private int currentDomainIndex = -1;

    // 成功后缓存的域名
    String domain = "https://www.baidu.com";

    /**
     * 启动页停留时间，单位秒。 为0不显示
     */
    int launchScreenTime = 0;

    /**
     * 联系客服链接，可填写多个用于轮训。
     * 不填则不显示联系客服。
     * 如果填写了，不要明文，使用DES加密。
     * 项目内可用工具类做加密。
     */
    List<String> serviceUrl = new ArrayList<>();

    // 点击相册上传的回调
    private ValueCallback<Uri[]> uploadFiles = null;
    public static final int CHOOSER_REQUEST = 51;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but before setContentView, so the layout is inflated with
        // this theme.
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        // 状态栏设为白色
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.WHITE);

        setContentView(R.layout.activity_main);

        // Light status-bar appearance makes the icons dark so they stay visible on the white bar
        // set above.
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);

        activity = this;
        // 处理闪屏
        initLaunchScreen();

        // 启动页加载完成前也要显示动画
        startLoading(false);

        initTbs();

        // The 10-second limits apply to the OSS fetch, the health checks and the service-URL
        // probes. A host that stalls surfaces as an IOException after about 10 seconds per
        // connect, read or write phase.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        // 初始化webview
        initWebView();
        // This load starts while currentStep is still LOCAL. A failed health check therefore moves
        // to PACKAGE, and doLoad loads the same packaged URL a second time before any backup is
        // tried.
        webView.loadUrl(packageUrl);
    }

    /**
     * Loads the candidate for the current step and records it in currentUrl. The LOCAL branch
     * reads the stored domain but still loads the packaged URL. GET_OSS fetches over the network
     * and does not touch the WebView.
     */
    private void doLoad() {
        switch (currentStep) {
            case LOCAL:
                getLocalDomain();
                Log.e(TAG, "没有缓存主接口域名");
                Log.e(TAG, "访问打包域名：" + this.packageUrl);
                currentUrl = this.packageUrl;
                currentStep = StepEnum.PACKAGE;
                this.webView.loadUrl(this.packageUrl);
                break;
            case PACKAGE:
                // 访问打包字符串域名
                Log.e(TAG, "访问打包域名：" + this.packageUrl);
                currentUrl = this.packageUrl;
                currentStep = StepEnum.PACKAGE;
                this.webView.loadUrl(this.packageUrl);
                break;
            case BACKUP_A:
                Log.e(TAG, "访问备用域名A：" + this.backupUrlA);
                currentUrl = backupUrlA;
                currentStep = StepEnum.BACKUP_A;
                this.webView.loadUrl(this.backupUrlA);
                break;
            case BACKUP_B:
                Log.e(TAG, "访问备用域名B：" + this.backupUrlB);
                currentUrl = this.backupUrlB;
                currentStep = StepEnum.BACKUP_B;
                this.webView.loadUrl(this.backupUrlB);
                break;
            case GET_OSS:
                // 从oss获取域名
                Log.e(TAG, "获取OSS域名：" + this.ossUrl);
                this.getFromOss();
                break;
            // This branch can be reached on the executor thread through getFromOss. That works
            // because loadOssUrl posts the actual load to the main handler.
            case LOAD_OSS:
                currentDomainIndex++;
                this.loadOssUrl();
                break;
        }
    }


    /**
     * The url argument is not read. Steps without a case keep their value, so doLoad reruns them.
     * LOAD_OSS keeps its value on purpose, because doLoad then increments currentDomainIndex and
     * tries the next OSS address.
     */
    private void onLoadError(String url) {
        switch (currentStep) {
            case LOCAL:
                currentStep = StepEnum.PACKAGE;
                break;
            case PACKAGE:
                currentStep = StepEnum.BACKUP_A;
                break;
            case BACKUP_A:
                currentStep = StepEnum.BACKUP_B;
                break;
            case BACKUP_B:
                currentStep = StepEnum.GET_OSS;
                break;
            case LOAD_OSS:
                currentStep = StepEnum.LOAD_OSS;
                break;
        }
        this.doLoad();
    }

    private void getFromOss() {
        this.executors.execute(() -> {
            try {
                Log.e(TAG, "从oss获取: " + this.ossUrl);
                Request request = new Request.Builder().url(this.ossUrl).build();
                // A blocking call on the executor thread. A network failure lands in the
                // IOException branch below.
                String data = this.httpClient.newCall(request).execute().body().string();
                if (this.isArrayString(data)) {
                    // For example, the body ["x1", "x2"] loses its brackets, then its quotes, and
                    // is split on commas into "x1" and " x2". Each part is trimmed before
                    // decrypting.
                    String[] strings = data.substring(1, data.length() - 1).replaceAll("\"", "").split(",");
                    for (String str : strings) {
                        // The list is never cleared, so a repeated fetch appends after the
                        // addresses already loaded.
                        ossDomains.add(DES.decrypt(str.trim()));
                    }
                    // Hands off to doLoad from the executor thread. The LOAD_OSS path posts to the
                    // main thread itself.
                    currentStep = StepEnum.LOAD_OSS;
                    this.doLoad();
                } else {
                    // 数据格式不对，报错
                    Log.e(TAG, "oss域名访问失败。 data：" + data);
                    // ERROR makes onPageFinished ignore later page loads, so no more health checks
                    // start.
                    currentStep = StepEnum.ERROR;
                    this.H.post(() -> {
                        this.closeLoading();
                        this.showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！！");
                    });
                }
            } catch (IOException e) {
                Log.e(TAG, "oss域名访问失败。 exception：" + e.getMessage());
                currentStep = StepEnum.ERROR;
                this.H.post(() -> {
                    this.closeLoading();
                    this.showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！！");
                });
            }
        });
    }

    private void loadOssUrl() {
        // Guards a direct call made before the first increment.
        if (currentDomainIndex < 0) {
            currentDomainIndex = 0;
        }

        // With two OSS addresses, the third failure raises the index to 2, which equals the size
        // and ends the search with the warning dialog.
        if (currentDomainIndex >= ossDomains.size()) {
            Log.e(TAG, "OSS域名全部加载完成，无可用地址. " + currentDomainIndex);
            currentStep = StepEnum.ERROR;
            this.H.post(() -> {
                this.closeLoading();
                this.showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！！");
            });
            return;
        }
        // The address is read here before posting, so the lambda uses this value even if
        // currentDomainIndex changes before the post runs.
        String domain = this.ossDomains.get(currentDomainIndex);
        this.H.post(() -> {
            Log.e(TAG, "加载OSS域名：" +   currentDomainIndex + " -> " + domain);
            this.webView.loadUrl(domain);
        });
    }




    /**
     * Probes the page's origin instead of the page itself. On success it fixes domain and stores
     * it. On any other reply it posts onLoadError, so the next candidate is loaded on the main
     * thread.
     */
    private void checkHealth(String url) {
        Uri uri = Uri.parse(url);
        String checkUrl = uri.getScheme() + "://" + uri.getAuthority() + "/api/api/health";
        Log.e(TAG, "checkHealth: " + checkUrl);
        this.executors.execute(() -> {
            try {
                Request request = new Request.Builder().url(checkUrl).build();
                String result = this.httpClient.newCall(request).execute().body().string();
                Log.e(TAG, "checkHealth: " + checkUrl + ", result: " + result);
                // Exact string comparison, so a body with added whitespace or extra fields counts
                // as a failure.
                if ("{\"data\":\"ok\"}".equals(result)) {
                    Log.e(TAG, "checkHealth 找到可用url： " + checkUrl + "，结束请求");
                    currentStep = StepEnum.FINISH;
                    // The full page URL is stored, not only the origin. The home button later
                    // navigates back to it.
                    this.domain = url;
                    saveLocalDomain(this.domain);
                    this.H.post(() -> {
                        // Clearing history here keeps the back button and back key from stepping
                        // into the failed candidate pages.
                        this.webView.clearHistory();
                        this.closeLoading();
                    });
                } else {
                    Log.e(TAG, "checkHealth 失败： " + checkUrl + "，继续下一个请求");
                    // Posted so that onLoadError and doLoad, and with them webView.loadUrl, run on
                    // the main thread.
                    this.H.post(() -> onLoadError(url));
                }
            } catch (IOException e) {
                Log.e(TAG, "checkHealth 出错： " + checkUrl + "，继续下一个请求");
                this.H.post(() -> onLoadError(url));
            }
        });
    }

    private void initWebView() {
        this.webView = findViewById(R.id.webview);
        this.bindButtons();
        // Passing true makes onProgressChanged show the percentage and close the spinner at 100.
        this.initSettings(true);
        webView.clearHistory();
    }

    /**
     * Passes the TBS settings map before initX5Environment is called. Both init callbacks only
     * print to stdout.
     */
    public void initTbs() {
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setCoreMinVersion(46110);
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        map.put("use_private_classloader", true);
        QbSdk.initTbsSettings(map);
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                System.out.println("onCoreInitFinished========");
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                System.out.println("isX5========" + isX5);
            }
        });
    }

    /**
     * Callable from page script as JsBridge.NativeCloseLoading(). It hops to the UI thread, then
     * waits 1000 ms before hiding the spinner.
     */
    @JavascriptInterface
    public void NativeCloseLoading(){
        Log.i("NativeCloseLoading","NativeCloseLoading");
        runOnUiThread(new Runnable(){
            public void run() {
                // A Handler created without a looper uses the current thread's looper, which
                // inside runOnUiThread is the main one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                    }
                },1000);
            }
        });
    }


    private void initLaunchScreen() {
        this.launchImage = findViewById(R.id.launchImage);
        this.launchCloseButton = findViewById(R.id.launchClose);
        // A time of 0 hides the launch views at once. Otherwise the close button dismisses them
        // early, and the countdown dismisses them when it runs out.
        if (this.launchScreenTime == 0) {
            // 非自定义 隐藏闪屏
            this.launchImage.setVisibility(View.GONE);
            this.launchCloseButton.setVisibility(View.GONE);
        } else {
            this.launchCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLaunchScreen(false);
                }
            });
            this.countDown(this.launchScreenTime);
        }
    }

    private void showLaunchScreen(boolean isShow) {
        if (isShow) {
            this.launchImage.setVisibility(View.VISIBLE);
            this.launchCloseButton.setVisibility(View.VISIBLE);
        } else {
            // Fades from 0.5 rather than 1, so the views first jump to half opacity and then reach
            // 0 over 300 ms.
            ObjectAnimator launchImageAnimator = ObjectAnimator.ofFloat(this.launchImage, "alpha", 0.5f, 0f);
            launchImageAnimator.setDuration(300);
            launchImageAnimator.start();
            ObjectAnimator btnAnimator = ObjectAnimator.ofFloat(this.launchCloseButton, "alpha", 0.5f, 0f);
            btnAnimator.setDuration(300);
            btnAnimator.start();
            // The 400 ms delay exceeds the 300 ms fade, so the views are set to GONE only after
            // they are fully transparent.
            this.runOnUiThread(() -> new Handler().postDelayed(() -> {
                this.launchImage.setVisibility(View.GONE);
                this.launchCloseButton.setVisibility(View.GONE);
            }, 400));
        }


    }

    private void hideMask() {
    }

    private void showMask() {
    }

    /**
     * Configures the WebView and installs its clients. The WebViewClient's onPageFinished is what
     * feeds each loaded URL into checkHealth.
     */
    private void initSettings(boolean hasProgress) {
        // 启用javascript
        this.webView.getSettings().setJavaScriptEnabled(true);
        // 将图片调整到适合webview的大小
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setAppCacheEnabled(true);
        // 设置此属性，可任意比例缩放
        this.webView.getSettings().setSupportZoom(true);
        // 获取触摸焦点
        this.webView.setFocusable(true);
        this.webView.setDrawingCacheEnabled(true);
        // 开启Dom缓存
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        // 自动加载图片
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        // 编码
        this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // 是否阻塞加载网络图片
        this.webView.getSettings().setBlockNetworkImage(false);
        // 文字缩放比例
        this.webView.getSettings().setTextZoom(100);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setAllowContentAccess(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);

        // The appended marker lets served pages tell from the user agent that they run inside this
        // app.
        String ua = this.webView.getSettings().getUserAgentString()+" webViewInApp";
        this.webView.getSettings().setUserAgentString(ua);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // HTTPS pages will not load HTTP subresources.
            this.webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.e(TAG, "shouldOverrideUrlLoading: code:"+request.getRequestHeaders()+"  "+request.getUrl());
                // Returning false lets the WebView follow every link itself, without handing it to
                // another app.
                return false ;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error aborts the load instead of proceeding.
                sslErrorHandler.cancel();
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                // Records each started URL, including redirects and page navigations, not only
                // failover candidates.
                currentUrl = url;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Only loads that happen before a winner is found are health-checked. After
                // FINISH, normal browsing triggers no checks, and after ERROR nothing is retried.
                if (currentStep != StepEnum.FINISH) {
                    if (currentStep == StepEnum.ERROR) {
                        return;
                    }
                    checkHealth(url);
                }
            }

            @Override
            public void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg) {
                super.onTooManyRedirects(webView, cancelMsg, continueMsg);
            }

            @Override
            public void onDetectedBlankScreen(String url, int blankScreenDetectorType) {
                super.onDetectedBlankScreen(url, blankScreenDetectorType);
                Log.e(TAG, "onDetectedBlankScreen: " + url + " | " + blankScreenDetectorType);
            }
        });
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.e("HEHE","开始下载");
                // The download URL is handed to an external app through ACTION_VIEW, and the
                // WebView then steps back one page in its history.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
                webView.goBack();
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // hasProgress is fixed when initSettings runs. With true, the label follows load
                // progress and the spinner closes when progress reaches 100.
                if (hasProgress) {
                    textLoading.setText(newProgress + "%");
                    if (newProgress == 100) {
                        closeLoading();
                    }
                }


            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Answers any earlier pending request with null first, so the page is never left
                // waiting on a callback that will be dropped.
                if (uploadFiles != null) {
                    uploadFiles.onReceiveValue(null);
                    uploadFiles = null;
                }
                uploadFiles = filePathCallback;
                startAlbumActivity();
                // True tells the WebView the app handles the chooser. The stored callback is
                // answered in onActivityResult.
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // Exposes every @JavascriptInterface method of this activity to page script under the name
        // JsBridge.
        this.webView.addJavascriptInterface(this,"JsBridge");
        // 开启硬件加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A hardware layer on API 19 and above, and a software layer on older versions.
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void bindButtons() {
        Button homeBtn = findViewById(R.id.home);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading(true);
                // domain is spliced into a single-quoted script string, so the navigation target
                // is the cached or default address.
                webView.evaluateJavascript("javascript:location.href='" + domain + "'", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TAG", "getPayId onReceiveValue " + value);
                    }
                });
            }
        });

        Button refreshBtn = findViewById(R.id.refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading(true);
                // Assigning location.href to itself reloads the current page from script.
                webView.evaluateJavascript("javascript:location.href=location.href", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TAG", "getPayId onReceiveValue " + value);
                    }
                });
            }
        });

        Button backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener((v) -> {
            // Does nothing at the start of history, so the spinner is never shown without a
            // navigation to hide it.
            if (this.webView.canGoBack()) {
                startLoading(true);
                this.webView.goBack();
            }
        });
    }

    private void startLoading(boolean isLoadProgress) {
        // The views are looked up again on every call. That call in onCreate is what first assigns
        // the fields that closeLoading and onProgressChanged use.
        this.textLoading = findViewById(R.id.textLoading);
        this.imageLoading = findViewById(R.id.imageLoading);
        // One full turn around the view's center every 1500 ms, repeated until closeLoading
        // removes the animation.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1500);
        this.imageLoading.setAnimation(rotateAnimation);
        rotateAnimation.startNow();
        this.imageLoading.setVisibility(View.VISIBLE);
        this.textLoading.setVisibility(View.VISIBLE);
        if (isLoadProgress) {
            // The label is reset to 0% only for user-started loads. The first call in onCreate
            // leaves the label text as it is.
            this.textLoading.setText("0%");
        }

    }

    private void closeLoading() {
        // Removing the animation stops the rotation before the view is hidden.
        this.imageLoading.setAnimation(null);
        this.imageLoading.setVisibility(View.GONE);
        this.textLoading.setVisibility(View.GONE);
    }

    private void saveLocalDomain(String domain) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("my_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Holds one string under the key "domains". A later save replaces the earlier value, and
        // apply writes to disk asynchronously.
        editor.putString("domains", domain);
        editor.apply();
    }

    private String getLocalDomain() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("my_prefs", MODE_PRIVATE);
        // Returns an empty string when nothing has been stored.
        String data = sharedPreferences.getString("domains", "");
        Log.i("getLocalDomains", data);
        return data;
    }

    private void deleteLocalDomain() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("my_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("domains");
        editor.apply();
    }

    private void saveServiceUrl(String url) {
        // Skips duplicates, so each URL appears once in the rotation order.
        if (!this.serviceUrl.contains(url)) {
            this.serviceUrl.add(url);
        }
    }

    /**
     * Picks a customer-service entry, still encrypted, starting at index i. It makes a blocking
     * request on the thread that calls it. An empty list returns null, and a single entry is
     * returned without a check.
     */
    private String getValidServiceUrl(int i) {
        try {
            if (this.serviceUrl.size() == 0) {
                return null;
            } else if (this.serviceUrl.size() == 1) {
                return this.serviceUrl.get(0);
            }

            // Past the end, the last entry is returned unchecked. This also ends the recursion
            // below.
            if (i > this.serviceUrl.size() - 1) {
                return this.serviceUrl.get(this.serviceUrl.size() - 1);
            } else {
                // Only entry i is decrypted and requested. A non-200 status falls straight back to
                // the last entry instead of trying i + 1.
                String checkUrl = DES.decrypt(this.serviceUrl.get(i));
                Request request = new Request.Builder().url(checkUrl).build();
                Response response = this.httpClient.newCall(request).execute();
                int code = response.code();
                response.close();
                if (code == 200) {
                    return this.serviceUrl.get(i);
                } else {
                    return this.serviceUrl.get(this.serviceUrl.size() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception retries with the next index. For example, with three entries, a
            // failure at 0 then a non-200 at 1 returns entry 2.
            return this.getValidServiceUrl(i+1);
        }

    }

    private void showWarnTips(String tips) {
        // The lookup runs before the hop to the UI thread, on whichever thread called
        // showWarnTips.
        String url = this.getValidServiceUrl(0);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("温馨提示")
                        .setMessage(tips)
                        .setCancelable(false);
                if (url != null) {
                    //获取客服作为按钮
                    builder .setPositiveButton(Html.fromHtml("<u>联系客服</u>"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The stored entry is encrypted, so it is decrypted just
                                    // before it is opened.
                                    Intent serviceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DES.decrypt(url)));
                                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    startActivity(serviceIntent);
                                    // Finishing the activity after launching the link means the
                                    // dialog never returns to a usable page.
                                    finish();
                                }
                            });
                }
                builder.create().show();
            }
        });
    }

    /**
     * Checks only for surrounding brackets and then checks each comma-separated part with
     * isDataType. For example, "[a,b]" passes, and "a,b" fails on the first character.
     */
    public boolean isArrayString(String str) {
        if (str == null || str.length() < 2 || str.charAt(0) != '[' || str.charAt(str.length() - 1) != ']') {
            return false;
        }

        String elements = str.substring(1, str.length() - 1);
        if (elements.contains(",")) {
            String[] subStrings = elements.split(",");
            for (String subString : subStrings) {
                if (!isDataType(subString.trim())) {
                    return false;
                }
            }
        } else {
            if (!isDataType(elements.trim())) {
                return false;
            }
        }

        return true;
    }

    /**
     * String.valueOf on a String does not throw, so the catch is not reached and every input
     * returns true.
     */
    private boolean isDataType(String str) {
        try {
            String.valueOf(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
            // Sends the task to the background instead of finishing, so the activity and its page
            // are kept.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 选定图片
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 51 links this result to startAlbumActivity. The callback is answered once
        // and then cleared, so the next chooser starts fresh.
        if (requestCode == CHOOSER_REQUEST) {
            if (uploadFiles != null) {
                uploadFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadFiles = null;
            }
        }
    }
    private void startAlbumActivity() {
        // 相册界面
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // setDataAndType narrows the picker to images. The EXTRA_MIME_TYPES extra then lists both
        // images and videos as acceptable.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        String[] mimeTypes = {"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, CHOOSER_REQUEST);
    }
    private void countDown(int second) {
        // Runs for second + 1 seconds, ticking each second. The label shows the truncated whole
        // seconds left, so 2999 ms shows 2.
        this.timer = new CountDownTimer((second + 1) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                launchCloseButton.setText((int) (millisUntilFinished / 1000) + "秒 ｜ 关闭");
            }

            @Override
            public void onFinish() {
                showLaunchScreen(false);
                // Cancels the timer and drops the reference, so the finished timer is not kept by
                // the activity.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }.start();
    }
}
