/*
 * Tests the startup-ad feature against the stub server. The setup waits for the ad list that the
 * SDK fetches when it starts. One test drives the startup flow through a gate dialog into the ad
 * dialog, then checks the listener codes and the activation request. Another test feeds a mixed ad
 * list and checks which images are kept and where each is stored. Downloaded GIFs are compared
 * byte for byte with the stub server's data files.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.app.ProgressDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupAdTest extends SdkTestCase {
    private static final String GIF = "https://img.example/startup/ad.gif";
    private static final String PNG = "https://img.example/startup/ad.png";

    /**
     * Waits for the ads that the SDK fetched when it started.
     */
    @Before
    public void startupAdsFetched() {
        // Resetting the static list first means the wait below passes only after a fetch has
        // filled it again, not because of entries left by an earlier test.
        StartupAd.ads = new ArrayList<>();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StartupAd.ads.isEmpty();
            }
        });
    }

    /**
     * Path where a downloaded GIF is expected, keyed by its position in the kept ad list. For
     * example, index 1 gives special_shaped/1_shaped.gif under the app's external files directory.
     */
    private static File shaped(int index) {
        return new File(AppContext.getContext().getExternalFilesDir(null), "special_shaped/" + index + "_shaped.gif");
    }

    /**
     * True only when the file exists and its bytes equal those of the named file in the stub
     * server's startup data folder.
     */
    private static boolean sameBytes(File file, String dataFile) throws Exception {
        return file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File("stubs/server/data/startup/" + dataFile).toPath()));
    }

    @Test
    public void afterTheGateTheFlowShowsTheFirstAdOnceAndGoesOnWhenItCloses() {
        final List<Integer> codes = new ArrayList<>();
        OpeResultListener listener = new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                codes.add(code);
            }
        };
        AccountProvider.getInstance().startupFlow.start(activity, listener);
        // The inner wait returns the first dialog, the gate. The outer wait then waits for a
        // dialog newer than that one, which should be the ad.
        Dialog ad = awaitDialog(awaitDialog(null));
        assertTrue(ad instanceof WebDialog);
        String page = shadowOf((WebView) view(ad, "m4399_webview")).getLastLoadDataWithBaseURL().data;
        // The ad page must point its image at the first ad's local GIF file rather than at a
        // remote address.
        assertTrue(page, page.contains("src=\"file://" + shaped(0).getPath() + "\""));
        // No result yet, because the flow holds while the ad is open.
        assertTrue(codes.isEmpty());

        click(ad, "m4399_ope_id_btn_close");
        // Closing the ad lets the flow go on, and it reports code 0 exactly once.
        assertEquals(Arrays.asList(0), codes);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests("/openapiv2/dujia-activated.html").size() == 1;
            }
        });

        // On the second start the ad has already been shown once, so the flow reaches its result
        // through a progress dialog without showing another ad.
        AccountProvider.getInstance().startupFlow.start(activity, listener);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return codes.size() == 2;
            }
        });
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(Arrays.asList(0, 0), codes);
    }

    @Test
    public void gifAdsAreDownloadedPngAdsPreloadedAndOtherTypesDropped() {
        // Three ads in order: a JPG, a PNG and a GIF.
        server.answer("/openapiv2/startupAd-index.html", "{\"code\":200,\"result\":["
                + "{\"id\":\"1\",\"image\":\"https://img.example/startup/ad.jpg\"},"
                + "{\"id\":\"2\",\"image\":\"" + PNG + "\"},{\"id\":\"3\",\"image\":\"" + GIF + "\"}]}");
        StartupAd.fetchAds();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return StartupAd.ads.get(0).id.equals("2") && sameBytes(shaped(1), "ad.gif")
                        && sameBytes(new File(StartupAd.imageCache.source(PNG).replace("file://", "")), "ad.png");
            }
        });
        assertEquals(2, StartupAd.ads.size());
        // A PNG ad keeps its remote URL as localPath, because it is loaded through the image
        // cache.
        assertEquals(PNG, StartupAd.ads.get(0).localPath);
        assertEquals(shaped(1).getPath(), StartupAd.ads.get(1).localPath);
    }
}
