/*
 * Hosts a web store inside a WebView and connects it to WeChat login, sharing and payment, and to
 * the Alipay app. Pages on the store host call the JSBridge methods to open the login screen,
 * start a WeChat payment, or share. For sharing, the share board records the chosen target and
 * asks the page for share info with getShareInfoForAPP. WeChat results come back through EventBus
 * to onEventMainThread. A successful auth code is exchanged for an access token and then for user
 * info over OkHttp, and mHandler loads the store with that user info. Fields such as mShareType,
 * paySuccessUrl, mCode and loadingDialog carry state between these asynchronous steps.
 */
package com.drarotix.jsjjw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    private WebView mWebView;
    private IWXAPI mWXAPI;
    private SharedPreferences spf;
    private WebViewClient mWebViewClient;
    private long mClickTime;
    private JSBridge mJSBridge;
    /**
     * Set by requestWxPay from the page's successUrl and loaded when WeChat reports a paid order;
     * it stays empty until a payment request has been parsed.
     */
    private String paySuccessUrl = "";
    /**
     * Auth code from the latest successful WeChat login response, read by getAccessToken when it
     * builds the token exchange URL.
     */
    private String mCode;
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * One client is shared by both chained login requests, the access token call and then the user
     * info call.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient();
    /**
     * Holds only the most recent progress dialog, for login or for the thumbnail download;
     * dismissLoading closes whichever one is current.
     */
    private ProgressDialog loadingDialog = null;
    public static final String USERINFO = "userinfo";
    public static final String DRAROTIX = "drarotix";
    private FrameLayout mBackBtn;
    private FrameLayout mShareBtn;
    private TextView mPage_title;
    /**
     * Share target picked on the share board; it is read later, when the page calls back
     * setShareInfo, and defaults to a friend chat.
     */
    private int mShareType = SCENE_FRIEND;
    /**
     * App-level scene codes that shareToWeChat maps to WeChat's session and timeline scenes.
     */
    private final static int SCENE_FRIEND = 1;
    private final static int SCENE_TIMELINE = 2;
    /**
     * Request code for LoginActivity; onActivityResult only routes pages for this code.
     */
    private static final int CODE_LOGIN = 16;
    private static final int LOGIN_COMPLETE = 17;
    private String mState;
    private String mShareInfo;
    /**
     * Built on the main thread as a field initializer, so handleMessage runs on the UI thread. The
     * user info network callback hands its result here, which lets the WebView be touched safely
     * from that step.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN_COMPLETE:
                    String info = (String) msg.obj;
                    try {
                        // The whole user info JSON becomes the wechatlogin query value. For
                        // example, {"openid":"x"} encodes to %7B%22openid%22%3A%22x%22%7D.
                        String url = "http://store.example/ORG160?wechatlogin=" + URLEncoder.encode(info, "UTF-8");
                        mWebView.loadUrl(url);
                    } catch (UnsupportedEncodingException e) {
                        showToast("登录失败");
                        e.printStackTrace();
                    }
                    // Closes the "登录中" dialog opened when the auth response arrived, which ends
                    // the login chain.
                    dismissLoading();
                    break;
            }
        }
    };

    /**
     * Sets up preferences, the event bus, the WeChat API, the views and the WebView. The JSBridge
     * is attached before the first loadUrl so the first page can already call it.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "页面初始化");
        setContentView(R.layout.activity_main);
        // Must be assigned before log() or the log button read preferences.
        spf = getSharedPreferences(DRAROTIX, Activity.MODE_PRIVATE);
        // Paired with unregister in onDestroy; without it, WeChat responses posted to the bus
        // never reach onEventMainThread.
        EventBus.getDefault().register(this);
        initWx();
        mWebView = findViewById(R.id.webview);
        mLogText = findViewById(R.id.log_text);
        findViewById(R.id.load_log_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows everything log() has appended so far, or a placeholder when nothing is
                // stored.
                String log = spf.getString(LOG, "暂无log");
                mLogText.setText(log);
            }
        });

        mPage_title = findViewById(R.id.page_title);
        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates only within the WebView history; on the first page the tap does
                // nothing.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });

        mShareBtn = findViewById(R.id.share_btn);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh popup is built on each tap and centred over the decor view.
                new ShareBoard().show(getWindow().getDecorView());
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        String ua = settings.getUserAgentString();
        // Adds the "; ZYMALLAPP" marker to the default user agent, so every request from this
        // WebView carries it.
        settings.setUserAgentString(ua + "; ZYMALLAPP");
        Log.e(TAG, settings.getUserAgentString());
        String url = "http://store.example/ORG160";
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e(TAG, "onReceivedTitle: " + title);
                // A title containing the store address is cleared, so the header stays empty
                // instead of showing an address.
                if (title.contains("store.example/ORG160")) {
                    title = "";
                }
                mPage_title.setText(title);
            }
        };
        mWebView.setWebChromeClient(webChromeClient);
        mWebViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Activity context = MainActivity.this;
                // The "alipay" prefix also matches "alipays:" links, so the second test covers
                // both forms.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        // If no installed app handles the scheme, startActivity throws; the catch
                        // then offers the Alipay download page.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {//添加确定按钮
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                        final Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                } else if (url.startsWith("http") || url.startsWith("https")) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.e(TAG, "onLoadResource :: " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e(TAG, "onPageStarted");
                // Records the URL at the start of each page load. isAppPage reads it from the
                // JavaScript bridge thread, which is why the field is volatile.
                mPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "onPageFinished");
                // Hides the splash once the first page finishes; later loads find it already gone.
                findViewById(R.id.splash).setVisibility(View.GONE);
            }
        };
        mWebView.setWebViewClient(mWebViewClient);
        mJSBridge = new JSBridge();
        // Exposes the bridge to page scripts as window.JSBridge, for example
        // JSBridge.requestWxPay(json).
        mWebView.addJavascriptInterface(mJSBridge, "JSBridge");
        Log.e(TAG, "开始加载网页");
        mWebView.loadUrl(url);
    }

    private void initWx() {
        // The API is created and then registered with the same app id before any request is sent.
        mWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        mWXAPI.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Receives every WeChat response posted to the bus and branches on its command type: payment,
     * share or auth. Error codes outside the listed cases get no feedback.
     */
    @Subscribe
    public void onEventMainThread(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.d(TAG, "onPayFinish :: errCode=" + baseResp.errCode);
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    showToast("支付已取消");
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    showToast("支付失败:" + baseResp.errStr);
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    showToast("支付成功");
                    // Loads the successUrl from the last parsed payment request; this is an empty
                    // string if none was parsed.
                    mWebView.loadUrl(paySuccessUrl);
                    break;
            }
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    showToast("分享已取消");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    showToast("分享失败");
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    showToast("分享成功");
                    break;
            }
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            Log.e(TAG, "微信登录RESP");
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    showToast("登录已取消");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    showToast("授权已拒绝");
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    // The dialog stays up through both network requests and is closed by a failure
                    // path or by the LOGIN_COMPLETE handler.
                    loadingDialog = ProgressDialog.show(this, "登录中", "正在登录...");
                    // The cast holds because responses of the COMMAND_SENDAUTH type are
                    // SendAuth.Resp objects.
                    mCode = ((SendAuth.Resp) baseResp).code;
                    getAccessToken();
                    break;
            }
        }
    }

    /**
     * First of two chained requests. It trades mCode for access_token and openid, then calls
     * getUserinfo straight from the OkHttp callback. Because callbacks run off the main thread,
     * each failure path posts its dialog and toast work to the decor view.
     */
    private void getAccessToken() {
        Log.e(TAG, "调用微信接口获取access_token");
        log("调用微信接口获取access_token");
        final Request request = new Request.Builder()
                .url("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="+ mCode +"&grant_type=authorization_code")
                .build();
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs enqueue callbacks on a background thread, so the UI work is posted
                // back to the main thread.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        showToast("获取access_token失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for parsing.
                final String resp = response.body().string();
                Log.e(TAG, "access_token resp :: ");
                log("微信access_token返回");
                try {
                    final JSONObject obj = new JSONObject(resp);
                    // An errcode field marks a failed exchange, and its errmsg is shown to the
                    // user.
                    if (obj.has("errcode")) {
                        getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dismissLoading();
                                    showToast("获取access_token失败: " + obj.getString("errmsg"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return;
                    }
                    // A missing access_token or openid throws JSONException and ends in the same
                    // failure toast as unparsable JSON.
                    String access_token = obj.getString("access_token");
                    String openid = obj.getString("openid");
                    // Still on the OkHttp thread here; getUserinfo only enqueues the next request.
                    getUserinfo(access_token, openid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            showToast("获取access_token失败");
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters so responses are no longer delivered to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Second step of login. On success, the raw response body, not the parsed object, is passed to
     * mHandler, which loads it into the store page. Errors follow the same errcode and
     * JSONException handling as getAccessToken.
     */
    private void getUserinfo(String access_token, String openid) {
        Log.e(TAG, "调用微信接口获取user_info");
        log("调用微信接口获取user_info");
        final Request request = new Request.Builder()
                .url("https://api.weixin.qq.com/sns/userinfo?access_token="+access_token+"&openid="+openid)
                .build();
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        showToast("获取user_info失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String resp = response.body().string();
                Log.e(TAG, "微信user_info resp");
                log("微信user_info返回");
                Log.e(TAG, "getUserinfo :: onResponse: " + resp);
                try {
                    final JSONObject obj = new JSONObject(resp);
                    if (obj.has("errcode")) {
                        getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dismissLoading();
                                    showToast("获取用户信息失败: " + obj.getString("errmsg"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return;
                    }
                    // The message moves the result onto the main thread, where LOGIN_COMPLETE
                    // loads the WebView and closes the dialog.
                    Message msg = mHandler.obtainMessage();
                    msg.obj = resp;
                    msg.what = LOGIN_COMPLETE;
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            showToast("获取user_info失败");
                        }
                    });
                }
            }
        });
    }

    private static String log = "";
    private EditText mLogText;
    private static final String LOG = "log";
    /**
     * Rewrites the whole stored string on each call, and apply persists it asynchronously. Calling
     * log("a") then log("b") on an empty log stores "a\nb\n".
     */
    private void log(String text) {
        spf.edit().putString(LOG, spf.getString(LOG, "") + text + "\n").apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including a cancelled login, reloads the store start page.
        if (resultCode != RESULT_OK) {
            mWebView.loadUrl("http://store.example/ORG160");
            return;
        }
        if (requestCode == CODE_LOGIN) {
            // LoginActivity's "page" extra chooses the target: "home" opens getHome, and any other
            // value clears the history and opens the store login view.
            String page = data.getExtras().getString("page");
            if ("home".equals(page)) {
                String home = getHome();
                mWebView.loadUrl(home);
            } else {
                mWebView.clearHistory();
                mWebView.loadUrl("http://store.example/ORG160/Customer/LoginView?type=1&myurl=/ORG160/Customer/Index&from=APP");
            }
        }
    }

    /**
     * Uses user info saved under USERINFO when it exists, passed as the wechatlogin query value;
     * without it, the plain store start page is returned.
     */
    private String getHome() {
        String userinfo = spf.getString(USERINFO, null);
        if (userinfo == null) {
            return "http://store.example/ORG160";
        }
        String url = "http://store.example/ORG160/?wechatlogin="+Uri.encode(userinfo);
        Log.e(TAG, "getHome :: url =" + url);
        return url;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
        }
        // Consumes the back key so the system never closes the activity directly; close() decides
        // instead, and other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public void close() {
        // A second back press within 1500 ms exits. For example, a press at 10000 ms shows the
        // toast, a press at 11200 ms finishes, and a press at 11600 ms would start a new window
        // instead.
        if (mClickTime == 0 || (System.currentTimeMillis() - mClickTime) > 1500) {
            mClickTime = System.currentTimeMillis();
            showToast("再按一次退出应用");
        } else {
            finish();
        }
    }

    private void goLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // The result arrives in onActivityResult under CODE_LOGIN.
        startActivityForResult(intent, CODE_LOGIN);
    }

    private volatile String mPageUrl = "";

    private boolean isAppPage() {
        return "store.example".equalsIgnoreCase(Uri.parse(mPageUrl).getHost());
    }

    /**
     * Page script calls these methods on the WebView's JavaScript thread, not the main thread.
     * Each one returns at once unless the current page is on the store host.
     */
    private class JSBridge {
        @JavascriptInterface
        public void requestLogin() {
            if (!isAppPage()) return;
            goLogin();
        }

        @JavascriptInterface
        public void setShareInfo(final String shareInfo) {
            if (!isAppPage()) return;
            Log.e(TAG, "setShareInfo: " + shareInfo);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posting moves sharing onto the main thread, where it may show dialogs and
                    // start an AsyncTask; mShareType is read when the task runs.
                    shareToWeChat(mShareType, shareInfo);
                }
            });
        }

        @JavascriptInterface
        public void requestWxPay(String data) {
            if (!isAppPage()) return;
            if (!wxCheck()) {
                return;
            }
            Log.e(TAG, "requestWxPay: " + data);
            try {
                JSONObject obj = new JSONObject(data);
                PayReq request = new PayReq();
                request.appId = obj.getString("appId");
                request.partnerId = obj.getString("partnerId");
                request.nonceStr = obj.getString("nonceStr");
                request.prepayId = obj.getString("prepayId");
                request.timeStamp = obj.getString("timeStamp");
                request.sign = obj.getString("sign");
                request.packageValue = obj.getString("package");
                // successUrl is required; a missing key throws before any request is sent. It is
                // stored before checkArgs runs, so it changes even when the arguments are
                // rejected.
                paySuccessUrl = obj.getString("successUrl");
                // checkArgs validates the request locally before it is handed to the WeChat app.
                if (!request.checkArgs()) {
                    showToast("支付信息错误");
                    return;
                }
                mWXAPI.sendReq(request);
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("支付异常");
            }
        }
    }

    /**
     * Parses the page's share JSON and requires the page to report a logged-in user. It maps the
     * scene and then sends a webpage message, either right away or after downloading a thumbnail.
     */
    public void shareToWeChat(int scene, String shareInfo) {
        if (!wxCheck()) {
            return;
        }
        Log.e(TAG, "shareToWeChat: scene = "+ scene);
        Log.e(TAG, "shareToWeChat: shareInfo = "+ shareInfo);
        if (shareInfo == null) {
            showToast("分享信息错误");
            return;
        }
        String url;
        String title;
        String summary;
        String img;
        try {
            JSONObject shareObj = new JSONObject(shareInfo);
            // A missing or false isLogin opens the login screen instead of sharing.
            if (!shareObj.has("isLogin") || !shareObj.getBoolean("isLogin")) {
                goLogin();
                return;
            }
            url = shareObj.getString("shareUrl");
            title = shareObj.getString("shareTitle");
            summary = shareObj.getString("shareDesc");// 分享信息的摘要，字符内容跟在标题下方（非传递参数）
            img = shareObj.getString("shareImg");
        } catch (JSONException e) {
            e.printStackTrace();
            showToast("分享信息错误");
            return;
        }

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        // An unknown scene value leaves req.scene at its default.
        switch (scene) {
            case SCENE_FRIEND:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case SCENE_TIMELINE:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        // 创建一个WXMediaMessage
        final WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = summary;

        // With no image URL, the message is sent at once without a thumbnail.
        if (TextUtils.isEmpty(img)) {
            req.message = message;
            mWXAPI.sendReq(req);
            return;
        }
        // onPreExecute and onPostExecute run on the UI thread, and the download runs in the
        // background; the request is sent in onPostExecute whatever the download result.
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                loadingDialog = ProgressDialog.show(MainActivity.this, "加载中", "正在加载图片...");
            }

            //开始异步执行
            @Override
            protected Bitmap doInBackground(String... str) {
                Log.e(TAG, "doInBackground: 开始下载分享缩略图");
                try {
                    URL url = new URL(img);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    // Only a 200 response is decoded; any other status returns null, and the share
                    // goes out without a thumbnail.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);      //转成bitmap
                        is.close();
                        conn.disconnect();

                        try {
                            // Each pass re-encodes as JPEG at quality 60 and decodes with
                            // inSampleSize 4, which cuts width and height to a quarter. For
                            // example, 400x400 at 4 bytes per pixel is 640000 bytes, one pass
                            // gives 100x100 = 40000 bytes, and a second pass gives 25x25 = 2500
                            // bytes, below 32768.
                            while (bitmap != null && bitmap.getByteCount() > 32 * 1024) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 4;
                                // 把Bitmap对象解析成流
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os);
                                byte[] bytes = os.toByteArray();
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                Log.e(TAG, "doInBackground: 图片大小 = "+ bitmap.getByteCount() + "b");
                                os.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "onPostExecute: 分享缩略图下载成功");
                        return bitmap;
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                dismissLoading();
                // The thumbnail is attached only when it fits in 32 KB; otherwise the message is
                // sent without it.
                if (bitmap != null && bitmap.getByteCount() <= 32 * 1024) {
                    message.setThumbImage(bitmap);
                }

                req.message = message;
                mWXAPI.sendReq(req);
            }

        }.execute();
    }

    /**
     * Requires an installed WeChat app with a supported API level of at least the given constant,
     * and shows a toast explaining any failure.
     */
    private boolean wxCheck() {
        if (!mWXAPI.isWXAppInstalled()) {
            showToast("请安装最新版微信客户端!");
            return false;
        } else if (mWXAPI.getWXAppSupportAPI() < 0x21020001) {
            showToast("微信客户端版本过低!");
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no dialog was shown or the current one is already closed.
     */
    private void dismissLoading() {
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * A full-screen popup for picking the share target; tapping the background closes it. Choosing
     * a target only records the scene and asks the page for share info, and the share happens when
     * the page answers through JSBridge.setShareInfo.
     */
    public class ShareBoard extends PopupWindow implements View.OnClickListener {

        public ShareBoard() {
            initView();
        }

        private void initView() {
            View rootView = LayoutInflater.from(MainActivity.this).inflate(R.layout.share_board, null);
            rootView.findViewById(R.id.wechat).setOnClickListener(this);
            rootView.findViewById(R.id.wechat_circle).setOnClickListener(this);
            rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setContentView(rootView);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable());
            setTouchable(true);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            dismiss();
            if (id == R.id.wechat) {
                mShareType = SCENE_FRIEND;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A javascript: URL runs the function inside the currently loaded page.
                        mWebView.loadUrl("javascript:getShareInfoForAPP();");
                    }
                });
            } else if (id == R.id.wechat_circle) {
                mShareType = SCENE_TIMELINE;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:getShareInfoForAPP();");
                    }
                });
            }
            dismiss();
        }

        public void show(View parent) {
            // Centred with no offset; at MATCH_PARENT size it covers the whole window.
            showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }
}
