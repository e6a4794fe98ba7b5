/*
 * Hosts the game's web view and connects it to the native YSDKApi login and anti-addiction
 * services. onCreate exposes a GameBridge to page scripts, shows the privacy prompt if it has not
 * been agreed, and calls initSdk, which after a delay registers YSDKApi listeners and starts a
 * guest login. The page reaches back through loadLoginPage, checkLogin and login, which use
 * PrivacyPopup and LoginPopup, with saved login data returned straight away. Anti-addiction
 * notices from the listeners go to showAntiAddictNotice. The static dialogShowing flag, shared by
 * all dialog paths, keeps more than one notice from showing at a time.
 */
package com.velvono.slidey.yyb;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import game.sdk.web.GameBridge;
import game.sdk.web.LoginHandler;
import game.sdk.web.LoginPageHost;
import game.sdk.web.callback.LoginCallback;
import app.popup.LoginPopup;
import app.popup.PrivacyPopup;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LoginPageHost, LoginHandler {

  /**
   * Set to true when a notice opens and cleared only by that notice's button, so a notice that
   * arrives while one is open is dropped.
   */
  public static Boolean dialogShowing = false;
  /**
   * Null until onCreate builds it, which is why the lifecycle and result callbacks check it first.
   */
  public GameBridge bridge = null;

  public static String logTag = "YSDK";

  /** Web 侧入口：弹出隐私协议确认 */
  @Override
  public void loadLoginPage() {
    WebView webView = findViewById(R.id.webview);
    // Passes false as the second argument, while the automatic prompt in showWebLoginIfNeeded
    // passes true.
    new PrivacyPopup(this, false, null).toggle(webView);
  }

  /**
   * Chooses the notice style from antiAddictRet.type: 1 shows a text dialog, 2 shows a dialog that
   * ends the process when confirmed, and 3 shows the page at antiAddictRet.url in a popup. Any
   * other type shows nothing and reports nothing. Each shown notice is reported to YSDKApi with
   * the current time in milliseconds.
   */
  public final void showAntiAddictNotice(AntiAddictRet antiAddictRet) {
    // Copied into an effectively final local so that the close-button listener in case 3 can read
    // it.
    int modal = antiAddictRet.modal;

    switch (antiAddictRet.type) {
      case 1: // 只显示文字
      {
        if (dialogShowing){
          return;
        }
        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(antiAddictRet.title);
        builder.setMessage(antiAddictRet.content);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialogShowing = false;
          }
        });
        // With cancelling off, the back key and outside taps cannot close the dialog, so the
        // button is the only way to clear dialogShowing.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

        //自定义确定按钮颜色
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(Color.BLUE);
        YSDKApi.reportAntiAddictExecute(antiAddictRet, System.currentTimeMillis());

      }
      break;
      case 2: // 显示文字，确认即退出游戏
      {
        if (dialogShowing){
          return;
        }
        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(antiAddictRet.title);
        builder.setMessage(antiAddictRet.content);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialogShowing = false;
            // Ends the whole process after the flag is cleared, so this notice cannot be dismissed
            // without leaving the game.
            System.exit(0);
          }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        //自定义确定按钮颜色
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(Color.BLUE);
        YSDKApi.reportAntiAddictExecute(antiAddictRet, System.currentTimeMillis());

      }
      break;
      case 3: //显示弹窗窗口
      {
        if (dialogShowing){
          return;
        }
        dialogShowing = true;
        //设置PopupWindow展示的布局
        final View popupWindow_view = View.inflate(this, R.layout.pop_window_web_layout, null);
        final WebView webView = popupWindow_view.findViewById(R.id.pop_window_webview);
        // The notice page needs JavaScript. The plain WebViewClient keeps link navigation inside
        // this popup instead of passing it to an outside browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        //加载需要显示的网页
        webView.loadUrl(antiAddictRet.url);
        //创建PopupWindow对象，指定宽度和高度
        final PopupWindow popupWindow=new PopupWindow(popupWindow_view,1000,1000);
        //设置可触摸
        popupWindow.setTouchable(true);
        // Taps outside the popup do not dismiss it, so only the close button resets dialogShowing.
        popupWindow.setOutsideTouchable(false);
        //设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        Button close = popupWindow_view.findViewById(R.id.pop_window_close);
        close.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // When modal is 1, closing the notice exits the process before dismiss runs. For
            // example, modal 0 only dismisses the popup and clears the flag.
            if (modal == 1) {
              System.exit(0);
            }
            //如果窗口存在，则关闭
            popupWindow.dismiss();
            dialogShowing = false;
          }
        });
        // The popup is 1000 by 1000 pixels and is centred on the window.
        popupWindow.showAtLocation(popupWindow_view, Gravity.CENTER, 0, 0);
        YSDKApi.reportAntiAddictExecute(antiAddictRet, System.currentTimeMillis());
      }
      break;
    }
  }

  /** Web 侧入口：检查是否已登录（本地有保存的登录信息） */
  @Override
  public void checkLogin(LoginCallback callback) {
    // Answers only from locally saved data and shows no UI.
    callback.onLoginChecked(LoginPopup.hasSavedLogin(this));
  }

  /** Web 侧入口：登录 */
  @Override
  public void login(LoginCallback callback) {
    // 优先尝试恢复本地已保存的登录信息
    if (LoginPopup.hasSavedLogin(this)) {
      // If loading returns null, or any of the four keys is missing so that getString throws,
      // control falls through to the login popup.
      JSONObject saved = LoginPopup.loadLoginInfo(this);
      if (saved != null) {
        try {
          String uid = saved.getString("uuid");
          String accessToken = saved.getString("token");
          String headUrl = saved.getString("head");
          String nick = saved.getString("nick");
          JSONObject resultLogin = new JSONObject();
          resultLogin.put("msg", "succ");
          // The saved uid gets the "airgame:" prefix and is used for both unionid and openid. For
          // example, uuid "42" becomes "airgame:42" in both fields.
          resultLogin.put("unionid", "airgame:" + uid);
          resultLogin.put("openid", "airgame:" + uid);
          resultLogin.put("idtoken", accessToken);
          resultLogin.put("head", headUrl);
          resultLogin.put("nick", nick);
          callback.onLoginResult(true, resultLogin);
          return;
        } catch (Exception e) {
          // 恢复失败，走正常登录流程
        }
      }
    }
    // 弹出登录框
    WebView webView = findViewById(R.id.webview);
    // Here LoginPopup receives the callback, so the result reaches the page once the user finishes
    // in the popup.
    new LoginPopup(this, callback).toggle(webView);
  }

  public final void initSdk() {
    // The no-argument Handler is bound to the calling thread's looper, which is the main thread
    // when this is called from onCreate or from the UI callbacks.
    Handler handler = new Handler();

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Log.i(logTag, "YSDKApi Init");
        // Init and all listener registration run inside the delayed task, before the guest login
        // at the end of it, so no login notice can arrive before its listener exists.
        YSDKApi.init();

        Log.i(logTag, "YSDKApi setUserListener");
        YSDKApi.setUserListener(new UserListener() {
          @Override
          public void OnLoginNotify(UserLoginRet userLoginRet) { //登录回调
            switch (userLoginRet.flag) {
              case 0:
                Log.i(logTag, "YSDKApi OnLoginNotify" + " Succ");
                // Anti-addiction timing starts for every successful login except login type 2.
                if (userLoginRet.getLoginType() != 2) {
                  //通知防沉迷：游戏开始
                  YSDKApi.setAntiAddictGameStart();
                }
                break;
              case 3101:
                Log.i(logTag, "YSDKApi OnLoginNotify" + " Login_NotRegisterRealName");
                // Flags 3101, 3103 and 3105 only log out. None of them retries.
                YSDKApi.logout();
                break;
              case 3103:
                Log.i(logTag, "YSDKApi OnLoginNotify" + " Login_NeedRegisterRealName");
                YSDKApi.logout();
                break;
              case 3105:
                Log.i(logTag, "YSDKApi OnLoginNotify" + " Login_User_Logout");
                YSDKApi.logout();
                break;

              default:
                Log.i(logTag, "YSDKApi OnLoginNotify" + "flag:" + userLoginRet.flag + "; msg:" + userLoginRet.msg);
                YSDKApi.logout();
                // Any other flag logs out and calls initSdk again. That schedules another full
                // init, registers the listeners again and starts another guest login 1500 ms
                // later, so it repeats for as long as login keeps failing.
                initSdk();
            }
          }

          @Override
          public void OnWakeupNotify(WakeupRet wakeupRet) {
            Log.i(logTag, "YSDKApi OnWakeupNotify" + wakeupRet.msg);
          }

          @Override
          public void OnRelationNotify(UserRelationRet userRelationRet) {
            Log.i(logTag, "YSDKApi OnRelationNotify" + userRelationRet.msg);
          }
        });


        YSDKApi.setAntiRegisterWindowCloseListener(new AntiRegisterWindowCloseListener() {
          @Override
          public void onWindowClose() {
            // Unlike showAntiAddictNotice, this path does not check dialogShowing first. It sets
            // the flag even if a notice is already open.
            dialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("提示");
            builder.setMessage("您的账号没有进行实名认证，请完成实名认证！");
            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                //进行游客登录
                YSDKApi.login(ePlatform.Guest);
                dialogShowing = false;
              }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();

            //自定义确定按钮颜色
            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPositive.setTextColor(Color.BLUE);
          }
        });

        YSDKApi.setAntiAddictListener(new AntiAddictListener() {
          @Override
          public void onTimeLimitNotify(AntiAddictRet antiAddictRet) {
            if (antiAddictRet.ret == 0) {
              // No ruleFamily changes anything. Every notice with ret 0 reaches
              // showAntiAddictNotice, and notices with other ret values are ignored.
              switch (antiAddictRet.ruleFamily) {
                case "xg_work_tip": {
                  break;
                }
                case "xg_holiday_tip": {
                  break;
                }
                case "xg_alltime_noplaytime": {
                  break;
                }
                case "xg_holiday_noplay": {
                  break;
                }
                case "xg_work_noplay": {
                  break;
                }
                case "xg_guset": {
                  break;
                }
                default: {
                }
              }
              showAntiAddictNotice(antiAddictRet);
            }
          }

          @Override
          public void onLoginLimitNotify(AntiAddictRet antiAddictRet) {
            // 游戏登录限制
            if (antiAddictRet.ret == 0) {
              // As with time limits, no case changes the outcome. A string switch throws
              // NullPointerException if ruleFamily is null, so a notice with ret 0 needs a
              // non-null ruleFamily.
              switch (antiAddictRet.ruleFamily) {
                case "xg_work_tip": {
                  break;
                }
                case "xg_holiday_tip": {
                  break;
                }
                case "xg_alltime_noplaytime": {
                  break;
                }
                case "xg_holiday_noplay": {
                  break;
                }
                case "xg_work_noplay": {
                  break;
                }
                case "xg_guset": {
                  break;
                }
                default: {
                }
              }
              showAntiAddictNotice(antiAddictRet);
            }
          }
        });
        Log.i(logTag, "YSDKApi login");
        // This is the first login attempt, made after the listeners above are registered.
        YSDKApi.login(ePlatform.Guest);
      }
    }, 1500);

  }

  /** 未同意隐私协议时弹出确认弹窗 */
  public final void showWebLoginIfNeeded() {
    // Checked once, when the method is called, so the prompt is scheduled only if consent has not
    // already been stored.
    if (!PrivacyPopup.hasAgreed(this)) {
      Handler handler = new Handler();
      // Waits one second before finding the web view and toggling the popup on it.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          WebView wv = MainActivity.this.findViewById(R.id.webview);
          new PrivacyPopup(MainActivity.this, true, null).toggle(wv);
        }
      }, 1000);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both YSDKApi and the bridge receive every activity result. Neither forward depends on the
    // request code.
    YSDKApi.onActivityResult(requestCode, resultCode, data);
    if(this.bridge != null) {
      this.bridge.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    WebView webView = findViewById(R.id.webview);
    FrameLayout bannerContainer = findViewById(R.id.ads_banner);
    this.bridge = new GameBridge(this, webView, bannerContainer, this,
      "https://a.app.qq.com/o/simple.jsp?pkgname=",
      "",
      "YOUR_AD_UNIT_ID_1",
      "YOUR_AD_UNIT_ID_2"
    );
    // Page scripts reach the bridge as the global object _airGameNative. The interface is added
    // before any other setup in this method, so it is in place before the privacy prompt or SDK
    // init is scheduled.
    webView.addJavascriptInterface(this.bridge, "_airGameNative");
    this.bridge.setGameName("slidey");

    // 检查隐私协议
    showWebLoginIfNeeded();

    // Runs whether or not privacy consent exists. Its 1500 ms delay puts SDK work after the
    // privacy prompt's 1000 ms delay.
    initSdk();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (bridge != null) bridge.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (bridge != null) bridge.onPause();
  }

  @Override
  public void onBackPressed() {}
}
