/*
 * Checks the host rule: after a link to another host, requestLogin, requestWxPay and setShareInfo
 * start nothing and show no toast. After a link back to the store's site, the same pay request
 * reaches WeChat with command 5.
 */
package com.drarotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Each store honours JSBridge calls only from a page on its own site's host. */
public class HostCheckTest extends Stores {

    public HostCheckTest(String store, String home, String site) {
        super(store, home, site);
    }

    @Test
    public void bridgeWorksOnlyWhileThePageIsOnTheStoresHost() throws Exception {
        installWeChat(WECHAT_SUPPORTED);
        follow("https://other.example/ad");
        assertEquals("https://other.example/ad", webView.getUrl());
        // On the store's host each of these would start something: the login screen, a WeChat pay
        // request, and the login screen again for isLogin false.
        bridge("requestLogin");
        bridge("requestWxPay", order(site + "/Order/Paid").toString());
        bridge("setShareInfo", "{\"isLogin\":false}");
        assertNothingStarted();
        assertNull(ShadowToast.getTextOfLatestToast());

        follow(site + "/Order/Confirm");
        bridge("requestWxPay", order(site + "/Order/Paid").toString());
        assertEquals(5, sentToWeChat().getIntExtra("wx.command", 0));
    }
}
