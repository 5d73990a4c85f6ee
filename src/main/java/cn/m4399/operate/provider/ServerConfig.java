package cn.m4399.operate.provider;

import org.json.JSONObject;

/**
 * The server's settings for a session's start; {@link ProviderConfig} loads them with the rest.
 */
public class ServerConfig {
    public final ActivationConfig activation = new ActivationConfig();

    public void parse(JSONObject json) {
        // A missing "activation" object leaves every field at its default: checkTouch false and
        // the texts "". Missing keys inside it also read as false or "".
        JSONObject config = json.optJSONObject("activation");
        if (config != null) {
            activation.checkTouch = config.optBoolean("check_touch");
            activation.message = config.optString("message");
            activation.buttonText = config.optString("button_text");
            activation.link = config.optString("link");
        }
    }

    /**
     * What the activation gate asks of a player who has not interacted yet: a message, and a
     * button that opens the link.
     */
    public static class ActivationConfig {
        /**
         * Whether a touch on the SDK's dialogs counts as an interaction.
         */
        public boolean checkTouch;
        public String message = "";
        public String buttonText = "";
        public String link = "";
    }
}
