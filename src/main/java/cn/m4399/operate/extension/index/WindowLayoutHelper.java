/*
 * Static helpers that size and wire the overlay dialogs drawn over the game, and route their
 * closing through two broadcasts. getLayoutSize is the core. It caches the screen width and height
 * in static fields, recomputing them on first use, after isOrientationChanged reports a change, or
 * after setNeedsRefresh(true), and derives paddings and sizes from them. setupActivityLayout,
 * setupDialogTouch and layoutDialogWindow apply those sizes and attach close handlers, and every
 * one of those handlers calls sendCloseBroadcasts. registerCloseReceiver listens for one of the
 * two actions to finish an activity or dismiss a dialog.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;

public class WindowLayoutHelper {
    /**
     * Starts at -1 so that the first isOrientationChanged call reports a change.
     */
    private static int lastOrientation = -1;
    /**
     * Written only by isOrientationChanged and read by getLayoutSize. While it stays true, every
     * getLayoutSize call re-reads the screen size.
     */
    private static boolean orientationChanged;
    /**
     * Set from outside through setNeedsRefresh; getLayoutSize clears it after recomputing.
     */
    private static boolean needsRefresh;
    /**
     * Time of the latest ACTION_DOWN, shared by both tap-to-close listeners in setupDialogTouch.
     */
    private static long lastTouchTime;
    /**
     * Zero until the first getLayoutSize call, which forces that first call to compute the sizes.
     */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Both action strings are built when the class loads, suffixed with the game key.
     * OperateCenter's config must therefore be ready before this class is first used.
     */
    private static final String closeUserCenterAction =
            "new.handler.close.user.center" + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String closeViceAction =
            "new.handler.close.vice" + OperateCenter.getInstance().getConfig().getGameKey();

    /**
     * A dialog without the placeholder parent is left untouched.
     */
    public static void setPlaceholderParentVisibility(Dialog dialog, int visibility) {
        View view = dialog.findViewById(ResUtil.getId("m4399_ope_id_placeholder_parent"));
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Reports true once for each new orientation value. Example: lastOrientation -1 and config 1
     * give true and store 1, and the next call gives false. With no OperateCenter instance or
     * config it returns false and leaves the stored state as it was.
     */
    public static boolean isOrientationChanged() {
        OperateCenter instance = OperateCenter.getInstance();
        if (instance == null) {
            return false;
        }

        OperateConfig config = instance.getConfig();
        if (config == null) {
            return false;
        }

        int newOrientation = config.getOrientation();
        if (lastOrientation == newOrientation) {
            orientationChanged = false;
        } else {
            lastOrientation = newOrientation;
            orientationChanged = true;
        }

        return orientationChanged;
    }

    /**
     * Activity-hosted version of the layout. Apart from the null activity, it expects every
     * looked-up view to exist.
     */
    public static void setupActivityLayout(final Activity activity) {
        if (activity == null) {
            return;
        }
        View containerView = activity.findViewById(ResUtil.getId("m4399_ope_id_container"));
        View contentClose = activity.findViewById(ResUtil.getId("m4399_ope_id_iv_close"));
        View placeholderContainer = activity.findViewById(ResUtil.getId("m4399_ope_id_placeholder_container"));
        View placeholderClose = activity.findViewById(ResUtil.getId("m4399_ope_id_iv_placeholder_close"));

        // In portrait getLayoutSize returns 0 for both paddings, so these values only matter in
        // the landscape branch.
        int safeAreaLeft = getLayoutSize(activity.getWindow(), "left");
        int safeAreaRight = getLayoutSize(activity.getWindow(), "right");

        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        if (isPortrait) {
            final Window window = activity.getWindow();
            // In portrait, a click on the area around the content also closes the windows.
            View closeContainer = activity.findViewById(ResUtil.getId("m4399_ope_id_parent"));
            closeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(activity);
                }
            });

            WindowManager.LayoutParams wmlp = window.getAttributes();
            // Set the gravity of the Dialog window to bottom
            window.setGravity(Gravity.BOTTOM);
            // After setting this, the width of the Dialog will fill the screen
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;

            ViewGroup.LayoutParams containerLp = containerView.getLayoutParams();
            containerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The content gets 13/16 of the cached screen height plus 20dp. Example: a
            // screenHeight of 2400 gives 1950 plus 20dp.
            containerLp.height = getLayoutSize(window, "height") + ResUtil.dpToPx(20F);
            containerView.setLayoutParams(containerLp);
        } else {
            // Padding both containers on both sides keeps the content and its placeholder in the
            // same band between the paddings.
            containerView.setPadding(safeAreaLeft, 0, safeAreaRight, 0);
            placeholderContainer.setPadding(safeAreaLeft, 0, safeAreaRight, 0);
        }

        contentClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(activity);
            }
        });

        placeholderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(activity);
            }
        });

        // A single LayoutParams object, taken from placeholderClose, sizes both close views.
        // Portrait gives a 64x20dp bar and landscape a 16x48dp strip.
        ViewGroup.LayoutParams closeLp = placeholderClose.getLayoutParams();
        closeLp.width = ResUtil.dpToPx(isPortrait ? 64F : 16F);
        closeLp.height = ResUtil.dpToPx(isPortrait ? 20F : 48F);
        contentClose.setLayoutParams(closeLp);
        placeholderClose.setLayoutParams(closeLp);
    }

    /**
     * Gives the container and the loading placeholder identical sizes. It then makes a quick tap
     * on either parent area close the windows.
     */
    public static void setupDialogTouch(final Dialog dialog) {
        View containerView = dialog.findViewById(ResUtil.getId("m4399_ope_id_container"));
        View contentClose = dialog.findViewById(ResUtil.getId("m4399_ope_id_iv_close"));
        View placeholderContainer = dialog.findViewById(ResUtil.getId("m4399_ope_id_placeholder_container"));
        View placeholderClose = dialog.findViewById(ResUtil.getId("m4399_ope_id_iv_placeholder_close"));


        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        Window window = dialog.getWindow();

        // If either container is missing, it returns before any touch listener is attached.
        if (containerView == null || placeholderContainer == null) {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        // The landscape width is the left padding plus 16dp. Example: screenWidth 2400 gives
        // 2400*11/32 = 825 plus 16dp.
        layoutParams.width = isPortrait
                ? WindowManager.LayoutParams.MATCH_PARENT
                : getLayoutSize(window, "left") + ResUtil.dpToPx(16f);
        layoutParams.height = isPortrait
                ? getLayoutSize(window, "height") + ResUtil.dpToPx(20F)
                : WindowManager.LayoutParams.MATCH_PARENT;
        containerView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams phLp = (RelativeLayout.LayoutParams) placeholderContainer.getLayoutParams();
        if (phLp == null) {
            return;
        }
        phLp.width = isPortrait
                ? WindowManager.LayoutParams.MATCH_PARENT
                : getLayoutSize(window, "left") + ResUtil.dpToPx(16f);
        phLp.height = isPortrait
                ? getLayoutSize(window, "height") + ResUtil.dpToPx(20F)
                : WindowManager.LayoutParams.MATCH_PARENT;
        placeholderContainer.setLayoutParams(phLp);

        View parentView = dialog.findViewById(ResUtil.getId("m4399_ope_id_parent"));
        // The listener returns false, so it only times the touch and never consumes it. Views
        // beneath still get the full gesture.
        parentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchTime = System.currentTimeMillis();
                        break;
                    // An ACTION_UP is compared with the latest ACTION_DOWN from either listener,
                    // because lastTouchTime is shared.
                    case MotionEvent.ACTION_UP:
                        // A tap shorter than 200ms closes the windows
                        if (System.currentTimeMillis() - lastTouchTime < 200) {
                            sendCloseBroadcasts(dialog.getOwnerActivity());
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        View placeholderParent = dialog.findViewById(ResUtil.getId("m4399_ope_id_placeholder_parent"));

        placeholderParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap shorter than 200ms closes the windows
                        if (System.currentTimeMillis() - lastTouchTime < 200) {
                            sendCloseBroadcasts(dialog.getOwnerActivity());
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // As in setupActivityLayout, one params object sizes both close views.
        ViewGroup.LayoutParams closeLp = placeholderClose.getLayoutParams();
        closeLp.width = ResUtil.dpToPx(isPortrait ? 64F : 16F);
        closeLp.height = ResUtil.dpToPx(isPortrait ? 20F : 48F);

        contentClose.setLayoutParams(closeLp);
        placeholderClose.setLayoutParams(closeLp);
    }

    /**
     * Broadcasts the close action of the user center, suffixed with the game key.
     */
    private static void sendUserCenterCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeUserCenterAction));
    }

    /**
     * Sizes the notch spacer and lays the window out into the display cutout in landscape on Android P and later.
     */
    public static void applyNotchLayout(final Window window) {
        if (window == null) {
            return;
        }
        // Windows without the notch spacer are skipped.
        View notchView = window.findViewById(ResUtil.getId("m4399_ope_id_notch"));
        if (notchView == null) {
            return;
        }

        final boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Changes are made only in landscape on Android P and later; otherwise the spacer keeps
        // its inflated layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isPortrait) {
            // the notch spacer takes the width of the cutout
            ViewGroup.LayoutParams lp = notchView.getLayoutParams();
            lp.width = NotchCompat.getCutoutHeight();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            notchView.setLayoutParams(lp);

            // SHORT_EDGES lets the window extend into the cutout area on the short edges of the
            // screen.
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);

            View decorView = window.getDecorView();
            // lay out behind the system bars only when rotated by 90 degrees
            if (getDisplayRotation() == Surface.ROTATION_90) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                // Clears only the two layout flags and keeps any other system UI flags already
                // set.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                        & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            }
            // The spacer is shown only at ROTATION_90, matching the cutout offset that
            // layoutDialogWindow adds to x for the same rotation.
            notchView.setVisibility(getDisplayRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Broadcasts the close action of the vice window, suffixed with the game key.
     */
    public static void sendViceCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeViceAction));
    }

    /**
     * DisplayManager's display listener API needs API 17 (JELLY_BEAN_MR1), so older devices return
     * early. Null arguments are also ignored.
     */
    public static void unregisterDisplayListener(Activity activity, DisplayChangeListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        if (activity == null || listener == null) {
            return;
        }
        DisplayManager manager = (DisplayManager) activity.getSystemService(Activity.DISPLAY_SERVICE);
        manager.unregisterDisplayListener(listener);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class DisplayChangeListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {

        }
    }

    /**
     * Get display rotation
     */
    private static int getDisplayRotation() {
        // Reads the rotation of the default display through the application context, not the
        // rotation of a given window.
        return ((WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().
                getRotation();
    }

    @SuppressLint("RtlHardcoded")
    public static void layoutDialogWindow(final Dialog dialog, boolean forVice, boolean enableCloseButton) {
        // Nothing changes unless the dialog exists and ActivityCheck.isActive accepts its owner
        // activity.
        if (dialog == null || !ActivityCheck.isActive(dialog.getOwnerActivity())) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Let touches outside the dialog pass to the windows behind it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Be notified of touches outside the dialog
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // The two flags above let the game keep receiving touches outside the dialog while the
        // dialog hears about them.
        WindowManager.LayoutParams wmlp = window.getAttributes();
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Set the gravity of the Dialog window to bottom in portrait and to left in landscape.
        wmlp.gravity = isPortrait ? Gravity.BOTTOM : Gravity.LEFT;
        // x shifts the dialog right by the left padding, plus the cutout height in landscape at
        // ROTATION_90 on P and later. Example: a left padding of 825 and a cutout of 90 give x =
        // 915.
        wmlp.x = getLayoutSize(dialog.getWindow(), "left")
                + ((getDisplayRotation() == Surface.ROTATION_90 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isPortrait) ? NotchCompat.getCutoutHeight() : 0);
        // After setting this, the width of the Dialog will fill the screen
        wmlp.width = isPortrait
                ? WindowManager.LayoutParams.MATCH_PARENT
                : getLayoutSize(dialog.getWindow(), "viceWidth")
                + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !forVice) ? ResUtil.dpToPx(0.5f) : 0);
        wmlp.height = isPortrait
                ? getLayoutSize(dialog.getWindow(), "height") + ResUtil.dpToPx(20F)
                : WindowManager.LayoutParams.MATCH_PARENT;
        // Gravity, x, width and height take effect together here. The landscape width is
        // viceWidth, plus 0.5dp on Android O and later when forVice is false.
        window.setAttributes(wmlp);

        View contentClose = dialog.findViewById(ResUtil.getId("m4399_ope_id_iv_close"));
        View placeholderClose = dialog.findViewById(ResUtil.getId("m4399_ope_id_iv_placeholder_close"));
        ViewGroup.LayoutParams closeLp = placeholderClose.getLayoutParams();
        closeLp.width = ResUtil.dpToPx(isPortrait ? 64F : 16F);
        closeLp.height = ResUtil.dpToPx(isPortrait ? 20F : 48F);
        contentClose.setLayoutParams(closeLp);
        placeholderClose.setLayoutParams(closeLp);

        // Alpha 0 hides the close views without changing their visibility, so their click
        // listeners below still fire.
        contentClose.setAlpha(enableCloseButton ? 1f : 0f);
        placeholderClose.setAlpha(enableCloseButton ? 1f : 0f);

        // Every close path in the dialog sends both broadcasts through the owner activity.
        contentClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });

        View placeholderContainer = dialog.findViewById(ResUtil.getId("m4399_ope_id_placeholder_container"));
        placeholderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });

        placeholderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /**
     * Hides the loading placeholder once the page's progress exceeds 99; 99 itself still shows it.
     */
    public static void setPlaceholderContainerVisibility(Dialog dialog, int progress) {
        dialog.findViewById(ResUtil.getId("m4399_ope_id_placeholder_container"))
                .setVisibility(progress > 99 ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the visible frame of the game activity from AccountProvider and of the given window.
     * It refreshes the cached screen size when needed and returns one named measure; an unknown
     * name gives 0.
     */
    public static int getLayoutSize(Window window, String type) {
        Activity activity = AccountProvider.getInstance().getActivity();
        View gameRoot = activity.getWindow().getDecorView();
        Rect rect = new Rect();
        gameRoot.getWindowVisibleDisplayFrame(rect);

        int defaultLeft = rect.left;
        int defaultRight = rect.right;

        // The given window's frame is used only for the width on Android O; other versions rely on
        // the game's frame.
        gameRoot = window.getDecorView();
        Rect newRect = new Rect();
        gameRoot.getWindowVisibleDisplayFrame(newRect);

        int newRight = newRect.right;
        if (screenWidth == 0 || orientationChanged || needsRefresh) {
            // On P and later the width is the game frame's right edge. On O it is |window right|
            // minus the game's left edge. Otherwise it is |game right| minus the game's left edge.
            int newWidth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? defaultRight
                    : Math.abs(Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                    ? newRight
                    : defaultRight) - defaultLeft;
            // Only sizes differing by more than 50dp replace the cached ones
            if (Math.abs(newWidth - screenWidth) > ResUtil.dpToPx(50f)) {
                // Example at density 3: the threshold is 150px, so a change from 2400 to 2300
                // keeps 2400. From the initial 0, any width above 150px is stored.
                screenWidth = newWidth;
            }
            // The height comes from ResUtil rather than the frames and is filtered by the same
            // 50dp rule.
            int newHeight = ResUtil.getScreenHeight();
            if (Math.abs(newHeight - screenHeight) > ResUtil.dpToPx(50f)) {
                screenHeight = newHeight;
            }
            // Only needsRefresh is cleared here; orientationChanged stays set until
            // isOrientationChanged runs again.
            needsRefresh = false;
        }

        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // In landscape the left padding is 11/32 of the width and the right padding is a quarter
        // less 16dp. Example: 2400px at density 3 gives left 825 and right 552. That makes width
        // 1848, viceWidth 1023 and mainRight 1527. In portrait both paddings are 0, so width and
        // viceWidth equal screenWidth.
        int leftPadding = isPortrait ? 0 : screenWidth * 11 / 32;
        int rightPadding = isPortrait ? 0 : screenWidth / 4 - ResUtil.dpToPx(16f);
        switch (type) {
            case "left":
                return leftPadding;
            case "right":
                return rightPadding;
            case "width":
                return screenWidth - rightPadding;
            case "viceWidth":
                return screenWidth - leftPadding - rightPadding;
            case "mainRight":
                return !isPortrait ? screenWidth - leftPadding - ResUtil.dpToPx(16F) : 0;
            case "height":
                // The height uses 13/16 of the cached height in both orientations. Example: 2400
                // gives 1950.
                return screenHeight * 13 / 16;
        }

        return 0;
    }

    public static void setNeedsRefresh(boolean needsRefresh) {
        WindowLayoutHelper.needsRefresh = needsRefresh;
    }

    /**
     * Sends the user center action first, then the vice action, so receivers of either kind close.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendUserCenterCloseBroadcast(activity);
        sendViceCloseBroadcast(activity);
    }

    /**
     * type "vice" or "userCenter" chooses the action; any other value gives an empty filter that
     * never matches. Keep the returned receiver to pass to unregisterCloseReceiver.
     */
    public static BroadcastReceiver registerCloseReceiver(final Activity activity, final Dialog dialog, String type) {
        BroadcastReceiver receiverProxy = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // With no dialog the whole activity is finished; otherwise only the dialog is
                    // dismissed.
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.dismiss();
                    }
                } catch (Throwable e) {
                    // Any failure while closing is printed and swallowed so that handling the
                    // broadcast never throws.
                    e.printStackTrace();
                }
            }
        };

        activity.registerReceiver(receiverProxy, createCloseFilter(type));
        return receiverProxy;
    }

    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        // Null arguments are ignored. Android throws if the receiver is not registered, and that
        // exception is printed and swallowed here.
        if (activity != null && receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static IntentFilter createCloseFilter(String type) {
        IntentFilter filter = new IntentFilter();
        switch (type) {
            case "vice":
                filter.addAction(closeViceAction);
                break;
            case "userCenter":
                filter.addAction(closeUserCenterAction);
                break;
            default:
                break;
        }
        return filter;
    }

    /**
     * Acts only in landscape with a non-null window. On Lollipop and later the window draws a
     * transparent navigation bar; on KitKat it uses the translucent navigation flag instead.
     */
    public static void applyTransparentNavigationBar(Window window) {
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !isPortrait && window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !isPortrait && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public static void registerDisplayListener(Activity activity, DisplayChangeListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        DisplayManager manager = (DisplayManager) activity.getSystemService(Activity.DISPLAY_SERVICE);
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. Display callbacks are delivered on that thread.
        manager.registerDisplayListener(listener, new Handler());
    }
}
