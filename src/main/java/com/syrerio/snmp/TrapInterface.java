package com.syrerio.snmp;

/**
 * What a trap receiver offers its callers. A null filter accepts every trap.
 */
public interface TrapInterface {
    void subscribe(TrapListener l, TrapFilter f);

    void subscribeV2(V2TrapListener l, V2TrapFilter f);

    void subscribeGeneric(GenericListener l, GenericFilter f);

    /**
     * oldF is the filter given at subscribe, as the tests pass it.
     */
    void changeFilter(TrapListener l, TrapFilter oldF, TrapFilter newF);

    void changeFilter(V2TrapListener l, V2TrapFilter oldF, V2TrapFilter newF);

    /**
     * The tests unsubscribe with the same filter instance they subscribed with.
     */
    void unsubscribe(TrapListener l, TrapFilter f);

    void unsubscribe(V2TrapListener l, V2TrapFilter f);

    /** Stops the receiver; run() returns and closes the socket. */
    void terminate();
}
