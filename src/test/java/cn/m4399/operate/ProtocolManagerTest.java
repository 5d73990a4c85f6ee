/*
 * Drives the game-protocol consent flow against the stub server. checkProtocol fetches the index
 * page and shows a consent dialog. Its buttons either report to the listener and post the
 * agreement, or chain to a reject dialog that can reopen consent or exit. The listener writes into
 * one-slot arrays, so a null code means it was never called. Tests find each next dialog with
 * awaitDialog, given the one before it, and cut or restore the network to steer the failure paths.
 * The last test checks AlignTextView's link hit-testing by tap height.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProtocolManagerTest extends SdkTestCase {
    private static final String INDEX = "/openapiv2/gameProtocol-index.html";
    private static final String AGREE = "/openapiv2/gameProtocol-agree.html";

    /**
     * Integer rather than int, so the rejection test can assert that the listener never ran.
     */
    private final Integer[] code = new Integer[1];
    private final String[] message = new String[1];
    private final OpeResultListener listener = new OpeResultListener() {
        @Override
        public void onResult(int c, String m) {
            code[0] = c;
            message[0] = m;
        }
    };

    private Dialog checkAndAwaitDialog() {
        Dialog previous = ShadowDialog.getLatestDialog();
        ProtocolManager.checkProtocol(activity, config, listener);
        return awaitDialog(previous);
    }

    private Callable<Boolean> agreementsSent(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Lets a test wait for the asynchronous agreement post. The check is equality, so
                // an extra post makes the wait time out.
                return server.requests(AGREE).size() == count;
            }
        };
    }

    @Test
    public void agreeingTellsTheGameAndSendsTheAgreement() {
        Dialog dialog = checkAndAwaitDialog();
        assertEquals("用户协议与隐私政策", ((TextView) view(dialog, "m4399_id_tv_dialog_title")).getText().toString());
        assertTrue(view(dialog, "m4399_ope_protocol_id_atv_content").isShown());
        // The index request carries the device id as its device parameter.
        assertEquals(AccountProvider.getInstance().getDeviceId(), server.requests(INDEX).get(0).params.get("device"));

        click(dialog, "m4399_id_btn_dialog_positive");
        // The listener hears success, code 0 and "同意", before the agreement is posted.
        assertEquals(Integer.valueOf(0), code[0]);
        assertEquals("同意", message[0]);
        assertFalse(dialog.isShowing());
        await(agreementsSent(1));
        StubServer.Request agreement = server.requests(AGREE).get(0);
        assertEquals("3", agreement.params.get("version"));
    }

    @Test
    public void disagreeingOffersToReconsiderOrExit() {
        Dialog consent = checkAndAwaitDialog();
        click(consent, "m4399_id_btn_dialog_negative");
        Dialog reject = awaitDialog(consent);
        assertEquals("需要同意协议才能进入游戏", ((TextView) view(reject, "m4399_id_tv_dialog_title")).getText().toString());

        click(reject, "m4399_id_btn_dialog_positive");
        Dialog again = awaitDialog(reject);
        assertEquals("用户协议与隐私政策", ((TextView) view(again, "m4399_id_tv_dialog_title")).getText().toString());

        // On the second round the reject dialog's negative button reads "退出游戏". Tapping it
        // finishes the game activity, and the listener is never called.
        click(again, "m4399_id_btn_dialog_negative");
        Dialog rejectAgain = awaitDialog(again);
        assertEquals("退出游戏", ((TextView) view(rejectAgain, "m4399_id_btn_dialog_negative")).getText().toString());
        click(rejectAgain, "m4399_id_btn_dialog_negative");
        assertTrue(activity.isFinishing());
        assertNull(code[0]);
    }

    @Test
    public void serverRefusalGoesToTheGame() {
        // The server's non-zero code and its message reach the listener unchanged.
        server.answer(INDEX, "{\"code\":160001,\"message\":\"无需弹出协议\"}");
        ProtocolManager.checkProtocol(activity, config, listener);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code[0] != null;
            }
        });
        assertEquals(Integer.valueOf(160001), code[0]);
        assertEquals("无需弹出协议", message[0]);
    }

    @Test
    public void networkErrorOffersARetryThatChecksAgain() {
        // Requests go to a closed port, so the index fetch fails and a retry dialog titled "网络异常"
        // shows.
        cutNetwork();
        Dialog previous = ShadowDialog.getLatestDialog();
        ProtocolManager.checkProtocol(activity, config, listener);
        Dialog retry = awaitDialog(previous);
        assertEquals("网络异常", ((TextView) view(retry, "m4399_id_tv_dialog_title")).getText().toString());

        // The network returns before the retry tap, so the second index fetch succeeds and consent
        // follows.
        restoreNetwork();
        click(retry, "m4399_id_btn_dialog_positive");
        Dialog consent = awaitDialog(retry);
        assertEquals("用户协议与隐私政策", ((TextView) view(consent, "m4399_id_tv_dialog_title")).getText().toString());
    }

    @Test
    public void aFailedAgreementIsResentAtMostThreeTimes() {
        Dialog dialog = checkAndAwaitDialog();
        cutNetwork();
        click(dialog, "m4399_id_btn_dialog_positive");
        // A failed post leaves nothing to wait on, so the looper just runs for half a second.
        settle();
        restoreNetwork();
        // One retry with the network back delivers the first, failed agreement.
        ProtocolManager.retryIfPending();
        await(agreementsSent(1));

        // The first resend succeeded; a new failure now chains resends until the third.
        dialog = checkAndAwaitDialog();
        cutNetwork();
        click(dialog, "m4399_id_btn_dialog_positive");
        settle();
        ProtocolManager.retryIfPending();
        settle();
        restoreNetwork();
        ProtocolManager.retryIfPending();
        settle();
        // The agreement, its retry while cut, and the retry after restoring add no post. The
        // server still holds only the first round's agreement.
        assertEquals(1, server.requests(AGREE).size());
    }

    @Test
    public void aTapOnTheProtocolTextOpensOnlyTheLinkUnderIt() {
        final List<String> opened = new ArrayList<>();
        AlignTextView text = new AlignTextView(activity, null);
        text.setOnALabelClick(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                opened.add(result.data());
            }
        });
        String label = "协议<br/><a href='https://m.gameapi.example/p.html'>隐私</a>";
        draw(text, label, 13);
        // Redrawn larger, the first line reaches 26 sp down, where the link's line begins.
        draw(text, label, 26);
        // One sp in pixels under the device metrics, the unit the label size is given in.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, activity.getResources().getDisplayMetrics());
        // This tap falls on the first line, which holds no link, so nothing opens.
        tap(text, 20 * sp);
        assertTrue(opened.isEmpty());
        tap(text, 26 * sp);
        assertEquals(Collections.singletonList("https://m.gameapi.example/p.html"), opened);
    }

    private static void draw(AlignTextView text, String label, int size) {
        text.setLabelAndRedraw(label, ResUtil.getColor("m4399_ope_color_666666"), 0, size);
        // The width is at most 1000 px and the height is free, so the text wraps and takes its
        // natural height before layout.
        text.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        text.layout(0, 0, text.getMeasuredWidth(), text.getMeasuredHeight());
        // The drawing matters only for its effect on the view, so a 1x1 bitmap is enough.
        text.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    private static void tap(View view, float y) {
        // A down and an up at the same point make the tap; x stays 1 px in from the left edge.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
    }
}
