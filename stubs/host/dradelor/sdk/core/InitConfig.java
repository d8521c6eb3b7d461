// Stands in for the TV host app's dradelor.sdk.core.InitConfig, which is not part of this code.
package dradelor.sdk.core;

/**
 * The host's global init config: its distribution channel and the device name it publishes.
 */
public final class InitConfig {

    private static final InitConfig DEFAULT = new InitConfig();

    private volatile String deviceName = "";

    private InitConfig() {
    }

    public static InitConfig getDefault() {
        return DEFAULT;
    }

    /**
     * A channel starting with "private" is a hotel deployment; the stand-in's TV is an ordinary
     * one.
     */
    public String getChannel() {
        return "";
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
