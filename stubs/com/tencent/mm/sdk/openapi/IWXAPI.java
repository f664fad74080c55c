/*
 * Stand-in for the WeChat SDK, which no package registry serves: only the members that the store
 * apps call. It talks to the WeChat app (package com.tencent.mm) with plain Intents of its own:
 * sendReq starts an activity of that package, action "com.tencent.mm.sdk.REQUEST", with the
 * extras "wx.command", "wx.transaction", "wx.appId" and the request's own fields under their
 * names (scope, state; scene, webpageUrl, title, description, thumbData; appId, partnerId,
 * prepayId, nonceStr, timeStamp, packageValue, sign). WeChat answers by starting the app's
 * wxapi.WXEntryActivity with "wx.command", "wx.errCode", "wx.errStr", "wx.transaction" and,
 * for a login, "code"; handleIntent reads that answer. Nothing is paid or sent by the stand-in.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
