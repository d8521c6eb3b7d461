// Stands in for the TV host app's dradelor.sdk.core.InitConfig, which is not part of this code.
package dradelor.sdk.core;

/**
 * The host's global init config: its distribution channel and the device name it publishes.
 */
public final class InitConfig {

    private static final InitConfig DEFAULT = new InitConfig();

    /** The channel comes from the system property host.channel; it is "" when unset. */
    private final String channel = System.getProperty("host.channel", "");
    private volatile String deviceName = "";

    private InitConfig() {
    }

    public static InitConfig getDefault() {
        return DEFAULT;
    }

    /**
     * A channel starting with "private" is a hotel deployment.
     */
    public String getChannel() {
        return channel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
