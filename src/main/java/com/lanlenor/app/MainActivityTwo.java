/*
 * Shows a loading overlay, then walks a fixed sequence of candidate start URLs until one loads
 * and, where required, passes a health probe; it then keeps that page in an X5 WebView and
 * remembers it in SharedPreferences. currentStep drives the sequence: doLoad starts the attempt
 * for the current step, and WebView callbacks or background HTTP tasks decide whether it
 * succeeded. On failure, onLoadError advances the step and calls doLoad again. Network work runs
 * on one single-thread executor, while WebView and view changes are posted to a main-looper
 * Handler. Every attempt is logged as a RequestRecord through startRecord and endRecord, and the
 * page can end the overlay by calling NativeCloseLoading through the "JsBridge" interface.
 */
package com.lanlenor.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.MutableLiveData;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields below are read and written both by main-thread callbacks and by tasks running on the
 * executor thread.
 */
public class MainActivityTwo extends Activity {
    /**
     * Request code that ties startAlbumActivity to onActivityResult; results with any other code
     * are ignored there.
     */
    public static final int CHOOSER_REQUEST = 51;
    ImageView imageLoading;
    TextView textLoading;
    View progressBar;
    View progressBarBg;
    View maskView;
    TextView textLoadingTitle;
    /**
     * Holds this activity; it is used as the Context for the warning dialog builder.
     */
    Context activity;
    Button btnShowLog;
    Button launchCloseButton;
    ImageView launchImage;
    WebView webView;
    OkHttpClient httpClient;
    private AlertDialog warnTipDialog;
    /**
     * Shared progress animation, started by startLoading and ended by closeLoading, so
     * startLoading must not run before onCreate creates it.
     */
    private ObjectAnimator valueAnimator ;
    private final String TAG = "MAIN TAG";
    /**
     * Main-looper handler: background tasks post WebView and view work through it, and it carries
     * the delayed stopWebView, showLogRunnable and checkJSRunnable callbacks, which is why they
     * can be removed by reference.
     */
    private Handler H = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so config fetches, health probes and JS checks run one at a time in
     * submission order; a task queued from inside another runs only after that task returns.
     */
    private ExecutorService executors = Executors.newSingleThreadExecutor();
    /**
     * When true, the sequence starts and ends at PACKAGE: onCreate jumps straight to it, the
     * PACKAGE load gets no timeout, a finished page gets no health check, and a PACKAGE failure
     * ends in ERROR or FINISH instead of trying backups.
     */
    private boolean onlyPackage = true;

    /**
     * Candidate URLs in the order doLoad tries them after PACKAGE; an empty string makes doLoad
     * skip that step at once.
     */
    private String packageUrl = "https://package.example:19876/config.json";
    private String backupUrlA = "";
    private String backupUrlB = "";
    private String ossUrl = "";
    /**
     * Parsed with Color.parseColor in onCreate, so it must stay a valid color string or the
     * activity fails to start.
     */
    private String loadingColor = "#308fff";
    private String loadingTitle = "正在为您匹配最佳线路";
    private String loadingSubtitle = "正在加载中...";
    /**
     * Appended to the verified domain by checkHttpHealth to form the page URL that is actually
     * shown.
     */
    private String domain_suffix = "/m/#/";
    /**
     * Filled from the first non-empty decrypted "service" value in loadHttp; when it is set and
     * the mode is HTTP, the warning dialog offers a button that opens it.
     */
    private String serviceUrl = "";
    /**
     * Position in the fallback sequence. FINISH and ERROR are terminal, because doLoad's default
     * branch does nothing and the WebView callbacks ignore errors in those states.
     */
    private StepEnum currentStep = StepEnum.LOCAL;
    /**
     * URL the current attempt expects as its main document; the error callbacks count a failure
     * only when the failing URL equals it.
     */
    private String currentUrl  = "";
    private String redirectUrl = "";
    /**
     * Domains decoded from the OSS list by getFromOss; the LOAD_OSS step walks them by
     * currentDomainIndex.
     */
    private ArrayList<String> ossDomains = new ArrayList<>();
    /**
     * -1 means no OSS domain has been tried yet; each LOAD_OSS pass increments it before
     * loadOssUrl, so the first domain used is index 0.
     */
    private int currentDomainIndex = -1;
    /**
     * Delay in ms (15000 = 15 s) before the log button appears, and also the delay before
     * checkJSRunnable runs after a successful health check.
     */
    private long showLogTime = 15000L;
    /**
     * Last verified address; the home button navigates the page to it.
     */
    String domain  = "https://www.baidu.com";
    /**
     * All attempts in start order; the list itself is posted to logData and handed to the log
     * screen.
     */
    private ArrayList<RequestRecord> records = new ArrayList<>();
    /**
     * Attempt still waiting for a status; endRecord clears it, so only the first status after each
     * startRecord is kept.
     */
    private RequestRecord currentRecord = null;
    /**
     * Set by the error callbacks or the timeout, read and reset by onPageFinished, and cleared by
     * onPageStarted and shouldOverrideUrlLoading so that each new navigation starts clean.
     */
    private boolean hasError = false;// 加载是否出错
    /**
     * WEBVIEW loads each candidate directly as the page; HTTP treats each candidate as a config
     * endpoint fetched by loadHttp.
     */
    private ModeEnum loadMode = ModeEnum.WEBVIEW;// 加载模式

    private long startTime = 0;
    /**
     * Static, so observers can read the record list without a reference to this activity;
     * postValue is used because records change on both threads.
     */
    public static MutableLiveData<ArrayList<RequestRecord>> logData  = new MutableLiveData<>();
    /**
     * Seconds the launch screen stays up; 0 makes initLaunchScreen hide it immediately.
     */
    int launchScreenTime =  0;
    CountDownTimer timer ;
    /**
     * Health URLs already probed by checkHealth; a repeat for the same origin returns without
     * probing or advancing the sequence.
     */
    private HashSet<String> checkSet  = new HashSet<>();

    /**
     * Fallback that reveals the log button after showLogTime, unless a success or
     * NativeCloseLoading removes it first.
     */
    private Runnable showLogRunnable = new Runnable() {
        @Override
        public void run() {
            if(btnShowLog!=null){
                btnShowLog.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Posted after a successful health check; it shows the log button and probes the page's script
     * files, unless NativeCloseLoading cancels it within showLogTime.
     */
    private Runnable checkJSRunnable = new Runnable() {
        @Override
        public void run() {
            btnShowLog.setVisibility(View.VISIBLE);
            checkJs();
        }
    };
    /**
     * 15 s watchdog for a WebView attempt: hasError is set before stopLoading so that an
     * onPageFinished reported afterwards treats the attempt as failed and calls onLoadError.
     */
    private Runnable stopWebView = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "timeout stop webview loading");
            hasError = true;
            webView.stopLoading();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().setStatusBarColor(Color.WHITE);
        // The layout must be set before the findViewById calls below can return views.
        setContentView(R.layout.activity_main);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);

        activity = this;
        maskView = findViewById(R.id.loadMask);
        btnShowLog = findViewById(R.id.btnShowLog);
        textLoadingTitle = findViewById(R.id.textLoadingTitle);
        progressBar = findViewById(R.id.progressBar);
        progressBarBg = findViewById(R.id.progressBarBg);
        textLoading = findViewById(R.id.textLoading);
        imageLoading = findViewById(R.id.imageLoading);

        // Colors and texts are applied before startLoading first shows the overlay.
        textLoadingTitle.setTextColor(Color.parseColor(loadingColor));
        textLoadingTitle.setText(loadingTitle);
        textLoading.setTextColor(Color.parseColor(loadingColor));
        textLoading.setText(loadingSubtitle);
        progressBar.setBackgroundColor(Color.parseColor(loadingColor));

        // Scales the bar from zero to full width over 2 s and back again, repeating until
        // closeLoading ends it.
        this.valueAnimator = ObjectAnimator.ofFloat(progressBar, "scaleX", 0f, 1.0f);
        this.valueAnimator.setDuration(2000);
        this.valueAnimator.setInterpolator(new LinearInterpolator());
        this.valueAnimator.setRepeatCount(ValueAnimator.INFINITE); // 无限循环
        this.valueAnimator.setRepeatMode(ValueAnimator.REVERSE); // 反转方向
        btnShowLog.setOnClickListener((view)->{
            showLog();
        });
        // The animator, overlay views and launch screen must exist before startLoading, which
        // shows them and starts the animator.
        initLaunchScreen();
        startLoading(false);
        // TBS settings are applied here, before initWebView configures the WebView.
        initTbs();
        // Connect, read and write each time out after 15 s, and a whole call after 20 s, so one
        // stuck probe holds the single executor for at most about 20 s.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS) // 设置连接超时
                .readTimeout(15, TimeUnit.SECONDS)    // 设置读取数据超时
                .writeTimeout(15, TimeUnit.SECONDS)  // 设置写入数据超时
                .callTimeout(20, TimeUnit.SECONDS)  // 设置整个调用超时
                .build();
        // Set up after httpClient because doLoad may reach loadHttp immediately.
        initWebView();
        // With onlyPackage set, the stored LOCAL domain is not consulted and the first attempt is
        // packageUrl.
        if(onlyPackage){
            currentStep = StepEnum.PACKAGE;
        }
        doLoad();
        // Shows the log button after 15 s if no success or page signal has removed this callback
        // by then.
        H.postDelayed(showLogRunnable,showLogTime);
    }

    private void showLog(){
        // records travels as a Serializable extra because ArrayList is Serializable, so its
        // elements must be serializable when the intent is sent.
        Intent intent = new Intent(this,LogActivity.class);
        intent.putExtra("recordList",records);
        startActivity(intent);
    }

    /**
     * Starts the attempt for currentStep. A step with no usable URL reassigns currentStep and
     * recurses, so one call can skip several empty steps; for example, with empty backup and OSS
     * URLs, BACKUP_A falls through BACKUP_B and GET_OSS to LOAD_OSS. Each real attempt clears
     * history and opens a record. It then either loads the URL plus a cache-busting query under
     * the 15 s watchdog, or hands the bare URL to loadHttp.
     */
    private void doLoad(){
        switch (currentStep){
            case LOCAL:
                String localDomain = getLocalDomain();
                String domain = null;
                // getLocalDomain returns "" when nothing was saved, so this emptiness check is
                // what routes the sequence to PACKAGE.
                if(localDomain != null && !localDomain.isEmpty()){
                    Log.e(TAG,"获取到本地备份域名: " + localDomain );
                    domain = localDomain ;
                }
                if(domain != null){
                    currentStep = StepEnum.LOCAL;
                    webView.clearHistory();
                    startRecord(domain,"P L");
                    // The timestamp query makes each attempt a distinct URL, and currentUrl keeps
                    // that exact string for matching error callbacks.
                    currentUrl = domain+getTimestamp();
                    if(loadMode == ModeEnum.WEBVIEW) {
                        webView.loadUrl(currentUrl);
                        // Removing before posting leaves only one watchdog pending, and it belongs
                        // to the newest attempt.
                        H.removeCallbacks(stopWebView);
                        H.postDelayed(stopWebView,15000);
                    }else{
                        loadHttp(domain);
                    }
                }else {
                    Log.e(TAG,"没有缓存主接口域名");
                    Log.e(TAG,"访问打包域名："+this.packageUrl);
                    currentStep = StepEnum.PACKAGE;
                    doLoad();
                }
                break;
            case PACKAGE:
                Log.e(TAG,"访问打包域名："+this.packageUrl);
                if(this.packageUrl != null && !this.packageUrl.isEmpty()){
                    currentStep = StepEnum.PACKAGE;
                    webView.clearHistory();
                    startRecord(this.packageUrl,"P M");
                    currentUrl = this.packageUrl+getTimestamp();
                    if(loadMode == ModeEnum.WEBVIEW) {
                        webView.loadUrl(currentUrl);
                        // With onlyPackage there is nothing to fall back to, so no watchdog is
                        // armed and the load ends only through the WebView callbacks.
                        if(!onlyPackage){
                            H.removeCallbacks(stopWebView);
                            H.postDelayed(stopWebView,15000);
                        }
                    }else{
                        loadHttp(this.packageUrl);
                    }
                }else{
                    // With no package URL and no fallbacks, FINISH makes the following doLoad a
                    // no-op and leaves the overlay as it is.
                    if(onlyPackage){
                        currentStep = StepEnum.FINISH;
                    }else{
                        currentStep = StepEnum.BACKUP_A;
                    }
                    doLoad();
                }
                break;
            case BACKUP_A:
                Log.e(TAG,"访问备用域名A："+this.backupUrlA);
                if(this.backupUrlA != null && !this.backupUrlA.isEmpty()){
                    currentStep = StepEnum.BACKUP_A;
                    webView.clearHistory();
                    startRecord(this.backupUrlA,"P A");
                    currentUrl = this.backupUrlA+getTimestamp();
                    if(loadMode == ModeEnum.WEBVIEW) {
                        webView.loadUrl(currentUrl);
                        H.removeCallbacks(stopWebView);
                        H.postDelayed(stopWebView,15000);
                    }else{
                        loadHttp(this.backupUrlA);
                    }
                } else{
                    currentStep = StepEnum.BACKUP_B;
                    doLoad();
                }
                break;
            case BACKUP_B:
                Log.e(TAG,"访问备用域名B："+this.backupUrlB);
                if(this.backupUrlB != null && !this.backupUrlB.isEmpty()){
                    currentStep = StepEnum.BACKUP_B;
                    webView.clearHistory();
                    startRecord(this.backupUrlB,"P B");
                    currentUrl = this.backupUrlB+getTimestamp();
                    if(loadMode == ModeEnum.WEBVIEW) {
                        webView.loadUrl(currentUrl);
                        H.removeCallbacks(stopWebView);
                        H.postDelayed(stopWebView,15000);
                    }else{
                        loadHttp(this.backupUrlB);
                    }
                } else{
                    currentStep = StepEnum.GET_OSS;
                    doLoad();
                }
                break;
            // An empty ossUrl skips the download and goes to LOAD_OSS, which ends in ERROR when
            // there are no domains.
            case GET_OSS:
                Log.e(TAG,"获取OSS域名："+this.ossUrl);
                if(this.ossUrl == null || this.ossUrl.isEmpty()){
                    currentStep = StepEnum.LOAD_OSS;
                    doLoad();
                }else{
                    getFromOss();
                }
                break;
            // Incrementing first lets a retry from onLoadError move to the next domain; for
            // example, after domain 0 fails, the index becomes 1.
            case LOAD_OSS:
                currentDomainIndex++;
                loadOssUrl();
                break;
            default:
                break;
        }
    }

    /**
     * Maps a failed attempt to the next step and restarts doLoad. Steps not listed fall to default
     * and keep currentStep, so doLoad re-runs them; for FINISH and ERROR that run does nothing.
     */
    private void onLoadError(String url){
        Log.e(TAG,"onLoadError url: " + url +" "+ "currentStep: " + currentStep.name());
        switch (currentStep){
            case LOCAL:
                currentStep = StepEnum.PACKAGE;
                break;
            case PACKAGE:
                if(onlyPackage){
                    // Only closeLoading hides the progress bar, so a visible bar means the overlay
                    // was never closed; once it is hidden, a later error is treated as finished
                    // and ignored.
                    if(progressBar.getVisibility() == View.VISIBLE){// 仍在加载：没有其他线路可试，提示无法访问
                        currentStep = StepEnum.ERROR;
                        closeLoading();
                        showWarnTips("该地区目前无法访问，请使用VPN访问或者截屏网络日志联系客服");
                    }else{
                        currentStep = StepEnum.FINISH;
                    }
                }else {
                    currentStep = StepEnum.BACKUP_A;
                }
                break;
            case BACKUP_A:
                currentStep = StepEnum.BACKUP_B;
                break;
            case BACKUP_B:
                currentStep = StepEnum.GET_OSS;
                break;
            // Staying on LOAD_OSS lets the increment in doLoad pick the next domain.
            case LOAD_OSS:
                currentStep = StepEnum.LOAD_OSS;
                break;
            default:
                break;
        }
        doLoad();
    }

    /**
     * Downloads a JSON array of encoded domains on the executor, keeps each non-empty DES.decrypt
     * result in order, and moves to LOAD_OSS. Any exception, including a body that is not an array
     * or an element that is not a string, ends the sequence in ERROR with the warning dialog.
     */
    private void getFromOss(){
        executors.execute(()->{
            try {
                Log.e(TAG,"从oss获取: " + ossUrl );
                startRecord(ossUrl,"O");
                Request request = new Request.Builder()
                        .url(this.ossUrl+getTimestamp())
                        .build();
                Response response = httpClient.newCall(request).execute();
                String resultString = response.body().string();
                Log.e(TAG,"OSS DATA: " + resultString );
                endRecord("Success " + response.code());
                JSONArray array = new JSONArray(resultString);
                for(int index = 0 ;index<array.length();index++){
                    String encryptedDomain = (String) array.get(index);
                    String domain = DES.decrypt(encryptedDomain);
                    if(!TextUtils.isEmpty(domain)){
                        ossDomains.add(domain);
                    }
                }
                currentStep = StepEnum.LOAD_OSS;
                // This runs on the executor thread; the path reaches only loadOssUrl, which posts
                // its WebView work to H.
                doLoad();
            }catch (Exception e){
                Log.e(TAG,"oss域名访问失败。 exception："+e.getMessage());
                endRecord("Fail");
                currentStep = StepEnum.ERROR;
                H.post(() -> {
                    closeLoading();
                    showWarnTips("该地区目前无法访问，请使用VPN访问或者截屏网络日志联系客服");
                });
            }
        });
    }

    /**
     * Tries ossDomains[currentDomainIndex] on the main thread, or shows the final warning once the
     * index passes the end; with two domains, for example, index 2 means both have failed.
     */
    private void loadOssUrl(){

        // Guards against a direct call made before any increment by clamping -1 to the first
        // domain.
        if(currentDomainIndex<0){
            currentDomainIndex = 0;
        }

        if(currentDomainIndex>=ossDomains.size()){
            this.currentStep = StepEnum.ERROR;
            Log.e(TAG,"OSS域名全部加载完成，无可用地址. "+currentDomainIndex);
            H.post(() -> {
                closeLoading();
                showWarnTips("该地区目前无法访问，请使用VPN访问或者截屏网络日志联系客服");
            });
            return;
        }

        // The domain is read before posting, so the lambda loads the domain chosen now, while its
        // log line reads the index field at run time.
        String pageUrl = ossDomains.get(currentDomainIndex);

        H.post(()->{
            Log.e(TAG,"加载OSS域名："+currentDomainIndex +" -> "+ pageUrl);
            webView.clearHistory();
            // The type label carries the index; for example, "P O1" marks the second OSS domain.
            startRecord(pageUrl,"P O"+currentDomainIndex);
            currentUrl = pageUrl+getTimestamp();
            if(loadMode == ModeEnum.WEBVIEW) {
                webView.loadUrl(currentUrl);
                H.removeCallbacks(stopWebView);
                H.postDelayed(stopWebView,15000);
            }else{
                loadHttp(pageUrl);
            }
        });
    }
    private void checkHealth(String url){
        Uri uri = Uri.parse(url);
        // Only the scheme and authority are kept, so all pages on one origin share a single probe
        // URL and a single checkSet entry.
        String checkUrl = uri.getScheme()+"://"+uri.getAuthority()+"/api/api/health";
        Log.e(TAG,"checkHealth: " + checkUrl );
        // A second finish on an origin that was already probed returns here and leaves currentStep
        // unchanged.
        if(checkSet.contains(checkUrl)){
            return;
        }
        checkSet.add(checkUrl);
        executors.execute(()->{
            try {
                startRecord(checkUrl,"H");
                Request request = new Request.Builder()
                        .url(checkUrl+getTimestamp())
                        .build();
                Response response = httpClient.newCall(request).execute();
                String resultString = response.body().string();
                Log.e(TAG,"checkHealth: " + checkUrl+", result: "+resultString);
                if("{\"data\":\"ok\"}".equals(resultString)){
                    endRecord("OK "+response.code());
                    Log.e(TAG,"checkHealth 找到可用url： "+url+"，结束请求");
                    Log.e(TAG,"checkHealth getCurrentUrl："+webView.getPerformanceRecorder().getCurrentUrl());
                    // Setting FINISH here makes later WebView error callbacks and onPageFinished
                    // stop driving the sequence.
                    this.currentStep = StepEnum.FINISH;
                    this.domain = url;
                    H.post(() -> {
                        webView.clearHistory();
                        btnShowLog.setVisibility(View.GONE);
                        if(warnTipDialog != null){
                            warnTipDialog.dismiss();
                            warnTipDialog = null;
                        }
                        // getOriginalUrl is read when this runs on the main thread; the query is
                        // dropped so the stored domain does not carry the ?rd= timestamp.
                        String originUrl = webView.getOriginalUrl();
                        Log.e(TAG,"checkHealth originUrl： " + originUrl);
                        Uri originUri = Uri.parse(originUrl);
                        originUrl =  originUri.getScheme()+"://"+originUri.getAuthority()+originUri.getPath();
                        Log.e(TAG,"checkHealth realUrl： " + originUrl);
                        saveLocalDomain(originUrl);
                    });
                    // Replaces the plain log-button fallback with the JS check, which both shows
                    // the button and records whether the scripts can be reached.
                    H.removeCallbacks(showLogRunnable);
                    H.postDelayed(checkJSRunnable,showLogTime);
                }else {
                    endRecord("NOT OK "+response.code());
                    Log.e(TAG,"checkHealth 失败： "+checkUrl+"，继续下一个请求");
                    H.post(() -> {
                        onLoadError(url);
                    });

                }
            }catch (Exception e) {
                Log.e(TAG,"checkHealth 出错： "+checkUrl+"，继续下一个请求");
                endRecord( "Fail");
                H.post(() -> {
                    onLoadError(url);
                });
            }
        });
    }

    /**
     * Script paths that checkJs requests against the current page's origin.
     */
    private String[] jsList = {"/m/static/script/jquery.min.js","/m/static/script/mui.min.js","/m/static/script/polyfill.js","/m/static/script/crypto-js.min.js","/m/static/script/clipboard.min.js"};

    /**
     * Requests each jsList path from the current origin in turn on the executor and records one
     * status per file. Exceptions are classified as Timeout, Connect Fail or Fail and do not stop
     * the loop. The results only go into the records.
     */
    private void checkJs(){
        executors.execute(()->{
            Log.e(TAG,"检查JS加载 start");
            Uri uri = Uri.parse(this.currentUrl);
            String localFileUrl = uri.getScheme()+"://"+uri.getAuthority();
            for(String js: jsList){
                String checkUrl = localFileUrl+js;
                Log.e(TAG,"检查JS加载 "+checkUrl);
                startRecord(checkUrl,"J");

                try {
                    Request request = new Request.Builder().url(checkUrl+getTimestamp()).build();
                    Response response = httpClient.newCall(request).execute();
                    endRecord("Code "+response.code());
                    // The body is never read, so closing the response is what releases the
                    // connection.
                    response.close();
                } catch (IOException e) {
                    if(e instanceof SocketTimeoutException){
                        endRecord("Timeout");
                    }else if(e instanceof ConnectException){
                        endRecord("Connect Fail");
                    }else{
                        endRecord("Fail");
                    }
                    e.printStackTrace();
                }
            }
            Log.e(TAG,"检查JS加载 end");
        });
    }



    /**
     * Opens a record, appends it and publishes the list. The record stays current until endRecord
     * runs or the next startRecord replaces it, in which case the earlier record keeps whatever
     * status it already had.
     */
    private void startRecord(String url,String type){
        this.currentRecord = new RequestRecord();
        currentRecord.url = url;
        currentRecord.type = type;
        startTime = System.currentTimeMillis();
        records.add(currentRecord);
        logData.postValue(records);
    }

    /**
     * A second call without a new startRecord returns early, so in loadHttp only the "Code" status
     * is kept.
     */
    private void endRecord(String status){
        if(currentRecord == null){
            return;
        }
        currentRecord.status = status;
        currentRecord = null;
        logData.postValue(records);
    }


    /**
     * Finds the WebView, wires the navigation buttons and applies the settings with progress text
     * turned off.
     */
    private void initWebView() {
        webView = findViewById(R.id.webview);
        bindButtons();
        initSettings(false);

        webView.clearHistory();
    }

    /**
     * Configures the TBS (X5) kernel: it allows core download without Wi-Fi, sets a minimum core
     * version and enables the loader options, then starts asynchronous X5 initialisation whose
     * callbacks only print.
     */
    public void initTbs(){
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setCoreMinVersion(46110);
        // 在调用TBS初始化、创建WebView之前进行如下配置，以开启优化方案
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        map.put("use_private_classloader", true);
        QbSdk.initTbsSettings(map); //设置TbsSettings
        // x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                System.out.println("onCoreInitFinished========");
            }
            @Override
            public void onViewInitFinished(boolean isX5) {
                System.out.println("isX5========"+isX5);
            }
        });
    }

    /**
     * Exposed to page JavaScript as JsBridge.NativeCloseLoading, which a page calls to end the
     * loading state. It cancels the pending log-button and JS-check callbacks, then after 1 s on
     * the main thread hides the overlay, the log button and any warning dialog.
     */
    @JavascriptInterface
    public void NativeCloseLoading(){
        Log.e("NativeCloseLoading","NativeCloseLoading");
        H.removeCallbacks(showLogRunnable);
        H.removeCallbacks(checkJSRunnable);
        // JavaScript interface calls are not delivered on the main thread, so the view work is
        // moved there.
        MainActivityTwo.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                H.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        btnShowLog.setVisibility(View.GONE);
                        if(warnTipDialog != null){
                            warnTipDialog.dismiss();
                            warnTipDialog = null;
                        }
                    }
                },1000);
            }
        });
    }
    /**
     * With launchScreenTime at 0, the image and close button are hidden at once; otherwise the
     * close button dismisses the screen early and countDown dismisses it when time runs out.
     */
    private void initLaunchScreen(){
        launchImage = findViewById(R.id.launchImage);
        launchCloseButton = findViewById(R.id.launchClose);
        if(launchScreenTime == 0){
            launchImage.setVisibility(View.GONE);
            launchCloseButton.setVisibility(View.GONE);
        }else{
            launchCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLaunchScreen(false);
                }
            });
            countDown(launchScreenTime);
        }
    }
    /**
     * Hiding fades both views from alpha 0.5 to 0 over 300 ms, then sets them GONE after 400 ms so
     * that the fade finishes first.
     */
    private void showLaunchScreen(boolean show){
        if(show){
            launchImage.setVisibility(View.VISIBLE);
            launchCloseButton.setVisibility(View.VISIBLE);
        }else{
            ObjectAnimator launchImageAnimator = ObjectAnimator.ofFloat(launchImage, "alpha", 0.5f, 0f);
            launchImageAnimator.setDuration(300);
            launchImageAnimator.start();

            ObjectAnimator closeButtonAnimator = ObjectAnimator.ofFloat(launchCloseButton, "alpha", 0.5f, 0f);
            closeButtonAnimator.setDuration(300);
            closeButtonAnimator.start();

            this.runOnUiThread(()->{
                // This Handler is created inside runOnUiThread, so it is bound to the main looper.
                new Handler().postDelayed(() -> {
                    launchImage.setVisibility(View.GONE);
                    launchCloseButton.setVisibility(View.GONE);
                }, 400);
            });
        }
    }



    /**
     * Applies the WebView settings and installs the client, download, chrome and JavaScript bridge
     * handlers; _showProgress only decides whether load progress is written into textLoading.
     */
    private void initSettings(boolean _showProgress) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.setFocusable(true);
        webView.setDrawingCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setTextZoom(100);// 固定文字缩放比例
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setBackgroundColor(Color.WHITE);
        webView.getBackground().setAlpha(255);
        String ua = webView.getSettings().getUserAgentString();
        // The extra user-agent token lets a page tell that it is running inside this app.
        webView.getSettings().setUserAgentString(ua + " webViewInApp");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks HTTP subresources on HTTPS pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            // Returning false keeps every navigation inside the WebView; an automatic main-frame
            // redirect is noted while the sequence is still running.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.e(TAG, "shouldOverrideUrlLoading: code:" + request.getRequestHeaders() + "  " + request.getUrl());
                hasError = false;
                if(currentStep != StepEnum.FINISH && currentStep != StepEnum.ERROR && !request.hasGesture() && request.isForMainFrame() && request.isRedirect()){
                    redirectUrl = request.getUrl().toString();
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the certificate, so the load fails instead of proceeding.
                handler.cancel();
                Log.e(TAG, "onReceivedSslError: " + error.toString());
            }

            // A new page start resets hasError and replaces currentUrl with the URL actually
            // loading, so errors on a redirect target still match.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e(TAG, "onPageStarted: " + url);
                currentUrl = url;
                hasError = false;
            }

            // Only an error on the expected main-document URL, before the sequence ends, marks the
            // attempt as failed; the step change itself waits for onPageFinished.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "onReceivedError: errorCode=" + errorCode + " description=" + description + " failingUrl=" + failingUrl);
                if(failingUrl.equals(currentUrl) && (currentStep != StepEnum.FINISH && currentStep != StepEnum.ERROR)){
                    Log.e(TAG, "onReceivedError do loadError");
                    hasError = true;
                    endRecord("Fail "+errorCode);
                }
            }
            // HTTP status errors get the same treatment, matched on the request URL.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.e(TAG, "onReceivedHttpError: " + request.getUrl() +" error: "+ errorResponse.getStatusCode()+" "+errorResponse.getReasonPhrase());
                if(currentUrl.equals(request.getUrl().toString()) && (currentStep != StepEnum.FINISH && currentStep != StepEnum.ERROR)){
                    Log.e(TAG, "onReceivedHttpError do loadError");
                    hasError = true;
                    endRecord("Fail "+errorResponse.getStatusCode());
                }
            }

            // Decides each attempt. It cancels the watchdog; then, while the sequence is running,
            // a clean finish records Success and starts checkHealth unless onlyPackage is set, and
            // a flagged finish records Error and calls onLoadError. hasError is reset afterwards
            // for the next load.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e(TAG, "onPageFinished: " + url);
                H.removeCallbacks(stopWebView);
                if(currentStep != StepEnum.FINISH && currentStep != StepEnum.ERROR){
                    if(!hasError){
                        endRecord("Success");
                        if(!onlyPackage){
                            checkHealth(url);
                        }
                    }
                    else{
                        endRecord("Error");
                        onLoadError(url);
                    }
                }
                hasError = false;
            }


            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
                Log.e(TAG, "onTooManyRedirects: " + cancelMsg + " | " + continueMsg);
            }

            @Override
            public void onDetectedBlankScreen(String url, int blankScreenDetectorType) {
                super.onDetectedBlankScreen(url, blankScreenDetectorType);
                Log.e(TAG, "onDetectedBlankScreen: " + url + " | " + blankScreenDetectorType);
            }
        });

        // Downloads are handed to another app through ACTION_VIEW, and the WebView then steps back
        // from the download navigation.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Log.e("HEHE", "开始下载");
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                webView.goBack();

            }
        });


        // The progress text updates only when initSettings was given true.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if(_showProgress){
                    textLoading.setText(newProgress + "%");
                    if (newProgress == 100) {
                        if(currentStep == StepEnum.ERROR){
                        }
                        else if (currentStep == StepEnum.FINISH) {
                        }
                    }
                }
            }

            // Answers a page's file input with the gallery picker; returning true means the result
            // will arrive later through onActivityResult.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // 先结束上一次未完成的文件选择回调
                if (uploadFiles != null) {
                    uploadFiles.onReceiveValue(null);
                    uploadFiles = null;
                }
                uploadFiles = filePathCallback;
                startAlbumActivity();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Exposes this activity's @JavascriptInterface methods, such as NativeCloseLoading, under
        // the name JsBridge.
        webView.addJavascriptInterface(this, "JsBridge");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }


    /**
     * Wires the home, refresh and back buttons. Home and refresh navigate through
     * evaluateJavascript by setting location.href, and each shows the overlay first.
     */
    private void bindButtons() {
        Button homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading(true);
                // Uses the domain set by the last successful health check, or its initial value if
                // no check has succeeded.
                webView.evaluateJavascript("javascript:location.href='" + domain + "'", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TAG", "getPayId onReceiveValue " + value);
                    }
                });
            }
        });

        Button refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading(true);
                webView.evaluateJavascript("javascript:location.href=location.href", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TAG", "getPayId onReceiveValue " + value);
                    }
                });
            }
        });
        // The overlay is shown only when there is history to go back to.
        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(view -> {
            if (webView.canGoBack()) {
                startLoading(true);
                webView.goBack();
            }
        });
    }

    /**
     * Shows every overlay view and starts the bar animation.
     */
    private void startLoading(boolean _showProgress){
        imageLoading.setVisibility(View.VISIBLE);
        textLoading.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBarBg.setVisibility(View.VISIBLE);
        textLoadingTitle.setVisibility(View.VISIBLE);
        this.valueAnimator.start();
    }

    /**
     * Reverses startLoading: it stops the animation and hides all the overlay views.
     */
    private void closeLoading(){
        this.valueAnimator.end();
        imageLoading.setVisibility(View.GONE);
        textLoading.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressBarBg.setVisibility(View.GONE);
        textLoadingTitle.setVisibility(View.GONE);
        hideMask();
    }

    private void showMask(){
    }
    private void hideMask(){
    }

    /**
     * Stores one value under "domains" in "my_prefs"; apply writes asynchronously, and each save
     * replaces the previous value.
     */
    private void saveLocalDomain(String domain) {
        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("domains", domain);
        editor.apply();
    }
    /**
     * Returns "" rather than null when nothing is stored.
     */
    private String getLocalDomain() {
        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", MODE_PRIVATE);
        String domains =  sharedPreferences.getString("domains", "");
        Log.i("getLocalDomains" , domains);
        return domains;
    }
    private void deleteLocalDomain(){
        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", MODE_PRIVATE);
        SharedPreferences.Editor  editor = sharedPreferences.edit();
        editor.remove("domains");
        editor.apply();
    }
    /**
     * Runs on the main thread whatever the caller's thread, and replaces any open warning with a
     * dialog that cannot be cancelled.
     */
    private void showWarnTips(String content){
        runOnUiThread(()->{
            if(warnTipDialog != null){
                warnTipDialog.dismiss();
                warnTipDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("温馨提示")
                    .setMessage(content)
                    .setCancelable(false);
            // The contact button appears only in HTTP mode with a service URL; tapping it opens
            // that URL and finishes the activity.
            if(!TextUtils.isEmpty(serviceUrl) && loadMode == ModeEnum.HTTP){
                builder.setPositiveButton(Html.fromHtml("<u>联系客服</u>"), (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceUrl));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    finish();
                });
            }
            builder.setNegativeButton("查看日志",null);
            warnTipDialog = builder.create();
            warnTipDialog.show();
            // The listener is set after show() because getButton returns the button only once the
            // dialog exists; replacing the listener keeps the dialog open while the log screen
            // opens.
            warnTipDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> {
                btnShowLog.performClick();
            });
        });
    }

    /**
     * Accepts a string only if it starts with '[' and ends with ']'. Because isDataType returns
     * true for every element, "[a,b]" and "[]" pass, while "a" and null fail.
     */
    public boolean isArrayString(String str) {
        // 检查字符串是否以 [ 开始和以 ] 结束
        if (str == null || str.length() < 2 || str.charAt(0) != '[' || str.charAt(str.length() - 1) != ']') {
            return false;
        }
        // 去除 [ 和 ] 并根据逗号分割元素
        String elements = str.substring(1, str.length() - 1);
        // 检查分割后的每个元素
        if (elements.contains(",")) {
            // 多个元素
            String[] elementArray = elements.split(",");
            for (String element : elementArray) {
                if (!isDataType(element.trim())) {// 去除可能存在的空格
                    return false;
                }
            }
        } else {
            // 单个元素
            if (!isDataType(elements.trim())) {// 去除可能存在的空格
                return false;
            }
        }
        return true;
    }
    /**
     * String.valueOf does not throw NumberFormatException, so this returns true for every input.
     */
    private boolean isDataType(String str) {
        try {
            String.valueOf(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Back steps through web history; when none is left, the task moves to the background instead
     * of finishing, which keeps the loaded page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                moveTaskToBack(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Delivers the picker result to the waiting page callback exactly once and then clears it;
     * parseResult builds the URI array from resultCode and data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSER_REQUEST) {
            if (uploadFiles != null) {
                uploadFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadFiles = null;
            }
        }
    }
    /**
     * Pending file-input callback from onShowFileChooser; a non-null value means the page is
     * waiting for a result.
     */
    private ValueCallback<Uri[]> uploadFiles = null;
    private void startAlbumActivity() {
        // Opens the image gallery; EXTRA_MIME_TYPES also lists video for pickers that honour it.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(intent, CHOOSER_REQUEST);
    }


    /**
     * Runs for time+1 seconds and ticks each second; for example, time 3 gives 4000 ms. Each tick
     * shows the whole seconds left using integer division, so 2999 ms shows 2.
     */
    private void countDown(int time){
        // (time+1)*1000 is computed in int arithmetic before it is widened to long.
        timer = new CountDownTimer((time+1)*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                launchCloseButton.setText(millisUntilFinished/1000+"秒 ｜ 关闭");
            }
            @Override
            public void onFinish() {
                showLaunchScreen(false);
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }
            }
        };
        timer.start();
    }

    /**
     * Query suffix "?rd=" plus the current epoch milliseconds, which makes each request URL unique
     * so caches are bypassed.
     */
    private String getTimestamp(){
        return "?rd="+System.currentTimeMillis();
    }
    /**
     * HTTP-mode attempt. On the executor it fetches the candidate as a JSON config, decrypts its
     * "data" field into the page domain, keeps the first usable "service" value, and then queues
     * checkHttpHealth for that domain. A missing "data" field, bad JSON or a network error records
     * Fail and calls onLoadError on the main thread. The record it ends is the one doLoad opened.
     */
    private void loadHttp(String _url){
        executors.execute(()->{
            try {
                Log.e(TAG,"从http获取域名"+currentStep+"："+ _url);
                Request request = new Request.Builder()
                        .url(_url+getTimestamp())
                        .build();
                Response response = httpClient.newCall(request).execute();
                endRecord("Code "+response.code());
                String resultString = response.body().string();
                endRecord("Success "+response.code());
                JSONObject jsonObject = new JSONObject(resultString);
                String domain = DES.decrypt(jsonObject.getString("data"));
                Log.e(TAG,"http获取到域名"+currentStep+"："+  domain);
              if(jsonObject.has("service")){
                  String service = jsonObject.getString("service");
                  if(!TextUtils.isEmpty(service)){
                      String decryptedService = DES.decrypt(service);
                      // serviceUrl is set only while it is empty, so the first config that
                      // supplies a value wins.
                      if(!TextUtils.isEmpty(decryptedService) && TextUtils.isEmpty(this.serviceUrl)){
                          this.serviceUrl = decryptedService;
                      }
                  }

              }
                // This is queued on the same executor, so the probe runs only after the current
                // task ends.
                checkHttpHealth(_url,domain);
            }catch (Exception e) {
                endRecord("Fail");
                Log.e(TAG,"http获取域名失败："+ currentStep);
                e.printStackTrace();
                H.post(()->{
                    onLoadError(_url);
                });
            }
        });
    }

    private void checkHttpHealth(String sourceUrl,String _url){
        Uri uri = Uri.parse(_url);
        String checkUrl = uri.getScheme()+"://"+uri.getAuthority()+"/api/api/health";
        Log.e(TAG,"checkHttpHealth: " + checkUrl );

            executors.execute(()->{
                try {
                    startRecord(checkUrl,"H");
                    Request request = new Request.Builder()
                            .url(checkUrl+getTimestamp())
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    String resultString = response.body().string();
                    Log.e(TAG,"checkHttpHealth: " + checkUrl +", result: " + resultString);
                    if("{\"data\":\"ok\"}".equals(resultString)){
                        endRecord("OK " + response.code());
                        Log.e(TAG,"checkHttpHealth 找到可用url： "+_url+"，结束请求");
                        Log.e(TAG,"checkHttpHealth source："+sourceUrl);
                        this.currentStep = StepEnum.FINISH;
                        this.domain = _url;
                        H.post(() -> {
                            webView.clearHistory();
                            // domain_suffix "/m/#/" makes the page open at its hash route.
                            webView.loadUrl(_url+domain_suffix);
                            btnShowLog.setVisibility(View.GONE);
                            if(warnTipDialog != null){
                                warnTipDialog.dismiss();
                                warnTipDialog = null;
                            }
                            saveLocalDomain(sourceUrl);
                        });
                        H.removeCallbacks(showLogRunnable);
                        // Same hand-off as in checkHealth: the plain log-button timer is replaced
                        // by the JS check.
                        H.postDelayed(checkJSRunnable,showLogTime);
                    }else {
                        endRecord("NOT OK " + response.code());
                        Log.e(TAG,"checkHttpHealth 失败： "+checkUrl+"，继续下一个请求");
                        H.post(() -> {
                            onLoadError(_url);
                        });
                    }
                }catch (Exception e) {
                    Log.e(TAG,"checkHttpHealth 出错： "+checkUrl+"，继续下一个请求");
                    endRecord("Fail");
                    H.post(() -> {
                        onLoadError(_url);
                    });
                }
            });

    }

}
