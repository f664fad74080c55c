/*
 * Exercises share, pay and login through the bridge for the store this instance is built with.
 * Share tests press a ShareBoard target and answer the page's share-info request. Pay tests pass
 * an order JSON, and login tests drive the store's real LoginActivity and hand its result back.
 * installWeChat sets a WeChat version relative to WECHAT_SUPPORTED, sentToWeChat returns the
 * intent the store sent, and share images are served by a local MockWebServer.
 */
package com.drarotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Share, login and pay, the page's side: the page calls JSBridge, the store asks WeChat or LoginActivity. */
public class BridgeTest extends Stores {
    private final MockWebServer images = new MockWebServer();

    public BridgeTest(String store, String home, String site) {
        super(store, home, site);
    }

    @After
    public void stopServer() throws Exception {
        images.shutdown();
    }

    /**
     * Builds the page's answer to getShareInfoForAPP: isLogin true lets a share go ahead, and an
     * empty shareImg means no thumbnail is fetched.
     */
    private JSONObject shareInfo(String shareImg) throws Exception {
        return new JSONObject().put("isLogin", true).put("shareUrl", site + "/Goods/7")
                .put("shareTitle", "好物").put("shareDesc", "限时特价").put("shareImg", shareImg);
    }

    /** Share button, then a target on the ShareBoard: the store asks the page for what to share. */
    private void chooseOnShareBoard(int target) {
        activity.findViewById(R.id.share_btn).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(target).performClick();
        idle();
        assertEquals("javascript:getShareInfoForAPP();", web.getLastLoadedUrl());
        // the script runs in the page, which stays; ShadowWebView took the javascript: URL as its address
        web.pushEntryToHistory(home);
    }

    /**
     * Encodes a solid red size×size PNG. For example, png(200) decodes to 200×200×4 = 160,000
     * bytes as ARGB_8888, far above the 32 KB thumbnail limit.
     */
    private static byte[] png(int size) {
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    @Test
    public void shareToFriendSendsTheWebpageWithAThumbnailOfAtMost32KB() throws Exception {
        installWeChat(WECHAT_SUPPORTED);
        images.enqueue(new MockResponse().setBody(new Buffer().write(png(200))));
        chooseOnShareBoard(R.id.wechat);
        bridge("setShareInfo", shareInfo(images.url("/goods/7.png").toString()).toString());

        Intent sent = sentToWeChat();
        // wx.command tells request types apart: 2 here, 5 for pay and 1 for login below. Scene 0
        // here against scene 1 in the moments test tells the two ShareBoard targets apart.
        assertEquals(2, sent.getIntExtra("wx.command", 0));
        assertEquals(0, sent.getIntExtra("scene", -1));
        assertEquals(site + "/Goods/7", sent.getStringExtra("webpageUrl"));
        assertEquals("好物", sent.getStringExtra("title"));
        assertEquals("限时特价", sent.getStringExtra("description"));
        byte[] thumb = sent.getByteArrayExtra("thumbData");
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // A 50-pixel-wide thumbnail of the square image decodes to 50×50×4 = 10,000 bytes, under
        // 32×1024 = 32,768.
        assertTrue(thumbnail.getByteCount() <= 32 * 1024);
        assertEquals(50, thumbnail.getWidth());
        // No dialog is left showing once the share has gone out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareToMomentsWithoutAnImageSendsAtOnce() throws Exception {
        installWeChat(WECHAT_SUPPORTED);
        chooseOnShareBoard(R.id.wechat_circle);
        // With an empty shareImg nothing is downloaded, so the request goes out in this same call
        // without thumbData.
        bridge("setShareInfo", shareInfo("").toString());

        Intent sent = sentToWeChat();
        assertEquals(1, sent.getIntExtra("scene", -1));
        assertNull(sent.getByteArrayExtra("thumbData"));
    }

    @Test
    public void shareImageThatIsNoImageSendsWithoutThumbnail() throws Exception {
        installWeChat(WECHAT_SUPPORTED);
        // No ShareBoard target is picked first, yet a share is still sent. The HTML body does not
        // decode as an image, so only thumbData is dropped.
        images.enqueue(new MockResponse().setBody("<html>not found</html>"));
        bridge("setShareInfo", shareInfo(images.url("/goods/7.png").toString()).toString());

        assertNull(sentToWeChat().getByteArrayExtra("thumbData"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareIsRefusedWithoutWeChatOrGoodShareInfo() throws Exception {
        // Each refusal is checked in turn: no WeChat, then WeChat one version below
        // WECHAT_SUPPORTED, then share info missing its fields. None of them starts anything.
        String info = shareInfo("").toString();
        bridge("setShareInfo", info);
        assertEquals("请安装最新版微信客户端!", ShadowToast.getTextOfLatestToast());
        installWeChat(WECHAT_SUPPORTED - 1);
        bridge("setShareInfo", info);
        assertEquals("微信客户端版本过低!", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();

        installWeChat(WECHAT_SUPPORTED);
        bridge("setShareInfo", "{\"isLogin\":true}");
        assertEquals("分享信息错误", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
        // With isLogin false the store does not share; it opens its LoginActivity instead.
        bridge("setShareInfo", shareInfo("").put("isLogin", false).toString());
        assertEquals(storeClass("LoginActivity").getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payRequestSendsThePayReq() throws Exception {
        installWeChat(WECHAT_SUPPORTED);
        // Each PayReq field is expected to carry the value from the page's JSON unchanged, with
        // packageValue fixed to Sign=WXPay.
        bridge("requestWxPay", order(site + "/Order/Paid").toString());

        Intent sent = sentToWeChat();
        assertEquals(5, sent.getIntExtra("wx.command", 0));
        assertEquals("wx-app", sent.getStringExtra("appId"));
        assertEquals("1900000109", sent.getStringExtra("partnerId"));
        assertEquals("prepay-42", sent.getStringExtra("prepayId"));
        assertEquals("nonce-7", sent.getStringExtra("nonceStr"));
        assertEquals("1700000000", sent.getStringExtra("timeStamp"));
        assertEquals("Sign=WXPay", sent.getStringExtra("packageValue"));
        assertEquals("sign-9", sent.getStringExtra("sign"));
    }

    @Test
    public void payRequestWithAnEmptyFieldOrBadJsonSendsNothing() throws Exception {
        installWeChat(WECHAT_SUPPORTED);
        // An empty required field is rejected with 支付信息错误 before anything is sent. JSON that fails
        // to parse takes the 支付异常 path instead.
        bridge("requestWxPay", order(site + "/Order/Paid").put("prepayId", "").toString());
        assertEquals("支付信息错误", ShadowToast.getTextOfLatestToast());
        bridge("requestWxPay", "{\"appId\":");
        assertEquals("支付异常", ShadowToast.getTextOfLatestToast());
        assertNothingStarted();
    }

    /** The page asks for a login: the store opens its LoginActivity for a result. */
    private Activity requestLogin() throws Exception {
        bridge("requestLogin");
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The for-result start is recorded for the activity and for the application. Draining the
        // application's copy keeps later checks of started activities from seeing it.
        shadowOf(app()).getNextStartedActivity();
        assertEquals(storeClass("LoginActivity").getName(), login.intent.getComponent().getClassName());
        // setup runs LoginActivity through its lifecycle with the start intent, so its buttons
        // work and its result can be read back.
        return Robolectric.buildActivity(storeClass("LoginActivity"), login.intent).setup().get();
    }

    private void returnToStore(Activity login) {
        // Passes the login screen's result code and data to the store's onActivityResult. The
        // request intent identifies which start this answers.
        shadowOf(activity).receiveResult(login.getIntent(), shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
    }

    @Test
    public void weChatLoginSendsAnAuthRequestAndReturnsHome() throws Exception {
        Activity login = requestLogin();
        login.findViewById(R.id.wechat_login_btn).performClick();
        idle();
        // Without WeChat the click only shows a toast; the login screen stays open and nothing
        // starts.
        assertEquals("请安装最新版微信客户端!", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNothingStarted();

        installWeChat(WECHAT_SUPPORTED);
        login.findViewById(R.id.wechat_login_btn).performClick();
        Intent sent = sentToWeChat();
        assertEquals(1, sent.getIntExtra("wx.command", 0));
        assertEquals("snsapi_userinfo", sent.getStringExtra("scope"));
        assertTrue(login.isFinishing());
        // Moves the WebView off home, so the reload of home after the "home" result shows in
        // getLastLoadedUrl.
        webView.loadUrl(site + "/Goods/7");
        returnToStore(login);
        assertEquals(home, web.getLastLoadedUrl());

        // The stored userinfo is picked up on the next result. Its space and & must survive query
        // encoding; a raw & would cut wechatlogin short at {"nickname":"用户 A.
        String userinfo = "{\"nickname\":\"用户 A&B\"}";
        app().getSharedPreferences("drarotix", 0).edit().putString("userinfo", userinfo).commit();
        returnToStore(login);
        Uri loaded = Uri.parse(web.getLastLoadedUrl());
        // The reload keeps the sid from the home URL and adds wechatlogin, which decodes back to
        // exactly the stored JSON.
        assertEquals(Uri.parse(home).getQueryParameter("sid"), loaded.getQueryParameter("sid"));
        assertEquals(userinfo, loaded.getQueryParameter("wechatlogin"));
    }

    @Test
    public void accountLoginOpensTheSitesLoginViewAndBackingOutReloadsHome() throws Exception {
        Activity login = requestLogin();
        login.findViewById(R.id.account_login_btn).performClick();
        // The "login" result clears the WebView history, then loads the site's login view.
        returnToStore(login);
        assertTrue(web.wasClearHistoryCalled());
        assertEquals(loginView(), web.getLastLoadedUrl());

        login = requestLogin();
        // Back sets no result, so the store gets RESULT_CANCELED and falls back to loading home.
        login.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        returnToStore(login);
        assertEquals(home, web.getLastLoadedUrl());
    }
}
