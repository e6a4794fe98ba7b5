/*
 * Shows a full-screen popup for choosing a nickname and an avatar, and keeps a locally generated
 * identity as JSON under the app's files directory. On construction it reads the saved file. If no
 * file parses, it creates a random uuid, derives a token from it, picks a random avatar index and
 * writes them at once, so later opens reuse the same uuid and token. Tapping the avatar cycles the
 * index and fetches the image on a worker thread, which passes the bitmap to the UI through the
 * handler. Login checks the nickname length, rewrites the file and hands a result object to the
 * callback before dismissing.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvono.slidey.yyb.R;

import game.sdk.web.callback.LoginCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONObject;

public class LoginPopup extends PopupWindow {
    /**
     * Appended to the uuid before hashing, so the token depends on both the uuid and this value.
     */
    public static String tokenSalt = "YOUR_TOKEN_SALT";
    /**
     * Relative to the app's files directory; readLoginFile, saveLogin and hasSavedLogin all
     * resolve it the same way, so they share one file.
     */
    public static String saveFilePath = "/gs/_gd.sav";
    /**
     * Indexed by headIndex. The saved file stores the index, not the URL, so reordering or
     * shortening this array changes which image a saved index maps to, or leaves the index out of
     * range.
     */
    public static String[] headUrls = new String[] {
            "https://cdn.game.example/public/img/head.jpg",
            "https://cdn.game.example/public/img/head_01.jpg",
            "https://cdn.game.example/public/img/head_02.jpg",
            "https://cdn.game.example/public/img/head_03.jpg",
            "https://cdn.game.example/public/img/head_04.jpg",
            "https://cdn.game.example/public/img/head_05.jpg",
            "https://cdn.game.example/public/img/head_06.jpg",
            "https://cdn.game.example/public/img/head_07.jpg",
            "https://cdn.game.example/public/img/head_08.jpg",
            "https://cdn.game.example/public/img/head_09.jpg",
            "https://cdn.game.example/public/img/head_10.jpg",
            "https://cdn.game.example/public/img/head_11.jpg",
            "https://cdn.game.example/public/img/head_12.jpg",
            "https://cdn.game.example/public/img/head_13.jpg",
            "https://cdn.game.example/public/img/head_14.jpg",
            "https://cdn.game.example/public/img/head_15.jpg",
            "https://cdn.game.example/public/img/head_16.jpg",
            "https://cdn.game.example/public/img/head_17.jpg",
            "https://cdn.game.example/public/img/head_18.jpg",
            "https://cdn.game.example/public/img/head_19.jpg",
            "https://cdn.game.example/public/img/head_20.jpg",
            "https://cdn.game.example/public/img/head_21.jpg",
            "https://cdn.game.example/public/img/head_22.jpg"
    };

    public Activity activity = null;
    public LoginCallback listener = null;
    /**
     * The avatar click handler keeps it within 0..headUrls.length-1 by wrapping around; the
     * constructor sets it from the file or picks it at random.
     */
    public int headIndex = 0;
    /**
     * Refreshed on every edit by the text watcher, so it always holds what the login button
     * validates.
     */
    public String nick = "";
    public String uuid = "";
    public String token = "";
    public ImageView headView = null;
    public EditText nickInput = null;
    public TextView tipView = null;

    /**
     * Draws each character uniformly from 62 letters and digits using SecureRandom; an sLen of 0
     * or less gives an empty string.
     */
    static public String randomString(int sLen) {
        Random rand = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < sLen; i++) {
            int index = rand.nextInt(base.length());
            char ch = base.charAt(index);
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes, or an empty string
     * if hashing throws.
     */
    public static String md5(String s){
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF8"));
            byte[] messageDigest = digest.digest();
            String digestString = "";
            for (int i = 0 ; i < messageDigest.length ; i++ ) {
                int tmpInt = 0xff & messageDigest[i];
                // OR-ing with 0xFFFFFF00 forces an 8-digit hex string, so substring(6) keeps the
                // last two digits with any leading zero; for example, byte 0x0A gives ffffff0a,
                // which becomes 0a.
                String tmpStr = Integer.toHexString(tmpInt | 0xFFFFFF00).substring(6);
                digestString = digestString + tmpStr;
            }
            return digestString;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Converts the saved record into the shape callers use, with the head index replaced by its
     * URL. Any exception is swallowed, so it returns null when the file is missing or unparsable,
     * when a key is absent, or when the index is out of range.
     */
    static public JSONObject loadLoginInfo(Activity activity) {
        JSONObject loginInfo = LoginPopup.readLoginFile(activity);
        if(loginInfo != null) {
            try {
                int hi = loginInfo.getInt("head");
                JSONObject loginInfoProcessed = new JSONObject();
                loginInfoProcessed.put("uuid", loginInfo.getString("uuid"));
                loginInfoProcessed.put("token", loginInfo.getString("token"));
                loginInfoProcessed.put("head", headUrls[hi]);
                loginInfoProcessed.put("nick", loginInfo.getString("nick"));
                return loginInfoProcessed;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Overwrites the whole file with the JSON text, creating parent directories first. All I/O
     * errors are ignored, so callers get no signal when a write fails.
     */
    static public void saveLogin(Activity activity, JSONObject loginInfo) {
        String data = loginInfo.toString();
        String path = activity.getFilesDir().getAbsolutePath() + LoginPopup.saveFilePath;
        File file = new File(path);
        try {
            if(!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            try {
                // Encoded with the platform default charset, which is also the charset
                // readLoginFile's InputStreamReader decodes with.
                bos.write(data.getBytes());
            } catch (Exception e) {
            } finally {
                try {
                    bos.close();
                    fOut.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * True only when the file parses and holds a non-empty nick; the constructor writes an empty
     * nick for a fresh identity, so a first-launch file alone does not count.
     */
    static public boolean hasSavedLogin(Activity activity) {
        JSONObject loginInfo = LoginPopup.readLoginFile(activity);
        if(loginInfo == null) return false;
        try {
            String nick = loginInfo.getString("nick");
            return nick.length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the file line by line and joins the lines with newlines, adding none after the last
     * one, then parses the result; returns null if the file is absent, unreadable or not a JSON
     * object.
     */
    static public JSONObject readLoginFile(Activity activity) {
        String path = activity.getFilesDir().getAbsolutePath() + LoginPopup.saveFilePath;
        File file = new File(path);
        if(!file.exists()) return null;
        StringBuilder builder = new StringBuilder();
        FileInputStream fin = null;
        InputStreamReader ir = null;
        BufferedReader br = null;
        try {
            fin = new FileInputStream(file);
            ir = new InputStreamReader(fin);
            br = new BufferedReader(ir);
            String line = br.readLine();
            while(line != null) {
                builder.append(line);
                line = br.readLine();
                if(line != null) {
                    builder.append("\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if(br != null) br.close();
                if(ir != null) ir.close();
                if(fin != null) fin.close();
            } catch (Exception e) {
            }
        }
        try {
            return new JSONObject(builder.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handles messages on the looper of the thread that builds the popup, normally the UI thread,
     * so the worker in loadHeadImage reaches headView only through here.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 is the only code loadHeadImage sends; the bitmap is null if decoding failed, which
            // clears the image.
            if(msg.what == 0) {
                Bitmap bm = (Bitmap) msg.obj;
                headView.setImageBitmap(bm);
            }
        }
    };

    /**
     * Builds the views and wires the listeners, then loads or creates the identity. The identity
     * step runs last because loadHeadImage and showNick need headView and nickInput to be set.
     */
    public LoginPopup(Activity activity, LoginCallback listener){
        setFocusable(true);

        this.activity = activity;
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.page_login, null);
        this.setContentView(view);

        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        // Sized to the display so the popup covers the screen when toggle shows it at the top-left
        // corner.
        this.setWidth(point.x);
        this.setHeight(point.y);

        headView = view.findViewById(R.id.head);
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps to 0 past the last URL; with the 23 URLs here, index 22 goes to 0.
                ++headIndex;
                if(headIndex >= headUrls.length)
                    headIndex = 0;
                loadHeadImage();
            }
        });

        tipView = view.findViewById(R.id.tip);

        nickInput = view.findViewById(R.id.nick);
        nickInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears any earlier validation tip as soon as the user edits.
                tipView.setText("");
                nick = editable.toString();
            }
        });

        Button btnLogin = view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts 3 to 15 characters: "abc" passes, but a 16-character nick shows the
                // error tip and keeps the popup open.
                if(nick.length() < 3 || nick.length() >= 16) {
                    tipView.setText(R.string.hint_input_nick_error);
                } else {
                    try {
                        JSONObject json = new JSONObject();
                        // login info
                        json.put("uuid", uuid);
                        json.put("token", token);
                        json.put("head", headIndex);
                        json.put("nick", nick);
                        // Saved before the callback runs, so the chosen head and nick persist even
                        // if the callback throws.
                        LoginPopup.saveLogin(activity, json);
                        // game info
                        JSONObject data = new JSONObject();
                        data.put("msg", "succ");
                        // Both ids prefix the same locally made uuid, so unionid and openid are
                        // always equal.
                        data.put("unionid", "gamestudio:" + uuid);
                        data.put("openid", "gamestudio:" + uuid);
                        data.put("idtoken", token);
                        data.put("head", headUrls[headIndex]);
                        data.put("nick", nick);
                        listener.onLoginResult(true, data);
                    } catch (Exception e) {
                    }

                    // Placed after the try, so the popup closes even when building the JSON or the
                    // callback throws.
                    dismiss();
                }
            }
        });

        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        JSONObject loginInfo = readLoginFile(activity);
        try {
            if(loginInfo != null) {
                uuid = loginInfo.getString("uuid");
                token = loginInfo.getString("token");
                headIndex = loginInfo.getInt("head");
                nick = loginInfo.getString("nick");
            } else {
                // A fresh identity is a random head in range, an empty nick, and a uuid of 20
                // random characters plus the current time in milliseconds. It is saved right away
                // so the next launch reuses it.
                headIndex = (int) (Math.random() * headUrls.length);
                nick = "";
                uuid = randomString(20) + "_" + System.currentTimeMillis();
                // The token is the hex MD5 of the uuid, an underscore and tokenSalt, so it can be
                // recomputed from the uuid alone.
                token = LoginPopup.md5(uuid + "_" + LoginPopup.tokenSalt);
                JSONObject json = new JSONObject();
                json.put("uuid", uuid);
                json.put("token", token);
                json.put("head", headIndex);
                json.put("nick", nick);
                LoginPopup.saveLogin(activity, json);
            }
            loadHeadImage();
            showNick();
        } catch (Exception e) {
        }
    }

    /**
     * Starts a new thread on each call. The URL is read before the thread starts, so a later tap
     * does not change what this thread loads. Results come back through handler, so with rapid
     * taps the request that finishes last sets the image.
     */
    public final void loadHeadImage() {
        final String url = headUrls[headIndex];
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL ul = new URL(url);
                    conn = (HttpURLConnection) ul.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        //显示图片
                        InputStream inputStream = conn.getInputStream();
                        Bitmap bm = BitmapFactory.decodeStream(inputStream);
                        Message msg = Message.obtain();
                        msg.obj = bm;
                        msg.what = 0;
                        handler.sendMessage(msg);
                        //关闭流
                        inputStream.close();
                    }
                } catch (Exception e) {
                } finally {
                    // Also frees the socket when the response is not 200 or decoding throws.
                    if(conn != null)
                        conn.disconnect();
                }
            }
        };
        thread.start();
    }

    /**
     * Shows the popup at the top-left of the window that holds view, or dismisses it if it is
     * already showing.
     */
    public void toggle(View view) {
        if (!isShowing()) {
            this.showAtLocation(view, Gravity.TOP|Gravity.START, 0, 0);
        } else {
            this.dismiss();
        }
    }

    /**
     * Setting the text fires afterTextChanged, which copies it back into nick and clears the tip.
     */
    public final void showNick() {
        nickInput.setText(nick);
    }
}
