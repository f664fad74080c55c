/*
 * Checks, for each store row of Stores, what MainActivity looks like right after the launcher
 * start in Stores.start. The last loaded URL must be home, JavaScript must be on and the user
 * agent must end with the app's suffix. The JSBridge interface must be registered, the title, back
 * and share views must exist, and the splash must be visible.
 */
package com.drarotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** Each store starts as the launcher starts it (README's start command). */
public class StartTest extends Stores {

    public StartTest(String store, String home, String site) {
        super(store, home, site);
    }

    @Test
    public void startsOnItsHomePageWithTheAppUserAgentAndBridge() {
        assertEquals(home, web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith("; ZYMALLAPP"));
        assertNotNull(web.getJavascriptInterface("JSBridge"));
        assertNotNull(activity.findViewById(R.id.page_title));
        assertNotNull(activity.findViewById(R.id.back_btn));
        assertNotNull(activity.findViewById(R.id.share_btn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
    }
}
