package game.sdk.web;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import game.sdk.web.callback.LoginCallback;

import org.json.JSONObject;

/**
 * Added to the WebView as "_airGameNative". Page calls arrive on the WebView's own thread, so each
 * is run on the UI thread; answers go back by calling the page's function named in the call.
 */
public class GameBridge {
    public Activity activity = null;
    public WebView webView = null;
    public FrameLayout bannerContainer = null;
    public LoginPageHost loginPageHost = null;
    public LoginHandler loginHandler = null;
    public String storeUrlPrefix = "";
    public String extra = "";
    public String adUnitId1 = "";
    public String adUnitId2 = "";
    public String gameName = "";

    /**
     * One object must play both roles, so loginPageHost and loginHandler always hold the same
     * object; webView must not be null, as its settings are read here.
     */
    public <T extends LoginPageHost & LoginHandler> GameBridge(Activity activity, WebView webView,
            FrameLayout bannerContainer, T loginSide, String storeUrlPrefix, String extra,
            String adUnitId1, String adUnitId2) {
        this.activity = activity;
        this.webView = webView;
        this.bannerContainer = bannerContainer;
        this.loginPageHost = loginSide;
        this.loginHandler = loginSide;
        this.storeUrlPrefix = storeUrlPrefix;
        this.extra = extra;
        this.adUnitId1 = adUnitId1;
        this.adUnitId2 = adUnitId2;
        // Without JavaScript no page script can reach this bridge.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    @JavascriptInterface
    public void loadLoginPage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginPageHost.loadLoginPage();
            }
        });
    }

    @JavascriptInterface
    public void checkLogin(final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginHandler.checkLogin(answerTo(callback));
            }
        });
    }

    @JavascriptInterface
    public void login(final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginHandler.login(answerTo(callback));
            }
        });
    }

    /** checkLogin answers callback(true|false); login answers callback(true|false, {data}). */
    public final LoginCallback answerTo(final String callback) {
        return new LoginCallback() {
            @Override
            public void onLoginChecked(boolean loggedIn) {
                // For callback "onChecked" and loggedIn false the page runs onChecked(false).
                callPage(callback + "(" + loggedIn + ")");
            }

            @Override
            public void onLoginResult(boolean success, JSONObject data) {
                // data goes in as its JSON text, so the page gets an object literal; a null data
                // gives callback(true, null).
                callPage(callback + "(" + success + ", " + data + ")");
            }
        };
    }

    /**
     * evaluateJavascript must run on the UI thread; posting here lets callbacks answer from any
     * thread.
     */
    public final void callPage(final String script) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /** No feature of the bridge starts an activity for a result, so none is waited for. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The owning activity must forward its own onResume and onPause here, or the page's WebView is
     * never resumed or paused.
     */
    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }
}
