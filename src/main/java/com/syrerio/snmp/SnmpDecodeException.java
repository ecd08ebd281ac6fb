package com.syrerio.snmp;

/** Thrown for bytes that are not a well-formed SNMP message. */
public class SnmpDecodeException extends Exception {
    /**
     * Most messages give the byte offset where decoding stopped.
     */
    public SnmpDecodeException(String message) {
        super(message);
    }
}
