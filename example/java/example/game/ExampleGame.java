package example.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ProtocolManager;

/**
 * A game's part: it gives the SDK its config and asks for the player's consent to the game
 * protocol before play starts.
 */
public class ExampleGame extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Example game");
        setContentView(view);
    }

    public void start(OpeResultListener listener) {
        OperateConfig config = new OperateConfig()
                .setGameKey("example-game")
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ProtocolManager.checkProtocol(this, config, listener);
    }
}
