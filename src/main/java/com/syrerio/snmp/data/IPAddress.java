package com.syrerio.snmp.data;

/** An IPv4 address, kept as its four bytes. */
public class IPAddress {
    public byte[] address = new byte[4];

    /** Takes the four bytes of b at offset. */
    public IPAddress(byte[] b, int offset) {
        // Copies, so later reuse of b does not change the address.
        System.arraycopy(b, offset, address, 0, 4);
    }

    public String toString() {
        // Masked because Java bytes are signed: -64 prints as 192.
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "."
            + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }
}
