package com.veltenia.cast;

import com.veltenia.cast.receiver.QuickCastReceiverSnapshot;

import java.util.Collections;
import java.util.List;

/**
 * Immutable observation of one endpoint: its id, whether it is closed, the live receivers (at
 * most one DLNA receiver) and the live discovery run, if any.
 */
public final class QuickCastEndpointSnapshot {
    private final String endpointInstanceId;
    private final boolean closed;
    private final List<QuickCastReceiverSnapshot> receivers;
    private final QuickCastDiscoverySnapshot discovery;

    QuickCastEndpointSnapshot(
            String endpointInstanceId,
            boolean closed,
            List<QuickCastReceiverSnapshot> receivers,
            QuickCastDiscoverySnapshot discovery) {
        this.endpointInstanceId = endpointInstanceId;
        this.closed = closed;
        this.receivers = Collections.unmodifiableList(receivers);
        this.discovery = discovery;
    }

    public String getEndpointInstanceId() {
        return endpointInstanceId;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Snapshots of the receivers that were not terminal; an unmodifiable list. */
    public List<QuickCastReceiverSnapshot> getReceivers() {
        return receivers;
    }

    /** The discovery run's snapshot, or null when no run is live. */
    public QuickCastDiscoverySnapshot getDiscovery() {
        return discovery;
    }
}
