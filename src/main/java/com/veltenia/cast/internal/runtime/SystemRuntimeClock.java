package com.veltenia.cast.internal.runtime;

import android.os.SystemClock;

/**
 * Runtime clock backed by the platform. Monotonic time is elapsed realtime, so it keeps counting
 * through deep sleep and never jumps with the wall clock. Stateless and thread-safe.
 */
final class SystemRuntimeClock implements RuntimeClock {
    @Override
    public long monotonicTimeMs() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long wallTimeMs() {
        return System.currentTimeMillis();
    }
}
