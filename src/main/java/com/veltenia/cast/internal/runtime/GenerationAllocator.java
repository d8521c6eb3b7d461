package com.veltenia.cast.internal.runtime;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out strictly increasing positive generations, starting at 1. Generation 0 means absent,
 * so no allocator ever returns it.
 */
public final class GenerationAllocator {
    private final AtomicLong last = new AtomicLong();

    /**
     * Thread-safe. Throws GenerationExhaustedException once Long.MAX_VALUE has been handed out,
     * and stays exhausted after that.
     */
    public long next() {
        while (true) {
            long current = last.get();
            long next = nextValue(current);
            if (last.compareAndSet(current, next)) return next;
        }
    }

    /**
     * Returns current + 1. A negative current or Long.MAX_VALUE throws, so callers can reject
     * before changing anything.
     */
    public static long nextValue(long current) throws GenerationExhaustedException {
        if (current < 0L || current == Long.MAX_VALUE) {
            throw new GenerationExhaustedException("generation space is exhausted at " + current);
        }
        return current + 1L;
    }

    /**
     * Returns the generation when it is present (at least 1). Otherwise throws
     * IllegalArgumentException naming the value.
     */
    public static long requirePresent(long generation, String name) {
        if (generation <= 0L) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return generation;
    }

    /** Unchecked, so allocation needs no try block where exhaustion cannot be handled. */
    public static final class GenerationExhaustedException extends IllegalStateException {
        GenerationExhaustedException(String message) {
            super(message);
        }
    }
}
