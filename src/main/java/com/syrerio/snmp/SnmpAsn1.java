/*
 * Turns the BER bytes of one SNMPv1 or SNMPv2c message into SnmpTrap or SnmpV2PDU objects. Each
 * static entry point creates a cursor over the bytes (buf, pos, end) and calls header(), which
 * reads the outer SEQUENCE, version and community and checks the PDU tag. It then reads the PDU
 * fields in their fixed order with value() and finishes with varbinds(). open() reads a tag and a
 * length and checks both against end, so a read never passes the message. value() and oid() turn
 * the contents into Java values, and any malformed input is thrown as SnmpDecodeException.
 */
package com.syrerio.snmp;

import com.syrerio.snmp.data.IPAddress;

/** Decodes SNMPv1 and SNMPv2c messages from their BER bytes. */
public class SnmpAsn1 {
    /**
     * pos is the next byte to read; end is one past the last readable byte, narrowed by header()
     * to the end of the outer SEQUENCE.
     */
    private byte[] buf;
    private int pos = 0;
    private int end;

    private SnmpAsn1(byte[] buf, int end) {
        this.buf = buf;
        // A length larger than the array is cut to the array, e.g. length 100 over a 60-byte
        // buffer reads at most 60 bytes.
        this.end = Math.min(end, buf.length);
    }

    /**
     * Decodes an SNMPv1 message of length bytes.
     * @return the trap, or null when the message holds another PDU
     */
    public static SnmpTrap decodeTrap(byte[] buf, int length) throws SnmpDecodeException {
        SnmpAsn1 d = new SnmpAsn1(buf, length);
        SnmpTrap trap = new SnmpTrap();
        // A well-formed v1 message with a PDU other than a trap gives null rather than an
        // exception.
        if (!d.header(trap, 0xA4))
            return null;
        trap.enterprise = (String) d.value(0x06);
        trap.agentAddr = (IPAddress) d.value(0x40);
        // value(0x02) yields a Long; intValue keeps only its low 32 bits.
        trap.genericTrap = ((Long) d.value(0x02)).intValue();
        trap.specificTrap = ((Long) d.value(0x02)).intValue();
        trap.timeStamp = ((Long) d.value(0x43)).longValue();
        d.varbinds(trap);
        return trap;
    }

    /**
     * Decodes an SNMPv2c message of length bytes: an SNMPv2-Trap-PDU, or a Response-PDU when
     * response is true. Never returns null.
     */
    public static SnmpV2PDU decodeV2PDU(byte[] buf, int length, boolean response)
    throws SnmpDecodeException {
        SnmpAsn1 d = new SnmpAsn1(buf, length);
        SnmpV2PDU pdu = response ? new SnmpV2PDU() : new SnmpV2Trap();
        if (!d.header(pdu, response ? 0xA2 : 0xA7))
            throw new SnmpDecodeException("unexpected PDU type " + Integer.toHexString(d.tag()));
        pdu.requestId = ((Long) d.value(0x02)).intValue();
        pdu.errorStatus = ((Long) d.value(0x02)).intValue();
        pdu.errorIndex = ((Long) d.value(0x02)).intValue();
        d.varbinds(pdu);
        return pdu;
    }

    /** Reads the message header into pdu; enters the PDU if its tag is pduTag. */
    private boolean header(SnmpMetaPDU pdu, int pduTag) throws SnmpDecodeException {
        // Narrowing end here makes trailing bytes after the message invisible and bounds every
        // inner length by the outer SEQUENCE.
        end = open(0x30);
        // The version is read only to step over it; any integer passes.
        value(0x02);
        pdu.community = (String) value(0x04);
        // tag() peeks without moving pos, so a mismatch consumes nothing.
        if (tag() != pduTag)
            return false;
        // The PDU's own end is not kept; later reads are bounded by the outer SEQUENCE's end.
        open(pduTag);
        return true;
    }

    private void varbinds(SnmpMetaPDU pdu) throws SnmpDecodeException {
        int listEnd = open(0x30);
        // Each pass consumes one varbind SEQUENCE; the loop stops once pos reaches the list's end.
        while (pos < listEnd) {
            open(0x30);
            String oid = (String) value(0x06);
            // Any tag is accepted for the value, so unknown types come back as raw byte arrays
            // from value()'s default case.
            pdu.varbinds.addElement(new SnmpVarBind(oid, value(tag())));
        }
    }

    private int tag() throws SnmpDecodeException {
        if (pos >= end)
            throw new SnmpDecodeException("message ends at " + pos);
        return buf[pos] & 0xff;
    }

    /** Reads a tag and a length; returns where the contents end, leaving pos at their start. */
    private int open(int tag) throws SnmpDecodeException {
        // At least a tag byte and one length byte must remain.
        if (pos + 2 > end || (buf[pos] & 0xff) != tag)
            throw new SnmpDecodeException("expected tag " + Integer.toHexString(tag)
                + " at " + pos);
        pos++;
        int size = SnmpBERlength.size(buf, pos);
        // Checks that all long-form length bytes lie inside the message before SnmpBERlength reads
        // them.
        if (pos + size > end)
            throw new SnmpDecodeException("length field runs past the end at " + pos);
        int len = SnmpBERlength.value(buf, pos);
        pos += size;
        // SnmpBERlength.value returns -1 for more than three length bytes, which this rejects
        // along with contents running past end.
        if (len < 0 || pos + len > end)
            throw new SnmpDecodeException("bad length " + len + " at " + pos);
        return pos + len;
    }

    /** Reads a value that must have the given tag. */
    private Object value(int tag) throws SnmpDecodeException {
        int start = pos;
        int valueEnd = open(tag);
        int len = valueEnd - pos;
        Object v;
        switch (tag) {
        case 0x02: case 0x41: case 0x42: case 0x43:
            // Only INTEGER (0x02) is signed: a first byte with the high bit set starts n at -1, so
            // single byte 0xFF gives (-1 << 8) | 0xFF = -1. Tags 0x41-0x43 are read unsigned, and
            // empty contents give 0.
            long n = (tag == 0x02 && len > 0 && buf[pos] < 0) ? -1 : 0;
            for (int i = pos; i < valueEnd; i++)
                n = (n << 8) | (buf[i] & 0xff);
            v = Long.valueOf(n);
            break;
        case 0x46:
            // Signum 1 reads the bytes as an unsigned magnitude.
            v = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(buf, pos, valueEnd));
            break;
        case 0x04:
            v = new String(buf, pos, len, java.nio.charset.StandardCharsets.UTF_8);
            break;
        case 0x06:
            v = oid(valueEnd);
            break;
        case 0x40:
            if (len != 4)
                throw new SnmpDecodeException("IpAddress of " + len + " bytes at " + start);
            v = new IPAddress(buf, pos);
            break;
        // These tags carry no contents worth keeping and map to null.
        case 0x05: case 0x80: case 0x81: case 0x82:
            v = null;
            break;
        default:
            v = java.util.Arrays.copyOfRange(buf, pos, valueEnd);
        }
        // Moves past the contents whatever the case read.
        pos = valueEnd;
        return v;
    }

    private String oid(int oidEnd) throws SnmpDecodeException {
        StringBuffer s = new StringBuffer();
        long sub = 0;
        boolean first = true;
        for (int i = pos; i < oidEnd; i++) {
            // Each byte adds seven bits; a set high bit means the subidentifier continues.
            sub = (sub << 7) | (buf[i] & 0x7f);
            if ((buf[i] & 0x80) != 0)
                continue;
            if (first) {
                // The first subidentifier packs two arcs as 40*X+Y with X at most 2: 43 gives
                // "1.3", and 90 gives top 2 and "2.10".
                long top = Math.min(sub / 40, 2);
                s.append(top).append('.').append(sub - 40 * top);
                first = false;
            } else
                s.append('.').append(sub);
            sub = 0;
        }
        // An empty OID leaves first true and short-circuits before buf[oidEnd - 1]; a last byte
        // with its continuation bit set is cut off.
        if (first || (buf[oidEnd - 1] & 0x80) != 0)
            throw new SnmpDecodeException("bad OBJECT IDENTIFIER at " + pos);
        return s.toString();
    }
}
