package com.syrerio.snmp;

import com.syrerio.snmp.data.IPAddress;

/** What SNMPv1 and SNMPv2c traps both carry. */
public class SnmpMetaPDU {
    /**
     * Decoded as UTF-8 from the community OCTET STRING of the header.
     */
    public String community;
    /** SnmpVarBind elements, in the order of the message. */
    public java.util.Vector varbinds = new java.util.Vector();
    /** Where the datagram came from; set by TrapReceiver. */
    public IPAddress senderAddr;
    public int senderPort;
}
