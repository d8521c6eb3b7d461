/*
 * Checks how the runtime on-off flags for the DLNA receiver and for DLNA discovery feed the
 * capability statuses. It also checks what the compiled DLNA profile reports for known, unknown
 * and uncompiled protocol and feature ids. The flags live in static QuickCast state shared by
 * every test in the process, so the @After hook puts them back to their defaults after each test.
 */
package com.veltenia.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Receiver/discovery on-off flags and capability status. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickCastCapabilitiesTest {

    @After
    public void resetFlags() {
        // Without this reset the DLNA flags switched off in the first test would stay off, and the
        // AVAILABLE checks in the other tests would then depend on run order.
        QuickCast.resetFeatureFlags();
    }

    @Test
    public void receiverAndDiscoveryFlagsSwitchOffAndReset() {
        // The setters are given both QuickCastProtocol.Value.DLNA and QuickCastProtocol.DLNA, and
        // the getters below read them back the other way round, so the asserts show that both
        // forms reach the same switch.
        QuickCast.setReceiverEnabled(QuickCastProtocol.Value.DLNA, false);
        QuickCast.setDiscoveryEnabled(QuickCastProtocol.DLNA, false);

        assertFalse(QuickCast.isReceiverEnabled(QuickCastProtocol.DLNA));
        assertFalse(QuickCast.isDiscoveryEnabled(QuickCastProtocol.Value.DLNA));
        // A switched-off flag appears in the status as RUNTIME_DISABLED, with a reason naming the
        // protocol and, for discovery, the discovery path.
        assertStatus(QuickCastCapabilityStatus.Code.RUNTIME_DISABLED, "dlna-runtime-disabled",
                QuickCastCapabilities.getReceiverStatus(QuickCastProtocol.DLNA));
        assertStatus(QuickCastCapabilityStatus.Code.RUNTIME_DISABLED, "dlna-discovery-runtime-disabled",
                QuickCastCapabilities.getDiscoveryStatus(QuickCastProtocol.DLNA));

        // 7 matches no compiled protocol, so asking to switch it on has no effect and it still
        // reads as disabled.
        QuickCast.setReceiverEnabled(7, true);
        assertFalse("only DLNA can be switched on", QuickCast.isReceiverEnabled(7));

        // The reset goes through QuickCastRuntime, not QuickCast, yet restores the flags the
        // QuickCast setters changed, and both flags default to enabled.
        QuickCastRuntime.resetFeatureFlags();
        assertTrue(QuickCast.isReceiverEnabled(QuickCastProtocol.DLNA));
        assertTrue(QuickCast.isDiscoveryEnabled(QuickCastProtocol.DLNA));
    }

    @Test
    public void capabilityStatusOfTheDlnaBuild() {
        // These values describe what this build was compiled with: profile "dlna", its config id
        // and a protocol list holding only "dlna".
        QuickCastCompiledCapabilities compiled = QuickCastCapabilities.getCompiled();
        assertEquals("dlna", compiled.getProfile());
        assertEquals("dlna-defaults-v1", compiled.getConfigId());
        assertEquals(Collections.singletonList("dlna"), compiled.getCompiledProtocols());

        // With the flags at their defaults, both statuses are AVAILABLE and their reasons end in
        // "-runtime-enabled".
        assertStatus(QuickCastCapabilityStatus.Code.AVAILABLE, "dlna-runtime-enabled",
                QuickCastCapabilities.getReceiverStatus(QuickCastProtocol.DLNA));
        assertStatus(QuickCastCapabilityStatus.Code.AVAILABLE, "dlna-discovery-runtime-enabled",
                QuickCastCapabilities.getDiscoveryStatus(QuickCastProtocol.DLNA));
    }

    @Test
    public void statusOfDlnaAndOfUnknownOrUncompiledIds() {
        // Protocol names are trimmed and their case is ignored, so " DLNA " resolves to the id
        // "dlna".
        QuickCastCapabilityStatus dlna = QuickCastCapabilities.getProtocolStatus(" DLNA ");
        assertTrue(dlna.isAvailable());
        assertEquals("dlna", dlna.getId());
        assertTrue(QuickCastCapabilities.getFeatureStatus("dlna.control-point").isAvailable());

        // A numeric id with no protocol behind it gives UNSUPPORTED, with the number kept in the
        // status id as "unknown(7)".
        QuickCastCapabilityStatus unknown = QuickCastCapabilities.getReceiverStatus(7);
        assertStatus(QuickCastCapabilityStatus.Code.UNSUPPORTED, "unsupported-protocol", unknown);
        assertEquals("unknown(7)", unknown.getId());
        // An unrecognised name such as "foo" is UNSUPPORTED, while "miracast" is known but absent
        // from this build and so gives PROTOCOL_NOT_COMPILED; an unoffered DLNA feature is
        // UNSUPPORTED.
        assertEquals(QuickCastCapabilityStatus.Code.UNSUPPORTED,
                QuickCastCapabilities.getProtocolStatus("foo").getCode());
        assertEquals(QuickCastCapabilityStatus.Code.PROTOCOL_NOT_COMPILED,
                QuickCastCapabilities.getProtocolStatus("miracast").getCode());
        assertEquals(QuickCastCapabilityStatus.Code.UNSUPPORTED,
                QuickCastCapabilities.getFeatureStatus("dlna.mirror").getCode());
    }

    /**
     * Besides code and reason, this checks that isAvailable is true exactly when the code is
     * AVAILABLE, so every status checked also tests that agreement.
     */
    private static void assertStatus(
            QuickCastCapabilityStatus.Code code, String reason, QuickCastCapabilityStatus status) {
        assertEquals(code, status.getCode());
        assertEquals(reason, status.getReason());
        assertEquals(code == QuickCastCapabilityStatus.Code.AVAILABLE, status.isAvailable());
    }
}
