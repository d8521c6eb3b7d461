package ixvatra.plugin.dlna.huan.utils;

/**
 * Reads fields out of the DIDL-Lite metadata a phone sends with SetAVTransportURI.
 */
public final class DlnaDataParseUtils {

    private DlnaDataParseUtils() {
    }

    /**
     * Returns the decoded text of the first element with this qualified name (for example
     * "dc:title"), "" for an empty or self-closing one, and null when there is none. Attributes on
     * the tag are skipped. Never throws.
     */
    public static String getElementValue(String xml, String qualifiedTag) {
        String open = "<" + qualifiedTag;
        int from = 0;
        while (true) {
            int start = xml.indexOf(open, from);
            if (start < 0) {
                return null;
            }
            int afterName = start + open.length();
            if (afterName >= xml.length()) {
                return null;
            }
            char next = xml.charAt(afterName);
            // "<dc:title" must not match "<dc:titleSort".
            if (next != '>' && next != '/' && !Character.isWhitespace(next)) {
                from = afterName;
                continue;
            }
            int tagEnd = xml.indexOf('>', afterName);
            if (tagEnd < 0) {
                return null;
            }
            if (xml.charAt(tagEnd - 1) == '/') {
                return "";
            }
            int close = xml.indexOf("</" + qualifiedTag, tagEnd + 1);
            if (close < 0) {
                return null;
            }
            return decodeEntities(xml.substring(tagEnd + 1, close).trim());
        }
    }

    /**
     * Decodes the five XML entities and numeric references. Anything else is kept as written.
     */
    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semicolon = c == '&' ? text.indexOf(';', i) : -1;
            if (semicolon < 0 || semicolon - i > 10) {
                out.append(c);
                i++;
                continue;
            }
            String entity = text.substring(i + 1, semicolon);
            String decoded = decodeEntity(entity);
            if (decoded == null) {
                out.append(c);
                i++;
                continue;
            }
            out.append(decoded);
            i = semicolon + 1;
        }
        return out.toString();
    }

    private static String decodeEntity(String entity) {
        switch (entity) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            default:
                break;
        }
        if (entity.length() < 2 || entity.charAt(0) != '#') {
            return null;
        }
        try {
            int codePoint = entity.charAt(1) == 'x' || entity.charAt(1) == 'X'
                    ? Integer.parseInt(entity.substring(2), 16)
                    : Integer.parseInt(entity.substring(1));
            return new String(Character.toChars(codePoint));
        } catch (IllegalArgumentException error) {
            return null;
        }
    }
}
