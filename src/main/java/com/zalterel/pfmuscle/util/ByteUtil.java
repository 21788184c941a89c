package com.zalterel.pfmuscle.util;

import java.util.Arrays;

public class ByteUtil {
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Cuts bytes into chunks of size; only the last may be shorter, e.g. 45 bytes with size 20
     * give chunks of 20, 20 and 5. Empty input gives no chunks.
     */
    public static byte[][] splitBytes(byte[] bytes, int size) {
        double d = size;
        int loopCount = (int) Math.ceil(bytes.length / d);
        byte[][] splitBytes = new byte[loopCount][];
        for (int i = 0; i < loopCount; i++) {
            int startIndex = (int) (i * d);
            int endIndex = (int) (startIndex + d);
            if (endIndex > bytes.length) {
                endIndex = bytes.length;
            }
            splitBytes[i] = Arrays.copyOfRange(bytes, startIndex, endIndex);
        }
        return splitBytes;
    }

    //byte[] 转换成16进制的字符串
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF reads the byte as unsigned, e.g. -1 becomes 255 and prints as
            // "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    //16进制字符串转换成byte[]
    public static byte[] hexStringToByteArray(String s) {
        // Expects an even length, two hex digits per byte, e.g. "0A1F" gives {0x0A, 0x1F}; an odd
        // length fails when reading charAt(i + 1).
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
