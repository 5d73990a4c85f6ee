package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;

/**
 * The carrier of the SIM card, known by the mobile network code in its operator number, with the
 * logo its login page shows when the app gives none.
 */
public enum MNC {
    /**
     * Each code is the SIM's country code and network code joined, e.g. 460 and 01 give "46001".
     */
    CHINA_MOBILE("m4399_onekey_logo_mobile", "46000", "46002", "46004", "46007", "46008"),
    CHINA_UNICOM("m4399_onekey_logo_unicom", "46001", "46006", "46009"),
    CHINA_TELECOM("m4399_onekey_logo_telecom", "46003", "46005", "46011"),
    /**
     * UNKNOWN has no codes, so the loop never matches it; it comes only from the final return.
     */
    UNKNOWN("m4399_onekey_logo_default");

    private final String logo;
    private final String[] operators;

    MNC(String logo, String... operators) {
        this.logo = logo;
        this.operators = operators;
    }

    /**
     * @return the carrier of the SIM card, or UNKNOWN without a SIM card or for another carrier
     */
    public static MNC current() {
        TelephonyManager manager = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without the telephony service the operator is null, and it matches no code.
        String operator = manager == null ? null : manager.getSimOperator();
        for (MNC mnc : values()) {
            for (String code : mnc.operators) {
                // code.equals rather than operator.equals, so a null operator does not throw; an
                // empty one from a missing SIM matches nothing either.
                if (code.equals(operator)) {
                    return mnc;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * @return the drawable id of the default logo
     */
    public int defaultAppLogo() {
        return ResUtil.drawable(logo);
    }
}
