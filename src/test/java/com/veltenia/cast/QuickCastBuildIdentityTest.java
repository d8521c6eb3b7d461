/*
 * Checks that the SDK build identity reads the same through QuickCastRuntime, QuickCast and the
 * display-line formatter, and that native feature queries answer from the native build info. Runs
 * under Robolectric with a plain Application, so no app-specific setup is involved.
 */
package com.veltenia.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltenia.cast.diagnostics.QuickCastBuildInfoFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Build identity and native feature flags. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickCastBuildIdentityTest {

    @Test
    public void sdkBuildIdentityAndDisplayLine() {
        QuickCastBuildInfo info = QuickCastRuntime.getSdkBuildInfo();

        assertEquals("cast-sdk", info.getComponent());
        assertEquals("1.0.0", info.getVersionName());
        assertEquals(1, info.getVersionCode());
        // The label constant, both runtime accessors and the display version must all agree, so
        // changing the build label means updating every one of these assertions together.
        assertEquals(QuickCast.SDK_BUILD_LABEL, info.getBuildLabel());
        assertEquals("1.0.0-20261111T125511Z-d9c8fc420674-dirty", QuickCast.getSdkBuildInfo().getBuildLabel());
        assertEquals("1.0.0 (20261111T125511Z-d9c8fc420674-dirty)", QuickCastRuntime.getSdkDisplayVersion());
        assertEquals("cast-sdk v1.0.0 · 2026-11-11 12:55:11 UTC",
                QuickCastBuildInfoFormatter.buildDisplayLine("cast-sdk", info));
    }

    /** Needs the libquickcast stand-in, which reports DLNA | RENDERER | CONTROL_POINT | PLAYLIST. */
    @Test
    public void nativeFeatureFlagsComeFromTheNativeBuildInfo() {
        // The flag accessor and the native build info must report the same mask.
        assertEquals(3586L, QuickCastRuntime.getNativeFeatureFlags());
        assertEquals(3586L, QuickCastRuntime.getNativeBuildInfo().getFeatureFlags());
        // A mask of two bits passes only when both are set in the reported flags.
        assertTrue(QuickCastRuntime.supportsNativeFeature(
                QuickCastRuntime.NATIVE_FEATURE_DLNA | QuickCastRuntime.NATIVE_FEATURE_DLNA_PLAYLIST));
        // Value 1 is not set in 3586, which is even, so the combined mask fails.
        assertFalse("every asked bit must be set",
                QuickCast.supportsNativeFeature(QuickCast.NATIVE_FEATURE_DLNA | 1L));
        // An empty mask returns false rather than being vacuously satisfied.
        assertFalse("no bit asked", QuickCast.supportsNativeFeature(0L));
    }
}
