/*
 * Holds the identity strings, media format list and optional PNG icon for a DLNA device, built
 * through a nested Builder. Each Builder setter checks its input when called and throws
 * NullPointerException or IllegalArgumentException, so build() itself does not fail. The
 * constructor copies the format list and the icon bytes, and getIconPng copies the icon again, so
 * the profile's own fields cannot be changed through the builder or a caller. neutral() gives a
 * profile with generic names and the Builder's default platform and implementation tokens.
 */
package com.veltenia.cast.dlna;

import com.veltenia.cast.internal.QuickCastCharsets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class QuickCastDlnaDeviceProfile {
    /**
     * The URL, description and number fields stay null unless their setters are called; the rest
     * are never null.
     */
    private final String manufacturer, manufacturerUrl, modelDescription, modelName, modelNumber, modelUrl,
            platformToken, platformVersion, implementationProduct, implementationVersion;
    private final List<QuickCastDlnaMediaFormat> mediaFormats;
    /**
     * Null when no icon was set; width, height and depth are then 0.
     */
    private final byte[] iconPng;
    private final int iconWidth, iconHeight, iconDepth;

    private QuickCastDlnaDeviceProfile(Builder builder) {
        manufacturer = builder.manufacturer;
        manufacturerUrl = builder.manufacturerUrl;
        modelDescription = builder.modelDescription;
        modelName = builder.modelName;
        modelNumber = builder.modelNumber;
        modelUrl = builder.modelUrl;
        platformToken = builder.platformToken;
        platformVersion = builder.platformVersion;
        implementationProduct = builder.implementationProduct;
        implementationVersion = builder.implementationVersion;
        // Copied into an unmodifiable list so later builder changes do not reach a built profile.
        mediaFormats = Collections.unmodifiableList(new ArrayList<>(builder.mediaFormats));
        // Cloned so the builder and the profile hold separate arrays.
        iconPng = builder.iconPng == null ? null : builder.iconPng.clone();
        iconWidth = builder.iconWidth;
        iconHeight = builder.iconHeight;
        iconDepth = builder.iconDepth;
    }

    public static Builder builder(String manufacturer, String modelName) {
        return new Builder(manufacturer, modelName);
    }

    public static QuickCastDlnaDeviceProfile neutral() {
        // Goes through the same validation as caller input; its platform and implementation values
        // equal the Builder defaults.
        return builder("DLNA", "MediaRenderer").platform("Unknown", "0")
                .implementation("QuickCastDLNA", neutralVersion()).build();
    }

    private static String neutralVersion() {
        String version = "1.0.0";
        // Returns the trimmed constant, with "unknown" as a fallback if it were blank.
        return version.trim().isEmpty() ? "unknown" : version.trim();
    }

    public String getManufacturer() { return manufacturer; }
    public String getManufacturerUrl() { return manufacturerUrl; }
    public String getModelDescription() { return modelDescription; }
    public String getModelName() { return modelName; }
    public String getModelNumber() { return modelNumber; }
    public String getModelUrl() { return modelUrl; }
    public String getPlatformToken() { return platformToken; }
    public String getPlatformVersion() { return platformVersion; }
    public String getImplementationProduct() { return implementationProduct; }
    public String getImplementationVersion() { return implementationVersion; }
    /**
     * The list is unmodifiable; attempts to change it throw UnsupportedOperationException.
     */
    public List<QuickCastDlnaMediaFormat> getMediaFormats() { return mediaFormats; }
    /**
     * Returns a fresh copy on each call, so callers cannot alter the stored icon.
     */
    public byte[] getIconPng() { return iconPng == null ? null : iconPng.clone(); }
    public int getIconWidth() { return iconWidth; }
    public int getIconHeight() { return iconHeight; }
    public int getIconDepth() { return iconDepth; }

    public static final class Builder {
        private final String manufacturer, modelName;
        private String manufacturerUrl, modelDescription, modelNumber, modelUrl;
        /**
         * Defaults used when platform() or implementation() is never called.
         */
        private String platformToken = "Unknown", platformVersion = "0",
                implementationProduct = "QuickCastDLNA", implementationVersion = QuickCastDlnaDeviceProfile.neutralVersion();
        private final List<QuickCastDlnaMediaFormat> mediaFormats = new ArrayList<>();
        private byte[] iconPng;
        private int iconWidth, iconHeight, iconDepth;

        /**
         * Both required fields are checked here, so builder() throws for null, empty or over-long
         * values.
         */
        private Builder(String manufacturer, String modelName) {
            this.manufacturer = requireXmlText(manufacturer, "manufacturer", 255);
            this.modelName = requireXmlText(modelName, "modelName", 255);
        }

        public Builder manufacturerUrl(String value) {
            manufacturerUrl = optionalUrl(value, "manufacturerUrl");
            return this;
        }

        public Builder modelDescription(String value) {
            modelDescription = optionalXml(value, "modelDescription");
            return this;
        }

        public Builder modelNumber(String value) {
            modelNumber = optionalXml(value, "modelNumber");
            return this;
        }

        public Builder modelUrl(String value) {
            modelUrl = optionalUrl(value, "modelUrl");
            return this;
        }

        public Builder platform(String token, String version) {
            platformToken = requireToken(token, "platformToken");
            platformVersion = requireToken(version, "platformVersion");
            return this;
        }

        public Builder implementation(String product, String version) {
            implementationProduct = requireToken(product, "implementationProduct");
            implementationVersion = requireToken(version, "implementationVersion");
            return this;
        }

        /**
         * Nulls are dropped and duplicates, judged by equals, are merged while keeping first
         * order; the limit of 32 applies after that, and the current list is replaced only once
         * the new one passes, e.g. 40 entries with 10 duplicates pass as 30.
         */
        public Builder mediaFormats(List<QuickCastDlnaMediaFormat> values) {
            Objects.requireNonNull(values, "mediaFormats");
            List<QuickCastDlnaMediaFormat> distinct = new ArrayList<>();
            for (QuickCastDlnaMediaFormat value : values) {
                if (value != null && !distinct.contains(value)) distinct.add(value);
            }
            if (distinct.size() > 32) throw new IllegalArgumentException("too many media formats");
            mediaFormats.clear();
            mediaFormats.addAll(distinct);
            return this;
        }

        public Builder mediaFormat(QuickCastDlnaMediaFormat value) {
            Objects.requireNonNull(value, "mediaFormat");
            // A duplicate is ignored before the size check, so adding an existing format again
            // succeeds even at the limit of 32.
            if (mediaFormats.contains(value)) return this;
            if (mediaFormats.size() >= 32) throw new IllegalArgumentException("too many media formats");
            mediaFormats.add(value);
            return this;
        }

        public Builder iconPng(byte[] png, int width, int height, int depth) {
            Objects.requireNonNull(png, "png");
            // Besides the bounds on size, sides and depth, the bytes must begin with the
            // eight-byte PNG signature, and their header must agree with the given width, height
            // and depth.
            if (png.length == 0 || png.length > 256 * 1024 || width <= 0 || width > 4096
                    || height <= 0 || height > 4096 || depth <= 0 || depth > 64
                    || png.length < 8 || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G'
                    || png[4] != 13 || png[5] != 10 || png[6] != 26 || png[7] != 10
                    || !pngMetadataMatches(png, width, height, depth)) {
                throw new IllegalArgumentException("invalid bounded PNG icon");
            }
            // Stored as a copy so the caller can reuse its array afterwards.
            iconPng = png.clone();
            iconWidth = width;
            iconHeight = height;
            iconDepth = depth;
            return this;
        }

        public QuickCastDlnaDeviceProfile build() {
            return new QuickCastDlnaDeviceProfile(this);
        }

        /**
         * Checks each code point against the XML 1.0 character ranges, so a valid surrogate pair
         * passes as one supplementary character while a lone surrogate falls in the gap and is
         * rejected. The limit is counted in UTF-8 bytes: 100 characters of three bytes each make
         * 300 and fail a 255 limit.
         */
        private static String requireXmlText(String value, String name, int maxBytes) {
            Objects.requireNonNull(value, name);
            if (value.isEmpty() || value.getBytes(QuickCastCharsets.UTF_8).length > maxBytes || value.indexOf('\0') >= 0) {
                throw new IllegalArgumentException(name + " is invalid");
            }
            for (int index = 0; index < value.length(); ) {
                int codePoint = value.codePointAt(index);
                if (!(codePoint == 0x9 || codePoint == 0xa || codePoint == 0xd
                        || codePoint >= 0x20 && codePoint <= 0xd7ff
                        || codePoint >= 0xe000 && codePoint <= 0xfffd
                        || codePoint >= 0x10000 && codePoint <= 0x10ffff)) {
                    throw new IllegalArgumentException(name + " is invalid");
                }
                // Moves on by one or two chars, depending on whether the code point used a
                // surrogate pair.
                index += Character.charCount(codePoint);
            }
            return value;
        }

        private static String optionalXml(String value, String name) {
            return value == null ? null : requireXmlText(value, name, 255);
        }

        /**
         * Accepts only http and https values of up to 2048 UTF-8 bytes with no NUL, CR, LF, tab or
         * space; null passes through as unset.
         */
        private static String optionalUrl(String value, String name) {
            if (value == null) return null;
            if ((!value.startsWith("http://") && !value.startsWith("https://"))
                    || value.getBytes(QuickCastCharsets.UTF_8).length > 2048
                    || value.indexOf('\0') >= 0 || value.indexOf('\r') >= 0
                    || value.indexOf('\n') >= 0 || value.indexOf('\t') >= 0
                    || value.indexOf(' ') >= 0) {
                throw new IllegalArgumentException(name + " is invalid");
            }
            return value;
        }

        /**
         * Allows letters, digits, dot, underscore and hyphen, starting with a letter or digit, at
         * most 63 chars; e.g. "1.0.0" passes while ".hidden" and "my app" fail.
         */
        private static String requireToken(String value, String name) {
            Objects.requireNonNull(value, name);
            if (value.isEmpty() || value.length() > 63
                    || !value.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
                throw new IllegalArgumentException(name + " must be an ASCII token");
            }
            return value;
        }

        /**
         * Expects the IHDR chunk right after the signature; 33 bytes cover the signature (8),
         * chunk length and type (8), 13 data bytes and the CRC (4). Depth means bits per pixel,
         * bit depth times the channels of the colour type, so 8-bit RGBA (type 6) must be passed
         * as 32 and 8-bit palette (type 3) as 8.
         */
        private static boolean pngMetadataMatches(byte[] png, int width, int height, int depth) {
            if (png.length < 33 || readInt(png, 8) != 13
                    || png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') return false;
            int actualWidth = readInt(png, 16);
            int actualHeight = readInt(png, 20);
            int bitDepth = png[24] & 0xff;
            int channels;
            // An unknown colour type fails the match.
            switch (png[25] & 0xff) {
                case 0: case 3: channels = 1; break;
                case 2: channels = 3; break;
                case 4: channels = 2; break;
                case 6: channels = 4; break;
                default: return false;
            }
            return actualWidth == width && actualHeight == height
                    && bitDepth > 0 && bitDepth * channels == depth;
        }

        /**
         * Reads big-endian, the byte order PNG stores integers in; masking each byte stops sign
         * extension for values above 127.
         */
        private static int readInt(byte[] bytes, int offset) {
            return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                    | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
        }
    }
}
