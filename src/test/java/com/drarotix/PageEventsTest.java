/*
 * Calls the store activity's WebViewClient and WebChromeClient directly, as a WebView would, and
 * presses its controls. Covers the title bar, splash hiding, routing links to the WebView or to
 * Alipay, the Alipay install prompt, back navigation, double-press exit and the empty log panel.
 */
package com.drarotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The WebView's callbacks, played as a WebView calls them, the title-bar controls, the back key and the log panel. */
public class PageEventsTest extends Stores {

    public PageEventsTest(String store, String home, String site) {
        super(store, home, site);
    }

    @Test
    public void pageTitleShowsInTheTitleBarAndTheHomeAddressShowsBlank() {
        TextView title = activity.findViewById(R.id.page_title);
        web.getWebChromeClient().onReceivedTitle(webView, "商品详情");
        assertEquals("商品详情", title.getText().toString());
        // a page without a title of its own reports its address
        web.getWebChromeClient().onReceivedTitle(webView, home.replaceFirst("^http://", ""));
        assertEquals("", title.getText().toString());
    }

    @Test
    public void splashHidesWhenAPageFinishes() {
        View splash = activity.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        web.getWebViewClient().onPageFinished(webView, home);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void linksOpenInTheWebViewOrInAlipay() {
        // Returning true means the store took the link over; an https link is then loaded into the
        // same WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/Goods/7"));
        assertEquals("https://shop.example/Goods/7", web.getLastLoadedUrl());

        String alipay = "alipays://platformapi/startapp?appId=20000067";
        // An alipays: link is handed to the system as ACTION_VIEW with the link as its data, and
        // the WebView stays on its last page.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, alipay));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(alipay, started.getDataString());
        assertEquals("https://shop.example/Goods/7", web.getLastLoadedUrl());
    }

    @Test
    public void withoutAlipayADialogOffersToInstallIt() {
        // checkActivities(true) makes Robolectric refuse starts that no activity resolves, so the
        // alipays: link fails and the dialog is shown.
        shadowOf(app()).checkActivities(true);
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?appId=20000067");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未检测到支付宝客户端，请安装后重试。", shadowOf(dialog).getMessage().toString());

        // Turned off again so the ACTION_VIEW for the download page is recorded as started.
        shadowOf(app()).checkActivities(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://d.alipay.com", started.getDataString());
    }

    @Test
    public void backButtonGoesBackInTheWebHistoryWhenItCan() {
        View back = activity.findViewById(R.id.back_btn);
        back.performClick();
        // With only home loaded there is no history, so the back button does not call goBack.
        assertEquals(0, web.getGoBackInvocations());

        follow(site + "/Goods/7");
        back.performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(home, webView.getUrl());
    }

    @Test
    public void backKeyClosesTheStoreOnlyWhenPressedTwiceQuicklyAndOtherKeysGoOn() {
        // Keys other than back return false, leaving them to the default handling.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the toast.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        idle();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second press follows at once, inside the window the first press opened, so the
        // activity finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logButtonShowsThatThereIsNoLog() {
        activity.findViewById(R.id.load_log_btn).performClick();
        assertEquals("暂无log", ((EditText) activity.findViewById(R.id.log_text)).getText().toString());
    }
}
