package example.game;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.network.HttpClient;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric against the stand-in server: the player agrees to the
 * game protocol, and the game prints what the SDK gave back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleMain.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        StubServer server = new StubServer();
        System.setProperty(HttpClient.SERVER_PROPERTY, server.start());
        try {
            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            final String[] answer = new String[1];
            game.start(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    answer[0] = code + " " + message;
                }
            });

            Dialog dialog = null;
            for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                dialog = ShadowDialog.getLatestDialog();
            }
            if (dialog == null) {
                throw new AssertionError("The protocol dialog did not show");
            }
            TextView title = dialog.findViewById(ResUtil.id("m4399_id_tv_dialog_title"));
            TextView agree = dialog.findViewById(ResUtil.id("m4399_id_btn_dialog_positive"));
            System.out.println("Protocol dialog: " + title.getText());
            System.out.println("The player taps: " + agree.getText());
            agree.performClick();
            System.out.println("The game got: " + answer[0]);

            for (int i = 0; i < 500 && server.requests("/openapiv2/gameProtocol-agree.html").isEmpty(); i++) {
                Thread.sleep(10);
            }
            System.out.println("Agreements the server got: "
                    + server.requests("/openapiv2/gameProtocol-agree.html").size());
        } finally {
            server.stop();
        }
    }
}
