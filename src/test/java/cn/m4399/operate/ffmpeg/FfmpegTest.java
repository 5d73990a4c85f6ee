/*
 * Tests loading the ffmpeg native library through FfmpegDynamicLoadHelper, and building clip
 * commands with VideoClipper, with no native library present. The load tests control the CPU ABI
 * and the stub server's answers to the ABI endpoint. They then check the callback results
 * collected in results, the dialogs shown, and whether the library file was ever requested. The
 * ABI is restored after each test. The clip tests read the private command array by reflection and
 * follow the callback events of a clip that fails at exec.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Dialog;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.m4399.operate.ClipCallback;
import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.SdkTestCase;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ConfirmDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ffmpeg library's load against the stand-in, and clipping with no native library.
 */
public class FfmpegTest extends SdkTestCase {
    private static final String ABI_LOAD = "/openapiv2/abiLoad-get.html";
    private static final String LIBRARY = "/ffmpeg/libffmpeg.so";
    /**
     * Saved so restoreAbi can undo the change made by the unsupported-ABI test, because
     * Build.CPU_ABI is static and later tests share it.
     */
    private final String abi = Build.CPU_ABI;
    private final List<AlResult<Void>> results = new ArrayList<>();

    @After
    public void restoreAbi() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
    }

    private ResultCallback<Void> collect() {
        return new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                results.add(result);
            }
        };
    }

    /**
     * Waits for a showing ConfirmDialog other than previous. After a retry, this finds the new
     * dialog rather than the one just clicked.
     */
    private static Dialog awaitRetryDialog(final Dialog previous) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof ConfirmDialog && latest != previous && latest.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Writes the text as UTF-8 to a file in the app's files directory and returns that file.
     */
    private File file(String name, String text) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void unsignedLibraryEndsAtTheRetryDialogThenFails() {
        // With the server's default answer, the load shows a progress dialog and then ends at a
        // retry dialog.
        new FfmpegDynamicLoadHelper(activity).load(collect());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Dialog retry = awaitRetryDialog(null);
        Map<String, String> params = server.requests(ABI_LOAD).get(0).params;
        assertEquals("2", params.get("type"));
        assertEquals("test", params.get("gamekey"));
        // The request is signed and sends type 2 and the game key.
        assertNotNull(params.get("sign"));

        // Retry asks the server again and is refused again.
        click(retry, "m4399_id_btn_dialog_positive");
        retry = awaitRetryDialog(retry);
        assertEquals(2, server.requests(ABI_LOAD).size());
        // No result is delivered while the retry dialog is up.
        assertTrue(results.isEmpty());

        // The negative button gives up. It produces one failed result and closes the progress
        // dialog, and the library is never downloaded.
        click(retry, "m4399_id_btn_dialog_negative");
        assertEquals(1, results.size());
        assertFalse(results.get(0).success());
        assertFalse(progress.isShowing());
        assertTrue(server.requests(LIBRARY).isEmpty());
    }

    @Test
    public void unsupportedAbiFailsAtOnce() {
        // An ABI outside the supported set fails synchronously, before any request is made.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        new FfmpegDynamicLoadHelper(activity).load(false, collect());
        assertEquals(1, results.size());
        assertFalse(results.get(0).success());
        settle();
        assertTrue(server.requests(ABI_LOAD).isEmpty());
    }

    @Test
    public void badSignatureIsRefusedAndTheLocalCopyLoads() throws IOException {
        // Everything but the signature would upgrade to the stand-in's file: an md5 signed by no key.
        String library = "not a library";
        server.answer(LIBRARY, library);
        String md5 = Md5Util.md5Text(library);
        // The signature is only the Base64 of the md5, so no key verifies it.
        String sign = Base64.encodeToString(md5.getBytes(), Base64.NO_WRAP);
        server.answer(ABI_LOAD, "{\"code\":200,\"result\":{\"md5\":\"" + md5 + "\",\"url\":\"https://sdk.example"
                + LIBRARY + "\",\"isUpgrade\":1,\"time\":\"1\",\"sign\":\"" + sign + "\"}}");
        File local = file("local.so", "an older library");
        // A stored path and md5 make a local copy available as the fallback.
        Prefs.put("ffmpeg_so_path", local.getPath());
        Prefs.put("ffmpeg_so_md5", Md5Util.md5(local.getPath()));

        new FfmpegDynamicLoadHelper(activity).load(false, collect());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        // The local copy is tried instead, and the JVM refuses it as a library.
        assertFalse(results.get(0).success());
        assertTrue(server.requests(LIBRARY).isEmpty());
        // No retry dialog appears: the refused upgrade falls back to the local copy.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
    }

    @Test
    public void clipRunsItsCommandAndReportsTheFailure() throws IOException {
        File source = file("game.mp4", "frames");
        final List<String> events = new ArrayList<>();
        // Clips from 1500 ms for 3000 ms into clip.mp4.
        FfmpegTask task = new VideoClipper().clipVideo(source.getPath(), 1500, 3000, "clip.mp4", new ClipCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(float progress) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                events.add("progress " + progress);
            }

            @Override
            public void onFinish(boolean success, String message) {
                events.add(success + " " + message);
            }
        });
        // Start and duration are passed as strings in ms. Video is re-encoded with libopenh264 on
        // one thread, with a key frame forced every 5 seconds of output time.
        assertArrayEquals(new String[]{"-i", source.getPath(), "-ss", "1500ms", "-t", "3000ms", "-threads", "1",
                "-vcodec", "libopenh264", "-force_key_frames", "expr:gte(t,n_forced*5)", "-vsync", "vfr",
                "-acodec", "aac", "-y", "clip.mp4"}, ReflectionHelpers.<String[]>getField(task, "command"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() == 3;
            }
        });
        // With no native library, exec fails; the simulated progress goes on, unheard after the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("start", "progress 0.0"), events.subList(0, 2));
        assertTrue(events.get(2), events.get(2).startsWith("false ") && events.get(2).contains("Ffmpeg.exec"));
        assertEquals(3, events.size());
        // A failed clip stores no speed value, so the default of -1 comes back.
        assertEquals(-1f, Prefs.getFloat("video_edit_fun_speed_clip", -1f), 0f);
    }

    @Test
    public void fastClipCopiesTheStreams() {
        FfmpegTask task = new VideoClipper().fastClipVideo("game.mp4", 0, 60000, "clip.mp4", null);
        // The fast clip copies both streams without re-encoding, so it has no codec or thread
        // options.
        assertArrayEquals(new String[]{"-i", "game.mp4", "-ss", "0ms", "-t", "60000ms", "-vcodec", "copy",
                "-acodec", "copy", "-y", "clip.mp4"}, ReflectionHelpers.<String[]>getField(task, "command"));
    }
}
