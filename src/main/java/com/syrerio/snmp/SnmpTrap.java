package com.syrerio.snmp;

import com.syrerio.snmp.data.IPAddress;

/** An SNMPv1 trap. */
public class SnmpTrap extends SnmpMetaPDU {
    /** The enterprise OID, dotted. */
    public String enterprise;
    public IPAddress agentAddr;
    /**
     * genericTrap and specificTrap keep only the low 32 bits of the decoded INTEGER.
     */
    public int genericTrap;
    public int specificTrap;
    /** sysUpTime of the agent, in hundredths of a second. */
    public long timeStamp;
}
