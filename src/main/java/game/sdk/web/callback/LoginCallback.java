package game.sdk.web.callback;

import org.json.JSONObject;

/** Receives the answers of LoginHandler: whether a login is saved, and the login result. */
public interface LoginCallback {
    void onLoginChecked(boolean loggedIn);

    /**
     * data reaches the page as JSON text; null reaches it as null.
     */
    void onLoginResult(boolean success, JSONObject data);
}
