package com.syrerio.snmp;

/** Decides whether a GenericListener gets a trap. */
public interface GenericFilter {
    /**
     * True lets the trap reach its listener; pdu may be an SnmpTrap or an SnmpV2Trap.
     */
    boolean filter(SnmpMetaPDU pdu);
}
