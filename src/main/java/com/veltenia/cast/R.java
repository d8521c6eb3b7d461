package com.veltenia.cast;

/**
 * SDK-owned resource ids.
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static final int quickcast_sdk_airplay_source = 0x56040001;
        public static final int quickcast_sdk_compiled_features = 0x56040002;
        public static final int quickcast_sdk_compiled_protocols = 0x56040003;
        public static final int quickcast_sdk_config_fingerprint = 0x56040004;
        public static final int quickcast_sdk_config_id = 0x56040005;
        public static final int quickcast_sdk_profile = 0x56040006;

        private string() {
        }
    }
}
