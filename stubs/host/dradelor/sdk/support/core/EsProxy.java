// Stands in for the TV host app's dradelor.sdk.support.core.EsProxy, which is not part of this code.
package dradelor.sdk.support.core;

import android.util.Log;

import dradelor.sdk.support.EsException;
import dradelor.sdk.support.ISoManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's service locator.
 */
public final class EsProxy {

    private static final EsProxy INSTANCE = new EsProxy();

    private final ISoManager soManager = new SoManager();

    private EsProxy() {
    }

    public static EsProxy get() {
        return INSTANCE;
    }

    public ISoManager getSoManager() {
        return soManager;
    }

    /**
     * Knows one package, the one the libquickcast stand-in provides. Its libraries are Robolectric
     * shadows rather than files, so loading one means recording it as loaded.
     */
    private static final class SoManager implements ISoManager {

        private static final String TAG = "EsSoManager";
        private static final String DLNA_PACKAGE = "ixvatra.so.dlna.v4";
        private static final List<String> DLNA_LIBRARIES = Arrays.asList("c++_shared", "quickcast");

        private final Set<String> loaded = new HashSet<>();

        @Override
        public void prepareSoFiles(String soPackage, boolean force, Callback callback) {
            if (!DLNA_PACKAGE.equals(soPackage)) {
                callback.onError(new EsException("Unknown so package: " + soPackage));
                return;
            }
            Log.i(TAG, "so package ready: " + soPackage + " " + DLNA_LIBRARIES);
            callback.onSuccess();
        }

        @Override
        public synchronized void loadLibrary(String soPackage, String libName) {
            if (!DLNA_PACKAGE.equals(soPackage) || !DLNA_LIBRARIES.contains(libName)) {
                throw new UnsatisfiedLinkError("lib" + libName + ".so not found in " + soPackage);
            }
            if (loaded.add(libName)) {
                Log.i(TAG, "loaded lib" + libName + ".so from " + soPackage);
            }
        }
    }
}
