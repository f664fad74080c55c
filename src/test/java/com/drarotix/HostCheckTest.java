package com.drarotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** xzjt and xzsm honour JSBridge calls only from a page on shop.example. */
public class HostCheckTest extends Stores {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stores() {
        List<Object[]> checked = new ArrayList<>();
        for (Object[] store : Stores.stores()) {
            if (store[0].equals("xzjt") || store[0].equals("xzsm")) {
                checked.add(store);
            }
        }
        return checked;
    }

    public HostCheckTest(String store, String home, String site) {
        super(store, home, site);
    }

    @Test
    public void bridgeWorksOnlyWhileThePageIsOnTheShopHost() throws Exception {
        installWeChat(WECHAT_SUPPORTED);
        follow("https://other.example/ad");
        assertEquals("https://other.example/ad", webView.getUrl());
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
