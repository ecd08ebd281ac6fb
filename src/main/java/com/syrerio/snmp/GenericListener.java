package com.syrerio.snmp;

/** Receives SNMPv1 and SNMPv2c traps alike. */
public interface GenericListener {
    /**
     * Gets the same object that the version-specific listeners of that trap get.
     */
    void handle(SnmpMetaPDU pdu);
}
