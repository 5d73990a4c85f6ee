/*
 * Parses a pre-login JSON reply into code, message, access code, expiry and operator type, and
 * tells whether it can still be used. Empty or unparsable input keeps the default code 80104,
 * which describeError maps to a string resource.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

import cn.m4399.operate.support.ResUtil;

class PreLoginStatus {
    int code = 80104;
    private String message;

    String accessCode;
    private long expiredTime;
    String operatorType;

    static PreLoginStatus parse(String json) {
        PreLoginStatus preLoginStatus = new PreLoginStatus();
        if (TextUtils.isEmpty(json)) {
            return preLoginStatus;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            preLoginStatus.code = jsonObject.optInt("result", 80104);
            preLoginStatus.message = jsonObject.optString("msg", "");
            // For code -10008 the reply's message is replaced by the over-limit string resource.
            if (preLoginStatus.code == -10008) {
                preLoginStatus.message = ResUtil.getString(ResUtil.string("m4399_login_error_over_limit"));
            }

            JSONObject dataObject = jsonObject.optJSONObject("data");
            if (dataObject != null) {
                preLoginStatus.accessCode = dataObject.optString("accessCode");
                preLoginStatus.expiredTime = dataObject.optLong("expiredTime");
                preLoginStatus.operatorType = dataObject.optString("operatorType");
            }
        } catch (Throwable e) {
            // Parse errors are printed and the partly filled status is still returned.
            e.printStackTrace();
        }

        return preLoginStatus;
    }

    String describeError() {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        if (code == 80104) {
            return ResUtil.getString(ResUtil.string("ct_account_error_not_pre_login"));
        }
        return "Unknown error";
    }

    @NonNull
    @Override
    public String toString() {
        return "CtPreLoginStatus{" + "code=" + code + ", message='" + message + '\'' + ", accessCode='"
                + accessCode + '\'' + ", expiredTime=" + expiredTime + '}';
    }

    boolean isValid() {
        // expiredTime is compared with current epoch milliseconds; when it is missing it reads as
        // 0, so the status is never valid.
        return code == 0 && System.currentTimeMillis() < expiredTime;
    }
}
