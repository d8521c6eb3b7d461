// Stands in for the TV host app's dradelor.sdk.support.EsException, which is not part of this code.
package dradelor.sdk.support;

/**
 * An error reported by the host's services.
 */
public class EsException extends Exception {

    public EsException(String message) {
        super(message);
    }
}
