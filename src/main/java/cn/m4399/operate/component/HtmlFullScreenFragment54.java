package cn.m4399.operate.component;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * A full-screen web page with a navigation bar that shows its title.
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {

    /**
     * A builder whose pages open in a full-screen host unless start() is given a theme.
     */
    public static HtmlFragment.Builder fullScreenBuilder() {
        // The host window takes the full-screen theme unless start() gets another.
        return new HtmlFragment.Builder(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    protected int layoutId() {
        // This layout has the navigation bar that shows the title.
        return ResUtil.layout("m4399_ope_support_html_page");
    }
}
