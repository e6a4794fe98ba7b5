/*
 * Starts the app as a launcher would, under Robolectric, and prints what a user would see. The
 * launcher activity is found through the package manager and built through its full setup. The
 * main looper is then advanced 2000 ms so delayed posts run. Any showing popup's visible text is
 * printed, followed by the SDK calls YSDKApi recorded.
 */
package com.velvono.slidey.yyb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.ysdk.api.YSDKApi;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, not a test: Robolectric plays the launcher, starting the activity
 * that the manifest's launcher intent names, lets the delayed steps run and prints what shows.
 * Run it with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The launch intent comes from the manifest's launcher entry, so no activity class is
        // named here; its component gives the class to load.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives create, start and resume, so the activity is on screen before any delayed
        // step runs.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        System.out.println("Started " + activity.getClass().getName());
        // Delayed main-looper posts stay queued until the looper's clock moves; 2000 ms passes
        // both the one-second privacy notice and the 1500 ms SDK init that the other test classes
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            System.out.println("Showing a popup:");
            print(popup.getContentView());
        }
        // Both values are fields YSDKApi sets when called, so they show whether the delayed init
        // and guest login happened.
        System.out.println("YSDK init calls: " + YSDKApi.initCount + ", login asked: " + YSDKApi.loginPlatform);
    }

    /**
     * Walks the tree depth first and prints each TextView, buttons included, whose own visibility
     * is VISIBLE; a parent's visibility is not checked.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
