/*
 * Plays WeChat's answers to login, share and pay for every store and checks what the store shows:
 * the toast text, the latest dialog, the WebView's last URL and the log view. A login answer makes
 * the store call the OAuth API twice, token and then userinfo. serveOAuth points the activity's
 * OkHttp client at a MockWebServer that builds each reply from the request, so a code traces to a
 * token, an openid and a userinfo body. Answers needing no network are checked right after
 * answer's idle, while those that do wait with idleUntil.
 */
package com.drarotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;

import java.net.URLEncoder;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Share, login and pay, WeChat's side: each answer enters as the WeChat app sends it, an Intent to
 * WXEntryActivity. WeChat's OAuth API is a local MockWebServer that answers from the request.
 */
public class WeChatAnswerTest extends Stores {
    /**
     * JUnit makes a new test instance for each test method, so each test has its own server, shut
     * down by stopServer.
     */
    private final MockWebServer oauth = new MockWebServer();

    public WeChatAnswerTest(String store, String home, String site) {
        super(store, home, site);
    }

    @After
    public void stopServer() throws Exception {
        oauth.shutdown();
    }

    /** Sends the store's OkHttp calls, path and query kept, to the local OAuth server. */
    private void serveOAuth() throws Exception {
        oauth.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                // Only the authorization_code grant on /sns/oauth2/access_token yields a token;
                // any path other than that and /sns/userinfo gets 404.
                if (url.encodedPath().equals("/sns/oauth2/access_token")
                        && "authorization_code".equals(url.queryParameter("grant_type"))) {
                    String code = url.queryParameter("code");
                    // Two codes pick a failure: dropped closes the connection after the request is
                    // read, so the client gets an I/O error, and used answers 200 with an errcode
                    // body.
                    if (code.equals("dropped")) {
                        return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                    }
                    if (code.equals("used")) {
                        return new MockResponse().setBody("{\"errcode\":40163,\"errmsg\":\"code been used\"}");
                    }
                    // Any other code c gives access_token token-c and openid openid-c, so abc
                    // gives token-abc and openid-abc.
                    return new MockResponse().setBody(
                            "{\"access_token\":\"token-" + code + "\",\"openid\":\"openid-" + code + "\"}");
                }
                if (url.encodedPath().equals("/sns/userinfo")) {
                    // Echoes the openid and puts the access_token into the nickname, so the body
                    // shows which token the store sent, such as a nickname ending in token-abc.
                    return new MockResponse().setBody("{\"openid\":\"" + url.queryParameter("openid")
                            + "\",\"nickname\":\"用户 " + url.queryParameter("access_token") + "\"}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        oauth.start();
        // Rewrites each request's scheme, host and port to the local server and keeps path and
        // query, so whatever host the store calls reaches the dispatcher.
        OkHttpClient local = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl to = request.url().newBuilder().scheme("http")
                    .host(oauth.getHostName()).port(oauth.getPort()).build();
            return chain.proceed(request.newBuilder().url(to).build());
        }).build();
        // Replaces the activity's private mOkHttpClient by reflection; it has to run after start,
        // when the activity exists, and before a login answer uses the client.
        ReflectionHelpers.setField(activity, "mOkHttpClient", local);
    }

    private static void assertToastAndDialogClosed(String toast) throws Exception {
        // Waits for the exact toast text, then requires the most recently shown dialog to be
        // closed; getLatestDialog is null if none was shown.
        idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
    }

    @Test
    public void loginAnswerFetchesTokenAndUserinfoThenLoadsHomeWithThem() throws Exception {
        serveOAuth();
        // Command 1 is login; errCode 0 with code abc.
        answer(1, 0, null, "abc");
        // The store has finished both OAuth calls once it loads a URL carrying wechatlogin=.
        idleUntil(() -> web.getLastLoadedUrl().contains("wechatlogin="));

        // takeRequest returns requests in arrival order: first the token call carrying the code,
        // then userinfo carrying the token.
        assertEquals("abc", oauth.takeRequest().getRequestUrl().queryParameter("code"));
        assertEquals("token-abc", oauth.takeRequest().getRequestUrl().queryParameter("access_token"));
        String userinfo = "{\"openid\":\"openid-abc\",\"nickname\":\"用户 token-abc\"}";
        // For bjjc, home already has ?sid=248, so & joins the parameter; for jsjjw, ? does. The
        // body is encoded as UTF-8 with URLEncoder, which turns spaces into +.
        assertEquals(home + (home.contains("?") ? "&" : "?") + "wechatlogin=" + URLEncoder.encode(userinfo, "UTF-8"), web.getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After load_log_btn is clicked, the log view holds four lines, each ending in a newline,
        // naming the access_token and user_info calls and their replies.
        activity.findViewById(R.id.load_log_btn).performClick();
        assertEquals("调用微信接口获取access_token\n微信access_token返回\n调用微信接口获取user_info\n微信user_info返回\n",
                ((EditText) activity.findViewById(R.id.log_text)).getText().toString());
    }

    @Test
    public void loginCancelledAndDeniedToast() {
        // Errors -2 and -4 need no network, so no server is served and the toast must be shown by
        // the time answer's idle is done.
        answer(1, -2, null, null);
        assertEquals("登录已取消", ShadowToast.getTextOfLatestToast());
        answer(1, -4, null, null);
        assertEquals("授权已拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedAccessTokenCallsToastAndCloseTheDialog() throws Exception {
        serveOAuth();
        // For used, the server's errmsg follows the toast text; for dropped, only the prefix
        // remains.
        answer(1, 0, null, "used");
        assertToastAndDialogClosed("获取access_token失败: code been used");
        answer(1, 0, null, "dropped");
        assertToastAndDialogClosed("获取access_token失败");
    }

    @Test
    public void payAnswersToastAndOnlyAPaidOrderLoadsItsSuccessUrl() throws Exception {
        // WeChat must be installed for the pay request to go out; sentToWeChat takes that Intent
        // off the queue.
        installWeChat(WECHAT_SUPPORTED);
        bridge("requestWxPay", order(site + "/Order/Paid").toString());
        sentToWeChat();

        // Command 5 is pay. The order outlives a cancelled answer: the paid answer that follows
        // still finds its successUrl.
        answer(5, -2, null, null);
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(home, web.getLastLoadedUrl());
        answer(5, 0, null, null);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(site + "/Order/Paid", web.getLastLoadedUrl());
        answer(5, -1, "签名错误", null);
        assertEquals("支付失败:签名错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAnswersToast() {
        // Command 2 is share; errCodes 0, -2 and -4 each give their own toast, and no WeChat
        // install is needed to receive answers.
        answer(2, 0, null, null);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        answer(2, -2, null, null);
        assertEquals("分享已取消", ShadowToast.getTextOfLatestToast());
        answer(2, -4, null, null);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersNoLongerReachADestroyedStore() {
        // After the destroy, no toast at all may appear from the answer; Stores.stop then sees
        // isDestroyed and skips its own lifecycle calls.
        controller.pause().stop().destroy();
        answer(2, 0, null, null);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
