/*
 * Tests TrapReceiver end to end over loopback UDP, plus SnmpAsn1 directly. Each test starts a
 * receiver thread on a free port in start(), subscribes listeners that push what they get onto the
 * queue got, and sends captured datagrams. next() takes deliveries off the queue with a timeout.
 * stop() terminates the receiver and checks that its thread ends.
 */
package com.syrerio.snmp;

import static org.junit.Assert.*;

import java.net.*;
import java.util.concurrent.*;
import org.junit.*;

/** Sends real datagrams to a TrapReceiver on a free loopback port. */
public class TrapReceiverTest {
    // captured from snmptrap -v 1, -v 2c and -v 3
    static final byte[] V1 = hex("303b02010004067075626c6963a42e06072b06010401bf0840047f0000010201"
        + "06020111430215fc3013301106082b06010201010500040568656c6c6f");
    static final byte[] V2 = hex("305402010104067075626c6963a74702043502744d0201000201003039300e06"
        + "082b06010201010300430215fc3017060a2b06010603010104010006092b0601060301010501300e0608"
        + "2b0601020101050004026869");
    static final byte[] V3 = hex("308184020103301102043ab1090e020300ffe3040100020103041c301a04088000"
        + "000001020304020101020215fd0403626f6204000400304e041180001f8880568824278ee21c6b0000000004"
        + "00a73702046f09b05f0201000201003029300e06082b06010201010300430215fd3017060a2b060106030101"
        + "04010006092b0601060301010501");

    /**
     * JUnit builds a new instance per test, so each test gets its own receiver, port and queue.
     */
    TrapReceiver receiver;
    Thread thread;
    int port;
    /**
     * Listeners run on the receiver thread while the test thread reads, hence a blocking queue.
     */
    BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

    /**
     * Two hex digits per byte; values over 0x7F wrap to negative bytes in the cast.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Before
    public void start() throws Exception {
        // Binding port 0 gets a free port, which is released so TrapReceiver can bind it.
        DatagramSocket probe = new DatagramSocket(0);
        port = probe.getLocalPort();
        probe.close();
        receiver = new TrapReceiver(port);
        thread = new Thread(receiver);
        thread.start();
    }

    @After
    public void stop() throws Exception {
        receiver.terminate();
        thread.join(5000);
        // With the join timed out at five seconds, this proves terminate() really ends run().
        assertFalse("run() ended", thread.isAlive());
    }

    void send(byte[] b) throws Exception {
        DatagramSocket s = new DatagramSocket();
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        s.close();
    }

    Object next() throws Exception {
        // The timeout turns a lost delivery into a failure instead of a hang.
        Object o = got.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", o);
        return o;
    }

    @Test
    public void v1TrapReachesV1AndGenericListenersFullyDecoded() throws Exception {
        receiver.subscribe(t -> got.add(t), null);
        receiver.subscribeGeneric(p -> got.add(p), null);
        send(V1);
        SnmpTrap t = (SnmpTrap) next();
        // Both listeners receive the very same object, not copies.
        assertSame(t, next());
        assertEquals("public", t.community);
        assertEquals("1.3.6.1.4.1.8072", t.enterprise);
        assertEquals("127.0.0.1", t.agentAddr.toString());
        assertEquals(6, t.genericTrap);
        assertEquals(17, t.specificTrap);
        assertEquals(5628, t.timeStamp);
        assertEquals("[1.3.6.1.2.1.1.5.0 = hello]", t.varbinds.toString());
        assertEquals("127.0.0.1", t.senderAddr.toString());
        assertTrue(t.senderPort > 0);
    }

    @Test
    public void v2TrapReachesV2AndGenericListeners() throws Exception {
        receiver.subscribeV2(t -> got.add(t), null);
        receiver.subscribeGeneric(p -> got.add(p), null);
        send(V2);
        SnmpV2Trap t = (SnmpV2Trap) next();
        assertSame(t, next());
        assertEquals(0x3502744d, t.requestId);
        assertEquals("[1.3.6.1.2.1.1.3.0 = 5628, 1.3.6.1.6.3.1.1.4.1.0 = 1.3.6.1.6.3.1.1.5.1,"
            + " 1.3.6.1.2.1.1.5.0 = hi]", t.varbinds.toString());
    }

    @Test
    public void rejectingFilterKeepsTrapFromItsListener() throws Exception {
        receiver.subscribe(t -> got.add("rejected"), t -> false);
        receiver.subscribe(t -> got.add(t), t -> t.specificTrap == 17);
        send(V1);
        assertTrue(next() instanceof SnmpTrap);
        // A String from the rejecting listener would either come first and fail instanceof, or
        // remain and fail isEmpty.
        assertTrue(got.isEmpty());
    }

    @Test
    public void throwingListenerIsDroppedOthersGoOn() throws Exception {
        int[] calls = {0};
        receiver.subscribeV2(t -> { calls[0]++; throw new RuntimeException("boom"); }, null);
        receiver.subscribeV2(t -> got.add(t), null);
        send(V2);
        next();
        send(V2);
        // Waiting for the second delivery ensures the second datagram was dispatched; calls still
        // being 1 shows the listener that threw was not called again.
        next();
        assertEquals(1, calls[0]);
    }

    @Test
    public void v3AndMalformedPacketsAreDiscarded() throws Exception {
        receiver.subscribeGeneric(p -> got.add(p), null);
        send(V1);
        // A good trap first proves the receiver and listener work, so silence later means a
        // discard.
        next();
        send(java.util.Arrays.copyOf(V1, 40));     // the buffer still holds the rest of V1
        send(V3);
        send("no SNMP message".getBytes());
        send(java.util.Arrays.copyOf(V2, 40));
        send(V2);
        // The generic listener takes everything, so any output from the bad datagrams would arrive
        // before this trap.
        assertTrue(next() instanceof SnmpV2Trap);
    }

    @Test
    public void changeFilterLetsNewFilterDecide() throws Exception {
        TrapListener l1 = t -> got.add(t);
        TrapFilter no1 = t -> false;
        V2TrapListener l2 = t -> got.add(t);
        V2TrapFilter no2 = t -> false;
        receiver.subscribe(l1, no1);
        receiver.subscribeV2(l2, no2);
        // The original filters reject all, so the arrivals below come only from the new filters.
        receiver.changeFilter(l1, no1, t -> true);
        receiver.changeFilter(l2, no2, t -> true);
        send(V1);
        assertTrue(next() instanceof SnmpTrap);
        send(V2);
        assertTrue(next() instanceof SnmpV2Trap);
    }

    @Test
    public void unsubscribedListenerGetsNothingMore() throws Exception {
        TrapListener gone = t -> got.add("gone");
        TrapFilter all = t -> true;
        receiver.subscribe(gone, all);
        receiver.subscribe(t -> got.add(t), all);
        receiver.unsubscribe(gone, all);
        send(V1);
        assertTrue(next() instanceof SnmpTrap);
        // Nothing else must be queued once the remaining listener's trap has arrived.
        assertTrue(got.isEmpty());
    }

    @Test
    public void decoderBranches() throws Exception {
        byte[] longForm = new byte[V1.length + 1];
        longForm[0] = 0x30;
        // 0x81 says one length byte follows, and the copy puts V1's short-form length byte right
        // after it, exercising the long form.
        longForm[1] = (byte) 0x81;
        System.arraycopy(V1, 1, longForm, 2, V1.length - 1);
        assertEquals(17, SnmpAsn1.decodeTrap(longForm, longForm.length).specificTrap);
        byte[] notTrap = V1.clone();
        // Passes only if header() then finds a tag other than 0xA4, the branch that returns null.
        notTrap[13] = (byte) 0xA0;
        assertNull(SnmpAsn1.decodeTrap(notTrap, notTrap.length));
        try {
            // Cutting one byte makes the outer SEQUENCE's length exceed end, so open() throws.
            SnmpAsn1.decodeV2PDU(V2, V2.length - 1, false);
            fail("truncated v2c decoded");
        } catch (SnmpDecodeException e) { }
    }
}
