/*
 * Hosts a full-screen web app in an X5 WebView after finding a reachable backend domain. onCreate
 * shows an optional launch screen and a spinning loader, then starts a background thread. In
 * PACKAGE mode that thread tries the cached encrypted domain or the JSON at packageUrl, and falls
 * back to the list at packageUrl2; it decrypts each entry with DES and pings its version API. The
 * first domain answering 200 is cached, its site configuration sets urlJump, and default.gz is
 * downloaded and inflated before init builds the WebView on the UI thread. The fields tempDomains,
 * alreadyPing and alreadyTry carry state across these mutually recursive calls, and once retries
 * run out showWarnTips shows a blocking dialog.
 */
package com.lanlenor.app;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivityOld extends Activity {

    /**
     * Chooses the startup path in onCreate: PACKAGE runs domain discovery, NORMAL skips it and
     * downloads straight from the hard-coded domain.
     */
    public enum ENV {
        NORMAL,
        PACKAGE
    }

    /**
     * Static, so every instance shares it; it must be PACKAGE for any of the failover logic below
     * to run.
     */
    static ENV ENVIRONMENT = ENV.PACKAGE; //开发环境：NORMAL，上线环境：PACKAGE

    /**
     * getRealDomain compares its argument to this field with equals to tell a top-level call from
     * a nested one, so the same string must be passed in.
     */
    String packageUrl = ""; //打包域名
    /**
     * An empty value turns off the list fallback: getRealDomain and ping check length() > 0 before
     * calling getRealDomainFromOss.
     */
    String packageUrl2 = ""; //oss地址
    int launchScreenTime = 0; //启动页显示的秒数  0：不启动启动页
    String domain = "https://www.baidu/com"; //webView默认页面
    /**
     * ping appends this to each decrypted base, so a base "X" makes domain "X/m/#/"; in NORMAL
     * mode onCreate splits domain at "#" to get the download root.
     */
    String domain_suffix = "/m/#/"; //URL补位
    /**
     * getJumpUrl sets this to false before init runs, and init and initSettings read it to choose
     * toolbar layout and link handling, so it must be settled before the UI thread builds the
     * WebView.
     */
    boolean urlJump = true;
    /**
     * Holds encrypted entries; an empty string marks a slot that failed, which ping skips and
     * allJsonDisable counts as unusable.
     */
    String[] tempDomains = null; //缓存主接口域名
    /**
     * Counts full passes of ping past the end of tempDomains; with needPingTimes 1, the first
     * exhausted pass refetches the list and the second starts a full retry.
     */
    int alreadyPing = 0; //已经遍历完接口域名的次数
    int needPingTimes = 1; //需要重试的次数
    /**
     * Encrypted support links taken from "service" fields; saveServiceUrl keeps each value once,
     * in arrival order.
     */
    List<String> serviceUrl = new ArrayList<>();
    int retryTimes = 5; //oss地址重试的次数
    /**
     * One counter shared by all three retry points (ping, and both failure paths of
     * getRealDomainFromOss), so together they restart discovery at most retryTimes times.
     */
    int alreadyTry = 0; //已经重试的次数

    WebView webView;
    OkHttpClient httpClient;
    TextView textLoading;
    ImageView imageLoading;

    ImageView launchImage;
    Button launchCloseButton;
    CountDownTimer timer;

    /**
     * Stored so the dialog in showWarnTips, built inside a Runnable, has an Activity context for
     * its theme.
     */
    Context activity;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the full-screen theme applies to the inflated layout.
        setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);

        setContentView(R.layout.activity_main);

        activity = MainActivityOld.this;

        // These look up views, so they must follow setContentView; startLoading also assigns
        // textLoading, which the progress callback later uses.
        initLaunchScreen();
        startLoading(false);
        initTbs();

        // Each blocking call waits at most 10 seconds per phase, which bounds how long one
        // unreachable domain holds up the chain.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .build();

        // OkHttp execute blocks, and network use on the main thread throws on Android, so
        // discovery runs here until getGzFile or showWarnTips posts back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (ENVIRONMENT == ENV.PACKAGE) {
                    getRealDomain(packageUrl, false); //打包环境
                } else {
                    getGzFile(domain.split("#")[0]); //开发环境
                }
            }
        }).start();

    }

    /**
     * Configures the X5 core before any WebView is inflated: core downloads are allowed off Wi-Fi,
     * a minimum core version is set, and loader options go in through a settings map. The init
     * callbacks only log whether X5 was loaded.
     */
    public void initTbs() {
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setCoreMinVersion(46110);

        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        map.put("use_private_classloader", true);
        QbSdk.initTbsSettings(map);

        //预加载x5内核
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
     * Runs on the UI thread with the inflated text, or null if the download failed. The content
     * itself is only tested for null: null makes the percent counter visible and closes the loader
     * at 100, while non-null leaves the loader up until the page calls NativeCloseLoading.
     */
    public void init(String _content) {

        webView = findViewById(R.id.webview);

        // When pages stay inside the app, the WebView is shortened by 140 pixels to leave room for
        // the home, refresh and back buttons.
        if (!urlJump) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            int height = outMetrics.heightPixels;
            params.height = height - 140;
            webView.setLayoutParams(params);
            bindButtons();
        }

        this.initSettings(_content == null);

        webView.loadUrl(domain);

        webView.clearHistory();

    }

    /**
     * Exposed to page scripts as JsBridge.NativeCloseLoading. Bridge calls arrive off the main
     * thread, so it posts to the UI thread and hides the loader one second later.
     */
    @JavascriptInterface
    public void NativeCloseLoading(){
        Log.i("NativeCloseLoading","NativeCloseLoading");
        runOnUiThread( new Runnable() {
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        closeLoading();
                    }
                }, 1000);
            }
        });
    }

    /**
     * A launchScreenTime of 0 hides the image and button at once; otherwise the button dismisses
     * early and countDown dismisses it when the time runs out.
     */
    private void initLaunchScreen(){
        launchImage = findViewById(R.id.launchImage);
        launchCloseButton = findViewById(R.id.launchClose);

        if (launchScreenTime == 0){
            launchImage.setVisibility(View.GONE);
            launchCloseButton.setVisibility(View.GONE);
        } else {

            launchCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLaunchScreen(false);
                }
            });

            countDown(launchScreenTime);

        }

    }

    /**
     * Hiding fades both views from 0.5 to 0 alpha over 300 ms and then sets them GONE after 400
     * ms, so the fade finishes before layout removes them; the Handler is created inside
     * runOnUiThread so it binds to the main looper.
     */
    private void showLaunchScreen(boolean _show){

        if (_show){
            launchImage.setVisibility(View.VISIBLE);
            launchCloseButton.setVisibility(View.VISIBLE);
        }else {

            ObjectAnimator launchImageAnimator = ObjectAnimator.ofFloat(
                    launchImage, "alpha", 0.5f, 0.0f);
            launchImageAnimator.setDuration(300).start();

            ObjectAnimator closeButtonAnimator = ObjectAnimator.ofFloat(
                    launchCloseButton, "alpha", 0.5f, 0.0f);
            closeButtonAnimator.setDuration(300).start();

            runOnUiThread( new Runnable() {
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            launchImage.setVisibility(View.GONE);
                            launchCloseButton.setVisibility(View.GONE);
                        }
                    }, 400);
                }
            });

        }

    }

    /**
     * _showProgress is captured by the progress callback below, which is why init passes whether
     * any content was downloaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings(boolean _showProgress){

        webView.getSettings().setJavaScriptEnabled(true); //支持js
        webView.getSettings().setUseWideViewPort(true); //将图片调整到适合屏幕大小
        webView.getSettings().setAppCacheEnabled(true); //设置缓存
        webView.getSettings().setSupportZoom(true); //支持缩放
        webView.setFocusable(true); //支持获取手势焦点
        webView.setDrawingCacheEnabled(true); //设置支持离屏缓冲

        //定义前端库indexedDB
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setLoadsImagesAutomatically(true);  //支持自动加载图片
        webView.getSettings().setDefaultTextEncodingName("UTF-8");  //设置编码格式
        webView.getSettings().setBlockNetworkImage(false);  // 关闭阻止网络图片，设为false
        webView.getSettings().setTextZoom(100); //文字大小定为原文字大小的 100%

        webView.getSettings().setAllowFileAccess(true); //启用或禁止WebView访问文件数据
        webView.getSettings().setAllowContentAccess(true); //启用或禁止WebView中的内容URL访问

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        webView.getSettings().setLoadWithOverviewMode(true); //缩放至屏幕大小

        //定义当前User-Agent
        String ua = webView.getSettings().getUserAgentString();
        // Appends a marker to the default user agent so pages can tell they are running inside
        // this app.
        webView.getSettings().setUserAgentString(ua + " webViewInApp");

        //https页面不加载http内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http resources on https pages; the constant comes from the platform
            // WebSettings, and the Build check guards its API level.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (urlJump){

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView _view, String _url) {
                    // Only the exact current domain string or "target:blank" loads in place; any
                    // other URL, including other pages of the same site, is handed to an
                    // ACTION_VIEW intent, and a toast appears if no app can open it.
                    if (_url.equals(domain) || _url.equals("target:blank")){
                        return false;
                    }
                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    }catch (ActivityNotFoundException e){
                        Toast.makeText(getApplicationContext(), "未安装该应用",Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView _view, SslErrorHandler _handler, SslError _error) {
                    // Cancelling makes the page load fail on any certificate error instead of
                    // continuing.
                    _handler.cancel();
                }

            });

        }else {

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedSslError(WebView _view, SslErrorHandler _handler, SslError _error) {
                    _handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView _view, String _url) {
                    // Returning false keeps every navigation inside the WebView in this mode.
                    return false;
                }

            });

            // Downloads are handed to whatever app handles the URL, then the WebView goes back so
            // it leaves the page that started the download.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    Log.e("HEHE", "开始下载");
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    webView.goBack();

                }
            });

        }

        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView _view, int _newProgress) {
                super.onProgressChanged(_view, _newProgress);
                if (_showProgress){
                    textLoading.setText(_newProgress + "%");
                    // Progress can report 100 more than once; each time schedules closeLoading,
                    // which only hides views, so repeated calls end in the same state.
                    if (_newProgress == 100){
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                closeLoading();
                            }
                        }, 1000);
                    }
                }

            }

            // The WebView expects each file callback to be answered once, so a pending one is
            // answered with null before the new one is stored; it is answered again in
            // onActivityResult. Returning true tells the WebView the app handles the chooser.
            public boolean onShowFileChooser(WebView _view, ValueCallback<Uri[]> _filePathCallback, WebChromeClient.FileChooserParams _fileChooserParams)
            {
                if (uploadFiles != null) {
                    uploadFiles.onReceiveValue(null);
                    uploadFiles = null;
                }

                uploadFiles = _filePathCallback;
                startAlbumActivity();

                return true;
            }

        });

        // Exposes this activity's @JavascriptInterface methods, here only NativeCloseLoading, to
        // pages as window.JsBridge.
        webView.addJavascriptInterface(this,"JsBridge");

        // Uses a hardware layer from KitKat on and software rendering below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    /**
     * Each button shows the loader reset to 0% before navigating; the loader is hidden again by
     * the progress callback or by NativeCloseLoading. Home and refresh navigate through script so
     * the page's own location handling runs, and their callbacks only log the result.
     */
    private void bindButtons(){

        Button homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View _view){
                startLoading(true);
                webView.evaluateJavascript("javascript:location.href='" + domain + "'", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String _value) {
                        Log.e("TAG", "getPayId onReceiveValue " + _value);
                    }
                });
            }
        });

        Button refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View _view){
                startLoading(true);
                webView.evaluateJavascript("javascript:location.href=location.href", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String _value) {
                        Log.e("TAG", "getPayId onReceiveValue " + _value);
                    }
                });
            }
        });

        // Back shows the loader only when there is history, so a tap with no history leaves the
        // screen unchanged.
        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View _view){
                if (webView.canGoBack()){
                    startLoading(true);
                    webView.goBack();
                }
            }
        });

        homeButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);

        TextView tv = findViewById(R.id.textView);
        tv.setVisibility(View.VISIBLE);

    }

    /**
     * Looks up the views again on every call and restarts an endless 1.5-second rotation around
     * the image centre; _reset clears the text left from the previous load.
     */
    private void startLoading(boolean _reset){
        textLoading = findViewById(R.id.textLoading);
        imageLoading = findViewById(R.id.imageLoading);

        RotateAnimation rt = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
        rt.setRepeatCount(Animation.INFINITE);// 设置重复次数 ，
        rt.setDuration(1500);  // 设置动画的持续时间
        imageLoading.setAnimation(rt);
        rt.startNow();  // 开始动画

        imageLoading.setVisibility(View.VISIBLE);
        textLoading.setVisibility(View.VISIBLE);

        if (_reset){
            textLoading.setText("0%");
        }

    }

    /**
     * Clearing the animation stops the rotation, so a hidden spinner does not keep animating.
     */
    private void closeLoading(){
        imageLoading.setAnimation(null);
        imageLoading.setVisibility(View.GONE);
        textLoading.setVisibility(View.GONE);
    }

    /**
     * Works in two modes. With _return false it starts discovery: it uses the cached domain if
     * there is one, otherwise it reads the JSON at _url, puts its "data" value into tempDomains
     * and pings it; it returns null either way. With _return true, as called from
     * getRealDomainFromOss, it only returns "data". In both modes a "service" field is saved.
     */
    private String getRealDomain(String _url, boolean _return){
        try {

            String _domains = null;

            if (!_return){
                //判断是否有缓存主接口域名
                _domains = getLocalDomain();
                if (_domains != null && _domains.length() > 0){
                    Log.i("DOMAIN_LOG","获取到本地备份域名: " + _domains);
                    //存在，使用缓存主接口域名
                    tempDomains = new String[] {_domains};
                    // ping runs the rest of the chain synchronously, including the download and
                    // init, before this method returns.
                    ping(0);
                    return null;
                } else {
                    //没有，获取主接口域名
                    Log.i("DOMAIN_LOG", "没有缓存主接口域名");
                    Log.i("DOMAIN_LOG","访问打包域名：" + packageUrl);
                }
            }

            Request request = new Request.Builder().url(_url).build();
            Response response = httpClient.newCall(request).execute();
            String _body = response.body().string();

            JSONObject json = new JSONObject(_body);

            // getString throws if "data" is missing, and that sends the call into the catch block
            // like a network failure.
            _domains = json.getString("data");

            Log.i("DOMAIN_LOG",_body);

            if(json.has("service")){
                String _serviceUrl = json.getString("service");
                saveServiceUrl(_serviceUrl);
            }

            if (_return){
                return _domains;
            }

            tempDomains = new String[] {_domains};
            ping(0);
            return null;

        } catch (Exception e) {
            e.printStackTrace();

            Log.w("DOMAIN_LOG","打包域名无法访问");

            // Fallback only runs for a top-level call on packageUrl; a failing nested call just
            // returns null, which getRealDomainFromOss stores as "".
            if (!_return && _url.equals(packageUrl)){

                //判断是否有缓存主接口域名
                String _domains = getLocalDomain();
                if (_domains != null && _domains.length() > 0){

                    Log.i("DOMAIN_LOG","获取到本地备份域名: " + _domains);
                    tempDomains = _domains.split(",");

                    ping(0);
                } else {
                    //使用oss域名获取主接口域名
                    if (packageUrl2.length() > 0){
                        getRealDomainFromOss();
                    }
                }
            }

            // Independent of the branch above: with no list URL configured, a failed packaging URL
            // ends in the warning dialog.
            if (_url.equals(packageUrl)){
                if (packageUrl2.equals("")){
                    Log.w("DOMAIN_LOG","打包域名无法访问，并且没有配置oss域名");
                    showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！");
                }
            }

            return null;
        }
    }

    /**
     * Saves the encrypted entry that passed ping so the next launch can skip the lookup; apply
     * writes in the background.
     */
    private void saveLocalDomain(String _domains){
        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("domains", _domains);
        editor.apply();

    }

    private String getLocalDomain(){
        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Missing returns "", which callers treat as no cache by checking length.
        String savedString = sharedPreferences.getString("domains", "");
        Log.i("getLocalDomains",savedString);
        return savedString;
    }

    /**
     * Called before every retry so the restarted getRealDomain goes to the network instead of
     * reusing the cached entry.
     */
    private void deleteLocalDomain(){

        SharedPreferences sharedPreferences = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("domains");
        editor.apply();

    }

    private void saveServiceUrl(String _con){

        if (!serviceUrl.contains(_con)){
            serviceUrl.add(_con);
        }

    }

    /**
     * Returns an encrypted entry, not a decrypted one. No entries gives null, and one entry is
     * returned without a check. With several, the entry at _index is probed: 200 returns it,
     * another status returns the last entry, and an exception moves on to the next index. Example
     * with three entries: index 0 times out, index 1 answers 404, so the third entry is returned.
     */
    private String getValidServiceUrl(int _index){

        try {

            if (serviceUrl.size() == 0){
                return null;
            }

            if (serviceUrl.size() == 1){
                return serviceUrl.get(0);
            }

            // Stops the recursion: once _index passes the end, the last entry is returned without
            // a request.
            if (_index > serviceUrl.size() - 1){
                return serviceUrl.get(serviceUrl.size() - 1);
            }

            Request req = new Request.Builder().url(DES.decrypt(serviceUrl.get(_index))).build();
            Response resp = httpClient.newCall(req).execute();
            int code = resp.code();
            resp.close();
            if (code == 200){
                return serviceUrl.get(_index);
            } else {
                return serviceUrl.get(serviceUrl.size() - 1);
            }

        } catch (Exception e) {
            e.printStackTrace();

            _index = _index + 1;

            return getValidServiceUrl(_index);

        }

    }

    // 访问oss域名，获取真实域名
    private void getRealDomainFromOss(){

        try{

            Log.i("DOMAIN_LOG","访问oss域名：" + packageUrl2);

            // A random query parameter makes each fetch bypass caches.
            Request req = new Request.Builder().url(packageUrl2 + "?r=" + Math.random()).build();
            Response resp = httpClient.newCall(req).execute();
            String _con = resp.body().string();

            Log.i("DOMAIN_LOG", _con);

            // The body must look like a JSON array; anything else counts as a failed fetch and
            // goes to the shared retry.
            if (!isArrayString(_con)) {
                //不是数组
                Log.w("DOMAIN_LOG", "oss域名访问失败");
                //重试
                if (alreadyTry < retryTimes){
                    ++alreadyTry;
                    Log.w("DOMAIN_LOG", "重试第" + alreadyTry + "次");
                    deleteLocalDomain();
                    getRealDomain(packageUrl, false);
                } else {
                    showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！！");
                }

            }else {

                // Strips the brackets and all quotes, then splits on commas, so ["a","b"] becomes
                // the entries a and b.
                _con = _con.substring(1,_con.length() - 1);
                _con = _con.replaceAll("\"","");

                String[] packageUrls = _con.split(",");
                tempDomains = new String[packageUrls.length];

                for (int i=0; i<packageUrls.length; i++){

                    // Each entry decrypts to a packaging URL, which getRealDomain queries in
                    // return mode; any failure leaves "" in that slot so the indexes stay aligned.
                    String result = DES.decrypt(packageUrls[i]);

                    if (result != null){
                        String _line = getRealDomain(result, true);
                        tempDomains[i] = _line != null ? _line : "";
                    }else{
                        tempDomains[i] = "";
                    }

                }

                // Warns only when every slot is empty; otherwise ping walks the slots in order and
                // skips the empty ones.
                if (allJsonDisable()){
                    Log.w("DOMAIN_LOG", "所有打包域名无法访问");
                    showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！");
                }else {
                    //找出可以访问的接口域名
                    ping(0);
                }

            }

        }catch (Exception e){
            e.printStackTrace();
            Log.w("DOMAIN_LOG","oss域名无法访问");
            //重试
            if (alreadyTry < retryTimes){
                ++alreadyTry;
                Log.w("DOMAIN_LOG", "重试第" + alreadyTry + "次");
                deleteLocalDomain();
                getRealDomain(packageUrl, false);
            } else {
                showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！！");
            }
        }

    }

    /**
     * True only when every slot is the empty string; a zero-length array also gives true.
     */
    private boolean allJsonDisable(){

        boolean isDisable = true;

        for (int i=0; i<tempDomains.length; i++){

            if (!"".equals(tempDomains[i])){
                isDisable = false;
                break;
            }

        }

        return isDisable;

    }

    /**
     * Walks tempDomains recursively from index i. Each non-empty entry is decrypted and its
     * version endpoint requested; the first 200 caches the entry and continues to getJumpUrl.
     * Empty slots, decryption failures, other status codes and exceptions all move on to i + 1.
     */
    private void ping(int i){

        try{

            // Past the end: the list is refetched while alreadyPing is within needPingTimes and a
            // list URL exists. After that, alreadyPing is reset and discovery restarts from
            // packageUrl until alreadyTry reaches retryTimes, and then the warning is shown.
            if (i > tempDomains.length - 1){
                ++alreadyPing;
                if (alreadyPing <= needPingTimes && packageUrl2.length() > 0){
                    //再次寻访oss域名
                    getRealDomainFromOss();
                }else {
                    if (alreadyTry < retryTimes){
                        alreadyPing = 0;
                        ++alreadyTry;
                        Log.w("DOMAIN_LOG", "重试第" + alreadyTry + "次");
                        deleteLocalDomain();
                        getRealDomain(packageUrl, false);
                    }else {
                        Log.w("DOMAIN_LOG","所有接口域名无法访问");
                        showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！！！");
                    }
                }
                return;
            }

            String curUrl = tempDomains[i];
            if ("".equals(curUrl)){
                ++i;
                ping(i);
                return;
            }

            String result = DES.decrypt(curUrl);
            if (result == null){
                ++i;
                ping(i);
                return;
            }

            // domain is set before the request, so a later success overwrites it and the page
            // loads from the domain that answered.
            domain = result + domain_suffix;
            String apiUrl = result + "/api/api/version?rd=" + Math.random();
            Log.i("DOMAIN_LOG", "ping：" + apiUrl);

            Request req = new Request.Builder().url(apiUrl).build();
            Response resp = httpClient.newCall(req).execute();
            int code = resp.code();
            if(code == 200){
                Log.i("VERSION", resp.body().string());
                // The encrypted form is cached, matching what getLocalDomain hands back on the
                // next launch.
                saveLocalDomain(tempDomains[i]);
                getJumpUrl(result);
            }else {
                resp.close();
                Log.i("DOMAIN_LOG", "该接口域名无法访问：" + result);
                ++i;
                ping(i);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.i("DOMAIN_LOG", "该接口域名无法访问：" + DES.decrypt(tempDomains[i]));
            ++i;
            ping(i);
        }

    }

    /**
     * Reads the site configuration as a JSON array of objects; if any has ENGLISH_NAME
     * "android_self", pages stay inside the app with the toolbar. Any failure leaves urlJump
     * unchanged and still calls getGzFile, so the chain always reaches init.
     */
    private void getJumpUrl(String _apiDomain){

        try {

            Log.i("DOMAIN_LOG", "成功获取到可访问的接口域名：" + _apiDomain);

            String _jump = _apiDomain + "/api/web/GetAllBasicWebsiteConfiguration?rd=" + Math.random();

            Request req = new Request.Builder().url(_jump).build();
            Response resp = httpClient.newCall(req).execute();
            String _con = resp.body().string();

            JSONArray array = new JSONArray(_con);
            int len = array.length();
            for(int i=0; i < len; i++){
                JSONObject obj = array.getJSONObject(i);
                String _key = obj.getString("ENGLISH_NAME");
                if ("android_self".equals(_key)){
                    urlJump = false;
                    break;
                }
            }

            getGzFile(_apiDomain);

        } catch (Exception e) {
            e.printStackTrace();
            getGzFile(_apiDomain);
        }

    }

    /**
     * Downloads default.gz into memory, then inflates it and passes the text to init on the UI
     * thread. Any failure calls init(null), so the WebView is always built, with the progress
     * counter as the loader's only exit.
     */
    private void getGzFile(String _apiDomain){

        ByteArrayOutputStream baos = null;
        Inflater decompressor = null;
        Response resp = null;

        try {

            baos = new ByteArrayOutputStream(); // 存储下载的压缩字节

            Request req = new Request.Builder().url(_apiDomain + "/m/default.gz?v=" + Math.random()).build();
            resp = httpClient.newCall(req).execute();
            InputStream is = resp.body().byteStream();

            byte[] bytes = new byte[1024];
            int len = 0;
            while ((len = is.read(bytes)) > 0) {
                baos.write(bytes, 0, len);//输出
            }
            // 刷新此输出流并强制写出所有缓冲的输出字节
            baos.flush();

            // 解压字节
            byte[] compressedData = baos.toByteArray();
            // Inflater with default settings expects zlib-wrapped data; input it cannot parse
            // throws DataFormatException and ends in the catch block.
            decompressor = new Inflater(); //创建解压对象
            // 设置解压的数据
            decompressor.reset();
            decompressor.setInput(compressedData);
            baos = new ByteArrayOutputStream(compressedData.length); // 输出字节
            bytes = new byte[1024];
            while (!decompressor.finished()) {
                int count = decompressor.inflate(bytes);
                // No output while the Inflater wants more input means the data ended before the
                // stream did; throwing here keeps the loop from spinning forever.
                if (count == 0 && decompressor.needsInput()) {
                    throw new DataFormatException("压缩文件为空或不完整");
                }
                baos.write(bytes, 0, count);//输出
            }
            baos.flush(); // 刷新缓冲区

            //解压回来的字符串
            final String unzipStr = baos.toString();
            System.out.println("文件内容："+unzipStr);

            // 关闭流
            baos.close();
            decompressor.end(); // 关闭解压缩器

            runOnUiThread( new Runnable() {
                public void run() {
                    init(unzipStr);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread( new Runnable() {
                public void run() {
                    init(null);
                }
            });
        } finally {
            // Runs on every path so the HTTP response is always released.
            if (resp != null) {
                resp.close();
            }
            if (decompressor != null) {
                decompressor.end();
            }
        }

    }

    /**
     * Called from the background thread. getValidServiceUrl may make network requests, so it runs
     * before posting to the UI thread. The dialog cannot be cancelled: with a service link its one
     * button opens the decrypted link and finishes the activity, and without one it has no
     * buttons.
     */
    private void showWarnTips(String _content) {

        final String validServiceUrl = getValidServiceUrl(0);

        runOnUiThread( new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).
                        setTitle("温馨提示").
                        setMessage(_content).
                        setCancelable(false);

                if (validServiceUrl != null){
                    builder.setPositiveButton(Html.fromHtml("<u>联系客服</u>"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface _dialog, int _which) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DES.decrypt(validServiceUrl)));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(intent);
                            finish();

                        }
                    });
                }

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    /**
     * Needs at least two characters, starting with '[' and ending with ']'; "[]" passes, while an
     * object or HTML error page fails and triggers a retry in getRealDomainFromOss. Each
     * comma-separated element is then passed to isDataType.
     */
    public boolean isArrayString(String input) {
        if (input == null || input.length() < 2 || input.charAt(0) != '[' || input.charAt(input.length() - 1) != ']') {
            return false;
        }

        String arrayContent = input.substring(1, input.length() - 1);
        if (arrayContent.contains(",")) {
            String[] elements = arrayContent.split(",");
            for (String element : elements) {
                if (!isDataType(element.trim())) {
                    return false;
                }
            }
        } else {
            if (!isDataType(arrayContent.trim())) {
                return false;
            }
        }

        return true;
    }

    private boolean isDataType(String element) {
        try {
            String.valueOf(element);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * Back moves through WebView history first; with no history the task goes to the background
     * instead of finishing, so the loaded page is still there when the user returns. Back is
     * always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 监听到用户点击的是系统返回键
            if (webView != null && webView.canGoBack()) { // 判断是否可以回退到上一页面
                webView.goBack(); // 返回上一页面
                return true; // 表示已处理返回键事件
            } else{
                // 当网页没有上一页时
                moveTaskToBack(true); // 转移任务栈的顶层Activity到屏幕显示
            }

            return true;
        }
        // 对系统其他按键不进行拦截
        return super.onKeyDown(keyCode, event);
    }

    //开启相册相关代码 start
    public static final int CHOOSER_REQUEST = 51;
    /**
     * The pending file-chooser callback from onShowFileChooser; it is non-null only while the
     * picker is open and is cleared after it is answered.
     */
    private ValueCallback<Uri[]> uploadFiles = null;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case CHOOSER_REQUEST:
            {
                if (uploadFiles != null)
                {
                    // parseResult turns a cancelled or empty result into null, which still answers
                    // the callback so the page can open the chooser again.
                    uploadFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    uploadFiles = null;
                }
                break;
            }
        }
    }


    /**
     * Opens the gallery picker; setDataAndType limits the type to images, while the extra lists
     * both image and video MIME types for pickers that read it.
     */
    private void startAlbumActivity()
    {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
        startActivityForResult(i, CHOOSER_REQUEST);
    }
    //开启相册相关代码 end

    // 启动页倒计时
    private void countDown(int _second){
        // Runs for _second + 1 seconds with a tick every second; the label shows whole seconds
        // left by integer division of the remaining milliseconds. onFinish fades the launch screen
        // out and drops the timer reference.
        timer = new CountDownTimer((_second + 1) * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // 更新倒计时剩余时间的数字
                launchCloseButton.setText(millisUntilFinished / 1000 + "秒 ｜ 关闭");
            }

            public void onFinish() {
                // 倒计时结束后的处理
                showLaunchScreen(false);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }.start();

    }

}
