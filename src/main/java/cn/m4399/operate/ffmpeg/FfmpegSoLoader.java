/*
 * Makes the ffmpeg native library available for the device's primary ABI and reports one OK or
 * failure result through the callback. start asks the server for the library's md5, URL, upgrade
 * flag and RSA signature, sending the md5 recorded locally. When the signature checks out, the
 * loader either downloads a new file or loads the recorded one. When the request or the signature
 * fails, it falls back to a local file whose md5 still matches, or else asks the user to retry.
 * Downloads are recorded in preferences, and each file is checked against its md5 before
 * System.load. A progress dialog and a retry dialog share the screen, and the progress dialog is
 * held back while the retry dialog is open.
 */
package cn.m4399.operate.ffmpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ParamsSigner;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ProgressCallback;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.video.edit.ui.ProgressBarDialog;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

/**
 * Load ffmpeg for the supported ABI, just once.
 *
 * The process:
 * <pre>
 * 1. request remote for the md5, download address and signature of ffmpeg
 * 2. verify the signature, then download when an upgrade is required
 * 3. load the local library when its md5 matches
 * </pre>
 */
public class FfmpegSoLoader {

    /**
     * Key passed to ParamsSigner.sign to sign the request parameters.
     */
    private static final String APP_KEY = "<APP_KEY>";
    private static final String ABI_LOAD_URL = "https://sdk.example/openapiv2/abiLoad-get.html";
    /**
     * PEM text; buildPublicKey strips the header, footer and newlines before Base64-decoding it
     * into an X.509 RSA key.
     */
    private static final String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n"
            + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n"
            + "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n"
            + "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n"
            + "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n"
            + "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n"
            + "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n"
            + "6QIDAQAB\n" + "-----END PUBLIC KEY-----";

    /**
     * Maps Build.CPU_ABI to the "type" value sent to the server. Any ABI not listed here, such as
     * "x86_64", makes fetchLibrary report the unsupported-ABI failure.
     */
    private static final Map<String, String> ABI_CODES = new LinkedHashMap<>();

    static {
        ABI_CODES.put("armeabi", "1");
        ABI_CODES.put("armeabi-v7a", "2");
        ABI_CODES.put("arm64-v8a", "3");
        ABI_CODES.put("x86", "4");
    }

    /**
     * isSuccess accepts only a response whose "code" is 200 and that has a "result" field. parse
     * uses optString and optInt, so missing fields become empty strings or 0, and isUpgrade is
     * true only for exactly 1.
     */
    private static class FfmpegSoInfo implements ResponseParser {
        private String md5;
        private String url;
        private boolean isUpgrade;
        private String time;
        private String sign;

        public boolean isUpgrade() {
            return isUpgrade;
        }

        @NonNull
        public String md5() {
            return md5;
        }

        @NonNull
        public String sign() {
            return sign;
        }

        @NonNull
        public String time() {
            return time;
        }

        @NonNull
        public String url() {
            return url;
        }

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            return new JsonChecker().expect(200, "code").require("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            md5 = json.optString("md5");
            url = json.optString("url");
            isUpgrade = json.optInt("isUpgrade", 0) == 1;
            time = json.optString("time");
            sign = json.optString("sign");
        }
    }

    /**
     * Persists the record of the last downloaded library. After clearLocalCache, the strings are
     * empty and the time is 0.
     */
    private static class SoPreferences {
        private static final String SO_TIME_KEY = "ffmpeg_so_upgrade_time";
        private static final String SO_URL_KEY = "ffmpeg_so_download_url";
        private static final String SO_MD5_KEY = "ffmpeg_so_md5";
        private static final String SO_PATH_KEY = "ffmpeg_so_path";

        @NonNull
        public String downloadUrl() {
            return Prefs.get(SO_URL_KEY, "");
        }

        @NonNull
        public String md5() {
            return Prefs.get(SO_MD5_KEY, "");
        }

        @NonNull
        public String path() {
            return Prefs.get(SO_PATH_KEY, "");
        }

        public long upgradeTime() {
            // The stored text is written only by setUpgradeTime or defaults to "0", so it parses
            // as a decimal long.
            return Long.parseLong(Prefs.get(SO_TIME_KEY, "0"));
        }

        public void setDownloadUrl(@NonNull String downloadUrl) {
            Prefs.put(SO_URL_KEY, downloadUrl);
        }

        public void setMd5(@NonNull String md5) {
            Prefs.put(SO_MD5_KEY, md5);
        }

        public void setPath(@NonNull String path) {
            Prefs.put(SO_PATH_KEY, path);
        }

        public void setUpgradeTime(long time) {
            Prefs.put(SO_TIME_KEY, String.valueOf(time));
        }
    }

    /**
     * Makes start run at most once per loader instance.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final SoPreferences soPreferences = new SoPreferences();

    /**
     * Has ffmpeg been loaded.
     */
    private final static AtomicBoolean loaded = new AtomicBoolean(false);

    private final Activity activity;
    private final ResultCallback<Void> callback;
    /**
     * Accessed in synchronized methods; null means no progress dialog exists or it has been
     * dismissed.
     */
    private ProgressBarDialog progressDialog;
    /**
     * Non-null only while the retry dialog is showing; its dismiss listener resets it to null.
     */
    private ConfirmDialog failureDialog;

    /**
     * @param activity Activity context.
     * @param callback Result of loading.
     */
    public FfmpegSoLoader(@NonNull Activity activity, @NonNull ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Loads the recorded library after checking its md5. A file that fails the check is deleted
     * along with its record, and the load is reported as failed. A file that passes the check but
     * fails System.load is reported as failed without clearing the record.
     */
    private void loadLocal() {
        final String path = soPreferences.path();
        final String md5 = soPreferences.md5();
        if (Logger.isEnabled()) {
            Logger.info("load local so: %s %s", path, md5);
        }

        if (isLocalValid(path, md5)) {
            if (loadLibrary(path)) {
                onLoadSuccess();
            } else {
                onFailure();
            }
            return;
        }

        if (Logger.isEnabled()) {
            Logger.debug("local so file corruption");
        }
        clearLocalCache();
        onFailure();
    }

    /**
     * Shows the existing progress dialog again; does nothing if dismissProgress has already
     * cleared it.
     */
    private synchronized void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Deletes the recorded file, if any, then resets all four preference values.
     */
    private void clearLocalCache() {
        final String oldPath = soPreferences.path();
        if (StringUtil.notEmpty(oldPath)) {
            FileUtils.delete(oldPath);
        }

        soPreferences.setPath("");
        soPreferences.setDownloadUrl("");
        soPreferences.setMd5("");
        soPreferences.setUpgradeTime(0L);
    }

    private void onLoadSuccess() {
        if (Logger.isEnabled()) {
            Logger.debug("ffmpeg dynamic load success");
        }
        this.callback.onResult(AlResult.OK);
    }

    /**
     * Clears the field so a later openProgressDialog can create a new dialog.
     */
    public synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The dialog starts at 0 of 100; updateProgress later replaces the maximum with the download's
     * total.
     */
    public synchronized void openProgressDialog() {
        // Only show one time.
        if (progressDialog != null) {
            return;
        }

        if (ActivityCheck.isValid(activity)) {
            final AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                    .layout(ResUtil.layoutId("m4399_ope_progress_dialog"))
                    .width(ResUtil.dimen("m4399_dialog_width_304"))
                    .theme(ResUtil.styleId("m4399.Theme.Dialog.Base")).cancelable(false)
                    .title(ResUtil.stringId("m4399_ope_loading"));
            progressDialog = new ProgressBarDialog(this.activity, builder) {
                @Override
                protected void initViews() {
                    super.initViews();
                    setMax(100);
                    setProgress(0);
                }
            };
            // Show only while the retry dialog is not displaying.
            if (failureDialog == null) {
                progressDialog.show();
            }
        } else {
            Logger.info("activity no valid");
        }
    }

    /**
     * The compareAndSet lets only the first call through, even when several threads call at once.
     */
    public void start() {
        if (started.compareAndSet(false, true) == false) {
            return;
        }

        if (loaded.get()) {
            onLoadSuccess();
        } else {
            fetchLibrary();
        }
    }

    private void onFailure() {
        reportFailure("failure");
    }

    /**
     * Create the RSA public key from the PEM text.
     */
    @NonNull
    private PublicKey buildPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The regex removes the BEGIN and END lines and every newline, leaving pure Base64.
        byte[] keyBytes = Base64.decode(
                PUBLIC_KEY.replaceAll("(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)", ""),
                Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(keySpec);
    }

    /**
     * Decrypting with the public key recovers bytes that were encrypted with the matching private
     * key. A signature made with any other key fails the PKCS#1 padding check and throws.
     */
    @NonNull
    public byte[] rsaDecrypt(@NonNull byte[] encrypted) throws NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidKeyException {
        // Get a RSA cipher object
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        // Decrypt with the public key
        cipher.init(Cipher.DECRYPT_MODE, buildPublicKey());
        return cipher.doFinal(encrypted);

    }

    /**
     * Base64-decodes the sign field, RSA-decrypts it and compares the UTF-8 text with the md5
     * field. Any exception along the way counts as a mismatch and returns false.
     */
    private boolean verifySignature(@NonNull FfmpegSoInfo info) {
        try {
            byte[] decrypted = rsaDecrypt(Base64.decode(info.sign(), Base64.DEFAULT));
            return new String(decrypted, "UTF-8").equals(info.md5());
        } catch (Throwable e) {
            Logger.error(e);
        }

        return false;
    }

    private void fetchLibrary() {
        // Only the primary ABI is used; for example, "arm64-v8a" is sent as type "3".
        final String abi = Build.CPU_ABI;
        final String abiCode = abiCode(abi);
        if (abiCode == null) {
            reportFailure(ResUtil.string(ResUtil.stringId("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("device", AccountProvider.getInstance().deviceId());
        parameters.put("state", AccountProvider.getInstance().session().state);
        parameters.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        parameters.put("type", abiCode);
        // The md5 of the recorded file lets the server decide whether isUpgrade should be set.
        parameters.put("md5", soPreferences.md5());
        parameters = ParamsSigner.sign(ABI_LOAD_URL, parameters, APP_KEY);

        HttpClient.create().url(ABI_LOAD_URL).params(parameters).request(FfmpegSoInfo.class,
                new ResultCallback<FfmpegSoInfo>() {
                    @Override
                    public void onResult(AlResult<FfmpegSoInfo> result) {
                        if (result.success() && verifySignature(result.data())) {
                            final FfmpegSoInfo info = result.data();
                            if (info.isUpgrade()) {
                                final String url = info.url();
                                // The file name embeds the ABI and md5, for example
                                // ffmpeg_arm64-v8a_<md5>.so, so each version gets its own path.
                                final String path = soFile(activity, abi, info.md5()).getPath();
                                download(url, path, info.md5());
                            } else {
                                // No upgrade needed, so the recorded file is used; loadLocal still
                                // re-checks its md5.
                                loadLocal();
                            }
                        } else {
                            // Reached when the request failed or the signature did not match the
                            // md5.
                            loadOrDownload();
                        }
                    }
                });
    }

    /**
     * Uses a local file whose md5 still matches. Otherwise, a retry repeats the whole server
     * request, and closing the dialog reports failure.
     */
    private void loadOrDownload() {
        if (hasValidLocal()) {
            loadLocal();
        } else {
            showRetryDialog(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    if (result.success()) {
                        fetchLibrary();
                    } else {
                        onFailure();
                    }
                }
            });
        }
    }

    /**
     * Sets the static flag so later loaders skip fetching.
     */
    private void markLoaded(@NonNull String path) {
        loaded.set(true);
    }

    @Nullable
    private String abiCode(@NonNull String abi) {
        if (ABI_CODES.containsKey(abi)) {
            return ABI_CODES.get(abi);
        }

        return null;
    }

    /**
     * The first value is the bytes so far and the second the total, as passed from download's
     * progress callback; both are cast to int for the dialog.
     */
    private synchronized void updateProgress(long progress, long total) {
        if (progressDialog != null) {
            progressDialog.setMax((int) total);
            progressDialog.setProgress((int) progress);
        }
    }

    /**
     * While a retry dialog is open, further calls return without showing a second one.
     */
    private synchronized void showRetryDialog(@NonNull final ResultCallback<Void> doRetry) {
        if (this.failureDialog != null) {
            // Prevent double dialog.
            return;
        }

        if (ActivityCheck.isValid(activity)) {
            final AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                    .width(ResUtil.dimen("m4399_dialog_width_304"))
                    .title(ResUtil.stringId("m4399_ope_video_edit_upgrade_library_failure_title"))
                    .cancelable(false)
                    .positive(ResUtil.stringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each button dismisses the dialog before calling back. The dismiss
                            // listener then clears failureDialog and re-shows any pending progress
                            // dialog.
                            dialog.dismiss();
                            doRetry.onResult(AlResult.OK);
                        }
                    })
                    .negative(ResUtil.stringId("m4399_action_close"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doRetry.onResult(AlResult.BAD);
                        }
                    });
            this.failureDialog = new ConfirmDialog(activity, builder,
                    ResUtil.stringId("m4399_ope_video_edit_upgrade_library_failure_message"));
            this.failureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FfmpegSoLoader.this.failureDialog = null;
                    // Show the pending progress dialog, if any.
                    FfmpegSoLoader.this.showProgressDialog();
                }
            });
            failureDialog.show();
        } else {
            Logger.info("activity no valid");
            // Without a valid activity, no dialog is shown and the retry is declined at once,
            // which leads to the failure report.
            doRetry.onResult(AlResult.BAD);
        }
    }

    /**
     * Unlike loadOrDownload, a retry here downloads the same URL to the same path again without a
     * new server request.
     */
    private void retryDownload(@NonNull String url, @NonNull String path, @NonNull String md5) {
        showRetryDialog(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    download(url, path, md5);
                } else {
                    onFailure();
                }
            }
        });
    }

    /**
     * DownloadTask receives the expected md5 and sends ABI_LOAD_URL as the Referer header. Any
     * failed download leads to the retry dialog.
     */
    private void download(@NonNull final String url, @NonNull final String savedPath, @NonNull final String md5) {
        new DownloadTask(new ProgressCallback<Void>() {
            @Override
            public void onProgress(long... progresses) {
                super.onProgress(progresses);
                FfmpegSoLoader.this.updateProgress(progresses[0], progresses[1]);
            }

            @Override
            public void onResult(AlResult<Void> result) {
                super.onResult(result);
                final boolean success = result.success();
                // An md5 mismatch is recognized only by the result message equalling the localized
                // m4399_download_error_md5 text; in that case the file is deleted before retrying.
                final boolean md5Error = ResUtil.string(ResUtil.stringId("m4399_download_error_md5"))
                        .equals(result.message());
                if (success && !md5Error) {
                    saveRecord(url, savedPath, md5);
                    loadLocal();
                } else {
                    if (md5Error) {
                        FileUtils.delete(savedPath);
                    }
                    retryDownload(url, savedPath, md5);
                }
            }
        }, Collections.singletonMap("Referer", ABI_LOAD_URL)).execute(url, savedPath, md5);
    }

    /**
     * Resolves to filesDir/<AccountProvider.dirName>/ffmpeg/ffmpeg_<abi>_<md5>.so, creating the
     * directory first.
     */
    @NonNull
    private File soFile(@NonNull Context ctx, @NonNull String abi, @NonNull String md5) {
        File baseDir = new File(ctx.getFilesDir(), AccountProvider.dirName);
        File soPathBase = new File(baseDir, "ffmpeg");
        FileUtils.mkdirs(soPathBase);
        return new File(soPathBase, "ffmpeg_" + abi + "_" + md5 + ".so");
    }

    /**
     * Returns false without touching the disk when the path or md5 is empty.
     */
    private boolean isLocalValid(@NonNull String libPath, @NonNull String md5) {
        if (StringUtil.notEmpty(libPath) && StringUtil.notEmpty(md5)) {
            return Md5Util.verify(libPath, md5);
        }
        return false;
    }

    private boolean hasValidLocal() {
        return isLocalValid(soPreferences.path(), soPreferences.md5());
    }

    /**
     * clearLocalCache first deletes the previously recorded file and record; then the new path,
     * URL and md5 are stored with the current time.
     */
    private void saveRecord(@NonNull String url, @NonNull String savedPath, @NonNull String md5) {
        clearLocalCache();
        soPreferences.setPath(savedPath);
        soPreferences.setDownloadUrl(url);
        soPreferences.setMd5(md5);
        soPreferences.setUpgradeTime(System.currentTimeMillis());
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadLibrary(@NonNull String libPath) {
        try {
            // System.load needs an absolute path. Any Throwable, including UnsatisfiedLinkError,
            // is logged and returns false.
            System.load(libPath);
            markLoaded(libPath);
            return true;
        } catch (Throwable e) {
            Logger.error(e);
        }
        return false;
    }

    private void reportFailure(@NonNull String message) {
        if (Logger.isEnabled()) {
            Logger.info("ffmpeg dynamic load failure: %s", message);
        }
        // Failures use code 3 and carry either "failure" or the localized unsupported-ABI message.
        this.callback.onResult(new AlResult<Void>(3, false, message));
    }
}
