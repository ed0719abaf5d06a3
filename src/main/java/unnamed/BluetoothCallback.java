package unnamed;

/**
 * Receives the results of the operations a {@link BluetoothLink} runs on its own thread. Each
 * callback is made on that thread; failed is true when the operation did not succeed.
 */
public interface BluetoothCallback {
    /** The game's service is registered (or could not be) and the link now waits for a peer. */
    void onServiceOpened(boolean failed);

    /** A peer connected to the service opened by command 0, or waiting for one failed. */
    void onServerConnected(boolean failed);

    /** Device and service discovery (command 1) ended; the link's services hold what was found. */
    void onDiscoveryDone(boolean failed);

    /** The connection to the chosen service (command 2) is open, or could not be opened. */
    void onClientConnected(boolean failed);
}
