package com.veltenia.cast.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * The rules of the renderer value types that adding and renaming a renderer and pushing
 * renderer state rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickCastDlnaRendererTypesTest {

    /** The same name rule guards the device description on add and on rename. */
    @Test
    public void friendlyNameRuleOnAddAndRename() {
        String uuid = UUID.randomUUID().toString();
        // The plug-in's default name (non-ASCII) and 255 UTF-8 bytes pass.
        new QuickCastDlnaRendererConfig("quickcast-renderer-main", "小柚投屏_23", uuid);
        QuickCastDlnaRendererConfig.validateFriendlyName(repeat("柚", 85));

        String[] refused = {"", repeat("柚", 86), "TV\0", "TV\u0001", "TV\ud800", "TV\uffff"};
        for (String name : refused) {
            assertThrows(name, IllegalArgumentException.class,
                    () -> QuickCastDlnaRendererConfig.validateFriendlyName(name));
            assertThrows(name, IllegalArgumentException.class,
                    () -> new QuickCastDlnaRendererConfig("r", name, uuid));
        }
        assertThrows(NullPointerException.class,
                () -> QuickCastDlnaRendererConfig.validateFriendlyName(null));
        assertThrows(IllegalArgumentException.class,
                () -> new QuickCastDlnaRendererConfig("", "TV", uuid));
        assertThrows(IllegalArgumentException.class,
                () -> new QuickCastDlnaRendererConfig("r", "TV", ""));
    }

    /** A projection needs a positive revision and at least one field. */
    @Test
    public void projectionWithoutFieldOrRevisionIsRefused() {
        assertThrows(IllegalStateException.class, () -> QuickCastDlnaProjection.builder(1L).build());
        assertThrows(IllegalArgumentException.class, () -> QuickCastDlnaProjection.builder(0L));

        // The renderer-level notification accepts VOLUME|MUTE (24) only: volume-only and
        // mute-only projections must build within it, a transport one must not.
        assertEquals(8L, QuickCastDlnaProjection.builder(1L).volume(0).build().getFields());
        assertEquals(16L, QuickCastDlnaProjection.builder(2L).mute(false).build().getFields());
        assertEquals(33L, QuickCastDlnaProjection.builder(3L).transportState(2).uri("")
                .build().getFields());
    }

    /** Values outside the native ranges are refused; the edges the project sends pass. */
    @Test
    public void projectionValuesOutOfRange() {
        QuickCastDlnaProjection.Builder builder = QuickCastDlnaProjection.builder(1L);
        assertThrows(IllegalArgumentException.class, () -> builder.transportState(-1));
        assertThrows(IllegalArgumentException.class, () -> builder.transportState(6));
        assertThrows(IllegalArgumentException.class, () -> builder.volume(-1));
        assertThrows(IllegalArgumentException.class, () -> builder.volume(101));
        assertThrows(IllegalArgumentException.class, () -> builder.positionMs(-1L));
        assertThrows(IllegalArgumentException.class, () -> builder.durationMs(-1L));
        assertThrows(IllegalArgumentException.class, () -> builder.uri("http://a/\0"));
        assertThrows(NullPointerException.class, () -> builder.uri(null));
        // A refused value leaves the builder without that field.
        assertThrows(IllegalStateException.class, builder::build);

        builder.transportState(5).volume(100).positionMs(0L).durationMs(0L).uri("").build();
    }

    private static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < count; index++) {
            builder.append(text);
        }
        return builder.toString();
    }
}
