/*
 * Checks that SDK resources are found by their names: strings, colors, dimensions, styles, layouts
 * and view ids.
 */
package cn.m4399.operate.support;

import org.junit.Test;

import cn.m4399.operate.SdkTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ResUtilTest extends SdkTestCase {

    @Test
    public void findsTheSdksResourcesByName() {
        assertEquals("重试", ResUtil.getString("m4399_action_retry"));
        assertEquals(ResUtil.getString(ResUtil.stringId("m4399_action_retry")), ResUtil.string(ResUtil.string("m4399_action_retry")));
        assertEquals(0xff666666, ResUtil.color(ResUtil.getColor("m4399_ope_color_666666")));
        // The dimension resource is declared in dp, so its pixel size equals dpToPx of the same
        // number.
        assertEquals(ResUtil.dpToPx(304), ResUtil.dimen("m4399_dialog_width_304"));
        assertNotEquals(0, ResUtil.style("m4399.Theme.Dialog.Base"));
        assertNotEquals(0, ResUtil.layoutId("m4399_ope_support_confirm_dialog"));
        assertEquals(ResUtil.id("m4399_id_tv_dialog_title"), ResUtil.viewId("m4399_id_tv_dialog_title"));
        // An unknown view name yields id 0 instead of throwing.
        assertEquals(0, ResUtil.id("m4399_no_such_view"));
    }
}
