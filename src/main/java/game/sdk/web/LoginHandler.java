package game.sdk.web;

import game.sdk.web.callback.LoginCallback;

/** The native side of the page's "checkLogin" and "login" entries. */
public interface LoginHandler {
    /**
     * Called on the UI thread; answer through the given callback.
     */
    void checkLogin(LoginCallback callback);

    void login(LoginCallback callback);
}
