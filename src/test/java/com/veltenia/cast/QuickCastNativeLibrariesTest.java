/*
 * Tests the QuickCastNativeLibraries facade with loaders that record library names or throw,
 * instead of loading native code. The installed loader and the load state are process-wide, so the
 * coordinator is reset before and after each test. The tests cover a single load through a custom
 * loader and its snapshot, a nested ensureLoaded call during the load, a failure that is kept and
 * not retried, and the rules for installing a loader.
 */
package com.veltenia.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.veltenia.cast.internal.nativebridge.QuickCastNativeLibraryLoadCoordinator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loading through a custom loader, and its snapshot. Under Robolectric QuickCast's static
 * initializer skips the load, so the facade is driven directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickCastNativeLibrariesTest {

    @Before
    @After
    public void resetLoader() {
        // Resetting on both sides keeps a loader or a LOADED or FAILED state from an earlier test
        // out of this one, and keeps this test's state out of the next.
        QuickCastNativeLibraryLoadCoordinator.resetForTests();
    }

    @Test
    public void loadsTheProfileLibrariesOnceThroughTheInstalledLoader() {
        List<String> loaded = new ArrayList<>();
        // Once a custom loader is installed, the snapshot reports CUSTOM mode before any load has
        // started.
        QuickCastNativeLibraries.installLoader(loaded::add);
        QuickCastNativeLibraryLoadSnapshot before = QuickCastNativeLibraries.getSnapshot();
        assertEquals(QuickCastNativeLibraryLoadSnapshot.State.NOT_STARTED, before.getState());
        assertEquals(QuickCastNativeLibraryLoadSnapshot.LoaderMode.CUSTOM, before.getLoaderMode());

        // The second call does nothing, so the list names "quickcast" only once.
        QuickCastNativeLibraries.ensureLoaded();
        QuickCastNativeLibraries.ensureLoaded();

        assertEquals(Collections.singletonList("quickcast"), loaded);
        QuickCastNativeLibraryLoadSnapshot after = QuickCastNativeLibraries.getSnapshot();
        assertEquals(QuickCastNativeLibraryLoadSnapshot.State.LOADED, after.getState());
        assertEquals(QuickCastNativeLibraryLoadSnapshot.LoaderMode.CUSTOM, after.getLoaderMode());
        // After a clean load, the requested and the completed lists both match what the loader was
        // asked for, and no library is named as failed.
        assertEquals(loaded, after.getRequestedLibraries());
        assertEquals(loaded, after.getCompletedLibraries());
        assertNull(after.getFailedLibrary());
    }

    /** Loading the library may initialise QuickCast on the loading thread, which calls ensureLoaded. */
    @Test
    public void quickCastInitializerMayReenterWhileTheLibraryLoads() {
        // The loader calls ensureLoaded on the same thread while the outer load is still in
        // progress; reaching LOADED shows that the nested call returns instead of starting another
        // load.
        QuickCastNativeLibraries.installLoader(name -> QuickCastNativeLibraries.ensureLoaded());

        QuickCastNativeLibraries.ensureLoaded();

        assertEquals(QuickCastNativeLibraryLoadSnapshot.State.LOADED,
                QuickCastNativeLibraries.getSnapshot().getState());
    }

    @Test
    public void aThrowingLoaderLeavesTheLoadFailedWithTheLibraryNamed() {
        List<String> calls = new ArrayList<>();
        QuickCastNativeLibraries.installLoader(name -> {
            calls.add(name);
            // The message holds a file path so the test can check that the snapshot replaces it
            // with "<path>".
            throw new UnsatisfiedLinkError("dlopen failed: /data/app/lib/libquickcast.so not found");
        });

        // The first call throws the loader's error; the second throws again without calling the
        // loader, as the single recorded call shows.
        assertThrows(UnsatisfiedLinkError.class, QuickCastNativeLibraries::ensureLoaded);
        assertThrows("the failure is kept", UnsatisfiedLinkError.class, QuickCastNativeLibraries::ensureLoaded);

        assertEquals("no retry", 1, calls.size());
        QuickCastNativeLibraryLoadSnapshot snapshot = QuickCastNativeLibraries.getSnapshot();
        assertEquals(QuickCastNativeLibraryLoadSnapshot.State.FAILED, snapshot.getState());
        assertEquals("quickcast", snapshot.getFailedLibrary());
        assertEquals(UnsatisfiedLinkError.class.getName(), snapshot.getFailureType());
        assertEquals("dlopen failed: <path> not found", snapshot.getFailureMessage());
        // The failed library never counts as completed, so the completed list stays empty.
        assertEquals(Collections.emptyList(), snapshot.getCompletedLibraries());
    }

    @Test
    public void aSecondDifferentLoaderIsRefused() {
        // Installing the same loader twice is accepted, while a different loader is refused.
        QuickCastNativeLibraryLoader first = name -> { };
        QuickCastNativeLibraries.installLoader(first);
        QuickCastNativeLibraries.installLoader(first);

        assertThrows(IllegalStateException.class, () -> QuickCastNativeLibraries.installLoader(name -> { }));
        // Once loading has started, any install is refused, even of the loader already installed.
        QuickCastNativeLibraries.ensureLoaded();
        assertThrows("too late once loading has started",
                IllegalStateException.class, () -> QuickCastNativeLibraries.installLoader(first));
    }
}
