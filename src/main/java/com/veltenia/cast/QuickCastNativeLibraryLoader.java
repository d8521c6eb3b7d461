package com.veltenia.cast;

/**
 * Loads one QuickCast native library by its logical name, such as "quickcast". The default
 * implementation hands the name to System.loadLibrary; a host app that ships its libraries apart
 * installs its own through {@link QuickCastNativeLibraries#installLoader}.
 */
public interface QuickCastNativeLibraryLoader {
    void loadLibrary(String logicalName) throws UnsatisfiedLinkError, SecurityException;
}
