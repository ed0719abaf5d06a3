package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Collects what a {@link BluetoothLink} discovers: the devices of an inquiry, then the service
 * records of each device's service search. The link's thread waits on this object while a search
 * runs; the end of each search wakes it.
 */
public final class DiscoveryHandler implements DiscoveryListener {
    /** The remote devices found by the inquiry (RemoteDevice). */
    public Vector devices;
    /** The game's service records found on those devices (ServiceRecord). */
    public Vector services;

    /**
     * The link is the one that runs the searches; it reads the results from the vectors and needs
     * nothing else from the handler.
     */
    public DiscoveryHandler(BluetoothLink link) {
        // The link reads both vectors directly; they only grow.
        this.devices = new Vector();
        this.services = new Vector();
    }

    /** A device answering more than once during the inquiry is kept once. */
    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        if (!this.devices.contains(device)) {
            this.devices.addElement(device);
        }
    }

    /**
     * transID is not kept: the records of all devices go into the one vector.
     */
    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        // An empty array adds nothing.
        for (int i = 0; i < records.length; ++i) {
            this.services.addElement(records[i]);
        }
    }

    /** Ends one device's service search, whatever its response code. */
    public void serviceSearchCompleted(int transID, int respCode) {
        // notify wakes the one thread waiting on this handler, the link's.
        synchronized (this) {
            this.notify();
        }
    }

    /** Ends the inquiry, whether it completed, was cancelled or failed. */
    public void inquiryCompleted(int discType) {
        synchronized (this) {
            this.notify();
        }
    }
}
