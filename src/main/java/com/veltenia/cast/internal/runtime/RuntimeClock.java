/*
 * Time source that gives a monotonic millisecond reading for intervals and a wall-clock
 * millisecond reading.
 */
package com.veltenia.cast.internal.runtime;

interface RuntimeClock {
    long monotonicTimeMs();
    long wallTimeMs();
}
