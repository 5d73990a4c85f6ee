package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A page of the SDK, hosted by an {@link AbsActivity}: it inflates {@link #getLayoutId()}, then
 * runs {@link #initData()} and, when that gives true, {@link #initView()}; otherwise it closes.
 */
public abstract class AbsFragment extends Fragment {
    protected View rootView;

    protected abstract int getLayoutId();

    /**
     * @return false when the page has nothing to show, which closes it
     */
    protected boolean initData() {
        return true;
    }

    protected void initView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the view to the container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so initData runs again whenever the view is re-created.
        if (initData()) {
            initView();
        } else {
            close();
        }
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public View findView(int id) {
        // rootView is null until onCreateView, so view lookups work only from onViewCreated on.
        return rootView.findViewById(id);
    }

    public void setText(int id, CharSequence text) {
        View view = findView(id);
        // Unlike AbsDialog.bindText, a null text is passed on and clears the view.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void setClickListener(int id, View.OnClickListener listener) {
        View view = findView(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * @param orientation one of ActivityInfo's SCREEN_ORIENTATION_* values
     */
    public void setOrientation(int orientation) {
        // A detached fragment has no activity, and the request is then dropped.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(orientation);
        }
    }

    /**
     * Called for the back key and the back button before the page closes.
     *
     * @return true if the page handled it and stays
     */
    public boolean onBackPressed() {
        return false;
    }

    public void goBack() {
        // Only a false answer lets the page close.
        if (!onBackPressed()) {
            close();
        }
    }

    /**
     * Called when the host activity turns; see Configuration's ORIENTATION_* values.
     */
    public void onOrientationChanged(int orientation) {
    }

    /**
     * Returns to the previous page of the host, or finishes the host at its first page.
     */
    public void close() {
        FragmentManager manager = getFragmentManager();
        // A page that was added to the back stack returns to the one before it. The entry page has
        // no back stack entry, so it finishes the host.
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            finish();
        }
    }

    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
