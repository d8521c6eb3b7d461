/*
 * Default loader that passes each logical name straight to System.loadLibrary, which maps it to a
 * platform library file name.
 */
package com.veltenia.cast.internal.nativebridge;

import com.veltenia.cast.QuickCastNativeLibraryLoader;

final class SystemQuickCastNativeLibraryLoader implements QuickCastNativeLibraryLoader {
    @Override
    public void loadLibrary(String logicalName) throws UnsatisfiedLinkError, SecurityException {
        System.loadLibrary(logicalName);
    }
}
