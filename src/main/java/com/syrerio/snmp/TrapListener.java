package com.syrerio.snmp;

/** Receives the SNMPv1 traps that its filter accepts. */
public interface TrapListener {
    /**
     * Gets the same object that GenericListener subscribers get for this trap.
     */
    void handle(SnmpTrap trap);
}
