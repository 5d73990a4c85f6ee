package cn.m4399.operate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ProgressCallback;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Downloads a file off the main thread and checks its MD5. Progress (bytes done, total) and the
 * result reach the callback on the main thread; a file whose MD5 differs fails with the message
 * {@code m4399_download_error_md5}.
 */
public class DownloadTask {
    private static final int TIMEOUT = 15000;

    private final ProgressCallback<Void> callback;
    private final Map<String, String> headers;

    public DownloadTask(ProgressCallback<Void> callback, Map<String, String> headers) {
        this.callback = callback;
        this.headers = headers;
    }

    public void execute(final String url, final String savedPath, final String md5) {
        Threads.execute(new Runnable() {
            @Override
            public void run() {
                AlResult<Void> result;
                try {
                    result = download(url, savedPath, md5);
                } catch (IOException e) {
                    Logger.warn("Download %s failed: %s", url, e);
                    result = new AlResult<>(AlResult.CODE_NETWORK_ERROR, false, String.valueOf(e.getMessage()));
                }
                final AlResult<Void> delivered = result;
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(delivered);
                    }
                });
            }
        });
    }

    private AlResult<Void> download(String url, String savedPath, String md5) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpClient.redirect(url)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                return new AlResult<>(code, false, connection.getResponseMessage());
            }
            final long total = connection.getContentLength();
            File file = new File(savedPath);
            FileUtils.mkdirs(file.getParentFile());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    postProgress(done, total);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        if (!Md5Util.verify(savedPath, md5)) {
            return new AlResult<>(AlResult.CODE_BAD, false, ResUtil.string(ResUtil.stringId("m4399_download_error_md5")));
        }
        return new AlResult<>(AlResult.OK);
    }

    private void postProgress(final long done, final long total) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(done, total);
            }
        });
    }
}
