/*
 * Sets up and runs one Bluetooth L2CAP link, either as a server that registers a service and waits
 * for a peer or as a client that finds peers offering the same service and connects to one. The
 * caller sets the command byte and then calls run, which does the work for that command and
 * reports each result as a failure flag through the callback. readDeviceName assigns localDevice,
 * which every command uses, and supplies the name put into the server URL. Once a command has
 * opened the channel, send, receive, isReady and close all work on it.
 */
package unnamed;

import com.hardwire.blob.Main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Manages a Bluetooth L2CAP connection, supporting both the server side and the client side.
 * <p>
 * As a server, it registers the game's service and waits for an incoming L2CAP connection. As a client,
 * it discovers nearby devices offering the service and connects to the service record selected by
 * {@link #serviceIndex}. Operations are dispatched by an internal command byte and executed in {@link #run()},
 * with results reported back through {@link BluetoothCallback}.
 * <p>
 * Provides {@link #send(byte[])} and {@link #receive()} for binary data exchange once connected.
 * Implements {@link Runnable} so callers can start it on their own thread.
 */
public final class BluetoothLink implements Runnable {
    /**
     * Size of the buffer allocated by each receive call, read from the channel when it opens.
     */
    private int receiveMtu;
    private int transmitMtu;
    /**
     * The open link; both the server branch and the client branch of run assign it.
     */
    private L2CAPConnection channel;
    LocalDevice localDevice;
    private L2CAPConnectionNotifier notifier;
    /**
     * ServiceRecord objects collected by the discovery command; serviceIndex picks the one the
     * client command connects to.
     */
    Vector services;
    private String deviceName;
    int serviceIndex;
    byte pendingOp;
    /**
     * Selects the branch of run: 0 serves, 1 discovers and 2 connects as a client; any other value
     * does nothing.
     */
    byte command;
    private BluetoothCallback callback;
    /**
     * True while the server branch is blocked in acceptAndOpen, so a repeated server command only
     * makes the device discoverable again.
     */
    private boolean waiting;
    /**
     * Cleared when a connection opens and set by close; isReady reports true while it is set.
     */
    public boolean closed;
    /**
     * Set only after a lookup succeeds, so a call that throws leaves it false and the next call
     * tries again.
     */
    private boolean nameReady;

    public BluetoothLink(BluetoothCallback callback) {
        this.nameReady = false;
        this.notifier = null;
        this.waiting = false;
        this.callback = callback;
    }

    /**
     * Reads the local friendly name once and stores a version that is safe to use in a URL.
     */
    void readDeviceName() {
        if (this.nameReady) {
            return;
        }
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.deviceName = this.localDevice.getFriendlyName();
            // A null, empty or single-space name becomes "unknown".
            if (this.deviceName == null || this.deviceName.length() == 0 || this.deviceName.compareTo(" ") == 0) {
                this.deviceName = "unknown";
            } else {
                // Replace everything but ASCII letters and digits so the name is safe inside the connection URL
                StringBuffer buffer;
                // Every character other than A-Z, a-z and 0-9 is replaced in place, so "My
                // Phone-2" becomes "My_Phone_2" and the length stays the same.
                int length = (buffer = new StringBuffer(this.deviceName)).length();
                for (int i = 0; i < length; ++i) {
                    char c;
                    if ((c = buffer.charAt(i)) < 'A' || c > 'Z') {
                        if (c < 'a' || c > 'z') {
                            if (c < '0' || c > '9') {
                                buffer.setCharAt(i, '_');
                            }
                        }
                    }
                }
                this.deviceName = buffer.toString();
            }
            this.nameReady = true;
        } catch (Exception ex) {
        }
    }

    public final void run() {
        BluetoothLink link = this;
        switch (this.command) {
            case 0: {
                boolean failed = false;
                Main.bluetoothIdle = false;
                // The server is already waiting for a peer, so the device is made discoverable
                // again and no callback fires.
                if (link.waiting) {
                    try {
                        link.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                    } catch (Exception discoverableError) {
                    }
                    Main.bluetoothIdle = true;
                    break;
                }
                try {
                    link.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                    // The server URL fixes both MTUs at 512, requires authentication and
                    // authorization, turns encryption off and uses the cleaned device name as the
                    // service name.
                    link.notifier = (L2CAPConnectionNotifier) Connector.open(new StringBuffer().append("btl2cap://localhost:01834587449266546213012382234327").append(";ReceiveMTU=512").append(";TransmitMTU=512").append(";authenticate=true").append(";authorize=true").append(";encrypt=false").append(";name=").append(link.deviceName).toString());
                    ServiceRecord rec = link.localDevice.getRecord(link.notifier);
                    rec.setAttributeValue(8, new DataElement(DataElement.U_INT_1, 255L));
                    rec.setDeviceServiceClasses(4194304);
                } catch (Exception registerError) {
                    failed = true;
                }
                Main.bluetoothIdle = true;
                // The registration result is reported before the thread blocks in acceptAndOpen,
                // so the caller learns it without waiting for a peer.
                link.callback.onServiceOpened(failed);
                if (!failed) {
                    link.waiting = true;
                    try {
                        // Blocks until a client connects or the accept fails.
                        link.channel = link.notifier.acceptAndOpen();
                        link.receiveMtu = link.channel.getReceiveMTU();
                        link.transmitMtu = link.channel.getTransmitMTU();
                        link.waiting = false;
                        link.closed = false;
                        Main.bluetoothIdle = false;
                        try {
                            // After one client has connected, the device stops being discoverable
                            // and the notifier is closed, so no second client is accepted.
                            link.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                            link.notifier.close();
                        } catch (Exception closeError) {
                        }
                        Main.bluetoothIdle = true;
                    } catch (Exception acceptError) {
                        failed = true;
                        // a later server request opens the service again
                        link.waiting = false;
                    }
                }
                if (failed) {
                    try {
                        // a notifier that failed to register or to accept is not left open
                        link.notifier.close();
                    } catch (Exception closeError) {
                    }
                }
                // Every path through the server branch, except the early return for an existing
                // wait, ends here.
                link.callback.onServerConnected(failed);
                break;
            }
            case 1: {
                boolean failed = false;
                try {
                    DiscoveryAgent agent = link.localDevice.getDiscoveryAgent();
                    link.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                    DiscoveryHandler handler = new DiscoveryHandler(link);
                    // The handler's monitor is held from before the inquiry starts until wait
                    // releases it, so a notify issued under that monitor cannot be missed.
                    synchronized (handler) {
                        agent.startInquiry(DiscoveryAgent.GIAC, handler);
                        try {
                            handler.wait();
                        } catch (InterruptedException ie) {
                        }
                    }
                    Enumeration devices = handler.devices.elements();
                    // Devices are searched one at a time; each search waits on the handler before
                    // the next one starts.
                    while (devices.hasMoreElements()) {
                        synchronized (handler) {
                            // The UUID is built from the same string as the server URL; false
                            // selects the 128-bit form.
                            agent.searchServices(new int[]{256}, new UUID[]{new UUID("01834587449266546213012382234327", false)}, (RemoteDevice) devices.nextElement(), handler);
                            try {
                                handler.wait();
                            } catch (InterruptedException ie) {
                            }
                        }
                    }
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ie) {
                    }
                    // Any exception skips this line, so services keeps its earlier value and the
                    // callback gets true.
                    link.services = handler.services;
                } catch (Exception discoveryError) {
                    failed = true;
                }
                link.callback.onDiscoveryDone(failed);
                break;
            }
            case 2: {
                boolean failed = false;
                Main.bluetoothIdle = false;
                try {
                    String url;
                    // The URL comes from the chosen record with authentication on and encryption
                    // off; an out-of-range serviceIndex throws here and is reported as a failure.
                    if ((url = ((ServiceRecord) link.services.elementAt(link.serviceIndex)).getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false)).indexOf("ReceiveMTU") == -1) {
                        // Missing MTU parameters are appended with the same 512 the server asks
                        // for.
                        url = new StringBuffer().append(url).append(";ReceiveMTU=512").toString();
                    }
                    if (url.indexOf("TransmitMTU") == -1) {
                        url = new StringBuffer().append(url).append(";TransmitMTU=512").toString();
                    }
                    link.channel = (L2CAPConnection) Connector.open(url);
                    link.receiveMtu = link.channel.getReceiveMTU();
                    link.transmitMtu = link.channel.getTransmitMTU();
                    link.closed = false;
                } catch (Exception connectError) {
                    failed = true;
                }
                Main.bluetoothIdle = true;
                link.callback.onClientConnected(failed);
                break;
            }
        }
    }

    public final void close() {
        try {
            this.closed = true;
            // closed is set first so it stays true even when the channel is null or its close
            // throws.
            this.channel.close();
        } catch (Exception closeError) {
        }
        try {
            this.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (Exception discoverableError) {
        }
    }

    public final ByteArrayInputStream receive() {
        try {
            // The stream covers all receiveMtu bytes whatever the size of the packet, so bytes
            // past the packet are zero; any failure returns null.
            byte[] buf = new byte[this.receiveMtu];
            this.channel.receive(buf);
            return new ByteArrayInputStream(buf);
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean isReady() {
        if (this.closed) {
            return true;
        }
        try {
            // When closed, or when ready() throws, this returns true, so a caller polling it does
            // not keep waiting and the receive that follows returns null.
            return this.channel.ready();
        } catch (IOException e) {
            return true;
        }
    }

    public final boolean send(byte[] data) {
        try {
            // Returns false on any exception; under the L2CAP API, data longer than the transmit
            // MTU loses the bytes past that limit.
            this.channel.send(data);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
