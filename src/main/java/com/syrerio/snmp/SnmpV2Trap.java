package com.syrerio.snmp;

/** An SNMPv2c trap (SNMPv2-Trap-PDU). */
public class SnmpV2Trap extends SnmpV2PDU {
}
