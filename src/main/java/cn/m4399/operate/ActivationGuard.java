/*
 * Gates entry on a server-side activation check. start asks the server whether this device and
 * session may go on, and handleCheckResponse picks one of three paths. If the server allows it and
 * no further check is needed, or the user has already interacted, the guard silently reports
 * activation and passes OK to the callback. If the server allows it but still needs interaction, a
 * confirm dialog waits for a resume of the activity once interaction is recorded. If the server
 * refuses, an intercept dialog shows the server's text and may rerun the whole check after a
 * countdown. cancel dismisses any held dialogs and sets a flag that blocks later dialogs and
 * results.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.ResultDispatcher;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityCallbacks;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationGuard implements CancellableTask {
    private final Activity activity;
    private final ResultCallback<Void> callback;

    /**
     * Set only by cancel and never cleared. Once true, notifyResult and both show…IfActive methods
     * do nothing, so a check still in flight shows no dialog and sends no result.
     */
    private boolean cancelled;
    /**
     * Held so cancel can dismiss it; each refused check replaces it with a new dialog.
     */
    private AbsDialog activationDialog;
    private AbsDialog confirmDialog;

    /**
     * The activity hosts both dialogs and the requests. The confirm dialog's lifecycle listener
     * also compares resumed and destroyed activities against it.
     */
    ActivationGuard(@NonNull Activity activty,
                    @NonNull ResultCallback<Void> callback) {
        this.activity = activty;
        this.callback = callback;
    }

    @Override
    public void start() {
        // Each call issues a fresh check. The intercept dialog's countdown calls start again, so
        // one guard can run several checks in turn.
        requestCheck(new ResultCallback<ActivationCheckResult>() {
            @Override
            public void onResult(AlResult<ActivationCheckResult> result) {
                // A failed check gives no data, and so lets nothing pass: the caller gets BAD.
                if (result.success()) {
                    handleCheckResponse(result.data());
                } else {
                    notifyResult(false);
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Dismisses and drops both dialogs before setting the flag. A request already under way is
        // left running, and its later response is stopped by the cancelled checks instead.
        if (activationDialog != null) {
            activationDialog.dismiss();
            activationDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        cancelled = true;
    }

    private void requestCheck(@NonNull final ResultCallback<ActivationCheckResult> resultCallback) {
        // ActivationCheckResult is the parser handed to fetch. Its isSuccess tests the body for a
        // code field of 200.
        RequestTask.withProgress(activity, new RequestAction<ActivationCheckResult>() {
            @Override
            public void execute(@NonNull ResultCallback<ActivationCheckResult> callback) {
                // Device id and session state identify what is being checked; reportActivation
                // sends the same pair.
                Map<String, String> params = new HashMap<>();
                params.put("device", AccountProvider.getInstance().getDeviceId());
                params.put("state", AccountProvider.getInstance().getSession().state);
                HttpClient.getInstance().url("https://api.example/openapiv2/dujia-check.html")
                        .params(params)
                        .fetch(ActivationCheckResult.class, callback);
            }
        }, resultCallback).start();
    }

    /**
     * Refused shows the intercept dialog. Allowed with need_check shows the confirm dialog unless
     * isAllowedToProceed already holds. Anything else reports activation and returns OK. For
     * example, allow=true and need_check=true with no recorded interaction lead to the confirm
     * dialog, while the same response after an interaction proceeds at once.
     */
    private void handleCheckResponse(@NonNull ActivationCheckResult data) {
        if (data.isAllowed()) {
            if (data.isNeedCheck() && !isAllowedToProceed()) {
                showConfirmDialogIfActive();
            } else {
                proceedAfterCheck();
            }
        } else {
            showInterceptDialogIfActive(data);
        }
    }

    private void showConfirmDialogIfActive() {
        if (!cancelled) {
            showConfirmDialog();
        }
    }

    /**
     * The report is started before the result is sent. notifyResult still suppresses OK after
     * cancel, but the report is sent either way.
     */
    private void proceedAfterCheck() {
        reportActivation();
        notifyResult(true);
    }

    private void reportActivation() {
        // silent runs the request with an empty result callback, so neither success nor failure of
        // the report reaches the caller.
        RequestTask.silent(activity, new RequestAction<BasicResponse>() {
            @Override
            public void execute(@NonNull ResultCallback<BasicResponse> callback) {
                Map<String, String> params = new HashMap<>();
                params.put("device", AccountProvider.getInstance().getDeviceId());
                params.put("state", AccountProvider.getInstance().getSession().state);
                HttpClient.getInstance().url("https://api.example/openapiv2/dujia-activated.html")
                        .params(params)
                        .fetch(BasicResponse.class, callback);
            }
        }, new ResultCallback<BasicResponse>() {
            @Override
            public void onResult(AlResult<BasicResponse> result) {
            }
        }).start();
    }

    private void showInterceptDialogIfActive(@NonNull ActivationCheckResult result) {
        if (!cancelled) {
            showInterceptDialog(result);
        }
    }

    /**
     * Maps true to AlResult.OK and false to AlResult.BAD. Every path that ends the guard goes
     * through here, so this one cancelled check covers them all.
     */
    private void notifyResult(boolean result) {
        if (!cancelled) {
            callback.onResult(result ? AlResult.OK : AlResult.BAD);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes in one of two ways. The close button dispatches
     * 606 through ResultDispatcher and returns BAD. The countdown reruns the check. The ok button
     * only opens a page and leaves the dialog up.
     */
    private void showInterceptDialog(@NonNull final ActivationCheckResult result) {
        final AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .layout(ResUtil.layout("m4399_ea_activation_intercept_dialog"))
                .width(ResUtil.dimen("m4399_dialog_width_304"))
                .cancelable(false);
        // Each intercept dialog owns its own countdown runnable, so a restart is tied to the
        // dialog that scheduled it.
        activationDialog = new AbsDialog(activity, builder) {
            // 倒计时结束后关闭弹窗并重新检测
            private final Runnable dismissTask = new Runnable() {
                @Override
                public void run() {
                    // Dismissing first also removes this runnable from MainThread, as the dismiss
                    // override below shows. start then issues a new check that may put a fresh
                    // dialog into activationDialog.
                    dismiss();
                    ActivationGuard.this.start();
                }
            };

            @Override
            protected void initView() {
                // message tv
                TextView tv = findViewById(ResUtil.id("m4399_ope_id_tv_message"));
                // Lets long server content scroll inside the fixed-width dialog.
                tv.setMovementMethod(ScrollingMovementMethod.getInstance());
                tv.setText(result.getContent());

                // ok button
                bindText(ResUtil.id("m4399_ope_id_btn_ok"), result.getButtonName());

                // close button
                bindClick(ResUtil.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Report cancel.
                        ResultDispatcher.dispatch(ActivationGuard.this.activity, 606, "");
                        dismiss();
                        notifyResult(false);
                    }
                });
                // ok button
                bindClick(ResUtil.id("m4399_ope_id_btn_ok"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without enter params the button does nothing. With them, a
                        // PageRouter.Target is parsed from the JSON and opened over the guard's
                        // activity, while the dialog stays open.
                        JSONObject enterParams = result.getEnterParams();
                        if (enterParams != null) {
                            PageRouter.Target args = new PageRouter.Target();
                            args.parse(enterParams);
                            PageRouter.open(ActivationGuard.this.activity, args);
                        }
                    }
                });

                // 有倒计时的情况
                Long countdown = result.getCountdown();
                // parse sets countdown only when the response has a countdown key. Without it
                // there is no automatic restart, and the dialog waits for the close button.
                if (countdown != null) {
                    MainThread.postDelayed(dismissTask, countdown);
                }

            }

            @Override
            protected void afterInit() {
            }

            @Override
            public boolean onTouchEvent(@NonNull MotionEvent event) {
                // Feeds touches on the dialog to the shared touch tracker before normal touch
                // handling.
                AccountProvider.getInstance().getTouchTracker().onTouch(event);
                return super.onTouchEvent(event);
            }

            @Override
            public void dismiss() {
                super.dismiss();

                // Removes the pending countdown, so closing by the close button or by cancel stops
                // a later restart of the check.
                MainThread.remove(dismissTask);
            }
        };
        activationDialog.show();
    }

    /**
     * && binds tighter than ||, so this means interaction OR (checkTouch AND touch). For example,
     * hasInteraction false, checkTouch true and hasTouch true give true. With checkTouch false,
     * the same state gives false.
     */
    private boolean isAllowedToProceed() {
        return ActivityCheck.hasInteraction()
                || AccountProvider.getInstance().getServerConfig().activation.checkTouch && ActivityCheck.hasTouch();
    }

    /**
     * Message, button text and link all come from the server's activation config. The positive
     * button opens the link in a closeable web page titled with the return string, and the dialog
     * itself cannot be cancelled.
     */
    private void showConfirmDialog() {
        final ServerConfig.ActivationConfig config = AccountProvider.getInstance().getServerConfig().activation;
        final AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .message(config.message)
                .width(ResUtil.dimen("m4399_ope_dialog_width_304"))
                .theme(ResUtil.style("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .positive(config.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new WebLauncher()
                                .url(config.link + "")
                                .title((CharSequence) ResUtil.getString(ResUtil.stringId("m4399_action_return")))
                                .closeable(true)
                                .start(activity);
                    }
                });
        confirmDialog = new ConfirmDialog(activity, builder) {
            @Override
            protected void initView() {
                // Registered when the dialog builds its views. On each resume of the guard's own
                // activity it runs isAllowedToProceed again. When the user comes back after
                // interacting, it reports activation, returns OK, dismisses the dialog and
                // unregisters itself.
                activity.getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks() {
                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        // The parameter shadows the field, hence ActivationGuard.this. Resumes of
                        // other activities are ignored, and so are resumes while the condition
                        // still fails; the listener stays registered for the next resume.
                        if (ActivationGuard.this.activity != activity
                                || !isAllowedToProceed()) {
                            return;
                        }

                        proceedAfterCheck();
                        dismiss();
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }

                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) {
                        // Destroying the guard's activity unregisters the listener, so the
                        // listener does not outlive that activity.
                        if (ActivationGuard.this.activity != activity) {
                            return;
                        }

                        ActivationGuard.this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                });
            }
        };
        confirmDialog.show();
    }

    /**
     * Filled by parse from the response JSON. Fields keep their defaults (false or null) when keys
     * are absent, so a bare response reads as refused, with null content.
     */
    private static class ActivationCheckResult implements ResponseParser {
        private boolean allowed;
        private boolean needCheck;
        private String content;
        private String buttonName;
        private String buttonFunc;
        private JSONObject enterParams;
        private Long countdown;

        @Nullable
        public JSONObject getEnterParams() {
            return enterParams;
        }

        @Nullable
        public String getButtonFunc() {
            return buttonFunc;
        }

        @Nullable
        public String getButtonName() {
            return buttonName;
        }

        @Nullable
        public String getContent() {
            return content;
        }

        @Nullable
        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isNeedCheck() {
            return needCheck;
        }

        @Override
        public boolean isSuccess(int statusCode, JSONObject content) {
            // The verdict comes from the body alone, through ResponseCheck expecting 200 under
            // code; statusCode is not passed on.
            return new ResponseCheck().expect(200, "code").test(content);
        }

        @Override
        public void parse(JSONObject content) {
            // A missing allow or need_check reads as false.
            this.allowed = content.optBoolean("allow", false);
            this.needCheck = content.optBoolean("need_check", false);
            // config is used only when it is a JSON object; any other value leaves content and the
            // button fields null.
            Object config = content.opt("config");
            if (config instanceof JSONObject) {
                JSONObject configMap = ((JSONObject) config);
                JSONArray btnList = configMap.optJSONArray("buttons");
                if (btnList != null) {
                    // 只取第一个按钮
                    JSONObject button = btnList.optJSONObject(0);
                    if (button != null) {
                        // optString gives an empty string, not null, for a missing name or func.
                        buttonName = button.optString("name");
                        buttonFunc = button.optString("func");

                        // 点击按钮后携带的参数
                        enterParams = button.optJSONObject("enter");
                    }
                }
                // Read whether or not there are buttons. A missing content key gives an empty
                // string here, while a missing config leaves content null.
                this.content = configMap.optString("content");
            }
            // has keeps countdown null unless the key exists. optLong then gives 0 for a value it
            // cannot read as a number.
            if (content.has("countdown")) {
                countdown = content.optLong("countdown");
            }
        }
    }


}
