package ixvatra.plugin.dlna.huan.callback.nextep;

/**
 * Next-episode strategy: rewrites the progress reported to the phone so that its sender app moves
 * on to the next item. States are DLNA transport state codes (0 no media, 1 stopped,
 * 2 transitioning, 3 playing, 4 paused, 5 error).
 */
public interface INextEp {

    /**
     * Back to neutral: status and position pass through unchanged. Called on every new URI and
     * every stop.
     */
    void reset();

    /**
     * The host player asked for the next episode.
     */
    void onNextEvent();

    int computePlayerStatus(int transportState);

    long computePosition(long positionMs, long durationMs);
}
