package com.syrerio.snmp;

/** One variable binding of a trap: an OID and its value. */
public class SnmpVarBind {
    public String oid;
    public Object value;

    public SnmpVarBind(String oid, Object value) {
        this.oid = oid;
        this.value = value;
    }

    /**
     * A byte[] value prints as its array identity, not its contents.
     */
    public String toString() {
        return oid + " = " + value;
    }
}
