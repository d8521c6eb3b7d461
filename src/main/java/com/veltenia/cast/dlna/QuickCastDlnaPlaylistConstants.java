/*
 * Holds the numeric codes and limits that the DLNA playlist types share. The snapshot parser
 * checks its input against SNAPSHOT_SCHEMA_VERSION and SNAPSHOT_MAX_BYTES. The projection builder
 * ORs one ProjectionField bit into its mask for each value it sets. The other nested holders group
 * plain int codes by use: request actions, option kinds, dispatch and request outcomes, and push
 * kinds.
 */
package com.veltenia.cast.dlna;

/**
 * 播放列表常量与 DLNA 上报表示。
 */
public final class QuickCastDlnaPlaylistConstants {

    /**
     * The private constructor keeps this holder of constants from being instantiated, and each
     * nested holder below does the same.
     */
    private QuickCastDlnaPlaylistConstants() {
    }

    /** 原生播放列表快照模式版本。 */
    public static final int SNAPSHOT_SCHEMA_VERSION = 1;

    /** 播放列表快照 UTF-8 JSON 最大字节数。 */
    public static final int SNAPSHOT_MAX_BYTES = 512 * 1024;

    /** 每个播放列表项 ID 最大 UTF-8 字节数。 */
    public static final int ITEM_ID_MAX_BYTES = 255;

    /**
     * 播放列表请求操作类型（native 端）。
     */
    public static final class Action {
        /** 激活播放列表项。 */
        public static final int ACTIVATE_ITEM = 1;
        /** 清空当前内容。 */
        public static final int CLEAR_CURRENT = 2;
        /** 暂停播放。 */
        public static final int PAUSE = 3;
        /** 恢复播放。 */
        public static final int RESUME = 4;
        /** 停止播放。 */
        public static final int STOP = 5;
        /** 跳转进度。 */
        public static final int SEEK = 6;
        /** 设置倍速。 */
        public static final int SET_SPEED = 7;
        /** 设置音量。 */
        public static final int SET_VOLUME = 8;
        /** 设置播放选项。 */
        public static final int SET_OPTION = 9;

        /**
         * Action codes run from 1 to 9 and have no zero value, while OptionKind and PushKind use 0
         * for "none".
         */
        private Action() {
        }
    }

    /** 播放选项类型（native 端）。 */
    public static final class OptionKind {
        /** 无播放选项变更。 */
        public static final int NONE = 0;
        /** 弹幕选项。 */
        public static final int DANMAKU = 1;
        /** 字幕选项。 */
        public static final int SUBTITLE = 2;
        /** 分辨率选项。 */
        public static final int RESOLUTION = 3;
        /** 循环播放选项。 */
        public static final int LOOP_MODE = 4;
        /** 拉伸模式选项。 */
        public static final int STRETCH_MODE = 5;
        /** 拉伸选项。 */
        public static final int STRETCH = 6;
        /** 继承配置选项。 */
        public static final int INHERIT_CONFIG = 7;
        /** 跳过信息选项。 */
        public static final int SKIP_INFO = 8;

        private OptionKind() {
        }
    }

    /** 事件分发结果（native 端）。 */
    public static final class DispatchResult {
        /** 事件已接受。 */
        public static final int ACCEPTED = 0;
        /** 请求无效。 */
        public static final int INVALID_REQUEST = 1;
        /** 事件队列已满。 */
        public static final int QUEUE_FULL = 2;
        /** 处理器正在关闭。 */
        public static final int SHUTTING_DOWN = 3;

        /**
         * DispatchResult and RequestResult both use 0 for success and positive values for each
         * kind of failure, so a result of zero can be read as success.
         */
        private DispatchResult() {
        }
    }

    /** 请求结果码（native 端）。 */
    public static final class RequestResult {
        /** 请求成功。 */
        public static final int OK = 0;
        /** 请求无效。 */
        public static final int INVALID_ARGUMENT = 1;
        /** 操作不支持。 */
        public static final int UNSUPPORTED = 2;
        /** 目标不存在。 */
        public static final int NOT_FOUND = 3;
        /** 状态冲突。 */
        public static final int CONFLICT = 4;
        /** 本地资源不可用。 */
        public static final int UNAVAILABLE = 5;
        /** 请求已取消。 */
        public static final int CANCELLED = 6;
        /** 请求执行失败。 */
        public static final int FAILED = 7;

        private RequestResult() {
        }
    }

    /** UPnP 通知推送类型（native 端）。 */
    public static final class PushKind {
        /** 不推送。 */
        public static final int NONE = 0;
        /** 推送媒体信息。 */
        public static final int MEDIA_INFO = 1;

        /**
         * PushKind has only two codes, where 0 means nothing is pushed.
         */
        private PushKind() {
        }
    }

    /** 本地播放状态投影字段（native 端）。 */
    public static final class ProjectionField {
        /** 传输状态字段。 */
        public static final long TRANSPORT = 1L;
        /** 进度字段。 */
        public static final long POSITION = 1L << 1;
        /** 时长字段。 */
        public static final long DURATION = 1L << 2;
        /** 播放速度字段。 */
        public static final long SPEED = 1L << 3;
        /** 音量字段。 */
        public static final long VOLUME = 1L << 4;

        /**
         * The five field flags are distinct powers of two, so a long mask can hold any mix of
         * them; for example, setting transport and speed gives 1 | 8 = 9.
         */
        private ProjectionField() {
        }
    }
}
