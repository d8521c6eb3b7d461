/*
 * Reasons carried by the playback, receiver and session events to say how a lifecycle ended.
 */
package com.veltenia.cast.events;

public enum QuickCastTerminalReason {
  STOP_REQUESTED,
  REMOTE_ENDED,
  COMPLETED,
  SUPERSEDED,
  CANCELLED,
  TIMEOUT,
  OWNER_CLOSED,
  ENDPOINT_STOPPED,
  RESOURCE_REMOVED,
  FAILURE
}
