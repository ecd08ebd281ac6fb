/*
 * Holds the three integer header fields that decodeV2PDU reads.
 */
package com.syrerio.snmp;

/** An SNMPv2c PDU. */
public class SnmpV2PDU extends SnmpMetaPDU {
    public int requestId;
    public int errorStatus;
    public int errorIndex;
}
