/*
 * Holds a dialog's title, under-age tip and two button settings read from a network response.
 * isSuccess accepts a response only when JsonChecker finds 200 under "code", and parse then fills
 * the fields, defaulting missing text to empty strings.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class DialogConfig implements ResponseParser {
    private String title;
    private String underAgeTip;

    private ButtonConfig okButton;
    private ButtonConfig cancelButton;

    public ButtonConfig getCancelButton() {
        return cancelButton;
    }

    public ButtonConfig getOkButton() {
        return okButton;
    }

    public String getUnderAgeTip() {
        return underAgeTip;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
       return new JsonChecker()
                .expect(200, "code").resultKey("result")
                .check(data);
    }

    @Override
    public void parse(JSONObject data) {
        title = data.optString("title", "");
        underAgeTip = data.optString("under_age_tip", "");
        // optJSONObject yields null for a missing or non-object key, and ButtonConfig.parse
        // receives that value unchanged.
        okButton = new ButtonConfig().parse(data.optJSONObject("btn_ok"));
        cancelButton = new ButtonConfig().parse(data.optJSONObject("btn_cancel"));
    }
}
