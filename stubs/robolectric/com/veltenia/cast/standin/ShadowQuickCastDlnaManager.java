/*
 * Stand-in for the native DLNA engine libquickcast.so, which ships apart from this code and cannot
 * be had here: the twenty natives of QuickCastDlnaManager, as a Robolectric shadow
 * (robolectric.properties registers it). Each one hands its arguments to the StandInRuntime of
 * its handle; an unknown handle is INVALID_STATE.
 */
package com.veltenia.cast.standin;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.veltenia.cast.dlna.QuickCastDlnaManager", isInAndroidSdk = false)
public final class ShadowQuickCastDlnaManager {
    private static final int INVALID_STATE = StandInRuntime.INVALID_STATE;

    @Implementation
    protected static long[] nativeCreate(
            @ClassName("com.veltenia.cast.dlna.QuickCastDlnaManager") Object manager,
            int maxRenderers,
            int maxPendingRequests,
            int maxPendingPerRenderer,
            int requestTimeoutMs,
            int gracefulShutdownMs,
            int sessionIdleMs,
            byte[] bindAddress,
            byte[] bindInterface,
            int httpPort,
            byte[][] profileText,
            int[] profileFormats,
            byte[] iconPng,
            int iconWidth,
            int iconHeight,
            int iconDepth,
            boolean ssdpBroadcastCompatibility,
            boolean logEnabled) {
        // The first six texts, manufacturer to modelURL, go into the device description.
        String[] profile = new String[6];
        // Only the first six entries of profileText are read, so any further entries have no
        // effect here, and an array shorter than six throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < profile.length; index++) {
            profile[index] = StandInRuntime.utf8(profileText[index]);
        }
        return StandInRuntime.create(manager, maxRenderers, requestTimeoutMs, gracefulShutdownMs,
                StandInRuntime.utf8(bindAddress), httpPort, profile, profileFormats, logEnabled);
    }

    @Implementation
    protected static int nativeStart(long handle) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE : runtime.start();
    }

    @Implementation
    protected static int nativeStop(long handle) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE : runtime.stop();
    }

    @Implementation
    protected static int nativeDestroy(long handle) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE : runtime.destroy();
    }

    @Implementation
    protected static int nativeSetDiscoveryIpFilterEnabled(long handle, boolean enabled) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE : runtime.setDiscoveryFilterEnabled(enabled);
    }

    @Implementation
    protected static int nativeAddAllowedDiscoveryIp(long handle, byte[] ip) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE
                : runtime.allowDiscoveryIp(StandInRuntime.utf8(ip), true);
    }

    @Implementation
    protected static int nativeRemoveAllowedDiscoveryIp(long handle, byte[] ip) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE
                : runtime.allowDiscoveryIp(StandInRuntime.utf8(ip), false);
    }

    @Implementation
    protected static long[] nativeAddRenderer(
            long handle, byte[] rendererId, byte[] friendlyName, byte[] udn) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        // A renderer added this way gets the fixed profile 0 and no playlist numbers.
        return runtime == null ? new long[] {INVALID_STATE}
                : runtime.addRenderer(StandInRuntime.utf8(rendererId),
                        StandInRuntime.utf8(friendlyName), StandInRuntime.utf8(udn), 0, null);
    }

    /**
     * numbers holds the playlist port, its ephemeral fallback (1 or 0), ... the peer prefix length
     * (12) and whether loopback peers are allowed (13).
     */
    @Implementation
    protected static long[] nativeAddRendererWithPlaylist(
            long handle,
            byte[] rendererId,
            byte[] friendlyName,
            byte[] udn,
            int profile,
            byte[] platformVersion,
            byte[][] identity,
            int[] numbers,
            long maxBytesPerWindow,
            byte[][] codecText,
            int[] codecDimensions) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? new long[] {INVALID_STATE}
                : runtime.addRenderer(StandInRuntime.utf8(rendererId),
                        StandInRuntime.utf8(friendlyName), StandInRuntime.utf8(udn), profile,
                        numbers);
    }

    @Implementation
    protected static int nativeUpdateRendererFriendlyName(
            long handle, byte[] rendererId, long rendererGeneration, byte[] friendlyName) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE
                : runtime.renameRenderer(StandInRuntime.utf8(rendererId), rendererGeneration,
                        StandInRuntime.utf8(friendlyName));
    }

    @Implementation
    protected static int nativeRemoveRenderer(
            long handle, byte[] rendererId, long rendererGeneration) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE
                : runtime.removeRenderer(StandInRuntime.utf8(rendererId), rendererGeneration);
    }

    @Implementation
    protected static int nativeNotifyRenderer(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long sessionRuntimeGeneration,
            long playbackRuntimeGeneration,
            long revision,
            long fields,
            int transportState,
            long positionMs,
            long durationMs,
            int volume,
            boolean mute,
            byte[] uri) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE
                : runtime.notifyRenderer(StandInRuntime.utf8(rendererId), rendererGeneration,
                        sessionRuntimeGeneration, playbackRuntimeGeneration,
                        new long[] {revision, fields, transportState, positionMs, durationMs,
                                volume},
                        mute, StandInRuntime.utf8(uri));
    }

    @Implementation
    protected static int nativeCompleteRequest(
            long handle,
            long rendererGeneration,
            long requestId,
            long operationId,
            long operationBodyHash,
            long sessionRuntimeGeneration,
            long playbackRuntimeGeneration,
            int result,
            byte[] diagnosticMessage,
            boolean projectionPresent,
            long projectionRevision,
            long projectionFields,
            int transportState,
            long positionMs,
            long durationMs,
            int volume,
            boolean mute,
            byte[] uri) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE
                : runtime.completeRequest(rendererGeneration, requestId, operationId,
                        operationBodyHash, sessionRuntimeGeneration, playbackRuntimeGeneration,
                        result, StandInRuntime.utf8(diagnosticMessage),
                        projectionPresent
                                ? new long[] {projectionRevision, projectionFields,
                                        transportState, positionMs, durationMs, volume}
                                : null,
                        mute, StandInRuntime.utf8(uri));
    }

    @Implementation
    protected static int nativeSimulatePlaybackCompletion(
            long handle, byte[] rendererId, long rendererGeneration) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? INVALID_STATE
                : runtime.simulatePlaybackCompletion(StandInRuntime.utf8(rendererId),
                        rendererGeneration);
    }

    @Implementation
    protected static int nativeCompletePlaylistRequest(
            long handle,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long operationId,
            long operationBodyHash,
            long requestId,
            int result,
            byte[] diagnosticMessage) {
        StandInPlaylist playlist = playlist(handle, null, rendererGeneration);
        return playlist == null ? StandInRuntime.NOT_FOUND
                : playlist.complete(runtimeTransportId, connectionGeneration,
                        StandInRuntime.utf8(sessionId), sessionRuntimeGeneration,
                        StandInRuntime.utf8(playbackId), playbackRuntimeGeneration, operationId,
                        operationBodyHash, requestId, result,
                        StandInRuntime.utf8(diagnosticMessage));
    }

    @Implementation
    protected static int nativeNotifyPlaylistProjection(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long expectedPlaylistRevision,
            long fields,
            int transportState,
            long positionMs,
            long durationMs,
            int speedMilli,
            int volumePercent) {
        return report(handle, "projection", rendererId, rendererGeneration, runtimeTransportId,
                connectionGeneration, sessionId, sessionRuntimeGeneration, playbackId,
                playbackRuntimeGeneration, expectedPlaylistRevision,
                new long[] {fields, transportState, positionMs, durationMs, speedMilli,
                        volumePercent},
                null);
    }

    @Implementation
    protected static int nativeNotifyPlaylistPlaybackCompleted(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long expectedPlaylistRevision) {
        return report(handle, "completed", rendererId, rendererGeneration, runtimeTransportId,
                connectionGeneration, sessionId, sessionRuntimeGeneration, playbackId,
                playbackRuntimeGeneration, expectedPlaylistRevision, null, null);
    }

    @Implementation
    protected static int nativeNotifyPlaylistPlaybackStopped(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long expectedPlaylistRevision) {
        return report(handle, "stopped", rendererId, rendererGeneration, runtimeTransportId,
                connectionGeneration, sessionId, sessionRuntimeGeneration, playbackId,
                playbackRuntimeGeneration, expectedPlaylistRevision, null, null);
    }

    @Implementation
    protected static int nativeSelectPlaylistItem(
            long handle,
            byte[] rendererId,
            long rendererGeneration,
            long runtimeTransportId,
            long connectionGeneration,
            byte[] sessionId,
            long sessionRuntimeGeneration,
            byte[] playbackId,
            long playbackRuntimeGeneration,
            long expectedPlaylistRevision,
            byte[] itemId) {
        return report(handle, "select", rendererId, rendererGeneration, runtimeTransportId,
                connectionGeneration, sessionId, sessionRuntimeGeneration, playbackId,
                playbackRuntimeGeneration, expectedPlaylistRevision, null,
                StandInRuntime.utf8(itemId));
    }

    private static int report(long handle, String event, byte[] rendererId,
                              long rendererGeneration, long runtimeTransportId,
                              long connectionGeneration, byte[] sessionId,
                              long sessionRuntimeGeneration, byte[] playbackId,
                              long playbackRuntimeGeneration, long expectedPlaylistRevision,
                              long[] values, String itemId) {
        StandInPlaylist playlist = playlist(handle, StandInRuntime.utf8(rendererId),
                rendererGeneration);
        return playlist == null ? StandInRuntime.NOT_FOUND
                : playlist.report(event, runtimeTransportId, connectionGeneration,
                        StandInRuntime.utf8(sessionId), sessionRuntimeGeneration,
                        StandInRuntime.utf8(playbackId), playbackRuntimeGeneration,
                        expectedPlaylistRevision, values, itemId);
    }

    /** The playlist endpoint of a renderer (any id when rendererId is null), or null. */
    private static StandInPlaylist playlist(long handle, String rendererId,
                                            long rendererGeneration) {
        StandInRuntime runtime = StandInRuntime.get(handle);
        return runtime == null ? null : runtime.playlist(rendererId, rendererGeneration);
    }
}
