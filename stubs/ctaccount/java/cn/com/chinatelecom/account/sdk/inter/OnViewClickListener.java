// Stand-in for the carrier one-key-login SDK's OnViewClickListener (cn.com.chinatelecom.account.sdk.inter),
// which no registry serves.
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/**
 * Takes the clicks on the login page's views that the app listed.
 */
public interface OnViewClickListener {
    void onClick(View view, UiHandler uiHandler);
}
