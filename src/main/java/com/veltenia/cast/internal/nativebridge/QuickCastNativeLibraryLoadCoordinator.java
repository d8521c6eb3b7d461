/*
 * Loads a fixed set of allowed native root libraries once per process (or until resetForTests) and
 * records progress for snapshots. Every read and write of the shared static state happens under
 * LOCK. The lock is released while the hooks and the loader run, and re-checked after each step so
 * a failure recorded meanwhile stops the sequence. Other threads that call during a load wait on
 * LOCK until it reaches LOADED or FAILED. A failure is stored and rethrown on every later call.
 */
package com.veltenia.cast.internal.nativebridge;

import com.veltenia.cast.QuickCastNativeLibraryLoadSnapshot;
import com.veltenia.cast.QuickCastNativeLibraryLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class QuickCastNativeLibraryLoadCoordinator {
    /**
     * Guards every static field below and serves as the monitor that waiting threads block on.
     */
    private static final Object LOCK = new Object();
    /**
     * normalizePlan rejects any logical name that is not in this set.
     */
    private static final Set<String> ALLOWED_ROOTS = Collections.unmodifiableSet(
        new HashSet<>(
            Arrays.asList(
                "quickcast_media_surface",
                "quickcast_media_render",
                "quickcast_media_player",
                "quickcast"
            )
        )
    );
    private static final QuickCastNativeLibraryLoader SYSTEM_LOADER = new SystemQuickCastNativeLibraryLoader();

    /**
     * Moves from NOT_STARTED to LOADING, then to LOADED or FAILED; only resetForTests moves it
     * back.
     */
    private static NativeLibraryLoadState state = NativeLibraryLoadState.NOT_STARTED;
    private static QuickCastNativeLibraryLoader defaultLoader = SYSTEM_LOADER;
    private static QuickCastNativeLibraryLoader installedLoader;
    /**
     * Set only while state is LOADING, so the same thread re-entering can be told apart from a
     * different thread that must wait.
     */
    private static Thread loadingThread;
    private static LoadPhase phase = LoadPhase.IDLE;
    private static QuickCastNativeLibraryLoadSnapshot.LoaderMode loaderMode =
        QuickCastNativeLibraryLoadSnapshot.LoaderMode.DEFAULT;
    private static List<String> requestedLibraries = Collections.emptyList();
    private static List<String> completedLibraries = Collections.emptyList();
    private static String failedLibrary;
    private static String failureType;
    private static String failureMessage;
    /**
     * The original throwable, kept so later callers get the same error rather than a new one.
     */
    private static Throwable failure;

    private QuickCastNativeLibraryLoadCoordinator() {
    }

    /**
     * Installing the same loader instance again is a no-op. Installing a different one, or
     * installing anything once loading has begun, throws.
     */
    public static void installLoader(QuickCastNativeLibraryLoader loader) {
        if (loader == null) {
            throw new NullPointerException("loader");
        }
        synchronized (LOCK) {
            if (state != NativeLibraryLoadState.NOT_STARTED) {
                throw new IllegalStateException(
                    "QuickCast native loader cannot be installed after loading has started"
                );
            }
            if (installedLoader == null) {
                installedLoader = loader;
                loaderMode = QuickCastNativeLibraryLoadSnapshot.LoaderMode.CUSTOM;
                return;
            }
            if (installedLoader != loader) {
                throw new IllegalStateException(
                    "QuickCast native loader cannot be installed after the load state has been frozen"
                );
            }
        }
    }

    public static void ensureLoaded(QuickCastNativeLibraryLoadPlan loadPlan) {
        ensureLoaded(loadPlan, LoadEntryPoint.PUBLIC_API);
    }

    /**
     * Only this entry point may pass through a re-entrant call made during the ROOT_LIBRARIES or
     * POST_LOAD phase.
     */
    public static void ensureLoadedFromQuickCastClassInitializer(QuickCastNativeLibraryLoadPlan loadPlan) {
        ensureLoaded(loadPlan, LoadEntryPoint.QUICKCAST_CLASS_INITIALIZER);
    }

    private static void ensureLoaded(
        QuickCastNativeLibraryLoadPlan loadPlan,
        LoadEntryPoint entryPoint
    ) {
        if (loadPlan == null) {
            throw new NullPointerException("loadPlan");
        }
        // Validation runs before the lock is taken, so a bad plan throws without touching any
        // state.
        List<String> plan = normalizePlan(loadPlan.getRootLibraries());
        Runnable preLoadHook = loadPlan.getPreLoadHook();
        Runnable postLoadHook = loadPlan.getPostLoadHook();
        QuickCastNativeLibraryLoader loader;
        // Tracks the library in progress so the catch block can record which library failed; it is
        // null outside the library loop.
        String current = null;
        synchronized (LOCK) {
            if (state == NativeLibraryLoadState.LOADED) {
                return;
            }
            // rethrowFailure always throws, so FAILED never falls through to start a new load.
            if (state == NativeLibraryLoadState.FAILED) {
                rethrowFailure(failure);
            }
            if (state == NativeLibraryLoadState.LOADING) {
                // The QuickCast class initializer may run on the loading thread while libraries load; let it through.
                if (loadingThread == Thread.currentThread()
                        && entryPoint == LoadEntryPoint.QUICKCAST_CLASS_INITIALIZER
                        && (phase == LoadPhase.ROOT_LIBRARIES || phase == LoadPhase.POST_LOAD)) {
                    return;
                }
                // Any other re-entry on the loading thread, for example from the pre-load hook,
                // fails the whole load. The library is named only during the ROOT_LIBRARIES phase.
                if (loadingThread == Thread.currentThread()) {
                    IllegalStateException reentrant = new IllegalStateException(
                        "QuickCast native loader callback re-entered native loading"
                    );
                    failLocked(reentrant,
                        phase == LoadPhase.ROOT_LIBRARIES ? currentFailedLibraryLocked() : null);
                    throw reentrant;
                }
                // Releases LOCK while waiting and returns once another thread finishes. A LOADED
                // result means this caller needs to do nothing.
                awaitTerminalState();
                if (state == NativeLibraryLoadState.LOADED) {
                    return;
                }
                rethrowFailure(failure);
            }

            // The mode is worked out again here because installLoader may not have been called;
            // the loader is fixed for the whole run.
            loader = installedLoader == null ? defaultLoader : installedLoader;
            loaderMode = installedLoader == null
                ? QuickCastNativeLibraryLoadSnapshot.LoaderMode.DEFAULT
                : QuickCastNativeLibraryLoadSnapshot.LoaderMode.CUSTOM;
            requestedLibraries = immutableCopy(plan);
            completedLibraries = Collections.emptyList();
            failedLibrary = null;
            failureType = null;
            failureMessage = null;
            failure = null;
            loadingThread = Thread.currentThread();
            phase = LoadPhase.PRE_LOAD;
            // Set last, so every field above is already reset when other threads see LOADING.
            state = NativeLibraryLoadState.LOADING;
        }

        // The hooks and the loader run without LOCK held, so another thread can read a snapshot or
        // begin waiting meanwhile.
        try {
            if (preLoadHook != null) {
                preLoadHook.run();
            }
            // A re-entrant failure recorded during the hook has already set FAILED; it is rethrown
            // here instead of going on to the libraries.
            synchronized (LOCK) {
                if (state == NativeLibraryLoadState.FAILED) {
                    rethrowFailure(failure);
                }
                phase = LoadPhase.ROOT_LIBRARIES;
            }
            // Libraries load in plan order. Example: for the plan [quickcast_media_surface,
            // quickcast], completedLibraries grows to one name and then to both.
            for (String logicalName : plan) {
                current = logicalName;
                loader.loadLibrary(logicalName);
                synchronized (LOCK) {
                    if (state == NativeLibraryLoadState.FAILED) {
                        rethrowFailure(failure);
                    }
                    // A fresh read-only list is published for each step, so a snapshot taken
                    // earlier keeps its old list.
                    List<String> completed = new ArrayList<>(completedLibraries);
                    completed.add(logicalName);
                    completedLibraries = immutableCopy(completed);
                }
            }
            synchronized (LOCK) {
                if (state == NativeLibraryLoadState.FAILED) {
                    rethrowFailure(failure);
                }
                phase = LoadPhase.POST_LOAD;
            }
            // The post-load hook is not tied to a library, so a failure here records no
            // failedLibrary.
            current = null;
            if (postLoadHook != null) {
                postLoadHook.run();
            }
            synchronized (LOCK) {
                if (state == NativeLibraryLoadState.FAILED) {
                    rethrowFailure(failure);
                }
                state = NativeLibraryLoadState.LOADED;
                loadingThread = null;
                phase = LoadPhase.IDLE;
                // Wakes the threads blocked in awaitTerminalState.
                LOCK.notifyAll();
            }
        } catch (Throwable thrown) {
            synchronized (LOCK) {
                // The failure that was recorded first is kept. If the error was a stored failure
                // rethrown from the try block, it is not recorded a second time.
                if (state != NativeLibraryLoadState.FAILED) {
                    failLocked(thrown, current);
                }
                loadingThread = null;
                phase = LoadPhase.IDLE;
                LOCK.notifyAll();
            }
            // A checked throwable is wrapped in IllegalStateException; Errors and
            // RuntimeExceptions are rethrown unchanged.
            rethrowFailure(thrown);
        }
    }

    public static NativeLibraryLoadSnapshotData getSnapshotData() {
        synchronized (LOCK) {
            return new NativeLibraryLoadSnapshotData(
                toPublicState(state),
                loaderMode,
                requestedLibraries,
                completedLibraries,
                failedLibrary,
                failureType,
                failureMessage
            );
        }
    }

    /**
     * Refuses to reset during LOADING, because the loading thread would then write its results
     * into cleared state.
     */
    public static void resetForTests() {
        synchronized (LOCK) {
            if (state == NativeLibraryLoadState.LOADING) {
                throw new IllegalStateException("Cannot reset native loader while it is loading");
            }
            state = NativeLibraryLoadState.NOT_STARTED;
            defaultLoader = SYSTEM_LOADER;
            installedLoader = null;
            loadingThread = null;
            phase = LoadPhase.IDLE;
            loaderMode = QuickCastNativeLibraryLoadSnapshot.LoaderMode.DEFAULT;
            requestedLibraries = Collections.emptyList();
            completedLibraries = Collections.emptyList();
            failedLibrary = null;
            failureType = null;
            failureMessage = null;
            failure = null;
            LOCK.notifyAll();
        }
    }

    /**
     * Allowed only before any loading and before installLoader, so it never replaces a loader that
     * is in use or already chosen.
     */
    public static void setDefaultLoaderForTests(QuickCastNativeLibraryLoader loader) {
        if (loader == null) {
            throw new NullPointerException("loader");
        }
        synchronized (LOCK) {
            if (state != NativeLibraryLoadState.NOT_STARTED || installedLoader != null) {
                throw new IllegalStateException(
                    "Default test loader must be installed before use"
                );
            }
            defaultLoader = loader;
        }
    }

    /**
     * Trims each name, checks it against ALLOWED_ROOTS, rejects repeats and keeps the caller's
     * order. Example: [" quickcast ", "quickcast"] becomes "quickcast" twice and fails the
     * duplicate check on the second entry.
     */
    private static List<String> normalizePlan(List<String> logicalNames) {
        if (logicalNames.isEmpty()) {
            throw new IllegalArgumentException("QuickCast native load plan cannot be empty");
        }
        List<String> normalized = new ArrayList<>(logicalNames.size());
        Set<String> seen = new HashSet<>();
        for (String logicalName : logicalNames) {
            if (logicalName == null || logicalName.trim().isEmpty()) {
                throw new IllegalArgumentException(
                    "QuickCast native logical name cannot be empty"
                );
            }
            String value = logicalName.trim();
            if (!ALLOWED_ROOTS.contains(value)) {
                throw new IllegalArgumentException(
                    "Unsupported QuickCast native logical library: " + value
                );
            }
            if (!seen.add(value)) {
                throw new IllegalArgumentException(
                    "Duplicate QuickCast native logical library: " + value
                );
            }
            normalized.add(value);
        }
        return normalized;
    }

    /**
     * Must be called with LOCK held, because LOCK.wait releases it and takes it back. The loop
     * guards against spurious wakeups.
     */
    private static void awaitTerminalState() {
        boolean interrupted = false;
        while (state == NativeLibraryLoadState.LOADING) {
            try {
                LOCK.wait();
            } catch (InterruptedException e) {
                interrupted = true;
                // The wait stops at the first interrupt. The interrupt flag is set again and an
                // exception is thrown, so the caller never sees an unfinished load as success.
                break;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for QuickCast native loading");
        }
    }

    /**
     * Must be called with LOCK held. It wakes the waiters, so they see FAILED and rethrow this
     * failure.
     */
    private static void failLocked(Throwable thrown, String library) {
        state = NativeLibraryLoadState.FAILED;
        failure = thrown;
        failedLibrary = library;
        failureType = thrown.getClass().getName();
        // The raw message is not stored; only the cleaned-up text goes into snapshots.
        failureMessage = sanitizeMessage(thrown.getMessage());
        loadingThread = null;
        LOCK.notifyAll();
    }

    /**
     * The next library not yet completed is the one in progress. Example: with 2 requested and 1
     * completed, this returns requestedLibraries.get(1). It returns null once all are completed.
     */
    private static String currentFailedLibraryLocked() {
        if (completedLibraries.size() >= requestedLibraries.size()) {
            return null;
        }
        return requestedLibraries.get(completedLibraries.size());
    }

    private static void rethrowFailure(Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            throw (RuntimeException) thrown;
        }
        throw new IllegalStateException("QuickCast native loading failed", thrown);
    }

    /**
     * A null or blank message becomes a fixed default. Example: "failed at /data/lib.so\nkey=abc"
     * becomes "failed at <path> key=<redacted>".
     */
    private static String sanitizeMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "native library loader failed";
        }
        String sanitized = message.replace('\n', ' ').replace('\r', ' ').trim();
        sanitized = sanitized.replaceAll("(?i)\\b(?:https?|file)://\\S+", "<uri>");
        // Only a slash that is not preceded by a letter or digit starts a path, so text such as
        // "a/b" is left as it is.
        sanitized = sanitized.replaceAll("(?<![A-Za-z0-9])/(?:[^\\s:]+)", "<path>");
        sanitized = sanitized.replaceAll("(?i)\\b(token|key|secret|password|credential|authorization)\\s*[=:]\\s*[^\\s,;]+", "$1=<redacted>");
        // The result is cut to at most 512 characters.
        return sanitized.length() <= 512 ? sanitized : sanitized.substring(0, 512);
    }

    private static List<String> immutableCopy(List<String> values) {
        return values.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Maps the internal state onto the public one; the default branch returns NOT_STARTED.
     */
    private static QuickCastNativeLibraryLoadSnapshot.State toPublicState(NativeLibraryLoadState value) {
        switch (value) {
            case LOADING:
                return QuickCastNativeLibraryLoadSnapshot.State.LOADING;
            case LOADED:
                return QuickCastNativeLibraryLoadSnapshot.State.LOADED;
            case FAILED:
                return QuickCastNativeLibraryLoadSnapshot.State.FAILED;
            case NOT_STARTED:
            default:
                return QuickCastNativeLibraryLoadSnapshot.State.NOT_STARTED;
        }
    }

    /**
     * Records which step of an active load is running; it is IDLE whenever no load is in progress.
     */
    private enum LoadPhase {
        IDLE,
        PRE_LOAD,
        ROOT_LIBRARIES,
        POST_LOAD
    }

    private enum LoadEntryPoint {
        PUBLIC_API,
        QUICKCAST_CLASS_INITIALIZER
    }
}
