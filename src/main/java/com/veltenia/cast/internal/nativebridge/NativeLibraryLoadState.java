/*
 * Internal native loading stages, each mapped onto a public snapshot state.
 */
package com.veltenia.cast.internal.nativebridge;

enum NativeLibraryLoadState {
    NOT_STARTED,
    LOADING,
    LOADED,
    FAILED
}
