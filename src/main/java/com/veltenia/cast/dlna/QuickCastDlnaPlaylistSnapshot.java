/*
 * Parses snapshot bytes into an immutable object graph of items and their URLs. fromCanonicalJson
 * checks the byte size, decodes the bytes as UTF-8 JSON, requires schema version 1, and checks the
 * ranges of transport, position, duration, speed and volume before it builds anything. Any failure
 * surfaces as JSONException, whether it is a missing key, a wrong type or a range error, so the
 * method either returns a complete snapshot or nothing. The item list is copied into an
 * unmodifiable list.
 */
package com.veltenia.cast.dlna;

import com.veltenia.cast.internal.QuickCastCharsets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * native DLNA 播放列表的逻辑快照。
 *
 * <p>由规范 JSON 解析并校验后构造，内容不可变。</p>
 */
public final class QuickCastDlnaPlaylistSnapshot {

    private final int schemaVersion;
    private final long revision;
    private final String currentItemId;
    private final int transportState;
    private final long positionMs;
    private final long durationMs;
    private final int speedMilli;
    private final int volumePercent;
    private final List<QuickCastDlnaPlaylistItem> items;

    private QuickCastDlnaPlaylistSnapshot(
        int schemaVersion,
        long revision,
        String currentItemId,
        int transportState,
        long positionMs,
        long durationMs,
        int speedMilli,
        int volumePercent,
        List<QuickCastDlnaPlaylistItem> items
    ) {
        this.schemaVersion = schemaVersion;
        this.revision = revision;
        this.currentItemId = currentItemId;
        this.transportState = transportState;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.speedMilli = speedMilli;
        this.volumePercent = volumePercent;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public int getSchemaVersion() { return schemaVersion; }

    public long getRevision() { return revision; }

    public String getCurrentItemId() { return currentItemId; }

    public int getTransportState() { return transportState; }

    public long getPositionMs() { return positionMs; }

    public long getDurationMs() { return durationMs; }

    public int getSpeedMilli() { return speedMilli; }

    public int getVolumePercent() { return volumePercent; }

    public List<QuickCastDlnaPlaylistItem> getItems() { return items; }

    /** 解析 native 端提供的规范 JSON 播放列表快照。 */
    static QuickCastDlnaPlaylistSnapshot fromCanonicalJson(byte[] encoded) throws JSONException {
        // The size is checked on raw bytes before decoding, so empty input and input over 524288
        // bytes are rejected without parsing; the limit counts bytes, not characters.
        if (encoded == null || encoded.length == 0
            || encoded.length > QuickCastDlnaPlaylistConstants.SNAPSHOT_MAX_BYTES) {
            throw new JSONException("playlist snapshot has an invalid size");
        }
        // The JSONObject constructor throws JSONException when the text is not a JSON object.
        final JSONObject root = new JSONObject(new String(encoded, QuickCastCharsets.UTF_8));
        final int schemaVersion = root.getInt("schemaVersion");
        // Only exactly version 1 is accepted; any other version is rejected instead of being read
        // in a best-effort way.
        if (schemaVersion != QuickCastDlnaPlaylistConstants.SNAPSHOT_SCHEMA_VERSION) {
            throw new JSONException("unsupported playlist snapshot schema");
        }
        // Only negative values are rejected, so a revision of 0 is accepted here.
        final long revision = requireUnsigned(root.getLong("revision"), "revision");
        // isNull is true both for a missing key and for a JSON null, so either case gives a null
        // current item id.
        final String currentItemId = root.isNull("currentItemId") ? null : root.getString("currentItemId");
        final int transport = root.getInt("transport");
        if (transport < 0 || transport > 5) {
            throw new JSONException("invalid playlist transport state");
        }
        final long position = requireUnsigned(root.getLong("positionMs"), "positionMs");
        final long duration = requireUnsigned(root.getLong("durationMs"), "durationMs");
        final int speed = root.getInt("speedMilli");
        final int volume = root.getInt("volumePercent");
        // For example, a speed of 50 or a volume of 101 is rejected, while 8000 and 0 are
        // accepted.
        if (speed < 100 || speed > 8000 || volume < 0 || volume > 100) {
            throw new JSONException("invalid playlist playback projection");
        }
        final JSONArray encodedItems = root.getJSONArray("items");
        final List<QuickCastDlnaPlaylistItem> items = new ArrayList<>(encodedItems.length());
        for (int index = 0; index < encodedItems.length(); index++) {
            final JSONObject item = encodedItems.getJSONObject(index);
            // A missing or null item duration becomes a null Long, which later makes hasDuration
            // report false.
            final Long itemDuration = item.isNull("durationMs")
                ? null : requireUnsigned(item.getLong("durationMs"), "item.durationMs");
            final String userAgent = item.isNull("userAgent") ? null : item.getString("userAgent");
            final JSONArray encodedUrls = item.getJSONArray("urls");
            final List<QuickCastDlnaPlaylistUrl> urls = new ArrayList<>(encodedUrls.length());
            for (int urlIndex = 0; urlIndex < encodedUrls.length(); urlIndex++) {
                final JSONObject url = encodedUrls.getJSONObject(urlIndex);
                // Each URL must have uri, label and default keys; the default flags are taken as
                // given.
                urls.add(new QuickCastDlnaPlaylistUrl(
                    url.getString("uri"), url.getString("label"), url.getBoolean("default")));
            }
            // Items keep their JSON order, and id and title are required strings.
            items.add(new QuickCastDlnaPlaylistItem(
                item.getString("id"), item.getString("title"), itemDuration, userAgent, urls));
        }
        return new QuickCastDlnaPlaylistSnapshot(schemaVersion, revision, currentItemId, transport,
            position, duration, speed, volume, items);
    }

    /**
     * Returns the value unchanged, so it can wrap a read inline; the field name is used only in
     * the error message.
     */
    private static long requireUnsigned(long value, String field) throws JSONException {
        if (value < 0L) {
            throw new JSONException(field + " must be non-negative");
        }
        return value;
    }
}
