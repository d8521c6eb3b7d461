package com.veltenia.cast;

import com.veltenia.cast.internal.nativebridge.NativeLibraryLoadSnapshotData;
import com.veltenia.cast.internal.nativebridge.QuickCastNativeLibraryLoadCoordinator;

/**
 * Public face of native library loading for the active build profile. The load itself is done
 * once per process by the coordinator, with the plan of {@link QuickCastProfileNativeLibraryPlan}.
 */
public final class QuickCastNativeLibraries {

    private QuickCastNativeLibraries() {
    }

    /**
     * Called from the static initializer of {@link QuickCast}. It uses the coordinator's
     * class-initializer entry point, which lets QuickCast's initializer run on the loading thread
     * while the libraries load, instead of failing the load as a re-entry.
     */
    static void ensureLoaded() {
        QuickCastNativeLibraryLoadCoordinator.ensureLoadedFromQuickCastClassInitializer(
                QuickCastProfileNativeLibraryPlan.get());
    }

    /**
     * Must be called before anything touches {@link QuickCast}. Installing the same loader again
     * does nothing; a null loader throws NullPointerException, and a different loader, or any
     * loader once loading has started, throws IllegalStateException.
     */
    public static void installLoader(QuickCastNativeLibraryLoader loader) {
        QuickCastNativeLibraryLoadCoordinator.installLoader(loader);
    }

    public static QuickCastNativeLibraryLoadSnapshot getSnapshot() {
        NativeLibraryLoadSnapshotData data = QuickCastNativeLibraryLoadCoordinator.getSnapshotData();
        return new QuickCastNativeLibraryLoadSnapshot(
                data.getState(),
                data.getLoaderMode(),
                data.getRequestedLibraries(),
                data.getCompletedLibraries(),
                data.getFailedLibrary(),
                data.getFailureType(),
                data.getFailureMessage());
    }
}
