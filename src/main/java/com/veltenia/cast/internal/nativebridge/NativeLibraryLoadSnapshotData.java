/*
 * Holds one read-only, point-in-time copy of the native loading status: the public state, the
 * loader mode, the requested and completed library lists, and any failure details. The
 * coordinator's getSnapshotData builds it while holding its lock, so all fields come from one
 * consistent moment. The lists are copied here, so later changes made by the coordinator do not
 * show through.
 */
package com.veltenia.cast.internal.nativebridge;

import com.veltenia.cast.QuickCastNativeLibraryLoadSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeLibraryLoadSnapshotData {
    private final QuickCastNativeLibraryLoadSnapshot.State state;
    private final QuickCastNativeLibraryLoadSnapshot.LoaderMode loaderMode;
    private final List<String> requestedLibraries;
    private final List<String> completedLibraries;
    private final String failedLibrary;
    private final String failureType;
    private final String failureMessage;

    /**
     * The three failure fields are null unless the coordinator has recorded a failure.
     */
    NativeLibraryLoadSnapshotData(
        QuickCastNativeLibraryLoadSnapshot.State state,
        QuickCastNativeLibraryLoadSnapshot.LoaderMode loaderMode,
        List<String> requestedLibraries,
        List<String> completedLibraries,
        String failedLibrary,
        String failureType,
        String failureMessage
    ) {
        this.state = state;
        this.loaderMode = loaderMode;
        this.requestedLibraries = immutableCopy(requestedLibraries);
        this.completedLibraries = immutableCopy(completedLibraries);
        this.failedLibrary = failedLibrary;
        this.failureType = failureType;
        this.failureMessage = failureMessage;
    }

    public QuickCastNativeLibraryLoadSnapshot.State getState() {
        return state;
    }

    public QuickCastNativeLibraryLoadSnapshot.LoaderMode getLoaderMode() {
        return loaderMode;
    }

    public List<String> getRequestedLibraries() {
        return requestedLibraries;
    }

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
     * Empty input becomes the shared empty list. Any other list is copied and wrapped read-only,
     * so callers of the getters cannot change it.
     */
    private static List<String> immutableCopy(List<String> values) {
        return values.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
    }
}
