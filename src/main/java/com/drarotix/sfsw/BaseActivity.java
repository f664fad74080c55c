/*
 * Base for the store screens: showToast posts a short Toast through runOnUiThread, which runs it
 * at once on the UI thread and queues it from any other thread.
 */
package com.drarotix.sfsw;

import android.app.Activity;
import android.widget.Toast;

public class BaseActivity extends Activity {

    /**
     * 显示提示，可在任意线程调用（JSBridge 的方法运行在 JS 线程）
     */
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
