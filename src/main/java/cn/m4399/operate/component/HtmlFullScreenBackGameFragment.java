/*
 * Web fragment that closes itself when a broadcast matching WebDialogHelper's close filter
 * arrives. It reapplies NotchCompat handling when its view is created and when the orientation
 * changes. The receiver is registered in setup and unregistered in onDestroy.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.extension.index.WebDialogHelper;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlFullScreenBackGameFragment extends HtmlFragment {
    private BroadcastReceiver gameReceiver;

    @Override
    public void onOrientationChanged(int direction) {
        super.onOrientationChanged(direction);
        NotchCompat.applyNotchToActivity(getActivity());
    }

    @Override
    protected void setup() {
        super.setup();
        if (getActivity() != null) {
            registerGameReceiver(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Both checks cover the case where setup ran without an activity. Clearing the field keeps
        // a second onDestroy from unregistering twice.
        if (getActivity() != null && gameReceiver != null) {
            getActivity().unregisterReceiver(gameReceiver);
            gameReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotchCompat.adaptActivity(getActivity());
    }

    private void registerGameReceiver(Activity activity) {
        gameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 收到广播后关闭该界面
                try {
                    close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        activity.registerReceiver(gameReceiver, WebDialogHelper.createCloseFilter());
    }
}
