/*
 * Finds the display size of H.264 video from its sequence parameter set (SPS).
 * extractSpsFromNalUnits pulls the SPS NAL unit, starting at its header byte, out of an Annex-B
 * codec-config buffer. parseSPS then strips emulation-prevention bytes and reads the fields in
 * bitstream order through BitInputStream, a most-significant-bit-first reader with fixed-width and
 * exp-Golomb decoding. It computes the coded size from macroblock counts and subtracts the
 * cropping offsets. A truncated SPS makes parseSPS return null.
 */
package ixvatra.plugin.dlna.huan.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

public class H264CroppedDimensions {

    // NAL unit 类型码（H.264）
    private static final int NAL_UNIT_TYPE_SPS = 7;

    // 移除 emulation prevention bytes (0x00 00 03)
    private static byte[] removeEmulationPreventionBytes(byte[] data) {
        // Inputs under three bytes cannot hold a 00 00 03 run, so they are returned as they are,
        // and null is returned as null.
        if (data == null || data.length < 3) {
            return data;
        }
        // Removal only shrinks the data, so an input-sized buffer is enough before trimming.
        byte[] result = new byte[data.length];
        int j = 0;
        for (int i = 0; i < data.length; i++) {
            // Example: 00 00 03 01 becomes 00 00 01. After the 03 is skipped, scanning resumes at
            // the byte after it, so 00 00 03 00 00 03 becomes 00 00 00 00.
            if (i + 2 < data.length &&
                    (data[i] & 0xFF) == 0x00 &&
                    (data[i + 1] & 0xFF) == 0x00 &&
                    (data[i + 2] & 0xFF) == 0x03) {
                // Found emulation prevention byte
                result[j++] = data[i];
                result[j++] = data[i + 1];
                i += 2; // Skip the 0x03
            } else {
                result[j++] = data[i];
            }
        }
        // Trim result array to actual length
        return Arrays.copyOf(result, j);
    }


    public static class VideoSize {
        private int width;
        private int height;

        public VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    // 核心解析函数
    public static VideoSize parseSPS(byte[] sps) throws IOException {
        // Exp-Golomb fields are read on the unescaped payload, so a stray 03 cannot shift later
        // bit positions.
        sps = removeEmulationPreventionBytes(sps);
        BitInputStream bitStream = null;
        try {
            bitStream = new BitInputStream(sps);

            // 1. NAL Header (1 byte) - 已经跳过前缀，从 SPS NAL 体开始
            int nal_unit_header = bitStream.readBits(8);

            // The fixed-width header takes 8 + 6 + 2 + 8 = 24 bits after the NAL header, ahead of
            // the first exp-Golomb field.
            int profile_idc = bitStream.readBits(8);
            int constraint_set0_flag = bitStream.readBits(1);
            int constraint_set1_flag = bitStream.readBits(1);
            int constraint_set2_flag = bitStream.readBits(1);
            int constraint_set3_flag = bitStream.readBits(1);
            int constraint_set4_flag = bitStream.readBits(1);
            int constraint_set5_flag = bitStream.readBits(1);
            int reserved_zero_2bits = bitStream.readBits(2);
            int level_idc = bitStream.readBits(8);

            int seq_parameter_set_id = bitStream.readUnsignedExpGolomb();

            // These defaults hold for profiles without the chroma block below, so their crop units
            // are computed as 4:2:0.
            int chroma_format_idc = 1; // default: 4:2:0
            int bit_depth_luma_minus8 = 0;
            int bit_depth_chroma_minus8 = 0;
            int qpprime_y_zero_transform_bypass_flag = 0;

            // High profile 系列需要解析额外字段
            if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122 ||
                    profile_idc == 244 || profile_idc == 44 || profile_idc == 83 ||
                    profile_idc == 86 || profile_idc == 118 || profile_idc == 128) {

                // Only the listed profile_idc values carry chroma format, bit depths and scaling
                // lists. Other profiles go straight to log2_max_frame_num.
                chroma_format_idc = bitStream.readUnsignedExpGolomb();
                if (chroma_format_idc == 3) {
                    int separate_colour_plane_flag = bitStream.readBits(1);
                }
                bit_depth_luma_minus8 = bitStream.readUnsignedExpGolomb();
                bit_depth_chroma_minus8 = bitStream.readUnsignedExpGolomb();
                qpprime_y_zero_transform_bypass_flag = bitStream.readBits(1);
                boolean seq_scaling_matrix_present_flag = bitStream.readBits(1) == 1;

                if (seq_scaling_matrix_present_flag) {
                    // Eight lists are read, or twelve for 4:4:4. The first six are 4x4 lists of 16
                    // entries and the rest are 8x8 lists of 64.
                    int scalingListCountMax = (chroma_format_idc != 3) ? 8 : 12;
                    for (int i = 0; i < scalingListCountMax; i++) {
                        boolean seq_scaling_list_present_flag = bitStream.readBits(1) == 1;
                        if (seq_scaling_list_present_flag) {
                            int sizeOfScalingList = (i < 6) ? 16 : 64;
                            int lastScale = 8;
                            int nextScale = 8;
                            for (int j = 0; j < sizeOfScalingList; j++) {
                                if (nextScale != 0) {
                                    int delta_scale = bitStream.readSignedExpGolomb();
                                    // Adding 256 keeps the sum non-negative before the modulo.
                                    // Example: lastScale 8 with delta -8 gives (8 - 8 + 256) % 256
                                    // = 0, and then no more deltas are read for this list.
                                    nextScale = (lastScale + delta_scale + 256) % 256;
                                }
                                // When nextScale is 0, lastScale keeps its value and is reused for
                                // the rest of the list.
                                lastScale = (nextScale == 0) ? lastScale : nextScale;
                            }
                        }
                    }
                }
            }

            int log2_max_frame_num_minus4 = bitStream.readUnsignedExpGolomb();
            int pic_order_cnt_type = bitStream.readUnsignedExpGolomb();

            // Type 2 carries no extra fields, so it falls through both branches.
            if (pic_order_cnt_type == 0) {
                int log2_max_pic_order_cnt_lsb_minus4 = bitStream.readUnsignedExpGolomb();
            } else if (pic_order_cnt_type == 1) {
                int delta_pic_order_always_zero_flag = bitStream.readBits(1);
                int offset_for_non_ref_pic = bitStream.readSignedExpGolomb();
                int offset_for_top_to_bottom_field = bitStream.readSignedExpGolomb();
                int num_ref_frames_in_pic_order_cnt_cycle = bitStream.readUnsignedExpGolomb();
                // The loop count comes from the stream, and each offset is consumed only to
                // advance the reader.
                for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                    int offset_for_ref_frame = bitStream.readSignedExpGolomb();
                }
            }

            int max_num_ref_frames = bitStream.readUnsignedExpGolomb();
            int gaps_in_frame_num_value_allowed_flag = bitStream.readBits(1);
            // Both sizes are stored as macroblock or map-unit counts minus one.
            int pic_width_in_mbs_minus1 = bitStream.readUnsignedExpGolomb();
            int pic_height_in_map_units_minus1 = bitStream.readUnsignedExpGolomb();
            boolean frame_mbs_only_flag = bitStream.readBits(1) == 1;

            if (!frame_mbs_only_flag) {
                int mb_adaptive_frame_field_flag = bitStream.readBits(1);
            }

            int direct_8x8_inference_flag = bitStream.readBits(1);
            boolean frame_cropping_flag = bitStream.readBits(1) == 1;

            int frame_crop_left_offset = 0;
            int frame_crop_right_offset = 0;
            int frame_crop_top_offset = 0;
            int frame_crop_bottom_offset = 0;

            if (frame_cropping_flag) {
                frame_crop_left_offset = bitStream.readUnsignedExpGolomb();
                frame_crop_right_offset = bitStream.readUnsignedExpGolomb();
                frame_crop_top_offset = bitStream.readUnsignedExpGolomb();
                frame_crop_bottom_offset = bitStream.readUnsignedExpGolomb();
            }
            // Example for 1080p: pic_width_in_mbs_minus1 119 gives 1920, and map units 67 with
            // frame_mbs_only 1 give 1088. A 4:2:0 bottom crop of 4 then subtracts 4 * 2 = 8,
            // giving 1080.
            int width = (pic_width_in_mbs_minus1 + 1) * 16;
            // Without frame_mbs_only, each map unit covers a field pair, so the height doubles.
            int frameHeightFactor = frame_mbs_only_flag ? 1 : 2;
            int height = (pic_height_in_map_units_minus1 + 1) * 16 * frameHeightFactor;

            if (frame_cropping_flag) {
                // Offsets count in chroma samples: two pixels across for 4:2:0 and 4:2:2, two
                // lines down for 4:2:0, and vertical offsets count double again when
                // frame_mbs_only_flag is 0.
                int crop_unit_x = chroma_format_idc == 1 || chroma_format_idc == 2 ? 2 : 1;
                width -= (frame_crop_left_offset + frame_crop_right_offset) * crop_unit_x;

                int crop_unit_y = (chroma_format_idc == 1 ? 2 : 1) * (!frame_mbs_only_flag ? 2 : 1);
                height -= (frame_crop_top_offset + frame_crop_bottom_offset) * crop_unit_y;
            }

            return new VideoSize(width, height);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bitStream != null) {
                try {
                    bitStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * currentByte holds the byte being consumed, and bitCount holds how many of its bits remain
     * unread, taken from the high end down.
     */
    private static class BitInputStream {
        private ByteArrayInputStream input;
        private int currentByte;
        private int bitCount;

        public BitInputStream(byte[] data) {
            this.input = new ByteArrayInputStream(data);
            this.bitCount = 0;
        }

        public int readBit() throws IOException {
            // A new byte is fetched only when the previous one is used up, and the end of the
            // input raises IOException.
            if (bitCount == 0) {
                currentByte = input.read();
                if (currentByte == -1) {
                    throw new IOException("Unexpected end of stream");
                }
                bitCount = 8;
            }

            // Example: currentByte 0xA0 with bitCount 8 gives (0xA0 >> 7) & 1 = 1, then bitCount
            // 7.
            int bit = (currentByte >> (bitCount - 1)) & 1;
            bitCount--;
            return bit;
        }

        public int readBits(int n) throws IOException {
            int result = 0;
            for (int i = 0; i < n; i++) {
                // Bits are shifted in from the right, so the first bit read becomes the most
                // significant. readBits(0) returns 0.
                result = (result << 1) | readBit();
            }
            return result;
        }

        public int readUnsignedExpGolomb() throws IOException {
            int leadingZeros = 0;
            // A stream with no more 1 bits keeps reading until readBit throws at the end of the
            // input.
            while (readBit() == 0) {
                leadingZeros++;
            }

            if (leadingZeros == 0) {
                return 0;
            }

            // Example: bits 00111 give two leading zeros, so 3 + readBits(2) = 3 + 3 = 6.
            int value = (1 << leadingZeros) - 1;
            return value + readBits(leadingZeros);
        }

        public int readSignedExpGolomb() throws IOException {
            int value = readUnsignedExpGolomb();
            if (value == 0) {
                return 0;
            }

            // Odd codes map to positives and even codes to negatives: 1 becomes 1, 2 becomes -1, 3
            // becomes 2 and 4 becomes -2.
            if ((value & 1) == 1) {
                return (value + 1) >> 1;
            } else {
                return -(value >> 1);
            }
        }

        public boolean moreRBSPData() {
            // Returns true while whole bytes are unread or bits remain in the current byte.
            return input.available() > 0 || bitCount > 0;
        }

        public void close() throws IOException {
            input.close();
        }
    }

    /**
     * Scans for a 3-byte 00 00 01 or a 4-byte 00 00 00 01 start code whose next byte has NAL type
     * 7 in its low five bits. Example: 00 00 00 01 67 fails the 3-byte test at index 0, takes the
     * 4-byte branch, and 0x67 & 0x1F = 7 gives pos 4.
     */
    public static byte[] extractSpsFromNalUnits(byte[] csdData) {
        int pos = -1;
        for (int i = 0; i < csdData.length - 4; i++) {
            if (csdData[i] == 0x00 && csdData[i + 1] == 0x00) {
                if (csdData[i + 2] == 0x01) {
                    int nalType = csdData[i + 3] & 0x1F;
                    if (nalType == NAL_UNIT_TYPE_SPS) {
                        pos = i + 3;
                        break;
                    }
                } else if (csdData[i + 2] == 0x00 && csdData[i + 3] == 0x01) {
                    int nalType = csdData[i + 4] & 0x1F;
                    if (nalType == NAL_UNIT_TYPE_SPS) {
                        pos = i + 4;
                        break;
                    }
                }
            }
        }

        // Returns null when no SPS start code is found.
        if (pos == -1) {
            return null;
        }

        // With no later start code found, the SPS runs to the end of the buffer.
        int nextSc = csdData.length;
        for (int i = pos + 1; i < csdData.length - 4; i++) {
            if (csdData[i] == 0x00 && csdData[i + 1] == 0x00) {
                if (csdData[i + 2] == 0x01) {
                    // nextSc marks the first zero of the next start code, so the copied SPS
                    // excludes that code.
                    nextSc = i;
                    break;
                } else if (i + 3 < csdData.length &&
                        csdData[i + 2] == 0x00 && csdData[i + 3] == 0x01) {
                    nextSc = i;
                    break;
                }
            }
        }

        // The copy starts at the NAL header byte, which is the layout parseSPS expects.
        return Arrays.copyOfRange(csdData, pos, nextSc);
    }
}
