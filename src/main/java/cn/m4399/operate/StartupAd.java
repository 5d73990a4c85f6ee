/*
 * Fetches a list of startup ads, prepares each image, and shows the first one once in a
 * translucent web dialog. fetchAds replaces the static ads list on success and cacheAds gives each
 * item a localPath: a downloaded file for GIFs, the URL itself for PNGs, and any other type is
 * removed. showAd either shows the ad and continues the startup flow when it is dismissed, or
 * continues the flow at once.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动广告。
 */
public class StartupAd {
    static final String PNG_EXT = "png";
    static final String GIF_EXT = "gif";
    static final ImageCache imageCache = new ImageCache();
    /**
     * Static list shared by fetchAds, cacheAds and showAd; each successful fetch replaces it.
     */
    static List<StartupAdResponse.AdItem> ads = new ArrayList<>();
    private static final String INDEX_URL = "https://m.4399api.com/openapiv2/startupAd-index.html";

    /**
     * Reads items but updates and removes entries in ads, so it relies on fetchAds passing that
     * same list.
     */
    private static void cacheAds(List<StartupAdResponse.AdItem> items) {
        for (int i = 0; i < items.size(); i++) {
            String adUrl = items.get(i).imageUrl;
            if (adUrl.endsWith(GIF_EXT)) {
                String filePath = FileUtils.join(FileUtils.join(
                        AppContext.getContext().getExternalFilesDir(null).getAbsolutePath(),
                        "special_shaped"), i + "_shaped." + GIF_EXT);
                imageCache.download(filePath, adUrl);
                // 传图片的本地地址
                ads.get(i).setLocalPath(filePath);
            } else if (adUrl.endsWith(PNG_EXT)) {
                imageCache.preload(adUrl);
                // 传图片的url地址
                ads.get(i).setLocalPath(adUrl);
            } else {
                // Stepping i back revisits the entry that moved into this slot, e.g. [a.gif,
                // b.jpg, c.png] drops b and then handles c at index 1.
                ads.remove(i);
                i--;
            }
        }
    }

    public static void fetchAds() {
        Map<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDeviceInfo());
        params.put("state", AccountProvider.getInstance().getUser().state);
        HttpClient.newRequest().url(INDEX_URL).params(params)
                .execute(StartupAdResponse.class, new ResultCallback<StartupAdResponse>() {
                    @Override
                    public void onResult(AlResult<StartupAdResponse> result) {
                        // Both the parser's success check and a code of 200 are required before
                        // the list is replaced.
                        if (result.success() && result.code() == 200) {
                            ads = result.data().ads;
                            cacheAds(ads);
                        }
                    }
                });
    }

    public static void showAd(Activity activity) {
        // 没有开屏广告
        if (ads.size() <= 0 || TextUtils.isEmpty(ads.get(0).localPath) || ads.get(0).shown) {
            AccountProvider.getInstance().startupFlow.proceed();
            return;
        }

        // 异形广告只展示一次
        ads.get(0).shown = true;

        WebDialog adDialog = new WebDialog(activity, "about:blank",
                WebDialog.MODE_AD,
                new AbsDialog.DialogBuilder()
                        .setLayout(ResUtil.getLayoutId("m4399_ope_special_shaped_dialog"))
                        .setTheme(ResUtil.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
        );

        // Startup continues only after the ad dialog closes.
        adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AccountProvider.getInstance().startupFlow.proceed();
            }
        });

        adDialog.show();
    }

    static class StartupAdResponse implements ResponseParser {
        List<AdItem> ads = new ArrayList<>();

        @Override
        public void parse(JSONObject json) {
            // Non-object entries are skipped, and absent string fields become empty strings
            // through optString.
            JSONArray array = json.optJSONArray("result");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    ads.add(new AdItem(
                            item.optString("id"),
                            item.optString("activity_id"),
                            item.optString("image"),
                            item.optString("url"),
                            item.optString("title")
                    ));
                }
            }
        }

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Any HTTP 200 response with a JSON body counts as success.
            return httpCode == 200 && json != null;
        }

        static class AdItem {
            String id;
            String activityId;
            String imageUrl;
            String url;
            String title;
            /**
             * Set by cacheAds; an empty value makes showAd skip the ad.
             */
            String localPath;
            boolean shown;

            AdItem(String id, String activityId, String imageUrl, String url, String title) {
                this.id = id;
                this.activityId = activityId;
                this.imageUrl = imageUrl;
                this.url = url;
                this.title = title;
            }

            void setLocalPath(String path) {
                localPath = path;
            }
        }
    }
}
