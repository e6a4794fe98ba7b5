/* Stand-in for Tencent YSDK (app-store sign-in and anti-addiction), which no registry serves; only what MainActivity uses. */
package com.tencent.ysdk.api;

import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;

/**
 * Keeps the listeners it is given and what was last asked of it. It answers nothing by itself:
 * whoever plays the SDK's part (a test, the launcher) hands notices to the kept listeners.
 */
public class YSDKApi {
    public static int initCount = 0;
    public static UserListener userListener = null;
    public static AntiRegisterWindowCloseListener antiRegisterWindowCloseListener = null;
    public static AntiAddictListener antiAddictListener = null;
    /** The platform of the login asked for; null once logged out. */
    public static ePlatform loginPlatform = null;
    public static boolean gameStarted = false;
    public static AntiAddictRet reportedRet = null;
    public static long reportedTime = 0;
    public static int resultRequestCode = 0;
    public static int resultCode = 0;
    public static Intent resultData = null;

    public static void init() {
        initCount++;
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener listener) {
        antiRegisterWindowCloseListener = listener;
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
    }

    public static void login(ePlatform platform) {
        loginPlatform = platform;
    }

    public static void logout() {
        loginPlatform = null;
        gameStarted = false;
    }

    public static void setAntiAddictGameStart() {
        gameStarted = true;
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long time) {
        reportedRet = ret;
        reportedTime = time;
    }

    public static void onActivityResult(int requestCode, int code, Intent data) {
        resultRequestCode = requestCode;
        resultCode = code;
        resultData = data;
    }
}
