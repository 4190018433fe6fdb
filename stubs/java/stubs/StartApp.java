/*
 * Starts the web service and installs the keystore provider before the launch activity is resolved
 * and built, then stops the service in a finally block so port 443 is freed even when the launch
 * fails.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import cn.solrara.cloud.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: Robolectric stands in for the Android device and launcher. It creates
 * App and then the launcher activity from the manifest, with the web service stand-in up, and
 * prints what the screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        WebService service = new WebService();
        service.start();
        AndroidKeyStoreProvider.install();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> type =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
            ShadowLooper.idleMainLooper();
            Activity activity = controller.get();
            WebView webView = activity.findViewById(R.id.webView);
            System.out.println("application: " + context.getClass().getName());
            System.out.println("activity: " + activity.getClass().getName());
            System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("overlay shown: " + overlay(activity));
            controller.pause().stop().destroy();
        } finally {
            service.stop();
        }
    }

    private static String overlay(Activity activity) {
        int[] ids = {R.id.errorView, R.id.permissionGuide, R.id.backgroundSettingsView};
        String[] names = {"errorView", "permissionGuide", "backgroundSettingsView"};
        for (int i = 0; i < ids.length; i++) {
            if (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE) return names[i];
        }
        return "none";
    }
}
