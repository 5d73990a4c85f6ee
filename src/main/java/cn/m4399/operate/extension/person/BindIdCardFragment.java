package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import org.json.JSONObject;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * The ID-card (real-name) page: the server's form in a web page. When the page closes, the user's
 * real-name state is asked from the server and kept in {@link UserModel#validateState}; then the
 * callback gets OK, or the failed request's result.
 */
public class BindIdCardFragment extends HtmlFragment {
    private static final String STATE_URL = "https://m.operate-api.example/openapiv2/user-state.html";
    private static final String KEY_URL = "BindIdCardFragment.KEY_URL";
    private static final String KEY_TITLE = "BindIdCardFragment.KEY_TITLE";
    private static final String KEY_NAVIGATION = "BindIdCardFragment.KEY_NAVIGATION";
    private static final String KEY_ORIENTATION = "BindIdCardFragment.KEY_ORIENTATION";
    private static final String KEY_FULL_SCREEN = "BindIdCardFragment.KEY_FULL_SCREEN";

    /**
     * The callback of the page that is open; one page at a time.
     */
    private static ResultCallback<Void> pending;

    /**
     * @param navigation  whether the page has a navigation bar with the title and a back button
     * @param orientation the page's orientation, one of ActivityInfo's SCREEN_ORIENTATION_* values
     * @param fullScreen  whether the status bar is hidden
     */
    public static void open(Activity host, boolean navigation, int orientation, String title, String url,
                            boolean fullScreen, ResultCallback<Void> callback) {
        // Opening a second page replaces the first page's callback, so only the latest callback
        // hears a result.
        pending = callback;
        Bundle arguments = new Bundle();
        arguments.putString(KEY_URL, url);
        arguments.putString(KEY_TITLE, title);
        arguments.putBoolean(KEY_NAVIGATION, navigation);
        arguments.putInt(KEY_ORIENTATION, orientation);
        arguments.putBoolean(KEY_FULL_SCREEN, fullScreen);
        AbsActivity.launcher(host, OperateActivity.class).fragment(BindIdCardFragment.class)
                .arguments(arguments).start();
    }

    @Override
    protected int layoutId() {
        // Without a navigation bar, the page uses the bare webview layout instead of the parent's
        // layout with its title and back button.
        return getArguments().getBoolean(KEY_NAVIGATION) ? super.layoutId() : ResUtil.layout("m4399_ope_support_webview");
    }

    @Override
    protected String title() {
        // A missing title shows as "".
        return getArguments().getString(KEY_TITLE, "");
    }

    @Override
    protected String url() {
        return getArguments().getString(KEY_URL);
    }

    @Override
    protected void initView() {
        super.initView();
        setOrientation(getArguments().getInt(KEY_ORIENTATION));
        if (getArguments().getBoolean(KEY_FULL_SCREEN)) {
            // The flag goes on the host activity's window, so it holds for the whole activity, not
            // just this page.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is taken and cleared before the request, so one page reports at most once.
        // A page whose callback is already taken, or was never given, asks nothing.
        final ResultCallback<Void> callback = pending;
        pending = null;
        if (callback == null) {
            return;
        }
        // The user is read once here, so the answer is written to this object even if the account
        // changes before the answer comes.
        final UserModel user = AccountProvider.getInstance().getUser();
        HttpClient.getInstance().url(STATE_URL)
                .param("device", AccountProvider.getInstance().getDevice())
                .param("state", user.state)
                .request(UserState.class, new ResultCallback<UserState>() {
                    @Override
                    public void onResult(AlResult<UserState> result) {
                        // On failure, validateState keeps its old value and the callback gets the
                        // failed code and message, with no data.
                        if (result.success()) {
                            user.validateState = result.data().validateState;
                            callback.onResult(new AlResult<Void>(AlResult.OK));
                        } else {
                            callback.onResult(new AlResult<Void>(result));
                        }
                    }
                });
    }

    /**
     * The server's answer about the user: its real-name state.
     */
    private static class UserState implements ResponseParser {
        int validateState;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // The answer counts only with "code" equal to 200 and a "result" field. A missing
            // validate_state reads as 0.
            return new JsonChecker().expect(200, "code").require("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            validateState = json.optInt("validate_state");
        }
    }
}
