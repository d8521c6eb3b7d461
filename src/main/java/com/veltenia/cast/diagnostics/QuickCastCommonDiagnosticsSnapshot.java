/*
 * Mutable diagnostics record for a receiver, split into session, environment, lifecycle, media and
 * summary sections plus a free-form string metrics map, a status and a protocol. Every setter
 * replaces null with a neutral value: strings with "", sections with fresh empty instances, and
 * protocol, status and suspect area with UNKNOWN. Getters hand out the live sections and map, so
 * edits made through them change this snapshot; copyOf or the copy constructor gives an
 * independent deep copy. Only the metrics map is a concurrent collection, and the other fields
 * have no synchronization.
 */
package com.veltenia.cast.diagnostics;

import com.veltenia.cast.QuickCastProtocol;

import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * QuickCast 公共诊断快照
 */
public class QuickCastCommonDiagnosticsSnapshot {

    private Session session;

    private Environment environment;

    private Lifecycle lifecycle;

    private Media media;

    private Summary summary;

    /**
     * setExtraMetrics replaces this map rather than clearing it, so a map fetched earlier keeps
     * the old entries. As a ConcurrentHashMap it rejects null keys and values.
     */
    private Map<String, String> extraMetrics = new ConcurrentHashMap<>();

    /**
     * Starts as IDLE, whereas setStatus(null) stores UNKNOWN rather than returning to IDLE.
     */
    private QuickCastCommonDiagnosticsStatus status = QuickCastCommonDiagnosticsStatus.IDLE;

    private QuickCastProtocol.Value protocol;

    public QuickCastCommonDiagnosticsSnapshot(QuickCastProtocol.Value protocol) {
        // Each section starts as a fresh empty instance, so every section getter returns non-null
        // from the start.
        this.session = new Session();
        this.environment = new Environment();
        this.lifecycle = new Lifecycle();
        this.media = new Media();
        this.summary = new Summary();
        this.protocol = protocol == null ? QuickCastProtocol.Value.UNKNOWN : protocol;
    }

    /**
     * copyOf uses this for a null source.
     */
    public QuickCastCommonDiagnosticsSnapshot() {
        this(QuickCastProtocol.Value.UNKNOWN);
    }

    /**
     * Runs the protocol constructor first, which builds empty sections, then overwrites each with
     * a copy of the other's section so no section object is shared. The status is copied directly,
     * and the metrics go through setExtraMetrics so the maps are separate too.
     */
    public QuickCastCommonDiagnosticsSnapshot(QuickCastCommonDiagnosticsSnapshot other) {
        this(other == null ? QuickCastProtocol.Value.UNKNOWN : other.getProtocol());
        if (other == null) {
            // A null source leaves the empty snapshot with UNKNOWN protocol and IDLE status.
            return;
        }
        this.status = other.status;
        this.session = new Session(other.session);
        this.environment = new Environment(other.environment);
        this.lifecycle = new Lifecycle(other.lifecycle);
        this.media = new Media(other.media);
        this.summary = new Summary(other.summary);
        setExtraMetrics(other.extraMetrics);
    }

    /**
     * Same as the protocol constructor, so a null protocol becomes UNKNOWN.
     */
    public static QuickCastCommonDiagnosticsSnapshot empty(
            QuickCastProtocol.Value protocol) {
        return new QuickCastCommonDiagnosticsSnapshot(protocol);
    }

    /**
     * 深拷贝快照
     * @param source 源快照
     * @return 深拷贝后的新实例
     */
    public static QuickCastCommonDiagnosticsSnapshot copyOf(QuickCastCommonDiagnosticsSnapshot source) {
        // A null source yields an empty snapshot with UNKNOWN protocol rather than null.
        if (source == null) {
            return new QuickCastCommonDiagnosticsSnapshot();
        }
        return new QuickCastCommonDiagnosticsSnapshot(source);
    }

    public QuickCastProtocol.Value getProtocol() {
        return protocol;
    }

    /**
     * Null becomes UNKNOWN, keeping getProtocol non-null for callers such as the copy constructor.
     */
    public void setProtocol(QuickCastProtocol.Value protocol) {
        this.protocol = protocol == null ? QuickCastProtocol.Value.UNKNOWN : protocol;
    }

    public QuickCastCommonDiagnosticsStatus getStatus() {
        return status;
    }

    public void setStatus(QuickCastCommonDiagnosticsStatus status) {
        this.status = status == null ? QuickCastCommonDiagnosticsStatus.UNKNOWN : status;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Stores the given object itself, not a copy, so later edits by the caller show up here; null
     * resets to an empty section.
     */
    public void setSession(Session session) {
        this.session = session == null ? new Session() : session;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment == null ? new Environment() : environment;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(Lifecycle lifecycle) {
        this.lifecycle = lifecycle == null ? new Lifecycle() : lifecycle;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media == null ? new Media() : media;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary == null ? new Summary() : summary;
    }

    /**
     * Returns the live map, so puts made by callers land in this snapshot directly.
     */
    public Map<String, String> getExtraMetrics() {
        return extraMetrics;
    }

    /**
     * 设置额外指标（拷贝顶层Map）
     * @param metrics 指标Map
     */
    public void setExtraMetrics(Map<String, String> metrics) {
        // Null and empty input both give a new empty map rather than keeping the old one.
        if (metrics == null || metrics.isEmpty()) {
            this.extraMetrics = new ConcurrentHashMap<>();
        } else {
            // 使用普通LinkedHashMap作为临时容器，重试填充以规避快照期间源Map结构性变更
            Map<String, String> copy = new LinkedHashMap<>();
            // This retries without limit until one putAll pass finishes without
            // ConcurrentModificationException. copy is cleared first so a failed pass leaves no
            // partial entries.
            while (true) {
                try {
                    copy.clear();
                    copy.putAll(metrics);
                    break; // 填充成功则退出循环
                } catch (ConcurrentModificationException e) {
                    // 源Map并发修改，yield让出CPU给其他线程
                    Thread.yield();
                }
            }
            // 创建ConcurrentHashMap副本保证线程安全
            this.extraMetrics = new ConcurrentHashMap<>(copy);
        }
    }

    /**
     * 便捷方法：Session是否正在运行
     * @return true 如果session存在且running为true
     */
    public boolean isRunning() {
        // The constructors and setSession never leave session null, so this reduces to the running
        // flag.
        return session != null && session.isRunning();
    }

    /**
     * 便捷方法：Session是否已有标识
     * @return true 如果sessionId或traceId非空
     */
    public boolean hasSessionIdentity() {
        // The ids can be dereferenced because the Session setters turn null into "".
        // Whitespace-only ids still count as an identity.
        return session != null && (!session.getSessionId().isEmpty() || !session.getTraceId().isEmpty());
    }

    /**
     * Maps null to "" but does not trim, so " " stays a non-empty value.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * 会话信息
     */
    public static class Session {
        private String sessionId = "";
        private String traceId = "";
        private boolean running;
        private String senderName = "";
        private String senderIp = "";
        /**
         * Null means not recorded. The Long fields are copied as references and have no null
         * substitute, unlike the strings.
         */
        private Long startedAtElapsedMs;
        private Long lastUpdatedElapsedMs;

        public Session() {
        }

        /**
         * Copies through the setters so every string passes through text; a null source leaves all
         * defaults.
         */
        public Session(Session other) {
            if (other == null) {
                return;
            }
            setSessionId(other.sessionId);
            setTraceId(other.traceId);
            setRunning(other.running);
            setSenderName(other.senderName);
            setSenderIp(other.senderIp);
            setStartedAtElapsedMs(other.startedAtElapsedMs);
            setLastUpdatedElapsedMs(other.lastUpdatedElapsedMs);
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = text(sessionId);
        }

        public String getTraceId() {
            return traceId;
        }

        public void setTraceId(String traceId) {
            this.traceId = text(traceId);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public String getSenderName() {
            return senderName;
        }

        public void setSenderName(String senderName) {
            this.senderName = text(senderName);
        }

        public String getSenderIp() {
            return senderIp;
        }

        public void setSenderIp(String senderIp) {
            this.senderIp = text(senderIp);
        }

        public Long getStartedAtElapsedMs() {
            return startedAtElapsedMs;
        }

        public void setStartedAtElapsedMs(Long startedAtElapsedMs) {
            this.startedAtElapsedMs = startedAtElapsedMs;
        }

        public Long getLastUpdatedElapsedMs() {
            return lastUpdatedElapsedMs;
        }

        public void setLastUpdatedElapsedMs(Long lastUpdatedElapsedMs) {
            this.lastUpdatedElapsedMs = lastUpdatedElapsedMs;
        }
    }

    /**
     * 环境信息
     */
    public static class Environment {
        private String connectionState = "";
        private String localIp = "";
        private String networkType = "";

        public Environment() {
        }

        /**
         * Copies the three strings through the setters; a null source keeps them all as "".
         */
        public Environment(Environment other) {
            if (other == null) {
                return;
            }
            setConnectionState(other.connectionState);
            setLocalIp(other.localIp);
            setNetworkType(other.networkType);
        }

        public String getConnectionState() {
            return connectionState;
        }

        public void setConnectionState(String connectionState) {
            this.connectionState = text(connectionState);
        }

        public String getLocalIp() {
            return localIp;
        }

        public void setLocalIp(String localIp) {
            this.localIp = text(localIp);
        }

        public String getNetworkType() {
            return networkType;
        }

        public void setNetworkType(String networkType) {
            this.networkType = text(networkType);
        }
    }

    /**
     * 生命周期信息
     */
    public static class Lifecycle {
        private String stage = "";
        private String detail = "";

        public Lifecycle() {
        }

        /**
         * Copies stage and detail through the setters; a null source keeps both as "".
         */
        public Lifecycle(Lifecycle other) {
            if (other == null) {
                return;
            }
            setStage(other.stage);
            setDetail(other.detail);
        }

        public String getStage() {
            return stage;
        }

        public void setStage(String stage) {
            this.stage = text(stage);
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = text(detail);
        }
    }

    /**
     * 媒体信息
     */
    public static class Media {
        private String url = "";
        private String title = "";
        private String type = "";
        /**
         * Null means unknown. Nothing ties positionMs to durationMs, so a position past the
         * duration is stored as given.
         */
        private Long positionMs;
        private Long durationMs;

        public Media() {
        }

        /**
         * Copies url, title and type through the setters. The codec alias has no field of its own,
         * so type covers it.
         */
        public Media(Media other) {
            if (other == null) {
                return;
            }
            setUrl(other.url);
            setTitle(other.title);
            setType(other.type);
            setPositionMs(other.positionMs);
            setDurationMs(other.durationMs);
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = text(url);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = text(title);
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = text(type);
        }

        /**
         * 设置编解码格式（兼容别名，与setType等价）
         * @param codec 编解码格式
         */
        public void setCodec(String codec) {
            setType(codec);
        }

        public Long getPositionMs() {
            return positionMs;
        }

        public void setPositionMs(Long positionMs) {
            this.positionMs = positionMs;
        }

        public Long getDurationMs() {
            return durationMs;
        }

        public void setDurationMs(Long durationMs) {
            this.durationMs = durationMs;
        }
    }

    /**
     * 诊断摘要
     */
    public static class Summary {
        private String primaryReason = "";
        private String notes = "";
        /**
         * Defaults to NONE, while setSuspectArea(null) stores UNKNOWN, so a cleared area does not
         * read as NONE.
         */
        private QuickCastCommonDiagnosticsSuspectArea suspectArea = QuickCastCommonDiagnosticsSuspectArea.NONE;

        public Summary() {
        }

        /**
         * The copy keeps the source's area as is, since the source never holds null.
         */
        public Summary(Summary other) {
            if (other == null) {
                return;
            }
            setPrimaryReason(other.primaryReason);
            setNotes(other.notes);
            setSuspectArea(other.suspectArea);
        }

        public String getPrimaryReason() {
            return primaryReason;
        }

        public void setPrimaryReason(String primaryReason) {
            this.primaryReason = text(primaryReason);
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = text(notes);
        }

        public QuickCastCommonDiagnosticsSuspectArea getSuspectArea() {
            return suspectArea;
        }

        public void setSuspectArea(QuickCastCommonDiagnosticsSuspectArea suspectArea) {
            this.suspectArea = suspectArea == null ? QuickCastCommonDiagnosticsSuspectArea.UNKNOWN : suspectArea;
        }
    }
}
