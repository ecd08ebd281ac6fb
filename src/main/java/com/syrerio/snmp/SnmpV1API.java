package com.syrerio.snmp;

/** Tracing switch of the library. Off by default. */
public class SnmpV1API {
    /**
     * volatile, so a change made on one thread is seen by the others.
     */
    private static volatile boolean tracing = false;

    public static boolean isTracing() {
        return tracing;
    }

    public static void setTracing(boolean on) {
        tracing = on;
    }

    /** Prints a trace line on System.out. */
    public static void trace(String s) {
        // Prints even when tracing is off.
        System.out.println(s);
    }
}
