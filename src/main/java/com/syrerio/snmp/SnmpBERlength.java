package com.syrerio.snmp;

/** Reads a BER length field: one byte in short form, 0x80+n and n bytes in long form. */
public class SnmpBERlength {

    /** How many bytes the length field at index takes. */
    public static int size(byte[] buf, int index) {
        // Bit 7 clear means short form: the byte itself is the length, 0 to 127.
        if ((buf[index] & 0x80) == 0)
            return 1;
        return 1 + (buf[index] & 0x7f);
    }

    /** The length that the field at index gives; -1 when it does not fit an int. */
    public static int value(byte[] buf, int index) {
        if ((buf[index] & 0x80) == 0)
            return buf[index];
        int n = buf[index] & 0x7f;
        // At most three length bytes, so the result stays below 2^24 and never goes negative.
        if (n > 3)
            return -1;
        int len = 0;
        for (int i = 1; i <= n; i++)
            len = (len << 8) | (buf[index + i] & 0xff);
        return len;
    }
}
