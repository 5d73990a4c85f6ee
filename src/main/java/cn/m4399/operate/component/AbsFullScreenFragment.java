/*
 * Base fragment whose only behaviour is to call NotchCompat.adaptActivity on the host activity,
 * right after the parent's onViewCreated, so every subclass gets this once its view exists.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.support.app.AbsFragment;

public abstract class AbsFullScreenFragment extends AbsFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotchCompat.adaptActivity(getActivity());
    }
}
