/*
 * Fetches the game protocol text, shows it in a dialog, and reports the user's choice to a static
 * OpeResultListener. checkProtocol requests the index; ProtocolIndexCallback either opens
 * ProtocolDialog, passes code 160001 to the listener, or offers a network retry that reruns
 * checkProtocol. Agreeing calls the listener with 0 and posts the agreement through
 * submitAgreement, which saves the version in Prefs. Disagreeing opens a reject dialog that either
 * reopens the protocol or exits the app. A failed agreement post caused by a network error sets a
 * pending flag that retryIfPending uses to resend.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkOpener;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.NetworkRetry;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppExiter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.GenericResponse;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏协议，由 SDK 负责弹框展示给用户查看和提醒。
 *
 * 调用{@link #checkProtocol(Activity, OperateConfig, OpeResultListener)}
 * 获取游戏协议并弹窗显示，用户同意后回调结果监听器。
 *
 * Shows the game protocol dialog and records that the user agreed, remembering the agreed
 * version in Prefs.
 */
public class ProtocolManager {
    private static final String INDEX_URL = "https://m.4399api.com/openapiv2/gameProtocol-index.html";
    private static final String AGREE_URL = "https://m.4399api.com/openapiv2/gameProtocol-agree.html";
    /**
     * Prefs key of the last agreed version; both requests send it as "version", with 0 before any
     * agreement.
     */
    private static final String KEY_VERSION = "key_game_protocol_version";

    /**
     * Shared by the index callback and the dialog buttons, and replaced by every checkProtocol
     * call.
     */
    static OpeResultListener listener;
    private static boolean retryPending;
    private static int retryCount;

    /**
     * Resends the agreement with the stored version while a network failure is pending; retryCount
     * goes up on each resend, and once it reaches 3 nothing more is sent.
     */
    public static void retryIfPending() {
        if (retryPending && retryCount < 3) {
            // The stored version is the one submitAgreement saved, which is written even when the
            // post failed.
            submitAgreement(Prefs.getInt(KEY_VERSION, 0));
            retryCount++;
        }
    }

    /**
     * "Reconsider" reopens ProtocolDialog with the same fetched data without a new request; "exit"
     * leaves the app through AppExiter.
     */
    private static void showRejectDialog(final Activity activity, final AlResult<ProtocolData> result) {
        new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .setTitle(result.data().rejectContent)
                .setPositive(result.data().reconsiderText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new ProtocolDialog(activity, result).show();
                    }
                })
                .setNegative(result.data().exitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppExiter.exit(activity);
                    }
                }))
                .show();
    }

    /**
     * 检查游戏协议
     *
     * @param activity 当前 Activity
     * @param config   配置
     * @param callback 结果监听器
     */
    public static void checkProtocol(Activity activity, OperateConfig config, OpeResultListener callback) {
        if (config != null) {
            SdkBootstrap.init(activity, config);
        }
        SdkBootstrap.init(activity, config);
        // Stored before the request, so the dialog buttons and the 160001 branch report to this
        // call's listener.
        listener = callback;

        Map<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDeviceInfo());
        // The server gets the last agreed version, 0 on first run.
        params.put("version", String.valueOf(Prefs.getInt(KEY_VERSION, 0)));
        HttpClient.newRequest().url(INDEX_URL).params(params).execute(
                ProtocolData.class, new ProtocolIndexCallback(activity, config, callback));
    }

    private static void submitAgreement(int version) {
        Map<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDeviceInfo());
        params.put("version", String.valueOf(version));
        params.put("uid", AccountProvider.getInstance().getUser().uid);
        // Success clears the pending flag; a network error sets it and, once retryIfPending has
        // already resent at least once, resends again; other failures leave the flag as it is.
        HttpClient.newRequest().url(AGREE_URL).params(params).execute(new ResultCallback<GenericResponse>() {
            @Override
            public void onResult(AlResult<GenericResponse> result) {
                if (result.success()) {
                    retryPending = false;
                } else if (result.isNetworkError()) {
                    retryPending = true;

                    if (retryCount > 0) {
                        retryIfPending();
                    }
                }
            }
        });

        // Saved at once rather than in the callback, so Prefs holds the agreed version whatever
        // the post's outcome.
        Prefs.putInt(KEY_VERSION, version);
    }

    static class ProtocolIndexCallback implements ResultCallback<ProtocolData> {
        private final Activity activity;
        private final OperateConfig config;
        private final OpeResultListener callback;

        ProtocolIndexCallback(Activity activity, OperateConfig config, OpeResultListener callback) {
            this.activity = activity;
            this.config = config;
            this.callback = callback;
        }

        /**
         * Failures other than 160001 and network errors do nothing, and the listener is not
         * called.
         */
        @Override
        public void onResult(AlResult<ProtocolData> result) {
            if (result.success()) {
                new ProtocolDialog(activity, result).show();
            } else if (result.code() == 160001) {
                listener.onResult(result.code(), result.message());
            } else if (result.isNetworkError()) {
                // NetworkRetry reruns the whole check with the same activity, config and listener
                // only when the user retries successfully.
                new NetworkRetry().show(activity, new ProtocolRetryCallback(this));
            }
        }

        static class ProtocolRetryCallback implements ResultCallback<Void> {
            final ProtocolIndexCallback outer;

            ProtocolRetryCallback(ProtocolIndexCallback outer) {
                this.outer = outer;
            }

            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    checkProtocol(outer.activity, outer.config, outer.callback);
                }
            }
        }
    }

    private static class ProtocolData implements ResponseParser {
        int version;
        String title;
        String content;
        String agreeText;
        String disagreeText;
        String rejectContent;
        String reconsiderText;
        String exitText;

        /**
         * The response counts as successful only when "code" is 200 and a "result" key exists.
         */
        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            return new JsonChecker()
                    .expect(200, "code")
                    .require("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            JSONObject popup = json.optJSONObject("popup");
            if (popup != null) {
                title = popup.optString("title");
                content = popup.optString("content");

                // Button 0 carries the disagree label and button 1 the agree label; labels that
                // are absent stay null.
                JSONArray buttons = popup.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject button = buttons.optJSONObject(0);
                    if (button != null) {
                        disagreeText = button.optString("name");
                    }

                    button = buttons.optJSONObject(1);
                    if (button != null) {
                        agreeText = button.optString("name");
                    }
                }
            }

            JSONObject reject = json.optJSONObject("reject");
            if (reject != null) {
                rejectContent = reject.optString("content");

                // In the reject block, button 0 is the exit label and button 1 the reconsider
                // label.
                JSONArray buttons = reject.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject button = buttons.optJSONObject(0);
                    if (button != null) {
                        exitText = button.optString("name");
                    }

                    button = buttons.optJSONObject(1);
                    if (button != null) {
                        reconsiderText = button.optString("name");
                    }
                }
            }

            // optInt gives 0 when "version" is missing.
            version = json.optInt("version");
        }
    }

    static class ProtocolDialog extends ActionDialog {

        private final String content;

        /**
         * Caps the scroll area's height and renders the protocol text with clickable labels; a
         * label click opens its link from the owner activity.
         */
        @Override
        protected void initView() {
            MaxHeightScrollView contentView = (MaxHeightScrollView) findViewById(ResUtil.getId("m4399_ope_id_scroll_tip_text"));
            contentView.setMaxHeight(ResUtil
                    .getDimensionPixelOffset("m4399_ope_game_protocol_dialog_scroll_height")
            );
            AlignTextView tvContent = (AlignTextView) findViewById(ResUtil.getId("m4399_ope_protocol_id_atv_content"));
            tvContent.setLabel(content,
                    ResUtil.getColor("m4399_ope_color_666666"), 2.0f, 14);
            tvContent.setOnALabelClick(new ResultCallback<String>() {
                @Override
                public void onResult(AlResult<String> result) {
                    LinkOpener.open(getOwnerActivity(), this, result.data());
                }
            });
        }

        ProtocolDialog(final Activity activity, final AlResult<ProtocolData> result) {
            super(activity, new AbsDialog.DialogBuilder()
                    .setLayout(ResUtil.getLayoutId("m4399_ope_game_procotol_dialog"))
                    .setTitle(result.data().title)
                    .setPositive(result.data().agreeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener hears 0 with the agree text before the agreement is
                            // posted and saved.
                            listener.onResult(0, result.data().agreeText);
                            submitAgreement(result.data().version);
                            dialog.dismiss();
                        }
                    })
                    .setNegative(result.data().disagreeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showRejectDialog(activity, result);
                        }
                    }));

            content = result.data().content;

            // Needed so getOwnerActivity in the link handler returns this activity.
            setOwnerActivity(activity);
        }
    }
}
