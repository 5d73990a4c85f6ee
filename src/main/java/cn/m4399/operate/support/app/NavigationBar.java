package cn.m4399.operate.support.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtil;

/**
 * The bar at the top of a page (layout m4399_ope_support_navigation_bar): a back button, a title
 * and tool items on the right. It is found in the given view, which may be the bar itself.
 */
public class NavigationBar {
    private final View bar;

    public NavigationBar(View root) {
        // The given root must contain, or be, the view with id m4399_navigation_bar. Otherwise bar
        // is null and every setter throws.
        this.bar = root.findViewById(ResUtil.id("m4399_navigation_bar"));
    }

    public NavigationBar setTitle(CharSequence title) {
        ((TextView) bar.findViewById(ResUtil.id("m4399_id_nav_title"))).setText(title);
        return this;
    }

    public NavigationBar setTitle(int titleId) {
        return setTitle(ResUtil.getString(titleId));
    }

    public NavigationBar setOnBackListener(View.OnClickListener listener) {
        bar.findViewById(ResUtil.id("m4399_id_nav_back")).setOnClickListener(listener);
        return this;
    }

    /**
     * This is the same as setOnBackListener. Both names fill one listener slot, so the last call
     * wins.
     */
    public NavigationBar setBackListener(View.OnClickListener listener) {
        return setOnBackListener(listener);
    }

    /**
     * Puts the tools layout on the right, in place of any earlier one, and binds each item's
     * listener to the view of its id.
     */
    public NavigationBar setRightItems(int layoutId, NavItem... items) {
        ViewGroup tools = (ViewGroup) bar.findViewById(ResUtil.id("m4399_id_nav_tools"));
        // Clearing first keeps a second call from stacking two tool layouts.
        tools.removeAllViews();
        LayoutInflater.from(tools.getContext()).inflate(layoutId, tools, true);
        for (NavItem item : items) {
            // Ids are searched only inside the tools layout just inflated. An id not in that
            // layout gives null, and this line throws.
            tools.findViewById(item.viewId).setOnClickListener(item.listener);
        }
        return this;
    }

    public NavigationBar setTools(int layoutId, NavItem... items) {
        return setRightItems(layoutId, items);
    }

    public NavigationBar setItemVisible(int viewId, boolean visible) {
        // GONE frees the item's space. The id is searched in the whole bar, so it can also name
        // the back button or the title.
        bar.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * A state above 0 marks the item (e.g. something to edit, or something new) through its
     * activated state.
     */
    public NavigationBar setItemState(int viewId, int state) {
        // A state of 0 or below clears the mark.
        bar.findViewById(viewId).setActivated(state > 0);
        return this;
    }

    public static class NavItem {
        final int viewId;
        final View.OnClickListener listener;

        public NavItem(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
