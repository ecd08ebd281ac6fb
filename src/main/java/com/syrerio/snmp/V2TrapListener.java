package com.syrerio.snmp;

/** Receives the SNMPv2c traps that its filter accepts. */
public interface V2TrapListener {
    /**
     * The type shuts out Response-PDUs, which decode to a plain SnmpV2PDU.
     */
    void handle(SnmpV2Trap trap);
}
