package com.syrerio.snmp;

/** Decides whether a TrapListener gets an SNMPv1 trap. */
public interface TrapFilter {
    /**
     * False keeps the trap from this listener only; others still get it.
     */
    boolean filter(SnmpTrap trap);
}
