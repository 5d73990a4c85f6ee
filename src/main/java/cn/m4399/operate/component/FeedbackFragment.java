/*
 * Feedback page. open() fetches the complaint page's title and URL, then starts this web fragment
 * in OperateActivity with the SDK version appended to that URL. The static fullScreen flag set by
 * open() is shared by every instance. It chooses the theme, whether bottom-slide transitions run
 * (only in portrait and not full screen), and how WebDialogHelper lays out the page. Once the view
 * exists, the fragment wires a JS bridge that closes the page when the page reports a submitted
 * complaint, a navigation bar with back, customer-service and back-to-game actions, and a click
 * handler on the root layout.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.ics.CustomerServiceApi;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.UrlHelper;
import cn.m4399.operate.extension.index.WebDialogHelper;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Written by open() before the page starts and read by every instance. A later open() call
     * changes it for any page still showing.
     */
    private static boolean fullScreen;

    /**
     * Closes the web dialog hosted by the activity through WebDialogHelper, then this fragment.
     * close() runs even when the activity is already gone.
     */
    private void backToGame() {
        if (getActivity() != null) {
            WebDialogHelper.closeWebDialog(getActivity());
        }
        close();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is overridden right after finishing, which is when Android applies it to
        // the exit. It is skipped without an activity, in landscape, or in full screen.
        if (getActivity() == null || !OperateCenter.getInstance().getConfig().isPortrait()
                || fullScreen) {
            return;
        }
        getActivity().overridePendingTransition(
                ResUtil.anim("m4399_ope_dialog_slide_in_bottom"),
                ResUtil.anim("m4399_ope_dialog_slide_out_bottom"));
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // Same condition as finish(), applied before super.onCreate, with the same pair of
        // bottom-slide animations for entering.
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait() && !fullScreen) {
            getActivity().overridePendingTransition(
                    ResUtil.anim("m4399_ope_dialog_slide_in_bottom"),
                    ResUtil.anim("m4399_ope_dialog_slide_out_bottom"));
        }
        super.onCreate(savedInstance);
    }

    @Override
    protected int layoutId() {
        return ResUtil.layout("m4399_ope_uc_general_html");
    }

    @Override
    protected boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        // The page calls this object under the JS name CommitComplaintsSuccess. Its listener
        // closes the fragment after a successful submission.
        webView.addJsInterface(jsHandler, "CommitComplaintsSuccess");
        bindActivity(getActivity());
        jsHandler.setListener(new ComplaintsJSHandler.ComplaintListener() {
            @Override
            public void onCommitSuccess() {
                close();
            }
        });


        new NavigationBar(findView(ResUtil.id("m4399_navigation_bar")))
                .setBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                })
                .setTitle(title())
                .setTools(ResUtil.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.NavItem(ResUtil.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Customer service opens only when it is enabled in the
                                        // account config. The fragment class depends on whether
                                        // the configured URL contains a fixed API path prefix, and
                                        // the page opens full screen in OperateActivity.
                                        ProviderConfig.ServiceEntry entry = AccountProvider.getInstance().config().customerService;
                                        if (entry.enabled) {
                                            // 根据地址选择客服页面
                                            String url = entry.url;
                                            HtmlFullScreenFragment54.fullScreenBuilder()
                                                    .fragment(url.contains("https://m.gameapi.example/openapiv2/")
                                                            ? CustomerServiceFragment.class
                                                            : CustomerServiceFragment54.class)
                                                    .title(ResUtil.string("m4399_ope_index_customer_service_web_title"))
                                                    .url(url)
                                                    .start(getActivity(), OperateActivity.class);
                                        }
                                    }
                                }),
                        new NavigationBar.NavItem(ResUtil.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        backToGame();
                                    }
                                }));

        // Clicks that reach the root layout also return to the game.
        findView(ResUtil.id("m4399_ope_id_rl_parent")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToGame();
            }
        });
        // 调整网页尺寸
        WebDialogHelper.applyWebDialogLayout(getActivity(), findView(ResUtil.id("m4399_ope_id_rl_parent")),
                fullScreen);
    }

    /**
     * 打开意见反馈页面
     *
     * @param activity 所在的Activity
     * @param useFull  是否始终全屏
     */
    public static void open(final Activity activity, final boolean useFull) {
        // Stored before the request so the fragment created in the callback sees the same value.
        fullScreen = useFull;
        CustomerServiceApi.request(
                activity, "complaintAdd", new ResultCallback<CustomerServiceApi.ComplaintInfo>() {
                    @Override
                    public void onResult(AlResult<CustomerServiceApi.ComplaintInfo> result) {
                        CustomerServiceApi.ComplaintInfo info = result.data();
                        // The returned URL gets sdk_version appended by UrlHelper. The theme is
                        // the platform full-screen theme or the translucent style, depending on
                        // fullScreen.
                        HtmlFragment.builder()
                                .fragment(FeedbackFragment.class)
                                .title(info.title)
                                // 意见反馈页面，拼接sdk_version
                                .url(UrlHelper.appendQuery(
                                        info.url, "sdk_version=" + AccountProvider.sdkVersion()))
                                .start(activity, fullScreen
                                        ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                                        : ResUtil.style("m4399.Operate.Theme.Activity.Translucent"),
                                        OperateActivity.class);
                    }
                });
    }

}
