package com.veltenia.cast.receiver;

import com.veltenia.cast.QuickCastProtocol;

import java.util.Objects;

/**
 * Immutable identity of one receiver instance: its protocol, the owning endpoint and the receiver
 * instance, each with its generation.
 */
public final class QuickCastReceiverIdentity {
    private final QuickCastProtocol.Value protocol;
    private final String endpointInstanceId;
    private final long endpointGeneration;
    private final String receiverInstanceId;
    private final long receiverGeneration;

    public QuickCastReceiverIdentity(
            QuickCastProtocol.Value protocol,
            String endpointInstanceId,
            long endpointGeneration,
            String receiverInstanceId,
            long receiverGeneration) {
        this.protocol = Objects.requireNonNull(protocol, "protocol");
        this.endpointInstanceId = Objects.requireNonNull(endpointInstanceId, "endpointInstanceId");
        this.endpointGeneration = endpointGeneration;
        this.receiverInstanceId = Objects.requireNonNull(receiverInstanceId, "receiverInstanceId");
        this.receiverGeneration = receiverGeneration;
    }

    public QuickCastProtocol.Value getProtocol() {
        return protocol;
    }

    public String getEndpointInstanceId() {
        return endpointInstanceId;
    }

    public long getEndpointGeneration() {
        return endpointGeneration;
    }

    public String getReceiverInstanceId() {
        return receiverInstanceId;
    }

    public long getReceiverGeneration() {
        return receiverGeneration;
    }

    /**
     * Like QuickCastEventContext, the raw instance ids stay out of the text; only the protocol and
     * the generations are printed.
     */
    @Override
    public String toString() {
        return "QuickCastReceiverIdentity{protocol=" + protocol
                + ", endpointGeneration=" + endpointGeneration
                + ", receiverGeneration=" + receiverGeneration
                + "}";
    }
}
