package game.sdk.web;

/** The native side of the page's "loadLoginPage" entry. */
public interface LoginPageHost {
    /**
     * Called on the UI thread from the bridge's loadLoginPage.
     */
    void loadLoginPage();
}
