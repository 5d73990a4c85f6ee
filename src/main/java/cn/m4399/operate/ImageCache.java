package cn.m4399.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.GenericResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Images that the SDK shows later, fetched ahead in the background: to a file of the caller's, or
 * by URL into the app's cache folder.
 */
class ImageCache {
    private final Map<String, String> preloaded = new ConcurrentHashMap<>();

    void download(String filePath, final String url) {
        HttpClient.newRawRequest().url(url).download(filePath, new ResultCallback<GenericResponse>() {
            @Override
            public void onResult(AlResult<GenericResponse> result) {
                if (!result.success()) {
                    Logger.warn("Image %s not downloaded: %d", url, result.code());
                }
            }
        });
    }

    void preload(final String url) {
        final String path = FileUtils.join(AppContext.getContext().getCacheDir().getAbsolutePath(),
                "m4399_images", Integer.toHexString(url.hashCode()));
        HttpClient.newRawRequest().url(url).download(path, new ResultCallback<GenericResponse>() {
            @Override
            public void onResult(AlResult<GenericResponse> result) {
                if (result.success()) {
                    preloaded.put(url, path);
                }
            }
        });
    }

    /**
     * @return the preloaded copy of the image as a file URL, or the URL itself until it is there
     */
    String source(String url) {
        String path = preloaded.get(url);
        return path == null ? url : "file://" + path;
    }
}
