package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * What the game tells the SDK at start-up.
 */
public class OperateConfig {
    /**
     * The middle part of the file provider's authority: {@code <package>.<authorityName>.FileProvider}.
     */
    public String authorityName = "operate";

    /**
     * Empty until the game sets a key.
     */
    private String gameKey = "";
    /**
     * Landscape unless the game says otherwise.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private boolean compatNotch;

    /**
     * Each setter returns this, so calls can be chained.
     */
    public OperateConfig setGameKey(String gameKey) {
        this.gameKey = gameKey;
        return this;
    }

    /**
     * @param orientation one of {@link ActivityInfo}'s SCREEN_ORIENTATION_* values
     */
    public OperateConfig setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    /**
     * @param compatNotch true if the game draws into the notch area and the SDK should leave it free
     */
    public OperateConfig setCompatNotch(boolean compatNotch) {
        this.compatNotch = compatNotch;
        return this;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Only these four count. SENSOR, UNSPECIFIED and the landscape values all give false.
     */
    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    public boolean compatNotch() {
        return compatNotch;
    }
}
