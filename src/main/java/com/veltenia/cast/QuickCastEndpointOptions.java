package com.veltenia.cast;

/**
 * Immutable endpoint configuration, passed to {@link QuickCastEndpoint#create}. It holds no
 * option yet; build one with {@code QuickCastEndpointOptions.builder().build()}.
 */
public final class QuickCastEndpointOptions {

    private QuickCastEndpointOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public QuickCastEndpointOptions build() {
            return new QuickCastEndpointOptions();
        }
    }
}
