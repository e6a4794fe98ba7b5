/*
 * Checks the SDK work MainActivity does: an init and guest login 1500 ms after start, and the
 * handling of login notices. It also covers anti-addiction notices, which show one at a time and
 * are reported back. When the real-name window closes, a guest login is asked again. Each test
 * plays the SDK by calling the listeners YSDKApi kept.
 */
package com.velvono.slidey.yyb;

import static com.velvono.slidey.yyb.MainActivityTest.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6, 7 and 8: the SDK init 1500 ms after start, and the notices the SDK hands back. */
@RunWith(RobolectricTestRunner.class)
public class YsdkJobsTest {
    /**
     * YSDKApi and dialogShowing are static and outlive each test, so they are reset before a new
     * activity starts. Advancing 1500 ms lets the delayed init register the listeners.
     */
    @Before
    public void startWithSdk() {
        MainActivity.dialogShowing = false;
        YSDKApi.loginPlatform = null;
        YSDKApi.reportedRet = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /**
     * Only ret and type vary between notices; url matters only for type 3, which opens a page.
     */
    static AntiAddictRet notice(int ret, int type) {
        AntiAddictRet notice = new AntiAddictRet();
        notice.ret = ret;
        notice.type = type;
        notice.ruleFamily = "xg_work_tip";
        notice.title = "title " + type;
        notice.content = "content " + type;
        notice.url = "https://notice.test/limit";
        return notice;
    }

    @Test
    public void initLogsInAsGuestAndHandlesLoginFlags() {
        // The delayed init is expected to have asked for a guest login.
        assertEquals(ePlatform.Guest, YSDKApi.loginPlatform);
        int inits = YSDKApi.initCount;
        UserLoginRet login = new UserLoginRet();
        // loginType 2 must leave the game unstarted, while loginType 1 must start it.
        login.loginType = 2;
        YSDKApi.gameStarted = false;
        YSDKApi.userListener.OnLoginNotify(login);
        assertFalse(YSDKApi.gameStarted);
        login.loginType = 1;
        YSDKApi.userListener.OnLoginNotify(login);
        assertTrue(YSDKApi.gameStarted);

        // With this flag the login is expected to be dropped, and no new init follows even after
        // another 1500 ms.
        login.flag = 3101;
        YSDKApi.userListener.OnLoginNotify(login);
        assertNull(YSDKApi.loginPlatform);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(inits, YSDKApi.initCount);

        // Flag 1 after a guest login also drops the login, but here one more init follows 1500 ms
        // later, logging in as guest again.
        login.flag = 1;
        YSDKApi.login(ePlatform.Guest);
        YSDKApi.userListener.OnLoginNotify(login);
        assertNull(YSDKApi.loginPlatform);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(inits + 1, YSDKApi.initCount);
        assertEquals(ePlatform.Guest, YSDKApi.loginPlatform);
    }

    @Test
    public void noticesShowOneAtATimeAndAreReported() {
        AntiAddictRet text = notice(0, 1);
        // A ret 0, type 1 notice shows as a text dialog with the notice's title and content, and
        // is reported back.
        YSDKApi.antiAddictListener.onTimeLimitNotify(text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("title 1", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("content 1", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertSame(text, YSDKApi.reportedRet);

        // While one notice is showing, another is ignored: the dialog stays the same and nothing
        // new is reported.
        YSDKApi.antiAddictListener.onLoginLimitNotify(notice(0, 3));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertSame(text, YSDKApi.reportedRet);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal work posted by the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A notice with ret 1 is expected to be neither shown nor reported.
        YSDKApi.antiAddictListener.onTimeLimitNotify(notice(1, 1));
        assertSame(text, YSDKApi.reportedRet);

        // A type 3 notice opens a popup whose WebView loads the notice's url. Closing it clears
        // dialogShowing, so later notices can show.
        AntiAddictRet page = notice(0, 3);
        YSDKApi.antiAddictListener.onLoginLimitNotify(page);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        WebView webView = popup.getContentView().findViewById(R.id.pop_window_webview);
        assertEquals(page.url, shadowOf(webView).getLastLoadedUrl());
        assertSame(page, YSDKApi.reportedRet);
        popup.getContentView().findViewById(R.id.pop_window_close).performClick();
        assertFalse(popup.isShowing());
        assertFalse(MainActivity.dialogShowing);
    }

    @Test
    public void realNameWindowCloseAsksForGuestLoginAgain() {
        // Clearing the platform first makes the guest login below attributable to the dialog's
        // button.
        YSDKApi.loginPlatform = null;
        YSDKApi.antiRegisterWindowCloseListener.onWindowClose();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // dialogShowing must be true while the dialog is up and false once its button is pressed.
        assertTrue(dialog.isShowing() && MainActivity.dialogShowing);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ePlatform.Guest, YSDKApi.loginPlatform);
        assertFalse(MainActivity.dialogShowing);
    }
}
