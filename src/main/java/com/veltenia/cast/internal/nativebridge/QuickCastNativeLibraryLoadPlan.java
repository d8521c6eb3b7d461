/*
 * Bundles the ordered root library names to load with optional hooks that run before and after
 * loading. create rejects a null or empty list and keeps a read-only copy. The coordinator later
 * trims, validates and deduplicates the names, and reads the hooks through the package-private
 * getters.
 */
package com.veltenia.cast.internal.nativebridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QuickCastNativeLibraryLoadPlan {
    private final List<String> rootLibraries;
    private final Runnable preLoadHook;
    private final Runnable postLoadHook;

    private QuickCastNativeLibraryLoadPlan(
        List<String> rootLibraries,
        Runnable preLoadHook,
        Runnable postLoadHook
    ) {
        this.rootLibraries = immutableCopy(rootLibraries);
        this.preLoadHook = preLoadHook;
        this.postLoadHook = postLoadHook;
    }

    /**
     * Either hook may be null, and the coordinator then skips it. Null or blank names are not
     * checked here; the coordinator rejects them later.
     */
    public static QuickCastNativeLibraryLoadPlan create(
        List<String> rootLibraries,
        Runnable preLoadHook,
        Runnable postLoadHook
    ) {
        if (rootLibraries == null) {
            throw new NullPointerException("rootLibraries");
        }
        if (rootLibraries.isEmpty()) {
            throw new IllegalArgumentException("QuickCast native load plan cannot be empty");
        }
        return new QuickCastNativeLibraryLoadPlan(rootLibraries, preLoadHook, postLoadHook);
    }

    List<String> getRootLibraries() {
        return rootLibraries;
    }

    Runnable getPreLoadHook() {
        return preLoadHook;
    }

    Runnable getPostLoadHook() {
        return postLoadHook;
    }

    private static List<String> immutableCopy(List<String> values) {
        return values.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
    }
}
