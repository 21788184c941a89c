package com.zalterel.pfmuscle.util;

public class InstructionUtil {

    /**
     * Check sum of a frame: the sum of buffer[0 .. length-1] (header included), kept to its low
     * 8 bits, so 0..255. E.g. {0x55, (byte) 0xAA, 0x05} sums to 0x104 and gives 0x04.
     */
    public static int getCommandSum(byte[] buffer, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += buffer[i];
        }
        return sum & 0xFF;
    }
}
