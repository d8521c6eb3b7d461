package ixvatra.plugin.dlna.huan.callback.nextep;

/**
 * Picks the next-episode strategy for the source the host player names. Never returns null, since
 * the result is used at once.
 */
public final class NextEpFactory {

    private NextEpFactory() {
    }

    /**
     * Every source, including an empty or unknown one, gets the stopped-at-end strategy, which is
     * also the manager's default.
     */
    public static INextEp create(String source) {
        return new NextEpDouyin();
    }
}
