package com.veltenia.cast.receiver;

/**
 * Session view returned through the internal protocol runtime observer contract. Nothing in the SDK
 * builds or reads one yet, so it carries no state.
 */
public final class QuickCastSessionSnapshot {
}
