/*
 * Routes each native-library load requested by the cast library to the host's ISoManager, all from
 * the same library package.
 */
package ixvatra.plugin.dlna.huan;

import com.veltenia.cast.QuickCastNativeLibraryLoader;

import dradelor.sdk.support.ISoManager;
import dradelor.sdk.support.core.EsProxy;

/**
 * Bridges QuickCast JNI's native loader to ixvatra ISoManager.
 */
public final class DynamicSoLoaderAdapter implements QuickCastNativeLibraryLoader {
    private static final String DLNA_CORE = "ixvatra.so.dlna.v4";

    private boolean cxxLoaded;

    @Override
    public synchronized void loadLibrary(String filename)
            throws UnsatisfiedLinkError, SecurityException {
        ISoManager soManager = EsProxy.get().getSoManager();
        // c++_shared is loaded once, ahead of the first requested library. The flag is set only
        // after that load returns, so a failure there is retried on the next call. The method is
        // synchronized, so concurrent first calls cannot load it twice.
        if (!cxxLoaded) {
            soManager.loadLibrary(DLNA_CORE, "c++_shared");
            cxxLoaded = true;
        }
        soManager.loadLibrary(DLNA_CORE, filename);
    }
}
