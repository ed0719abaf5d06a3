package unnamed;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

/**
 * One controller connection as its {@link FrameReader} decodes it: whether it still runs, its
 * channel once open, the buttons held and the stick's index and raw ranges from its last stick
 * frame, so that what a controller that goes away held can be let go.
 */
public final class DecoderState {
    /**
     * Read and written only under the object's lock, so attach and close always agree on whether
     * the channel was taken.
     */
    private boolean running = true;
    private L2CAPConnection channel;
    /**
     * By tag, the buttons pressed and not released.
     */
    final boolean[] held = new boolean[256];
    /**
     * -1 until a stick frame came.
     */
    int stick = -1;
    /**
     * Meaningful only once stick is 0 or more; minX < maxX and minY < maxY then hold.
     */
    int minX;
    int maxX;
    int minY;
    int maxY;

    /**
     * Takes the channel once it is open. When the state was closed while the channel was being
     * opened, the channel is closed at once and false returned.
     */
    synchronized boolean attach(L2CAPConnection channel) {
        if (!this.running) {
            try {
                channel.close();
            } catch (IOException e) {
            }
            return false;
        }
        this.channel = channel;
        return true;
    }

    public synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * Ends the connection, or the connecting; a receive blocked on the channel fails, which ends
     * the reader.
     */
    public final void close() {
        L2CAPConnection open;
        // The channel is read under the lock but closed outside it, so a slow close never holds up
        // isRunning or attach.
        synchronized (this) {
            this.running = false;
            open = this.channel;
        }
        if (open != null) {
            try {
                open.close();
            } catch (IOException e) {
            }
        }
    }
}
