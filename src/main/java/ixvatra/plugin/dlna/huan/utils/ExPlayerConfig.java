/*
 * Holds one process-wide flag telling whether an external player is present. It is reached through
 * a lazily created shared instance and starts false until setHasExPlayer is called.
 */
package ixvatra.plugin.dlna.huan.utils;

public class ExPlayerConfig {
    private static ExPlayerConfig instance = null;

    public static ExPlayerConfig getInstance() {
        if (instance == null) {
            instance = new ExPlayerConfig();
        }
        return instance;
    }

    private boolean isHasExPlayer = false;

    public void setHasExPlayer(boolean hasExPlayer) {
        isHasExPlayer = hasExPlayer;
    }

    public boolean isHasExPlayer() {
        return isHasExPlayer;
    }
}
