package app.andy.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app with Robolectric as the host: mvn -q test -Dtest=Launch -Dname=Alice
 * The start button's call goes through the WebView's JavaScript interface, as the page makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        LanTransfer lan = (LanTransfer) shadowOf(web).getJavascriptInterface("lan");
        lan.start(System.getProperty("name", "Alice"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("state: " + lan.stateJson());
        System.out.println("last script: " + shadowOf(web).getLastEvaluatedJavascript());
        controller.destroy();
    }
}
