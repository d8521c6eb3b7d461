package com.veltenia.cast;

import java.util.List;

/**
 * Immutable view of the native library load state at one moment. The failure fields are null
 * unless the state is FAILED; the failure message is already sanitized and at most 512 characters.
 */
public final class QuickCastNativeLibraryLoadSnapshot {
    private final State state;
    private final LoaderMode loaderMode;
    private final List<String> requestedLibraries;
    private final List<String> completedLibraries;
    private final String failedLibrary;
    private final String failureType;
    private final String failureMessage;

    /**
     * The lists are taken as given; the coordinator hands out read-only copies.
     */
    QuickCastNativeLibraryLoadSnapshot(
            State state,
            LoaderMode loaderMode,
            List<String> requestedLibraries,
            List<String> completedLibraries,
            String failedLibrary,
            String failureType,
            String failureMessage) {
        this.state = state;
        this.loaderMode = loaderMode;
        this.requestedLibraries = requestedLibraries;
        this.completedLibraries = completedLibraries;
        this.failedLibrary = failedLibrary;
        this.failureType = failureType;
        this.failureMessage = failureMessage;
    }

    public State getState() {
        return state;
    }

    public LoaderMode getLoaderMode() {
        return loaderMode;
    }

    public List<String> getRequestedLibraries() {
        return requestedLibraries;
    }

    /**
     * Libraries loaded so far, in plan order. With plan [a, b] failing on b, this is [a].
     */
    public List<String> getCompletedLibraries() {
        return completedLibraries;
    }

    public String getFailedLibrary() {
        return failedLibrary;
    }

    public String getFailureType() {
        return failureType;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    /**
     * LOADED and FAILED are final: a process loads its libraries at most once.
     */
    public enum State {
        NOT_STARTED,
        LOADING,
        LOADED,
        FAILED
    }

    /**
     * DEFAULT is the system loader; CUSTOM is a loader installed by the host app.
     */
    public enum LoaderMode {
        DEFAULT,
        CUSTOM
    }
}
