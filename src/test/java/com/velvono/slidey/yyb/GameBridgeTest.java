/*
 * Drives the bridge's three page entries by calling the bridge that a freshly created MainActivity
 * holds, instead of going through page script. An answer is read as the last script the WebView
 * evaluated, and a popup as the application's latest PopupWindow. The login test serves head
 * images from a local HTTP server, so image loading and head cycling can be observed.
 */
package com.velvono.slidey.yyb;

import static com.velvono.slidey.yyb.MainActivityTest.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.popup.LoginPopup;
import app.popup.PrivacyPopup;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3, 4 and 5: the page's three entries, called on the bridge that onCreate built. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    /**
     * Full setup runs onCreate, which builds the bridge these tests call.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns null when nothing has been evaluated, which the login test uses to prove that a
     * rejected nick sends no answer.
     */
    static String answer(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript();
    }

    @Test
    public void loadLoginPageShowsPrivacyWithoutQuit() {
        // Tests run on the main thread, so the bridge's runOnUiThread runs the call at once and
        // the popup can be checked without idling the looper.
        start().bridge.loadLoginPage();
        PopupWindow popup = latestPopup();
        assertTrue(popup instanceof PrivacyPopup && popup.isShowing());
        View quit = popup.getContentView().findViewById(R.id.btnQuit);
        // The quit button is expected to be hidden and zero high, so it takes no space in this use
        // of the notice.
        assertEquals(View.INVISIBLE, quit.getVisibility());
        assertEquals(0, quit.getLayoutParams().height);
    }

    @Test
    public void checkLoginAnswersTrueOnlyOnceANickIsSaved() throws Exception {
        MainActivity activity = start();
        activity.bridge.checkLogin("onChecked");
        assertEquals("onChecked(false)", answer(activity));
        // A saved login whose nick is empty must still answer false; only after the nick becomes
        // "abc" does the answer turn true.
        JSONObject login = new JSONObject().put("uuid", "u").put("token", "t").put("head", 0).put("nick", "");
        LoginPopup.saveLogin(activity, login);
        activity.bridge.checkLogin("onChecked");
        assertEquals("onChecked(false)", answer(activity));
        LoginPopup.saveLogin(activity, login.put("nick", "abc"));
        activity.bridge.checkLogin("onChecked");
        assertEquals("onChecked(true)", answer(activity));
    }

    @Test
    public void loginPopupSavesAValidNickAndLaterLoginsAnswerAtOnce() throws Exception {
        // The server's handler thread appends while the test thread reads, so the list must
        // tolerate concurrent access.
        List<String> requested = new CopyOnWriteArrayList<>();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 2x2 PNG is served for every path, so any head URL decodes to an image.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, read back on the next line but one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/head_";
        // headUrls is static, so replacing it points every LoginPopup at the local server.
        LoginPopup.headUrls = new String[] {base + "0.png", base + "1.png", base + "2.png"};
        try {
            MainActivity activity = start();
            activity.bridge.login("onLogin");
            LoginPopup popup = (LoginPopup) latestPopup();
            View content = popup.getContentView();
            ImageView head = content.findViewById(R.id.head);
            // Waiting for the first image before clearing it stops a late first load from
            // satisfying the later wait.
            awaitImage(head);
            head.setImageDrawable(null);
            // A click should move to the next head, wrapping: index 2 becomes (2 + 1) % 3 = 0, so
            // /head_0.png must be the last path requested.
            int next = (popup.headIndex + 1) % 3;
            head.performClick();
            awaitImage(head);
            assertEquals("/head_" + next + ".png", requested.get(requested.size() - 1));

            TextView nick = content.findViewById(R.id.nick);
            TextView tip = content.findViewById(R.id.tip);
            // Nicks of 2 and 16 characters are both expected to be rejected with the error tip
            // while the popup stays open; "abc" is accepted later.
            for (String wrong : new String[] {"ab", "abcdefghijklmnop"}) {
                nick.setText(wrong);
                content.findViewById(R.id.btnLogin).performClick();
                assertEquals(activity.getString(R.string.hint_input_nick_error), tip.getText().toString());
                assertTrue(popup.isShowing());
            }
            // A rejected nick must not answer the page at all.
            assertNull(answer(activity));
            content.findViewById(R.id.btnCancel).performClick();
            assertFalse(popup.isShowing());

            activity.bridge.login("onLogin");
            LoginPopup second = (LoginPopup) latestPopup();
            // The uuid is kept across popups, so a second login reuses the identity of the first.
            assertEquals(popup.uuid, second.uuid);
            ((TextView) second.getContentView().findViewById(R.id.nick)).setText("abc");
            second.getContentView().findViewById(R.id.btnLogin).performClick();
            assertFalse(second.isShowing());
            // Strips "onLogin(true, " and the closing ")" to leave the data object's JSON text.
            JSONObject data = new JSONObject(answer(activity).replaceFirst("^onLogin\\(true, (.*)\\)$", "$1"));
            assertEquals("gamestudio:" + popup.uuid, data.getString("openid"));
            assertEquals("abc", data.getString("nick"));

            // Once a nick is saved, login is expected to answer at once without opening a new
            // popup.
            activity.bridge.login("again");
            assertSame(second, latestPopup());
            data = new JSONObject(answer(activity).replaceFirst("^again\\(true, (.*)\\)$", "$1"));
            assertEquals("airgame:" + popup.uuid, data.getString("unionid"));
            assertEquals(LoginPopup.headUrls[second.headIndex], data.getString("head"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * The image loads off the main thread and is applied through a main-looper post, so each round
     * sleeps and then idles the looper; 250 rounds of 20 ms allow about 5 s.
     */
    static void awaitImage(ImageView head) throws InterruptedException {
        for (int i = 0; i < 250 && head.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(head.getDrawable() != null);
    }
}
