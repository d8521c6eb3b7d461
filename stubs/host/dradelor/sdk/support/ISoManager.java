// Stands in for the TV host app's dradelor.sdk.support.ISoManager, which is not part of this code.
package dradelor.sdk.support;

/**
 * The host's manager of native library packages.
 */
public interface ISoManager {

    /**
     * Makes the package's library files ready and reports through the callback.
     */
    void prepareSoFiles(String soPackage, boolean force, Callback callback);

    /**
     * Loads lib<libName>.so from a prepared package; throws UnsatisfiedLinkError when it cannot.
     */
    void loadLibrary(String soPackage, String libName);

    interface Callback {
        void onSuccess();

        void onError(EsException error);
    }
}
