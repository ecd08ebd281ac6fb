package com.syrerio.snmp;

/** Decides whether a V2TrapListener gets an SNMPv2c trap. */
public interface V2TrapFilter {
    /**
     * Same rule as TrapFilter: false keeps the trap from this listener only.
     */
    boolean filter(SnmpV2PDU trap);
}
