/*
 * Checks how PreLoginStatus reads a pre-login answer. The status is valid only for result 0 with
 * an expiredTime still ahead of the clock. Null, empty or broken JSON becomes code 80104 with the
 * not-pre-logged-in text. Error text comes from the -10008 resource, the server's own msg, or
 * "Unknown error" when msg is empty.
 */
package cn.m4399.operate;

import org.junit.Test;

import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PreLoginStatusTest extends SdkTestCase {

    /**
     * Only result, msg and expiredTime vary; the access code and operator are fixed.
     */
    private static String answer(int result, String msg, long expiredTime) {
        return "{\"result\":" + result + ",\"msg\":\"" + msg + "\",\"data\":{\"accessCode\":\"a1\",\"expiredTime\":"
                + expiredTime + ",\"operatorType\":\"CT\"}}";
    }

    @Test
    public void validOnlyForCodeZeroBeforeExpiry() {
        // A minute ahead in milliseconds, safely past any test delay.
        long later = System.currentTimeMillis() + 60000;
        PreLoginStatus status = PreLoginStatus.parse(answer(0, "", later));
        assertTrue(status.isValid());
        assertEquals("CT", status.operatorType);

        assertFalse(PreLoginStatus.parse(answer(0, "", System.currentTimeMillis() - 1)).isValid());
        // An unexpired code still fails with a non-zero result.
        assertFalse(PreLoginStatus.parse(answer(80001, "", later)).isValid());
    }

    @Test
    public void errorTexts() {
        String notPreLoggedIn = ResUtil.getString("ct_account_error_not_pre_login");
        for (String json : new String[]{null, "", "{broken"}) {
            PreLoginStatus status = PreLoginStatus.parse(json);
            assertEquals(80104, status.code);
            assertFalse(status.isValid());
            assertEquals(notPreLoggedIn, status.describeError());
        }
        assertEquals(ResUtil.getString("m4399_login_error_over_limit"),
                PreLoginStatus.parse(answer(-10008, "too many", 0)).describeError());
        assertEquals("网络异常", PreLoginStatus.parse(answer(80000, "网络异常", 0)).describeError());
        assertEquals("Unknown error", PreLoginStatus.parse(answer(80000, "", 0)).describeError());
    }
}
