/*
 * Builds the DLNA progress projection and picks the transport state to report while playing.
 */
package ixvatra.plugin.dlna.huan;

import com.veltenia.cast.dlna.QuickCastDlnaConstants;
import com.veltenia.cast.dlna.QuickCastDlnaProjection;

final class DlnaMusicProjection {
    static QuickCastDlnaProjection progress(
            long revision,
            int state,
            long position,
            long duration) {
        return QuickCastDlnaProjection.builder(revision)
                .transportState(state)
                .positionMs(position)
                .durationMs(duration)
                .build();
    }

    // Music without known position and duration reports state 2, otherwise 3.
    static int playingState(
            boolean musicCasting,
            long position,
            long duration) {
        // For example, musicCasting with position 0 and duration 0 gives TRANSITIONING. Position
        // 5000 with duration 0, or musicCasting false, gives PLAYING.
        return musicCasting && position <= 0L && duration <= 0L
                ? QuickCastDlnaConstants.TransportState.TRANSITIONING
                : QuickCastDlnaConstants.TransportState.PLAYING;
    }
}
