/*
 * Source of new identifier strings, each requested with a prefix chosen by the caller.
 */
package com.veltenia.cast.internal.runtime;

interface RuntimeIdGenerator {
    String nextId(String prefix);
}
