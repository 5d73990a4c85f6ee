package cn.m4399.operate.provider;

/**
 * The game the SDK runs in.
 */
public class GameConfig {
    public final GameInfo gameInfo = new GameInfo();

    /**
     * Only this package builds it. AccountProvider.getGameConfig() makes a fresh one on each call.
     */
    GameConfig(String gameKey) {
        gameInfo.key = gameKey;
    }

    public static class GameInfo {
        /**
         * The game key the game started the SDK with.
         */
        public String key;
    }
}
