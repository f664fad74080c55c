/*
 * Runs every subclass's tests once per row of stores(), each time on a freshly started
 * MainActivity of that row's store package. start builds the activity from a launcher Intent,
 * keeps its WebView and Robolectric shadow in fields, and replays the first load through visit,
 * since the shadow only records loadUrl. Tests then act as the page, through visit, follow and
 * bridge, and as WeChat, through installWeChat, sentToWeChat and answer. Between steps, idle or
 * idleUntil run what the store posted to the main looper. stop tears the activity down unless a
 * test already did.
 */
package com.drarotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.drarotix.wxapi.WXEntryActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts one store's MainActivity as the launcher does, and plays its page (the JSBridge calls and
 * the WebView callbacks) and the WeChat app (its package, the Intents it gets and its answers).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class Stores {
    /**
     * The versionCode the tests install WeChat with; the WeChat SDK classes on the test classpath
     * return the installed versionCode from getWXAppSupportAPI, so this is what the store reads
     * from that call.
     */
    static final int WECHAT_SUPPORTED = 0x21020001;

    /**
     * Labels each parameterized run with its first column, the store key such as bjjc.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stores() {
        // Columns are store key, home (the URL MainActivity loads first) and site (scheme, host
        // and first path segment). For bjjc, home is site plus /Home/Index/?sid=248; for jsjjw,
        // home equals site.
        return Arrays.asList(new Object[][]{
                {"bjjc", "http://shop.example/ORG151/Home/Index/?sid=248", "http://shop.example/ORG151"},
                {"bjsp", "http://shop.example/ORG175/Home/Index/?sid=248", "http://shop.example/ORG175"},
                {"jpnz", "http://mall.example/ORG183/Home/Index/?sid=248", "http://mall.example/ORG183"},
                {"jsjjw", "http://store.example/ORG160", "http://store.example/ORG160"},
                {"qcpjxsfwpt", "http://shop.example/ORG159", "http://shop.example/ORG159"},
                {"sfsw", "http://store.example/ORG103", "http://store.example/ORG103"},
                {"xzjt", "http://shop.example/ORG167/Home/Index/?sid=209", "http://shop.example/ORG167"},
                {"xzsm", "http://shop.example/ORG169/Home/Index/?sid=209", "http://shop.example/ORG169"},
                {"zzgscs", "http://mall.example/ORG174/Home/Index/?sid=209", "http://mall.example/ORG174"},
        });
    }

    /**
     * Package segment under com.drarotix that holds this store's activities; storeClass builds
     * class names from it.
     */
    final String store;
    final String home;
    final String site;
    /**
     * Set anew by start before each test; stop and tests drive the lifecycle through it.
     */
    ActivityController<Activity> controller;
    Activity activity;
    WebView webView;
    /**
     * Shadow of webView: gives the last loaded URL, the registered JavaScript interfaces and the
     * WebViewClient, and takes history entries.
     */
    ShadowWebView web;

    Stores(String store, String home, String site) {
        this.store = store;
        this.home = home;
        this.site = site;
    }

    @SuppressWarnings("unchecked")
    Class<Activity> storeClass(String simpleName) throws ClassNotFoundException {
        // Store bjjc and MainActivity give com.drarotix.bjjc.MainActivity. A class that does not
        // exist throws ClassNotFoundException out of start.
        return (Class<Activity>) Class.forName("com.drarotix." + store + "." + simpleName);
    }

    String loginView() {
        return site + "/Customer/LoginView?type=1&myurl=" + Uri.parse(site).getPath() + "/Customer/Index&from=APP";
    }

    @Before
    public void start() throws Exception {
        // MAIN action plus LAUNCHER category, so whatever the activity reads from its starting
        // Intent matches a start from the home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), storeClass("MainActivity"));
        // setup() runs create, start, postCreate, resume and visible, so the activity has already
        // called loadUrl on its home URL when this returns.
        controller = Robolectric.buildActivity(storeClass("MainActivity"), launch).setup();
        activity = controller.get();
        // Every store's layout must give its WebView the id webview from com.drarotix.R, or
        // webView is null.
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        // Robolectric's WebView does not call the client on loadUrl, so the first load is replayed
        // here to fire onPageStarted.
        visit(web.getLastLoadedUrl());
    }

    /** The WebView opens url: it enters its history and starts loading. */
    void visit(String url) {
        // Pushed before onPageStarted so the history already holds url when the client's callback
        // runs; a null favicon is passed.
        web.pushEntryToHistory(url);
        web.getWebViewClient().onPageStarted(webView, url, null);
    }

    /** The user follows a link on the page: the WebView asks the store, then opens it. */
    void follow(String url) {
        // The result of shouldOverrideUrlLoading is ignored: the URL is always visited next, even
        // when the client claims it.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
        visit(url);
    }

    @After
    public void stop() {
        // Skips the lifecycle calls when a test has already destroyed the activity, as
        // answersNoLongerReachADestroyedStore does.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs the tasks posted to the main looper that are due now, such as toasts and page loads
        // the store posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the store's background work goes on. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline of 10 seconds, because background threads are not advanced by
        // idling the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            // Checked after each idle so results that background work posts back to the main
            // thread are seen; the 10 ms sleep lets those threads run.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The page calls JSBridge.method(args) on the WebView's JavaScript thread. */
    void bridge(String method, String... args) throws Exception {
        Object jsBridge = web.getJavascriptInterface("JSBridge");
        Class<?>[] types = new Class<?>[args.length];
        // Every argument is a String, so requestWxPay with one argument looks up
        // requestWxPay(String); another arity or parameter type throws NoSuchMethodException.
        Arrays.fill(types, String.class);
        Method call = jsBridge.getClass().getMethod(method, types);
        call.setAccessible(true);
        Exception[] thrown = new Exception[1];
        // Runs on its own thread, not the test's main thread, like a WebView's bridge calls; join
        // waits until the method returns.
        Thread javaBridge = new Thread(() -> {
            try {
                call.invoke(jsBridge, (Object[]) args);
            } catch (Exception e) {
                // invoke wraps what the method throws in InvocationTargetException; it is kept and
                // rethrown on the test thread, because a throw on the other thread would not fail
                // the test.
                thrown[0] = e;
            }
        });
        javaBridge.start();
        javaBridge.join();
        if (thrown[0] != null) {
            throw thrown[0];
        }
        // Runs the main-thread work the call posted.
        idle();
    }

    /** A WeChat pay order as the page hands it to requestWxPay. */
    static JSONObject order(String successUrl) throws JSONException {
        // Every field is non-empty, as PayReq.checkArgs in the test's WeChat SDK classes requires
        // for the payment fields; successUrl is the URL the store should load after a paid answer.
        return new JSONObject().put("appId", "wx-app").put("partnerId", "1900000109")
                .put("prepayId", "prepay-42").put("nonceStr", "nonce-7").put("timeStamp", "1700000000")
                .put("package", "Sign=WXPay").put("sign", "sign-9").put("successUrl", successUrl);
    }

    static void installWeChat(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.versionCode = versionCode;
        // Robolectric's package manager then finds com.tencent.mm through getPackageInfo, which is
        // how the WeChat SDK classes decide WeChat is installed.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The next Intent that the store sent to the WeChat app. */
    static Intent sentToWeChat() throws InterruptedException {
        Intent[] sent = new Intent[1];
        // getNextStartedActivity hands out each started Intent once, oldest first, or null; the
        // array lets the lambda keep the one it took.
        idleUntil(() -> (sent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        // Fails if the first Intent started is not addressed to WeChat's package.
        assertEquals("com.tencent.mm", sent[0].getPackage());
        return sent[0];
    }

    static void assertNothingStarted() {
        idle();
        // Fails if any started Intent is still queued after idling.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** The WeChat app answers by starting the app's WXEntryActivity. */
    static void answer(int command, int errCode, String errStr, String code) {
        // The extras match what the WeChat SDK's handleIntent reads: wx.command 1 login, 2 share
        // or 5 pay; wx.errCode 0 OK, -1 error, -2 cancelled or -4 denied; wx.errStr; and code.
        // wx.transaction is not set, so the response's transaction is null.
        Intent answer = new Intent(app(), WXEntryActivity.class)
                .putExtra("wx.command", command)
                .putExtra("wx.errCode", errCode)
                .putExtra("wx.errStr", errStr)
                .putExtra("code", code);
        // Each call creates and resumes a new WXEntryActivity, as a fresh start from WeChat would;
        // idle then runs what it posted.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        idle();
    }
}
