package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoStorage;
import stubs.server.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK in a game activity, with its requests going to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Static, so one server is started once and shared by every test. It is reset at the start of
     * each test.
     */
    protected static StubServer server;
    protected static String serverUrl;
    protected ActivityController<Activity> controller;
    protected Activity activity;
    protected OperateConfig config = new OperateConfig().setGameKey("test");

    @Before
    public void startSdk() throws IOException {
        if (server == null) {
            server = new StubServer();
            serverUrl = server.start();
        }
        server.reset();
        // Set before init so that the SDK's start-up requests already go to the server.
        System.setProperty(HttpClient.SERVER_PROPERTY, serverUrl);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        SdkBootstrap.init(activity, config);
    }

    @After
    public void stopRedirect() {
        // Waits before clearing the property, so requests still in flight resolve to the server
        // rather than elsewhere.
        awaitQuiet();
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    /**
     * Lets the SDK's background work (the start-up requests among it) finish and its callbacks run,
     * so that none of them lands in another test.
     */
    protected static void awaitQuiet() {
        // Reads the private static field "executor" by name, so renaming it breaks every test.
        ThreadPoolExecutor threads = ReflectionHelpers.getStaticField(Threads.class, "executor");
        // Gives up silently after 5 s. Otherwise it stops once no worker is busy and the looper is
        // idle.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while ((threads.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
        // Runs callbacks posted between the last idle and the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Points the SDK's requests at a port where nothing listens.
     */
    protected static void cutNetwork() {
        // Nothing listens on port 1 here, so requests fail to connect.
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:1");
    }

    protected static void restoreNetwork() {
        System.setProperty(HttpClient.SERVER_PROPERTY, serverUrl);
    }

    /**
     * Runs the main looper until the condition holds, while background requests finish.
     */
    protected static void await(Callable<Boolean> condition) {
        // fail() throws an AssertionError, which is not an Exception and so passes the catch below
        // unchanged. Exceptions from the condition are wrapped.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("Condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper for a while, for work that leaves nothing to wait on.
     */
    protected static void settle() {
        // A fixed 500 ms, with no condition to end it early.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for a dialog other than the given one to show, and returns it.
     */
    protected static Dialog awaitDialog(final Dialog previous) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // A newer dialog that is already dismissed does not count.
                return latest != null && latest != previous && latest.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Creates and shows the SDK page that the given activity started last.
     */
    protected static ActivityController<OperateActivity> startedPage(Activity from) {
        // Consumes the intent, so the next call sees the page started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no page started", intent);
        return Robolectric.buildActivity(OperateActivity.class, intent).setup();
    }

    protected static View view(Dialog dialog, String idName) {
        View view = dialog.findViewById(ResUtil.id(idName));
        assertNotNull(idName, view);
        return view;
    }

    protected static void click(Dialog dialog, String idName) {
        view(dialog, idName).performClick();
        // Runs work the click posted before the test looks at the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the record controller, which outlives a test, a new video storage on this test's
     * files and database.
     */
    protected static VideoStorage freshVideoStorage() {
        try {
            // The controller is a single instance kept across tests, so its storage is replaced by
            // reflection.
            Field field = RecordController.class.getField("recordStorage");
            field.setAccessible(true);
            VideoStorage storage = new VideoStorage();
            field.set(RecordController.getInstance(), storage);
            return storage;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
