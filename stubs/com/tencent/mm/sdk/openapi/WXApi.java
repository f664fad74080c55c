/*
 * Stand-in for the WeChat SDK, which no package registry serves: only the members that the store
 * apps call. See IWXAPI for how it talks to the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

class WXApi implements IWXAPI {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String ACTION_REQUEST = "com.tencent.mm.sdk.REQUEST";
    private static final String COMMAND = "wx.command";
    private static final String TRANSACTION = "wx.transaction";
    private static final String ERR_CODE = "wx.errCode";

    private final Context context;
    private String appId;

    WXApi(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return wechat() != null;
    }

    @Override
    public int getWXAppSupportAPI() {
        PackageInfo info = wechat();
        // Returns the installed WeChat's versionCode, or 0 when WeChat is absent; the real SDK
        // reports a supported-API level here instead of the app's version code.
        return info == null ? 0 : info.versionCode;
    }

    private PackageInfo wechat() {
        try {
            return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled() || !req.checkArgs()) {
            return false;
        }
        Intent intent = new Intent(ACTION_REQUEST).setPackage(WECHAT_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(COMMAND, req.getType())
                .putExtra(TRANSACTION, req.transaction)
                .putExtra("wx.appId", appId);
        if (req instanceof SendAuth.Req) {
            SendAuth.Req auth = (SendAuth.Req) req;
            intent.putExtra("scope", auth.scope).putExtra("state", auth.state);
        } else if (req instanceof SendMessageToWX.Req) {
            SendMessageToWX.Req share = (SendMessageToWX.Req) req;
            intent.putExtra("scene", share.scene)
                    .putExtra("webpageUrl", share.message.mediaObject.webpageUrl)
                    .putExtra("title", share.message.title)
                    .putExtra("description", share.message.description)
                    .putExtra("thumbData", share.message.thumbData);
        } else if (req instanceof PayReq) {
            PayReq pay = (PayReq) req;
            intent.putExtra("appId", pay.appId).putExtra("partnerId", pay.partnerId)
                    .putExtra("prepayId", pay.prepayId).putExtra("nonceStr", pay.nonceStr)
                    .putExtra("timeStamp", pay.timeStamp).putExtra("packageValue", pay.packageValue)
                    .putExtra("sign", pay.sign);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(ERR_CODE)) {
            return false;
        }
        BaseResp resp;
        switch (intent.getIntExtra(COMMAND, 0)) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra("code");
                resp = auth;
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                resp = new PayResp();
                break;
            default:
                return false;
        }
        resp.errCode = intent.getIntExtra(ERR_CODE, 0);
        resp.errStr = intent.getStringExtra("wx.errStr");
        resp.transaction = intent.getStringExtra(TRANSACTION);
        // Only responses reach the handler: onReq is never called in this stub, whereas the real
        // SDK also passes requests coming from WeChat to onReq.
        handler.onResp(resp);
        return true;
    }
}
