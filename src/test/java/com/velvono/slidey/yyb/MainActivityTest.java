/*
 * Checks what MainActivity does around its lifecycle. It registers the bridge under
 * "_airGameNative" with JavaScript on, and it ignores the back key. It shows the privacy notice
 * one second after start until agreed. It gives activity results to YSDKApi before the bridge, and
 * it passes resume and pause to the WebView. latestPopup is shared with the other test classes.
 */
package com.velvono.slidey.yyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import app.popup.PrivacyPopup;
import com.tencent.ysdk.api.YSDKApi;
import game.sdk.web.GameBridge;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1, 2 and 9: the start, the privacy notice, and results and lifecycle passed on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric records popups shown through the application; null when none has been shown.
     */
    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void startAddsTheBridgeToTheWebViewAndIgnoresBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // assertSame requires the very bridge object the activity keeps, not an equal one.
        assertSame(activity.bridge, shadowOf(webView).getJavascriptInterface("_airGameNative"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("slidey", activity.bridge.gameName);
        // A default back press finishes the activity, so not finishing shows that back is handled.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void privacyNoticeShowsAfterOneSecondUntilAgreed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Unseen at 900 ms but showing at 1000 ms pins the notice's delay between those two times.
        looper.idleFor(Duration.ofMillis(900));
        assertNull(latestPopup());
        looper.idleFor(Duration.ofMillis(100));
        PopupWindow popup = latestPopup();
        assertTrue(popup instanceof PrivacyPopup && popup.isShowing());
        // On start the quit button shows, unlike the notice opened through loadLoginPage.
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.btnQuit).getVisibility());

        popup.getContentView().findViewById(R.id.btnOk).performClick();
        assertFalse(popup.isShowing());
        // Agreement is stored, so a second activity must show no new notice: after 1500 ms the
        // latest popup is still the first.
        assertTrue(PrivacyPopup.hasAgreed(activity));

        Robolectric.buildActivity(MainActivity.class).setup();
        looper.idleFor(Duration.ofMillis(1500));
        assertSame(popup, latestPopup());
    }

    @Test
    public void resultsGoToTheSdkThenTheBridgeAndLifecycleToTheWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());

        // A one-element array lets the anonymous bridge record a value that the test reads
        // afterwards.
        final int[] sdkCodeSeenByBridge = {0};
        // The activity is passed as the login side, which the constructor's bound requires to be
        // both LoginPageHost and LoginHandler; the override reads YSDKApi's recorded code to prove
        // the SDK saw the result first.
        activity.bridge = new GameBridge(activity, webView, null, activity, "", "", "", "") {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                sdkCodeSeenByBridge[0] = YSDKApi.resultRequestCode;
            }
        };
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(7, sdkCodeSeenByBridge[0]);
        assertEquals(Activity.RESULT_OK, YSDKApi.resultCode);
    }
}
