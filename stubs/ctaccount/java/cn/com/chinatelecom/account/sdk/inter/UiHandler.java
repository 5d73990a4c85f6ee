// Stand-in for the carrier one-key-login SDK's UiHandler (cn.com.chinatelecom.account.sdk.inter), which no
// registry serves.
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/**
 * Handed to the app with a click on the login page: finds the page's views, and lets the login
 * that the click stopped go on.
 */
public class UiHandler {
    private final View page;
    private final Runnable login;

    /**
     * @param page  the login page's views
     * @param login what the page does when the login goes on
     */
    public UiHandler(View page, Runnable login) {
        this.page = page;
        this.login = login;
    }

    public View findViewById(int id) {
        return page.findViewById(id);
    }

    public void continueExecution() {
        login.run();
    }
}
