/*
 * Hosts a WebView that loads the bundled index.html with JavaScript on and exposes one LanTransfer
 * object to the page as window.lan. LanTransfer answers the page through the JsOut callbacks,
 * which come from worker threads and so are posted to the UI thread. File-pick results are routed
 * to LanTransfer by request code, and onDestroy releases it before the activity goes away.
 */
package app.andy.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * 宿主页面：WebView 显示 assets/index.html，页面通过 window.lan 调 LanTransfer 的方法，
 * LanTransfer 通过 JsOut 回调页面的 window.__lan* 钩子。
 */
public class MainActivity extends Activity {

    private WebView web;
    private LanTransfer lan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        // JsOut 的回调来自工作线程，都切回 UI 线程
        lan = new LanTransfer(this, new LanTransfer.JsOut() {
            @Override public void eval(String js) { runOnUiThread(() -> web.evaluateJavascript(js, null)); }
            @Override public void toast(String m) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show());
            }
        });
        // The name "lan" must match the window.lan object the page calls and the name the tests
        // look up on the WebView shadow.
        web.addJavascriptInterface(lan, "lan");
        web.loadUrl("file:///android_asset/index.html");
        // Android 10 以下保存文件要存储权限，启动时请求一次
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with PICK_FILE_REQ reach LanTransfer, and a cancelled pick arrives with a
        // null data intent.
        if (requestCode == LanTransfer.PICK_FILE_REQ) lan.onPickResult(resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Destroying the activity must also stop receiving, so LanTransfer is released here before
        // super.
        lan.destroy();
        super.onDestroy();
    }
}
