/*
 * Fetches the SDK's settings from the server and parses them. load() sends the device id and game
 * key; on success the parsed instance replaces the one AccountProvider holds, and on failure the
 * old one stays. parse() fills ServerConfig's activation fields first, then the customer-service
 * entry.
 */
package cn.m4399.operate.provider;

import org.json.JSONObject;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * The SDK's settings from the server, loaded once at start; until then everything is off.
 */
public class ProviderConfig extends ServerConfig implements ResponseParser {
    private static final String URL = "https://m.gameapi.example/openapiv2/sdk-config.html";

    public final ServiceEntry customerService = new ServiceEntry();

    /**
     * Loads the settings into {@link AccountProvider#config()}; a failure keeps the ones there.
     */
    public static void load() {
        // The config is replaced only inside this callback, so code that reads it before the
        // answer arrives sees the previous or default settings.
        HttpClient.newRequest().url(URL)
                .param("device", AccountProvider.getInstance().getDeviceId())
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .execute(ProviderConfig.class, new ResultCallback<ProviderConfig>() {
                    @Override
                    public void onResult(AlResult<ProviderConfig> result) {
                        if (result.success()) {
                            AccountProvider.getInstance().setConfig(result.data());
                        }
                    }
                });
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // A response counts as a success only when "code" is 200 and "result" is present; any
        // other response keeps the existing config.
        return new JsonChecker().expect(200, "code").require("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        // When "customer_service" is absent, the entry keeps its defaults: disabled, with an empty
        // url.
        JSONObject service = json.optJSONObject("customer_service");
        if (service != null) {
            customerService.enabled = service.optBoolean("enabled");
            customerService.url = service.optString("url");
        }
    }

    /**
     * The online customer service: whether it is open, and its page.
     */
    public static class ServiceEntry {
        public boolean enabled;
        public String url = "";
    }
}
