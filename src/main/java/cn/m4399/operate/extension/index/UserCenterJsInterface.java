package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.MainThread;
import cn.m4399.operate.component.FeedbackFragment;
import cn.m4399.operate.component.FullscreenImgDialog;
import cn.m4399.operate.component.FullscreenVideoDialog;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.ActivityCallbacks;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The bridge that the user-center pages reach as "opeNativeApi": they close their window, go back
 * to the game, open the feedback page, and show an image or a video full screen (the video pauses
 * with the activity). The page calls on the bridge's thread; the work runs on the main thread while
 * the activity lives.
 */
public class UserCenterJsInterface {
    private final Activity activity;
    private final AlWebView webView;
    private final Dialog dialog;
    private final String baseUrl;
    private final ResultCallback<Void> callback;

    /**
     * @param dialog   the window of the page, or null when the page fills the activity
     * @param baseUrl  what relative image URLs resolve against; empty for the page's own URL
     * @param callback told when the page closes its window
     */
    public UserCenterJsInterface(Activity activity, AlWebView webView, Dialog dialog, String baseUrl,
                                 ResultCallback<Void> callback) {
        this.activity = activity;
        this.webView = webView;
        this.dialog = dialog;
        this.baseUrl = baseUrl;
        this.callback = callback;
    }

    /**
     * JavaScript calls arrive on the WebView's bridge thread, not the main thread. Each task is
     * posted to the main thread and dropped if the activity is finishing or destroyed by the time
     * it runs, so a late call opens no window on a dead activity.
     */
    private void run(final Runnable task) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (ActivityCheck.isActive(activity)) {
                    task.run();
                }
            }
        });
    }

    @JavascriptInterface
    public void close() {
        run(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                } else {
                    activity.finish();
                }
                // The callback runs after the dismiss or finish, and only if the activity was
                // still alive when the task ran.
                callback.onResult(AlResult.OK);
            }
        });
    }

    @JavascriptInterface
    public void backToGame() {
        run(new Runnable() {
            @Override
            public void run() {
                WebDialogHelper.closeWebDialog(activity);
            }
        });
    }

    @JavascriptInterface
    public void openFeedback(final boolean fullScreen) {
        run(new Runnable() {
            @Override
            public void run() {
                FeedbackFragment.open(activity, fullScreen);
            }
        });
    }

    @JavascriptInterface
    public void showImage(final String imageUrl) {
        run(new Runnable() {
            @Override
            public void run() {
                // An empty baseUrl makes relative image URLs resolve against the page's URL at the
                // moment of the call.
                new FullscreenImgDialog(activity, baseUrl.isEmpty() ? webView.getUrl() : baseUrl, imageUrl).show();
            }
        });
    }

    @JavascriptInterface
    public void playVideo(final String videoUrl) {
        run(new Runnable() {
            @Override
            public void run() {
                // The dismiss listener is set before show(), so every close of the player
                // unregisters the follower.
                final FullscreenVideoDialog player = new FullscreenVideoDialog(activity, videoUrl);
                // The video pauses and resumes with the activity, until the player closes.
                final ActivityCallbacks follower = new ActivityCallbacks() {
                    @Override
                    public void onActivityPaused(Activity paused) {
                        if (paused == activity) {
                            player.pauseVideo();
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity resumed) {
                        if (resumed == activity) {
                            player.resumeVideo();
                        }
                    }
                };
                // Callbacks registered on the application hear every activity, so the identity
                // checks keep the follower to this one. Unregistering on dismiss stops the
                // application from holding a closed player.
                activity.getApplication().registerActivityLifecycleCallbacks(follower);
                player.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        activity.getApplication().unregisterActivityLifecycleCallbacks(follower);
                    }
                });
                player.show();
            }
        });
    }
}
