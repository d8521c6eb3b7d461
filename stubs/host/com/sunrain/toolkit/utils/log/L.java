// Stands in for the TV host app's toolkit class com.sunrain.toolkit.utils.log.L, which is not part
// of this code.
package com.sunrain.toolkit.utils.log;

import android.util.Log;

/**
 * The toolkit's logcat helper.
 */
public final class L {

    private static final String TAG = "L";

    private L() {
    }

    public static void logD(String message) {
        Log.d(TAG, message);
    }
}
