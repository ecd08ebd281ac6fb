package com.syrerio.snmp;

import com.syrerio.snmp.data.IPAddress;

import java.net.DatagramPacket;

public class TrapReceiver implements TrapInterface, Runnable {
    
    private static final String COPYRIGHT =
        "\nLicensed Materials - Property of Example Vendor\n\n"+
        "5698-TKS\n\n"+
        "Copyright Example Vendor 1999, 2001 All Rights Reserved\n\n"+
        "US Government Users Restricted Rights - Use, duplication or disclosure\n"+
        "restricted by GSA ADP Schedule Contract with Example Vendor.\n";
    
    private java.net.DatagramSocket sock;
    private byte buffer[] = new byte[1500];
    private java.net.DatagramPacket packet;
    
    private java.util.Vector V1listeners = new java.util.Vector();
    private java.util.Vector V2listeners = new java.util.Vector();
    private java.util.Vector genericListeners = new java.util.Vector();
    
    private boolean receiverRunning = false;
    private volatile boolean stopRequested = false;
    
    public TrapReceiver()
    throws java.net.SocketException {
        initialize(162, 2099);
    }
    
    public TrapReceiver(int trapPort)
    throws java.net.SocketException   {
        initialize(trapPort, 2099);
    }
    
    public TrapReceiver(int trapPort, int portHint)
    throws java.net.SocketException   {
        initialize(trapPort, portHint);
    }
    
    /**
     * portHint is not used. Binding fails with SocketException if trapPort is in use, or if it is
     * privileged (below 1024, e.g. the default 162) and the process lacks rights.
     */
    private void initialize(int trapPort, int portHint)
    throws java.net.SocketException   {
        sock = new java.net.DatagramSocket(trapPort);
    }
    
    
    public synchronized void subscribe(TrapListener l, TrapFilter f)
    {
        SingleListener newListener = new SingleListener(l, f);
        V1listeners.addElement(newListener);
    }
    
    
    public synchronized void subscribeV2(V2TrapListener l, V2TrapFilter f)
    {
        SingleListener newListener = new SingleListener(l, f);
        V2listeners.addElement(newListener);
    }
    
    public synchronized void subscribeGeneric(GenericListener l, GenericFilter f) {
        SingleListener newListener = new SingleListener(l, f);
        genericListeners.addElement(newListener);
    }
    
    public synchronized void changeFilter(TrapListener l, TrapFilter oldF, TrapFilter newF) {
        changeFilter(l, oldF, newF, true);
    }
    
    
    public synchronized void changeFilter(V2TrapListener l, V2TrapFilter oldF, V2TrapFilter newF) {
        changeFilter(l, oldF, newF, false);
    }
    
    
    public synchronized void changeFilter(Object l, Object oldF, Object newF, boolean isV1) {
        java.util.Vector v;
        
        // A null listener is a no-op. Only the V1 and V2 lists can be changed here. Generic
        // subscriptions are never searched.
        if(l==null)
            return;
        
        if (isV1)
            v = V1listeners;
        else
            v = V2listeners;
        
        int i = 0;
        int num = v.size();
        
        while (i < num)
        {   SingleListener sl = (SingleListener) v.elementAt(i);
        // Matches on equals() of both the listener and the filter. Only the first matching entry
        // is changed. If no filter was given at subscribe time, the stored filter is the
        // SingleListener itself, so oldF must be that object to match.
        if (l.equals(sl.listener) && oldF.equals(sl.filter) )
        {       sl.filter = newF;
        break;
        }
        i++;
        }     // while
        return;
    }     // changefilter
    
    /**
     * Unsubscribe a listener from receiving V1 Traps
     * @param l         the listener
     * @param f         the filter
     */
    
    public void unsubscribe(TrapListener l, TrapFilter f) {
        unsubscribe(l, f, true);
    }
    
    public void unsubscribe(V2TrapListener l, V2TrapFilter f) {
        unsubscribe(l, f, false);
    }
    
    
    synchronized void unsubscribe(Object l, Object f, boolean isV1) {
        java.util.Vector vec;
        
        // A null listener is ignored. A null f with a non-null l throws a NullPointerException on
        // the first entry.
        if (l==null)     return;
        
        if (isV1)
            vec = V1listeners;
        else
            vec = V2listeners;
        
        int i = 0;
        int num = vec.size();
        
        while (i < num)
        {
            SingleListener sl = (SingleListener) vec.elementAt(i);
            // Removes only the first entry where both the listener and the filter match, so a
            // duplicate subscription needs one unsubscribe call per copy.
            if (l.equals(sl.listener) && f.equals(sl.filter) )
            {
                vec.removeElementAt(i);
                return;
            }
            i++;     // increment which entry of the vec we are checking
        }                                                // while
        
    }     // synchronized unsubscribe
    
    
    
    
    
    
    
    public void terminate() {
        byte by[] = new byte[1];
        // Set the flag before sending so that run() can recognise the wake-up packet when it
        // arrives.
        stopRequested = true;
        try {
            // receive() blocks until a datagram arrives, so a packet is sent to our own port to
            // wake the receiver thread.
            java.net.DatagramPacket packet =
            new java.net.DatagramPacket(by, by.length,
            java.net.InetAddress.getLocalHost(),
            sock.getLocalPort());
            sock.send(packet);
        } catch (Throwable e) {
            // Errors are reported only while run() is active. Before that there is no receiver
            // thread to stop.
            if (receiverRunning)
                System.out.println("TrapReceiver: not terminated:" + e.toString());
        }
        // Without an active run() nothing else would close the socket and release the port.
        if (!receiverRunning)
            sock.close();
    }
    
    public void run() {
        receiverRunning = true;
        Thread.currentThread().setName("TrapReceiver");
        while (true) {

            // A fresh packet over the shared 1500-byte buffer is made for each receive, so its
            // length is reset. Longer datagrams are truncated to the buffer size.
            packet = new DatagramPacket(buffer, buffer.length);
            try {
                sock.receive(packet);
            }
            catch (java.io.IOException e)    {
                if (SnmpV1API.isTracing()) SnmpV1API.trace(
                    "Receive failed - error : "+e.toString());
                if (sock.isClosed()) break;     // closed by terminate()
            }
            
            // a one-byte packet is the stop signal sent by terminate()
            if (packet.getLength() == 1 && stopRequested
                && packet.getPort() == sock.getLocalPort()) break;
            
            try
            {   SnmpMetaPDU pdu = null;
            byte buf[] = packet.getData();
            
            // BER header walk: skip the outer SEQUENCE tag at offset 0, then its length field (1
            // or more bytes), then the INTEGER tag and its one-byte length, so buf[index] is the
            // first version byte.
            int     index = 1;
            index+= SnmpBERlength.size(buf, index);
            
            // Assumes the version INTEGER has a length of exactly one byte. Example: 30 82 01 2C
            // 02 01 00 gives index 1+3+2 = 6, where the byte is 0 (v1).
            index+=2;
            
            byte version;
            version = buf[index];   // get version
            
            if (SnmpV1API.isTracing()) SnmpV1API.trace(
                " version of trap is "+version);
            
            synchronized (this) {     // subscriptions can't change during dispatch
            if (version == 0)          // do we have a v1 trap
            {   pdu = SnmpAsn1.decodeTrap(buf, packet.getLength());
            if (pdu == null)
                continue;
            
            pdu.senderAddr =
            new IPAddress(packet.getAddress().getAddress(),0);
            pdu.senderPort = packet.getPort();
            
            // The count is read once before the loop. Other threads can't change the vector during
            // dispatch; the removals below keep the count in step.
            int total = V1listeners.size();
            int i=0;
            while (i<total)
            {
                
                try
                {   SingleListener sl = (SingleListener) V1listeners.elementAt(i);
                if (((TrapFilter) sl.filter).filter((SnmpTrap) pdu))
                    ((TrapListener) sl.listener).handle((SnmpTrap) pdu);
                }
                
                catch (Throwable e) {
                    if (SnmpV1API.isTracing()) SnmpV1API.trace(
                        "TrapListener threw an error - removing it."
                        + e.toString());   // we have to remove an errored out listener
                    V1listeners.removeElementAt(i);
                    i--;
                    total--;
                }
                i++;
            }
            }     // if v1
            
            else if (version == 1)          // do we have a v2 trap
            {
            // The address and port are set on pdu before the null check, so a null decode result
            // causes a NullPointerException here. The outer Throwable handler catches it, which
            // also skips the generic listeners.
            pdu = SnmpAsn1.decodeV2PDU(buf,packet.getLength(),false);
            
            pdu.senderAddr =
            new IPAddress(packet.getAddress().getAddress(),0);
            pdu.senderPort = packet.getPort();
            
            if (pdu == null)
                continue;
            
            int total = V2listeners.size();
            int i=0;
            while (i<total)
            {
                try
                {   SingleListener sl = (SingleListener) V2listeners.elementAt(i);
                if (((V2TrapFilter) sl.filter).filter((SnmpV2Trap) pdu))
                    ((V2TrapListener) sl.listener).handle((SnmpV2Trap) pdu);
                }
                
                catch (Throwable e) {
                    if (SnmpV1API.isTracing()) SnmpV1API.trace(
                        "V2TrapListener threw an error - removing it."
                        + e.toString());   // we have to remove an errored out listener
                    V2listeners.removeElementAt(i);
                    i--;
                    total--;
                }
                i++;
            }
            }     // if v2
            
            else if (version == 3)  {         // do we have a v3 trap
                if (SnmpV1API.isTracing()) SnmpV1API.trace(
                    "Received V3 message - discarding");
            }
            else {
                if (SnmpV1API.isTracing()) SnmpV1API.trace(
                    "Received Trap with version "+version);
            }
            
            // A v3 message or an unknown version leaves pdu null, so the generic listeners only
            // ever see v1 or v2 traps.
            if (pdu == null)           // bad packet?
                continue;
            
            int tot = genericListeners.size();
            
            int i=0;
            while (i<tot)
            {
                try
                {   SingleListener sl = (SingleListener)   genericListeners.elementAt(i);
                if (((GenericFilter) sl.filter).filter(pdu))
                    ((GenericListener) sl.listener). handle(pdu);
                }
                
                catch (Throwable e) {
                    if (SnmpV1API.isTracing()) SnmpV1API.trace(
                        "Generic Listener threw an error - removing it."
                        + e.toString());   // we have to remove an errored out listener
                    genericListeners.removeElementAt(i);
                    i--;
                    tot--;
                    System.out.println("error in handling listener:"+e.toString());
                    e.printStackTrace();
                }
                i++;
            }
            }     // synchronized
            }
            
            catch (SnmpDecodeException e)       // bad trap parsing
            {
                if (SnmpV1API.isTracing()) SnmpV1API.trace(e.toString());
            }
            catch (Throwable t)                 // exception in the trap parse - doesnt stop us
            {
                if (SnmpV1API.isTracing()) SnmpV1API.trace(
                    "error in handling Trap:"+t.toString());
                
            }
        }
        // Reached through the stop packet, or when terminate() closed the socket. The socket is
        // closed by this thread after the loop ends.
        receiverRunning = false;
        sock.close();
    }
    
    
    /**
     * Pairs a listener with its filter. When no filter is supplied, the entry becomes its own
     * pass-all filter for every trap kind.
     */
    class SingleListener
    implements TrapFilter, V2TrapFilter, GenericFilter
    {        protected Object listener;
    protected Object filter;
    
    protected SingleListener(Object l, Object f)
    {
        listener = l;
        // A null filter means accept everything. The methods below always return true.
        if (f!=null) filter = f;
        else filter = this;
    }
    
    /**
     * Filter a trap
     * @param trap      trap to filter
     * @return true     for a trap to be handled
     */
    
    public boolean filter(SnmpTrap trap)
    {
        return true;
    }
    
    /**
     * Filter an SNMP V2 Trap
     * @param trap      trap to be filtered
     * @return true     to handle this trap
     */
    
    public boolean filter(SnmpV2PDU trap)
    {
        return true;
    }
    
    /**
     * Filter a generic PDU
     * @param trap      trap to be filtered
     * @return true     to handle this trap
     */
    
    
    public boolean filter(SnmpMetaPDU trap)
    {
        return true;
    }
    
    
    
    }
    
}
