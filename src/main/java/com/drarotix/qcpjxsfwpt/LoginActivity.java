/*
 * Sign-in choice screen whose two buttons both end in finishWith with RESULT_OK: the WeChat one
 * first sends an auth request with scope snsapi_userinfo and passes "home", the account one passes
 * "login".
 */
package com.drarotix.qcpjxsfwpt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 登录方式选择页，结果以 extra "page" 交给 MainActivity：home 为微信登录，login 为账号登录
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.wechat_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IWXAPI api = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WX_APP_ID", false);
                // Without WeChat the screen stays open with no result set, so the user can still
                // choose account login.
                if (!api.isWXAppInstalled()) {
                    showToast("请安装最新版微信客户端!");
                    return;
                }
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                api.sendReq(req);
                // The screen closes right after sendReq; WeChat's answer is not awaited here.
                finishWith("home");
            }
        });
        findViewById(R.id.account_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith("login");
            }
        });
    }

    private void finishWith(String page) {
        // setResult comes before finish, so the caller receives the extra.
        setResult(RESULT_OK, new Intent().putExtra("page", page));
        finish();
    }
}
