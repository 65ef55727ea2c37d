/*
 * Hosts a PhoneGap web app in a WebView and stacks native views above it: a hidden disclaimer
 * WebView, a black scrollable panel of thirteen ECG image slots, and a dimmed busy overlay with a
 * slow-connection message. onCreate runs initApp first, which creates the handler, storage, system
 * helper, orientation listener and JavaScript bridge. It then runs buildContentView and loadApp,
 * which rely on that state (_isAcousticApp, the stored culture, _js). When online, loadApp loads
 * the remote page and starts a background thread that downloads and unpacks an offline zip into
 * the cache; when offline it loads that cached copy instead. Lifecycle callbacks start and stop
 * listeners and keep _isActivityShown current, which decides whether a push message goes to the
 * page or to the notification bar.
 */
package com.welremex.Smartheart;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.phonegap.DroidGap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class SmartheartActivity extends DroidGap {

    public static final int ECG_NOTIFICATION = 0x55;

    public static final String GCM_MESSAGE = "GcmMessage";

    //use this incase the device is connected to the closed demo environment
    public static final String HS_CLOSED_DEMO_BASE_URL = "http://10.0.0.100/SmartheartAndroid/";

    /**
     * Base URL for both the page load and the version check, chosen whenever
     * Utils.isClosedDemoEnvironment returns false.
     */
    public static final String HS_WEB_APP_BASE_URL = "https://ecg-service.example/MobileAndroid/";

    public static final boolean IS_DEBUG = false;

    //for ActivityForResult
    public static final int PICK_CONTACT = 0x0003a;

    /**
     * Static; assigned in onCreate from _isAcousticApp and then used as the tag for every log call
     * and as the title of error dialogs.
     */
    public static String LOG_TAG;

    /**
     * Created in initApp during onCreate, so it posts to the UI thread; delayed busy tasks, GCM
     * retries and showSlowInternetMessage use it so view changes run on the thread that owns the
     * views.
     */
    private Handler _handler;

    /**
     * Exposed to page script as "SHNative" and also used to call page functions; it is null until
     * initApp runs, which is why the orientation listener and onNewIntent test it.
     */
    private JSInterface _js;

    //screen orientation detector
    private OrientationEventListener _orientListener;

    /**
     * Key-value store read for "AppCulture" and "offlineVersion" and written with
     * "registrationId"; created in initApp before anything reads it.
     */
    private StorageHelper _storage;

    /**
     * Built in initApp; starts and stops signal, Wi-Fi and location listening in the lifecycle
     * callbacks and answers isOnline for loadApp and displayError.
     */
    private SysServicesHelper _sysHelper;

    //current mode = h/v (horizontal/vertical)
    private String _currentOrientation = "'v'";

    /**
     * Full-screen overlay added last in buildContentView so it sits on top; being clickable, it
     * absorbs touches while visible.
     */
    private LinearLayout _llBusy = null;

    /**
     * Lives inside the busy overlay, so it is only seen while _llBusy is visible; its text is
     * replaced by showBusy or showSlowInternetMessage.
     */
    private TextView _tvSlowConnectionMsg = null;

    /**
     * Black, clickable panel that holds a ScrollView with thirteen ECG image slots; invisible
     * until shown through getHorizontalZoomedEcgLeadsLayout.
     */
    private LinearLayout _llHorizontalZoomedEcgLeadsLayout = null;

    private ImageView _imgBusy = null;

    /**
     * The RelativeLayout that buildContentView sets as the content view; it holds the web content
     * and every native overlay.
     */
    public View RootView;

    /**
     * Set true in onStart and onResume and false in onPause and onDestroy; onMessage reads it to
     * pick in-page delivery or a system notification.
     */
    private boolean _isActivityShown = false;

    /**
     * Shows terms-of-use HTML above the page and tells the page when the user has scrolled close
     * to the end.
     */
    private WebView _disclaimerWebView = null;

    /**
     * Read from the application in initApp; it picks the log tag, the splash prefix, the appCode
     * query value and whether the bridge is unmuted on destroy.
     */
    private boolean _isAcousticApp = false;

    /**
     * The order matters: init creates appView, initApp must run before buildContentView and
     * LOG_TAG because both use its state, and the splash property must be set before loadApp
     * starts loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates appView; the settings calls that follow need it to exist.
        super.init();
        appView.setVerticalScrollBarEnabled(false);
        appView.setHorizontalScrollBarEnabled(false);
        appView.getSettings().setSavePassword(false);
        // Locks the activity to portrait; landscape is reported to the page through the
        // orientation listener rather than by rotating the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the screen on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            supportKitKatAndUp();
        }

        initApp();

        buildContentView();

        LOG_TAG = _isAcousticApp ? "My ECG" : "Smartheart";

        setIntegerProperty("loadUrlTimeoutValue", 60000);

        // initApp stores a culture if none exists, so on that path the value is present here.
        String cult = _storage.getValue("AppCulture").toLowerCase();

        // Only German, Portuguese and Chinese collapse to two letters. Any other culture keeps its
        // full form, so "de-AT" becomes "de", while "en-US" becomes "en-us".
        if (cult.startsWith("de"))
            cult = "de";
        else if (cult.startsWith("pt"))
            cult = "pt";
        else if (cult.startsWith("zh"))
            cult = "zh";

        String strSplashFileName = _isAcousticApp ? "acoustic_splash_" : "splash_";

        // Hyphens become underscores so the name is a valid resource name, for example
        // "splash_en_us"; getIdentifier returns 0 when no such drawable exists.
        int splashResId = getApplicationContext().getResources().getIdentifier(strSplashFileName + cult.replace("-", "_"), "drawable", getApplicationContext().getPackageName());

        // fall back to the default splash screen
        if (splashResId == 0) {
            if (_isAcousticApp) {
                splashResId = R.drawable.acoustic_splash;
            }
            else {
                splashResId = R.drawable.splash;
            }
        }

        // Must be set before loadApp, because the splash is shown while the first URL loads.
        super.setIntegerProperty("splashscreen", splashResId);

        loadApp();

        // Resets the page text size after loading starts so page text is not scaled by the
        // WebView's text size setting.
        appView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
    }

    /**
     * Support for android versions 4.4 and up.
     * Handles the PhoneGap prompt based bridge calls in a custom WebChromeClient.
     */
    private void supportKitKatAndUp() {
        // Prompt calls are the bridge channel: the default value chooses the operation, the
        // message carries its data, and result.confirm sends the answer back to script.
        appView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

                // all requests are accepted
                boolean reqOk = true;

                // Calling a plugin
                if (reqOk && (defaultValue != null) && (defaultValue.length() > 3) && (defaultValue.substring(0, 4).equals("gap:"))) {
                    try {
                        // substring(4) strips the "gap:" prefix, leaving a JSON array of service,
                        // action, callback id and async flag; the plugin arguments travel in
                        // message.
                        JSONArray array = new JSONArray(defaultValue.substring(4));
                        String service = array.getString(0);
                        String action = array.getString(1);
                        String callbackId = array.getString(2);
                        boolean async = array.getBoolean(3);
                        // The plugin manager's return string becomes the value the script's prompt
                        // call receives.
                        String r = SmartheartActivity.this.pluginManager.exec(service, action, callbackId, message, async);
                        result.confirm(r);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Polling for JavaScript messages
                else if (reqOk && (defaultValue != null) && (defaultValue.equals("gap_poll:"))) {
                    // Hands pending JavaScript from the callback server back to the page, which
                    // polls with this prompt.
                    String r = SmartheartActivity.this.callbackServer.getJavascript();
                    result.confirm(r);
                }
                // Calling into CallbackServer
                else if (reqOk && (defaultValue != null) && (defaultValue.equals("gap_callbackServer:"))) {
                    // Stays empty for "restartServer" and for any unrecognised message, so the
                    // page still gets a confirmed answer.
                    String r = "";
                    if (message.equals("usePolling")) {
                        r = "" + SmartheartActivity.this.callbackServer.usePolling();
                    } else if (message.equals("restartServer")) {
                        SmartheartActivity.this.callbackServer.restartServer();
                    } else if (message.equals("getPort")) {
                        r = Integer.toString(SmartheartActivity.this.callbackServer.getPort());
                    } else if (message.equals("getToken")) {
                        r = SmartheartActivity.this.callbackServer.getToken();
                    }
                    result.confirm(r);
                }
                // PhoneGap init
                else if (reqOk && (defaultValue != null) && (defaultValue.equals("gap_init:"))) {
                    // The page reports it has started; making appView visible here reveals the
                    // page once PhoneGap is ready.
                    appView.setVisibility(View.VISIBLE);
                    result.confirm("OK");
                }
                // Returning true marks every prompt as handled, so the WebView never shows its own
                // prompt dialog, even for values that match no branch.
                return true;
            }
        });
    }

    /**
     * Create our own content view.
     */
    private void buildContentView() {
        int layoutID = R.layout.blank;

        RelativeLayout layout = new RelativeLayout(this);

        // Setting a blank layout first replaces the current content, which detaches the web view's
        // parent container so it can be added to the new RelativeLayout below.
        setContentView(layoutID);

        // Children of a RelativeLayout are drawn in the order they are added: web content first,
        // then disclaimer, ECG panel and busy overlay, so later views cover earlier ones.
        layout.addView((View) appView.getParent());

        _disclaimerWebView = new WebView(getApplicationContext()) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Content height is in CSS pixels, so it is multiplied by the scale to get drawn
                // pixels; with content 2000 and scale 1.5 the page is 3000 px tall, and an 800 px
                // view reaches the 100 px band once scrollY is 2100.
                final int height = (int) Math.floor(_disclaimerWebView.getContentHeight() * _disclaimerWebView.getScale());
                final int webViewHeight = _disclaimerWebView.getMeasuredHeight();
                final int offset = 100;

                if ((_disclaimerWebView.getScrollY() + webViewHeight) >= (height - offset)) {
                    // Fires on every scroll event inside the bottom band, not once, so the page
                    // function may be called many times.
                    _js.invokeJS("enableAgreeButton", new String[0]);
                }

                super.onScrollChanged(l, t, oldl, oldt);
            }
        };
        RelativeLayout.LayoutParams disclaimerWebViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        final int statusBarHeight = Utils.getStatusBarHeight(this);
        final int marginFromTop = Utils.dpToPixels(this, 50);
        final int marginFromBottom = Utils.dpToPixels(this, 50);
        // Leaves 50 dp plus the status bar height at the top and 50 dp at the bottom, so page
        // content stays visible above and below the disclaimer.
        disclaimerWebViewParams.setMargins(0, marginFromTop + statusBarHeight, 0, marginFromBottom);
        _disclaimerWebView.setLayoutParams(disclaimerWebViewParams);
        _disclaimerWebView.setClickable(true);
        _disclaimerWebView.setBackgroundColor(Color.TRANSPARENT);
        _disclaimerWebView.setVisibility(View.INVISIBLE);
        layout.addView(_disclaimerWebView);

        _llHorizontalZoomedEcgLeadsLayout = new LinearLayout(getApplicationContext());
        _llHorizontalZoomedEcgLeadsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _llHorizontalZoomedEcgLeadsLayout.setClickable(true);
        _llHorizontalZoomedEcgLeadsLayout.setBackgroundColor(Color.BLACK);
        _llHorizontalZoomedEcgLeadsLayout.setVisibility(View.INVISIBLE);
        layout.addView(_llHorizontalZoomedEcgLeadsLayout);

        ScrollView sv = new ScrollView(getApplicationContext());
        sv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        sv.setClickable(true);
        sv.setHorizontalScrollBarEnabled(false);
        sv.setVerticalScrollBarEnabled(false);
        // The ScrollView lets the thirteen tall images inside the panel be scrolled vertically.
        _llHorizontalZoomedEcgLeadsLayout.addView(sv);

        LinearLayout llMain = new LinearLayout(getApplicationContext());
        llMain.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setClickable(true);
        sv.addView(llMain);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int screenWidth = displaymetrics.widthPixels;

        // height of a single lead image relative to the screen width
        final double ecgLeadsRate = 1.686868686868687;

        // height of the rhythm strip image relative to the screen width
        final double ecgRhythmRate = 4.11377245508982;

        // With a 720 px wide screen, each lead slot is 1214 px tall and the rhythm slot is 2961 px
        // tall; the casts drop the fractions.
        final int maximumHeight = (int) (screenWidth * ecgLeadsRate);
        final int maximumRhythmHeight = (int) (screenWidth * ecgRhythmRate);

        // Slots 0 to 11 use the lead height and slot 12 uses the rhythm height; they are created
        // without images.
        for (int i = 0; i < 13; i++) {
            ImageView imgView = new ImageView(getApplicationContext());
            imgView.setAdjustViewBounds(true);
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            imgView.setClickable(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth,
                    i == 12 ? maximumRhythmHeight : maximumHeight);

            params.topMargin = 5;

            // the first image starts below the status bar
            if (i == 0) {
                // Replaces the 5 px gap so the first image starts below the status bar.
                params.topMargin = Utils.getStatusBarHeight(this);
            } else if (i == 12) {
                // The last slot gets a bottom margin so the end of the scroll does not stop right
                // at the image edge.
                params.bottomMargin = 10;
            }

            imgView.setLayoutParams(params);
            llMain.addView(imgView);
        }

        _llBusy = new LinearLayout(getApplicationContext());
        // Alpha 128 dims the content by about half; showBusy switches between this and a fully
        // transparent background.
        _llBusy.setBackgroundColor(Color.argb(128, 0, 0, 0));
        _llBusy.setOrientation(LinearLayout.VERTICAL);
        _llBusy.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _llBusy.setGravity(Gravity.CENTER);
        _llBusy.setClickable(true);
        _llBusy.setVisibility(View.INVISIBLE);

        RelativeLayout rl = new RelativeLayout(getApplicationContext());
        rl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 17));
        _llBusy.addView(rl);

        _tvSlowConnectionMsg = new TextView(getApplicationContext());
        _tvSlowConnectionMsg.setBackgroundDrawable(getResources().getDrawable(R.drawable.slow_connection_text_shape));
        _tvSlowConnectionMsg.setText("Slow Internet Connection detected\nProcess might take longer than usual");
        _tvSlowConnectionMsg.setGravity(Gravity.CENTER);
        android.widget.RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int marginLeft = 50;
        final int marginRight = 50;
        // The message sits 20% of the screen height above the bottom, for example 256 px on a 1280
        // px tall screen.
        final int marginBottom = (int) (metrics.heightPixels * .2d);
        relLayoutParams.setMargins(marginLeft, 0, marginRight, marginBottom);
        _tvSlowConnectionMsg.setLayoutParams(relLayoutParams);
        _tvSlowConnectionMsg.setVisibility(View.GONE);
        rl.addView(_tvSlowConnectionMsg);

        _imgBusy = new ImageView(getApplicationContext());
        _imgBusy.setImageResource(R.drawable.busy);
        android.widget.RelativeLayout.LayoutParams relImgBusyLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relImgBusyLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        _imgBusy.setLayoutParams(relImgBusyLayoutParams);
        rl.addView(_imgBusy);

        // Added last so the busy overlay covers every other view, including the disclaimer and the
        // ECG panel.
        layout.addView(_llBusy);

        setContentView(layout);

        RootView = layout;
    }

    /**
     * Load HeartSmart app.
     */
    private void loadApp() {
        // Online loads the remote page; offline falls back to the last unpacked offline copy.
        if (_sysHelper.isOnline()) {
            // The busy overlay appears 2 s after loadApp and the slow-connection message 15 s
            // after that, about 17 s in total; neither wait depends on load progress.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBusy(true);

                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String msg = "";
                            String appLang = _storage.getValue("AppCulture");

                            // Matching uses the language plus hyphen, so a stored culture without
                            // a region part falls through to English.
                            if (appLang.startsWith("he-")) {
                                msg = "חיבור האינטרנט איטי\nיתכן והתהליך יארך יותר מהרגיל";
                            } else if (appLang.startsWith("de-")) {
                                msg = "Langsame Internetverbindung entdeckt.\nDatenverarbeitung kann länger als sonst benötigen.";
                            } else if (appLang.startsWith("ja-")) {
                                msg = "インターネット接続が遅いことが検知されました。\n通常より処理に時間がかかる可能性があります。";
                            } else if (appLang.startsWith("zh-")) {
                                msg = "检测到网络连接缓慢\n处理可能耗时更长";
                            } else {
                                msg = "Slow Internet connection detected\nProcess may take longer than usual";
                            }

                            showSlowInternetMessage(true, msg);
                        }
                    }, 15000);
                }
            }, 2000);

            // The millisecond timestamp makes every request URL unique, so no cached copy of the
            // page is used.
            Date dt = new Date();
            Calendar calUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            String tok = "";
            // Calendar.DATE is 1 to 31, so this part is always 102 to 132; the zero-based MONTH
            // gives 57 to 68. Every part therefore has a fixed width, and the joined token can be
            // split without separators.
            tok += Integer.toString(calUtc.get(Calendar.DATE) + 101);
            tok += Integer.toString(calUtc.get(Calendar.MONTH) + 57);
            tok += Integer.toString(calUtc.get(Calendar.YEAR) + 35);
            int appVer = 0;
            String appVerStr = "";

            // If the package lookup fails, appVerStr stays empty and the query still carries an
            // empty appVer.
            try {
                appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                appVerStr = Integer.toString(appVer);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (!Utils.isClosedDemoEnvironment(this)) {
                // The remote load allows 300000 ms instead of the 60000 ms set in onCreate; the
                // closed demo branch keeps the shorter timeout.
                super.setIntegerProperty("loadUrlTimeoutValue", 300000);
                super.loadUrl(HS_WEB_APP_BASE_URL + "?nocache=" + dt.getTime() + "&token=" + tok + "&appVer=" + appVerStr + "&appCode=" + (_isAcousticApp ? "1" : "0"), 1000);
            } else
                super.loadUrl(HS_CLOSED_DEMO_BASE_URL + "?nocache=" + dt.getTime() + "&token=" + tok + "&appVer=" + appVerStr + "&appCode=" + (_isAcousticApp ? "1" : "0"), 1000);

            // Runs on its own thread, at the same time as the page load.
            checkAppVersion();
        } else {
            // The same cache path that checkAppVersion fills, so only a device that has finished
            // one update has an offline copy.
            String offlineFile = getApplicationContext().getCacheDir() + "/offline/index.htm";

            File file = new File(offlineFile);

            // Without an offline copy, displayError shows a localised connection error and asks to
            // exit.
            if (file.exists())
                super.loadUrl("file://" + offlineFile);
            else
                displayError("", "", "", true);
        }
    }

    /**
     * Runs on a new thread and retries only while the version request returns null, up to three
     * attempts; it stops after an update, after a "no update" answer, or after any failure.
     */
    private void checkAppVersion() {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int tries = 0;

                    do {
                        tries++;
                        Log.e(LOG_TAG, "VERSION UPDATE STARTED (" + tries + ")");
                        String extractedDirPath = getApplicationContext().getCacheDir().getPath() + "/extracted/";
                        File extractedDir = new File(extractedDirPath);

                        // Uses mkdir rather than mkdirs, so this relies on the cache directory
                        // already existing.
                        if (!extractedDir.exists()) {
                            if (!extractedDir.mkdir()) {
                                Log.e(LOG_TAG, "FAILED TO CREATE EXTRACTED DIRECTORY");
                                return;
                            }
                        } else {
                            Log.e(LOG_TAG, "CLEARING EXTRACTED DIRECTORY");
                            // Emptied so files from an earlier, half-finished download are not
                            // moved into the offline folder.
                            clearDirectory(extractedDir); //remove all previous versions
                        }

                        String currentVersion = _storage.getValue("offlineVersion");

                        // With no stored version the server is asked with "none", so the first
                        // check on a device always sends a value.
                        if (currentVersion == null)
                            currentVersion = "none";

                        Log.e(LOG_TAG, "CHECK IF UPDATED NEEDED (CURRENT VERSION: " + currentVersion + ")");

                        String baseUrl;

                        if (!Utils.isClosedDemoEnvironment(SmartheartActivity.this))
                            baseUrl = HS_WEB_APP_BASE_URL;
                        else
                            baseUrl = HS_CLOSED_DEMO_BASE_URL;

                        // An empty reply means no update is needed; any other reply is used as the
                        // URL of the zip to download.
                        String resultUrl = Utils.downloadString(baseUrl + "VersionChecker.ashx?ver=" + currentVersion);

                        if (resultUrl != null) {
                            if (resultUrl.equalsIgnoreCase("")) {
                                Log.e(LOG_TAG, "VERSION UPDATE NOT NEEDED");
                                return;
                            }

                            Log.e(LOG_TAG, "VERSION UPDATE NEEDED. START DOWNLOADING");

                            URL url = new URL(resultUrl);
                            URLConnection cn = url.openConnection();
                            cn.connect();
                            // The archive is read through url.openStream; the connection opened
                            // just above is not the one read from.
                            InputStream stream = new BufferedInputStream(url.openStream());

                            ZipInputStream zin = new ZipInputStream(stream);

                            Log.e(LOG_TAG, "START EXTRACTING");

                            ZipEntry ze;

                            while ((ze = zin.getNextEntry()) != null) {
                                Log.e(LOG_TAG, "EXTRACTING " + ze.getName());

                                // skip entries that would be written outside the extraction directory
                                File outFile = new File(extractedDirPath + ze.getName());
                                if (!outFile.getCanonicalPath().startsWith(extractedDir.getCanonicalPath() + File.separator)) {
                                    zin.closeEntry();
                                    continue;
                                }

                                String[] dirs = null;

                                // Entry names use "/"; for "css/img/a.png" the parent path
                                // "css/img" is created under the extraction folder before the file
                                // is written.
                                if (ze.getName().indexOf("/") > -1)
                                    dirs = ze.getName().split("/");

                                if (dirs != null)
                                    _dirChecker(ze.getName().substring(0, ze.getName().lastIndexOf("/")), extractedDirPath);

                                // Directory entries only need the folders made above, so nothing
                                // is written for them.
                                if (ze.isDirectory()) {
                                    zin.closeEntry();
                                    continue;
                                }

                                FileOutputStream fout = new FileOutputStream(extractedDirPath + ze.getName());
                                // The whole entry is collected in memory, one byte at a time,
                                // before it is written; this is why OutOfMemoryError is caught
                                // below.
                                ArrayList<Byte> bytes = new ArrayList<Byte>();

                                int c;
                                while ((c = zin.read()) != -1)
                                    bytes.add((byte) c);

                                fout.write(Utils.toByteArray(bytes));
                                zin.closeEntry();
                                fout.close();

                                Log.e(LOG_TAG, "FINISHED EXTRACTING " + ze.getName());
                            }

                            zin.close();

                            File offlineDirFile = new File(getApplicationContext().getCacheDir().getPath() + "/offline/");

                            if (!offlineDirFile.exists())
                                offlineDirFile.mkdir();
                            else {
                                Log.e(LOG_TAG, "CLEARING OLD OFFLINE FILES");
                                // The offline folder is emptied before the move so renamed files
                                // do not clash with an older copy.
                                clearDirectory(offlineDirFile); //remove all previous versions
                            }

                            // Moves only the top-level items of the extraction folder; subfolders
                            // move whole. If a rename fails, the thread returns and the stored
                            // version is not updated.
                            for (File f : extractedDir.listFiles()) {
                                boolean success = f.renameTo(new File(offlineDirFile, f.getName()));

                                if (!success) {
                                    Log.e(LOG_TAG, "FAILED MOVING FILES FROM EXTRACTED FOLDER!");
                                    return;
                                }
                            }

                            // The version is the last path segment without ".zip", so a URL ending
                            // in "/42.zip" gives "42".
                            String ver = resultUrl.substring(resultUrl.lastIndexOf("/") + 1, resultUrl.lastIndexOf(".zip"));
                            // The next check sends this value, so the server only offers a newer
                            // zip.
                            _storage.storeValue("offlineVersion", ver);

                            Log.e(LOG_TAG, "VERSION UPDATED (" + ver + ")");
                            return;
                        }

                        // Reached only when downloadString returned null; the loop then tries
                        // again.
                        Log.e(LOG_TAG, "ERROR CHECKING VERSION...");
                    } while (tries < 3);
                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "VERSION UPDATE FAILED. ABORTED!");
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "VERSION UPDATE FAILED. ABORTED!");
                    e.printStackTrace();
                } catch (OutOfMemoryError err) {
                    Log.e(LOG_TAG, "VERSION UPDATE FAILED. ABORTED!");
                    err.printStackTrace();
                } catch (Exception exception) {
                    Log.e(LOG_TAG, "VERSION UPDATE FAILED. ABORTED!");
                    exception.printStackTrace();
                }
            }
        });

        t.start();
    }

    /**
     * Deletes contents depth first so each subfolder is empty before it is deleted; the folder
     * passed in is kept.
     */
    private void clearDirectory(File dir) {
        String[] children = dir.list();

        for (int i = 0; i < children.length; i++) {
            Log.e(LOG_TAG, "DELETING " + children[i]);
            File file = new File(dir, children[i]);

            if (file.isDirectory()) {
                clearDirectory(file);
                file.delete();
            } else
                file.delete();
        }
    }

    /**
     * mkdirs creates every missing level of the path, and an existing directory is left alone.
     */
    private void _dirChecker(String dir, String path) {
        File f = new File(path + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Init app.
     */
    private void initApp() {
        // Created during onCreate, so the handler is bound to the main thread's looper.
        _handler = new Handler();
        _storage = new StorageHelper(this);

        String lang = _storage.getValue("AppCulture");

        if (lang == null) {
            // set default language to current device language

            lang = Locale.getDefault().toString().replace('_', '-');

            if (lang.toLowerCase().startsWith("iw-")) {
                lang = lang.replace("iw-", "he-");
            }

            // Any culture beginning "zh-ch", in any case, is stored as "zh-CH".
            if (lang.toLowerCase().startsWith("zh-ch")) {
                lang = "zh-CH";
            }

            _storage.storeValue("AppCulture", lang);
        }

        _sysHelper = new SysServicesHelper(this, _storage);
        _sysHelper.cancelScreenSaver();

        /**
         * detect if the orientation as changed to horizontal or vertical.
         */
        _orientListener = new OrientationEventListener(getApplicationContext()) {
            @SuppressWarnings("deprecation")
            @Override
            public void onOrientationChanged(int orientation) {
                // The listener reports ORIENTATION_UNKNOWN when the device lies flat; the last
                // orientation is kept.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                    return;

                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);

                //this is for models where default orientation is landscape and not portrait
                boolean defaultIsPortrait = getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT;
                String tmpOrientation = _currentOrientation;
                String angle = "null";

                // Only the bands within 10 degrees of 0, 90, 180 and 270 change the value; angles
                // in between keep the previous one. For example, on a portrait-default phone 85
                // gives 'h' and 45 leaves it unchanged.
                if (orientation >= 350 || (orientation >= 0 && orientation <= 10) || (orientation >= 170 && orientation <= 190)) {
                    tmpOrientation = defaultIsPortrait ? "'v'" : "'h'";
                } else if ((orientation >= 80 && orientation <= 100) || (orientation >= 260 && orientation <= 280)) {
                    tmpOrientation = defaultIsPortrait ? "'h'" : "'v'";
                }

                // The angle is sent only for landscape; otherwise the string "null" reaches the
                // page as a JavaScript null.
                if (tmpOrientation.contains("h")) {
                    if (orientation >= 80 && orientation <= 100) {
                        angle = "90";
                    } else if (orientation >= 260 && orientation <= 280) {
                        angle = "270";
                    }
                }

                // The page is told only when the value changes, not on every sensor reading.
                if (!tmpOrientation.equalsIgnoreCase(_currentOrientation) && _js != null) {
                    _currentOrientation = tmpOrientation;
                    _js.invokeJS("onOrientationChanged", new String[]{_currentOrientation, angle}, true);
                }
            }
        };

        _orientListener.enable();

        // Registered before loadApp loads any page, so page script can find SHNative from the
        // start.
        _js = new JSInterface(this, appView, _handler);
        appView.addJavascriptInterface(_js, "SHNative");

        _isAcousticApp = ((SmartheartApp) getApplication()).isAcousticApp();

        // The closed demo environment skips push registration and flags the application instead.
        if (!Utils.isClosedDemoEnvironment(this)) {
            registerGcm(0);
        } else {
            ((SmartheartApp) getApplication()).isClosedDemoEnvironment = true;
        }
    }

    /**
     * Request GCM registration.
     */
    private void registerGcm(final int tries) {
        // tries starts at 0 and each failure retries after 500 ms until tries reaches 5, so there
        // are at most six attempts.
        Log.i(LOG_TAG, "REGISTERING WITH GCM."
                + (tries > 0 ? " RETRY NO. " + tries : ""));

        GcmManager.register(getApplicationContext(), new GcmManager.GcmManagerListener() {
            @Override
            public void onUnregistered() {
            }

            @Override
            public void onRegistrationError(final String err) {
                if (tries < 5) {
                    Log.e(LOG_TAG, "GCM ERROR - " + err + ". (ATTEMPT NO. "
                            + tries + ")");

                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerGcm(tries + 1);
                        }
                    }, 500);
                } else {
                    Log.e(LOG_TAG, "GCM ERROR - " + err);
                }
            }

            @Override
            public void onRegistered(String registrationId) {
                Log.i(LOG_TAG, "REGISTERED TO GCM!");
                // Kept in storage so it can be read back from there.
                _storage.storeValue("registrationId", registrationId);
            }

            @Override
            public void onMessage(String msg, String inAppMsg) {
                // Both texts arrive URL-encoded and are decoded before they are used.
                String decodedMsg = URLDecoder.decode(msg);
                String decodedInAppMsg = URLDecoder.decode(inAppMsg);

                if (_isActivityShown) {
                    // escape the message so it stays inside the quoted JS string
                    String escapedInAppMsg = decodedInAppMsg.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // The escaped text is wrapped in single quotes so the page receives it as a
                    // string literal.
                    _js.invokeJS("onGcmNotification", new String[]{"'" + escapedInAppMsg + "'"});
                } else {
                    // When the activity is not showing, the plain message goes to the system
                    // notification bar instead.
                    SysServicesHelper.showNotification(getApplicationContext(), decodedMsg);
                }
            }
        });
    }

    /**
     * Compares the current rotation with the current configuration to find the device's natural
     * orientation. Rotation 0 or 180 with a landscape configuration means the natural orientation
     * is landscape, as on many tablets.
     */
    public int getDeviceDefaultOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Keeps the new intent, shows the ECG screen if a push message is pending
     * and passes the intent on to PhoneGap.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls return it rather than the one that first
        // started the activity.
        setIntent(intent);

        // a push message is pending
        if (_js != null && _js.getLastC2dmMessage() != null)
            _js.invokeJS("showViewEcgScreenDueToNotification", new String[0]);

        try {
            super.onNewIntent(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Show/hide busy.
     *
     * @param shouldShow
     */
    protected void showBusy(boolean shouldShow) {
        // Shows or hides the default dimmed overlay with no message.
        this.showBusy(shouldShow, false, null);
    }

    /**
     * Show/hide busy.
     *
     * @param shouldShow
     * @param transparent
     * @param messageToShow
     */
    protected void showBusy(boolean shouldShow, boolean transparent, String messageToShow) {
        if (shouldShow) {
            _imgBusy.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.spin));

            if (transparent) {
                // A transparent overlay still blocks touches, because _llBusy is clickable.
                _llBusy.setBackgroundColor(Color.argb(0, 0, 0, 0));
            } else {
                _llBusy.setBackgroundColor(Color.argb(128, 0, 0, 0));
            }

            if (messageToShow == null) {
                _tvSlowConnectionMsg.setVisibility(View.GONE);
            } else {
                _tvSlowConnectionMsg.setText(messageToShow);
                _tvSlowConnectionMsg.setVisibility(View.VISIBLE);
            }

            _llBusy.setVisibility(View.VISIBLE);
        } else {
            // Clearing the animation stops the spinner while the overlay is hidden.
            _imgBusy.clearAnimation();
            _llBusy.setVisibility(View.INVISIBLE);
            _tvSlowConnectionMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Display native contact picker.
     */
    protected void showContacts() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);

        // The result comes back through onActivityResult and is passed on to the bridge.
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded to the bridge, which also gets the request code PICK_CONTACT.
        _js.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        // Shuts down the bridge's connection only if one is open.
        if (_js.isConnected()) {
            _js.shutdownSmartheart();
        }

        _sysHelper.stopSignalListening();
        _sysHelper.stopWiFiListening();
        _sysHelper.stopLocationListening();
        _orientListener.disable();
        _isActivityShown = false;

        if (_isAcousticApp) {
            // In the acoustic variant the bridge is unmuted before the activity goes away.
            _js.mute(false);
        }

        // Exceptions from PhoneGap teardown are swallowed so destroy always finishes.
        try {
            super.onDestroy();
        } catch (Exception ex) {
            // ignored
        }
    }

    @Override
    protected void onPause() {
        // Listeners stop while the activity is hidden and are restarted in onResume.
        _sysHelper.stopSignalListening();
        _sysHelper.stopWiFiListening();
        _sysHelper.stopLocationListening();
        _orientListener.disable();
        _isActivityShown = false;
        // Closes the page menu so it is not left open when the activity returns.
        _js.hideMenu();

        try {
            super.onPause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // All start calls share one try, so if one throws, the remaining calls and super.onResume
        // are skipped.
        try {
            _sysHelper.startSignalListening();
            _sysHelper.startWiFiListening();
            _sysHelper.startLocationListening();
            _orientListener.enable();
            _isActivityShown = true;
            super.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        _isActivityShown = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Show an error message window with a message.
     *
     * @param title
     * @param message
     * @param positiveString
     * @param needToExit
     */
    @Override
    public void displayError(final String title, final String message, final String positiveString, final boolean needToExit) {
        // The parameters are ignored: the text comes from the stored culture and a connection
        // hint, and needToExit is always true.
        try {
            String conType = null;

            // The connection type is looked up only when online; with no type, the message gets no
            // extra hint.
            if (_sysHelper.isOnline())
                conType = Utils.getInternetConnectionType(getApplicationContext());

            Log.i(LOG_TAG, "INITIAL CONNECTION ERROR. CONNECTION TYPE: " + (conType == null ? "NONE" : conType));

            String appLang = _storage.getValue("AppCulture");

            if (appLang.startsWith("he-")) {
                String msg = "ארעה שגיאת תקשורת. אנא וודאו שהמכשיר מחובר לאינטרנט ונסו שנית.";

                // On Wi-Fi the hint suggests mobile data; on any other connection it suggests
                // Wi-Fi.
                if (conType != null) {
                    if (conType.equalsIgnoreCase("wifi"))
                        msg += "\nכבו את ה Wi-Fi ונסו להתחבר באמצעות גלישה סלולרית";
                    else
                        msg += "\nנסו להתחבר באמצעות ה Wi-Fi";
                }

                super.displayError(LOG_TAG, msg, "אישור", true);
            } else if (appLang.startsWith("de-")) {
                String msg = "Ein Kommunikationsfehler ist aufgetreten. Bitte stellen Sie sicher, dass Sie mit dem Internet verbunden sind und versuchen Sie es erneut.";

                if (conType != null) {
                    if (conType.equalsIgnoreCase("wifi"))
                        msg += "\nSchalten Sie Ihre WLAN Verbindung aus und verwenden Sie nur die mobile Datenverbindung.";
                    else
                        msg += "\nVersuchen Sie es mit der WLAN-Verbindung";
                }

                super.displayError(LOG_TAG, msg, "OK", true);
            } else if (appLang.startsWith("ja-")) {
                String msg = "通信エラーが発生しました。インターネットへの接続をご確認の上再度お試し下さい。";

                if (conType != null) {
                    if (conType.equalsIgnoreCase("wifi"))
                        msg += "Wi-Fi接続を中止し携帯電話回線(3G・4G)をご利用下さい。";
                    else
                        msg += "Wi-Fi接続をご利用下さい。";
                }

                super.displayError(LOG_TAG, msg, "OK", true);
            } else if (appLang.startsWith("zh-")) {
                String msg = "发生通讯错误。请确认您已接入互联网，然后重试。";

                if (conType != null) {
                    if (conType.equalsIgnoreCase("wifi"))
                        msg += "请关闭无线网络连接，并使用蜂窝数据连接。";
                    else
                        msg += "请尝试使用Wi-Fi连接";
                }

                super.displayError(LOG_TAG, msg, "OK", true);
            } else {
                String msg = "Communication error occurred. Please make sure you are connected to the internet and try again.";

                if (conType != null) {
                    if (conType.equalsIgnoreCase("wifi"))
                        msg += "\nTurn off Wi-Fi and use cellular data connection";
                    else
                        msg += "\nTry using Wi-Fi connection";
                }

                super.displayError(LOG_TAG, msg, "OK", true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Return the layout used to display a single lead zoomed.
     *
     * @return
     */
    public LinearLayout getHorizontalZoomedEcgLeadsLayout() {
        // Gives callers the panel of thirteen image slots built in buildContentView.
        return _llHorizontalZoomedEcgLeadsLayout;
    }

    public WebView getAppView() {
        return appView;
    }

    public void showSlowInternetMessage(final boolean show, final String msg) {
        // Posting to the handler lets this be called from any thread, such as the bridge.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (show) {
                        _tvSlowConnectionMsg.setText(msg);
                        _tvSlowConnectionMsg.setVisibility(View.VISIBLE);
                    } else {
                        _tvSlowConnectionMsg.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Exceptions from PhoneGap's menu setup are caught, and no menu is shown.
            return super.onCreateOptionsMenu(menu);
        } catch (Exception ex) {
            return false;
        }
    }

    public void showHideDisclaimerWebView(boolean shouldShow, String termsOfUseContent) {
        if (shouldShow) {
            try {
                // JavaScript is switched on here, just before the terms HTML is loaded.
                _disclaimerWebView.getSettings().setJavaScriptEnabled(true);
                // The HTML is loaded straight from the string with an empty base URL.
                _disclaimerWebView.loadDataWithBaseURL("", termsOfUseContent, "text/html", "UTF-8", "");
                _disclaimerWebView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                // A load failure is shown to the user as a toast with the exception message.
                Toast.makeText(SmartheartActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            _disclaimerWebView.setVisibility(View.INVISIBLE);
        }
    }
}
