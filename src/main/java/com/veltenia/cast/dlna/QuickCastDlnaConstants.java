/*
 * Groups the integer codes of the DLNA layer into nested holder classes that cannot be
 * instantiated; QuickCastDlnaException reads Status to label its message. The same names carry
 * different numbers in different groups, so a code has meaning only together with the group it
 * came from.
 */
package com.veltenia.cast.dlna;

/** Numeric DLNA codes grouped by kind. */
public final class QuickCastDlnaConstants {
    /**
     * A private constructor keeps the outer class a pure namespace.
     */
    private QuickCastDlnaConstants() {
    }

    /**
     * Operation status codes with 0 meaning success; QuickCastDlnaException adds a readable label
     * for four of them.
     */
    public static final class Status {
        public static final int OK = 0;
        public static final int INVALID_ARGUMENT = 1;
        public static final int UNSUPPORTED_ABI = 2;
        public static final int INVALID_STATE = 3;
        public static final int NOT_FOUND = 4;
        public static final int ALREADY_EXISTS = 5;
        public static final int CAPACITY_EXCEEDED = 6;
        public static final int BIND_CONFLICT = 7;
        public static final int DEADLINE_EXCEEDED = 8;
        public static final int CANCELLED = 9;
        public static final int CONFLICT = 10;
        public static final int INTERNAL_ERROR = 11;
        public static final int FEATURE_NOT_COMPILED = 12;
        public static final int PROTOCOL_NOT_COMPILED = 13;

        private Status() {
        }
    }

    public static final class Action {
        public static final int SET_URI = 1;
        public static final int CLEAR_URI = 2;
        public static final int PLAY = 3;
        public static final int PAUSE = 4;
        public static final int STOP = 5;
        public static final int SEEK = 6;
        public static final int SET_VOLUME = 7;
        public static final int SET_MUTE = 8;

        private Action() {
        }
    }

    /**
     * Shares names with Status but not numbers, e.g. CONFLICT is 9 here and 10 in Status, and
     * INTERNAL_ERROR is 12 here and 11 there, so the two groups must not be compared directly.
     */
    public static final class RequestResult {
        public static final int OK = 0;
        public static final int INVALID_ARGUMENT = 1;
        public static final int UNSUPPORTED_ACTION = 2;
        public static final int QUEUE_FULL = 3;
        public static final int UNAVAILABLE = 4;
        public static final int CAPACITY_EXCEEDED = 5;
        public static final int RESOURCE_NOT_FOUND = 6;
        public static final int RESOURCE_UNSUPPORTED = 7;
        public static final int TIMEOUT = 8;
        public static final int CONFLICT = 9;
        public static final int SUPERSEDED = 10;
        public static final int CANCELLED = 11;
        public static final int INTERNAL_ERROR = 12;

        private RequestResult() {
        }
    }

    /**
     * ACCEPTED is 0 and each other value names a reason for rejection.
     */
    public static final class DispatchResult {
        public static final int ACCEPTED = 0;
        public static final int INVALID_REQUEST = 1;
        public static final int QUEUE_FULL = 2;
        public static final int SHUTTING_DOWN = 3;

        private DispatchResult() {
        }
    }

    /**
     * 0 is NO_MEDIA rather than STOPPED, so a field left at its zero default reads as having no
     * media.
     */
    public static final class TransportState {
        public static final int NO_MEDIA = 0;
        public static final int STOPPED = 1;
        public static final int TRANSITIONING = 2;
        public static final int PLAYING = 3;
        public static final int PAUSED = 4;
        public static final int ERROR = 5;

        private TransportState() {
        }
    }

    /**
     * Starts at 1 and grows with verbosity, so a threshold test such as level <= INFO selects
     * ERROR, WARN and INFO.
     */
    public static final class LogLevel {
        public static final int ERROR = 1;
        public static final int WARN = 2;
        public static final int INFO = 3;
        public static final int DEBUG = 4;
        public static final int TRACE = 5;

        private LogLevel() {
        }
    }

    /**
     * Numbered 0 to 5 in the order the names list, with CREATED as the zero value.
     */
    public static final class RuntimeState {
        public static final int CREATED = 0;
        public static final int STARTING = 1;
        public static final int RUNNING = 2;
        public static final int STOPPING = 3;
        public static final int STOPPED = 4;
        public static final int DESTROYED = 5;

        private RuntimeState() {
        }
    }

    /**
     * ACTIVE is the zero value, and REMOVED and MANAGER_DESTROYED are two distinct non-active
     * states.
     */
    public static final class RendererState {
        public static final int ACTIVE = 0;
        public static final int REMOVED = 1;
        public static final int MANAGER_DESTROYED = 2;

        private RendererState() {
        }
    }

    /**
     * Each value is a distinct power of two, so fields combine with | into one long mask and are
     * tested with &; e.g. TRANSPORT | VOLUME | URI is 41, and 41 & POSITION is 0.
     */
    public static final class ProjectionField {
        public static final long TRANSPORT = 1L;
        public static final long POSITION = 2L;
        public static final long DURATION = 4L;
        public static final long VOLUME = 8L;
        public static final long MUTE = 16L;
        public static final long URI = 32L;

        private ProjectionField() {
        }
    }
}
