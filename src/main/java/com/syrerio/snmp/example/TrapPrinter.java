/*
 * Runs a trap receiver on a port given on the command line and prints each trap it gets. It
 * subscribes printing lambdas for v1, v2c and generic delivery, all with null filters, and runs
 * the receiver's run() on a thread of its own. The main thread blocks on standard input; Enter
 * ends it, after which terminate() and join() stop the receiver before main returns.
 */
package com.syrerio.snmp.example;

import com.syrerio.snmp.*;

/**
 * Prints every trap received on a port. Arguments: [port [trace]], port 162 by default;
 * trace turns tracing on. Press Enter to stop.
 */
public class TrapPrinter {

    public static void main(String[] args) throws Exception {
        // A port that is not a number ends main with NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 162;
        if (args.length > 1 && args[1].equals("trace"))
            SnmpV1API.setTracing(true);
        TrapReceiver receiver = new TrapReceiver(port);
        receiver.subscribe(trap -> System.out.println("v1 trap " + common(trap)
            + " enterprise=" + trap.enterprise + " agent=" + trap.agentAddr
            + " generic=" + trap.genericTrap + " specific=" + trap.specificTrap
            + " time=" + trap.timeStamp + " varbinds=" + trap.varbinds), null);
        receiver.subscribeV2(trap -> System.out.println("v2c trap " + common(trap)
            + " requestId=" + trap.requestId + " errorStatus=" + trap.errorStatus
            + " errorIndex=" + trap.errorIndex + " varbinds=" + trap.varbinds), null);
        // The test shows a trap reaching both its versioned and its generic listener, so each trap
        // prints two lines; getSimpleName tells which subclass arrived.
        receiver.subscribeGeneric(pdu -> System.out.println("generic "
            + pdu.getClass().getSimpleName() + " " + common(pdu)), null);
        Thread t = new Thread(receiver);
        t.start();
        System.out.println("Listening on UDP port " + port + "; press Enter to stop");
        // Blocks until a byte arrives or input ends.
        System.in.read();
        receiver.terminate();
        // Waiting here lets run() return before main does.
        t.join();
    }

    private static String common(SnmpMetaPDU pdu) {
        return "from " + pdu.senderAddr + ":" + pdu.senderPort + " community=" + pdu.community;
    }
}
