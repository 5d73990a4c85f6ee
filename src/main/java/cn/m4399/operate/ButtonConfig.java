package cn.m4399.operate;

import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * A button of a server-configured dialog: its text and what it does.
 */
public class ButtonConfig {
    private String name = "";
    private String func = "";

    /**
     * Reads the button's "name" and "func"; a missing button keeps them empty.
     */
    public ButtonConfig parse(@Nullable JSONObject json) {
        if (json != null) {
            name = json.optString("name");
            func = json.optString("func");
        }
        return this;
    }

    public String getName() {
        return name;
    }

    public String getFunc() {
        return func;
    }
}
