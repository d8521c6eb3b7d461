/*
 * Turns QuickCastBuildInfo into one readable line: an optional label, then "v" plus the version
 * name, else the build label, else "unknown", then a UTC build time when present. The raw time, in
 * compact yyyyMMddTHHmmssZ form, is reparsed and shown as yyyy-MM-dd HH:mm:ss UTC. When it does
 * not parse, the raw text is used as is.
 */
package com.veltenia.cast.diagnostics;

import com.veltenia.cast.QuickCastBuildInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class QuickCastBuildInfoFormatter {
    private static final String RAW_UTC_PATTERN = "yyyyMMdd'T'HHmmss'Z'";
    private static final String DISPLAY_UTC_PATTERN = "yyyy-MM-dd HH:mm:ss 'UTC'";

    private QuickCastBuildInfoFormatter() {}

    public static String buildDisplayLine(String componentLabel,
                                          QuickCastBuildInfo buildInfo) {
        String label = componentLabel == null ? "" : componentLabel.trim();
        QuickCastBuildInfo info = buildInfo != null ? buildInfo : QuickCastBuildInfo.empty(label);
        StringBuilder builder = new StringBuilder();
        if (!label.isEmpty()) {
            builder.append(label).append(' ');
        }
        String versionName = safe(info.getVersionName());
        if (!versionName.isEmpty()) {
            builder.append('v').append(versionName);
        } else {
            String fallback = safe(info.getBuildLabel());
            builder.append(fallback.isEmpty() ? "unknown" : fallback);
        }
        String buildTime = formatBuildTimeUtc(info.getBuildTimeUtc());
        if (!buildTime.isEmpty()) {
            builder.append(" · ").append(buildTime);
        }
        return builder.toString().trim();
    }

    public static String formatBuildTimeUtc(String rawBuildTimeUtc) {
        String raw = safe(rawBuildTimeUtc);
        if (raw.isEmpty()) {
            return "";
        }
        // Fresh formatters are built on each call because SimpleDateFormat instances must not be
        // shared across threads. Locale.US and the UTC zone keep the parsed and printed fields
        // fixed regardless of device settings.
        SimpleDateFormat parser = new SimpleDateFormat(RAW_UTC_PATTERN, Locale.US);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year, so such input comes back unchanged.
        parser.setLenient(false);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parsed = parser.parse(raw);
            if (parsed == null) {
                return raw;
            }
            SimpleDateFormat formatter = new SimpleDateFormat(DISPLAY_UTC_PATTERN, Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(parsed);
        } catch (ParseException ignored) {
            return raw;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
