package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connector;

/**
 * Connects to an external Bluetooth controller and turns its frames into its {@link Host}'s
 * events, on a thread of its own.
 * <p>
 * Each L2CAP packet is one frame: a type byte, then big-endian values. Type 1 (a byte tag) is a
 * button pressed, given to {@link Host#fireStart}; type 2 (a byte tag) a button released, given to
 * {@link Host#fireEnd}; type 3 (a byte stick index, then the shorts x, y, minX, maxX, minY, maxY)
 * the stick's position with its raw ranges, given to {@link Host#fireAxis}. Frames of other types,
 * frames too short for their type and stick frames with an empty range are skipped.
 * <p>
 * When the connection ends, the dialog is told (unless another controller took this one's place),
 * the buttons held and the stick are let go (the stick at its last ranges' middle) and
 * {@link Host#fireRefresh} tells the host's event listeners that the controller is gone.
 */
public final class FrameReader implements Runnable {
    /**
     * This connection's state; closing it ends the reader, or stops the connecting.
     */
    public final DecoderState source = new DecoderState();
    /**
     * Set once the channel is open: from then on the controller's frames are read.
     */
    public volatile boolean finished;
    private final Host host;
    private final String url;
    private final Context dialog;

    /**
     * The dialog is told whether the connection to url could be opened.
     */
    public FrameReader(Host host, String url, Context dialog) {
        this.host = host;
        this.url = url;
        this.dialog = dialog;
    }

    public final void run() {
        L2CAPConnection channel;
        try {
            channel = (L2CAPConnection) Connector.open(this.url);
        } catch (Exception e) {
            this.source.close();
            // A reader another controller has replaced meanwhile reports nothing.
            if (this.host.reader == this) {
                this.dialog.connected(false);
            }
            return;
        }
        // Closed while connecting: another controller was chosen, so this one is dropped quietly.
        if (!this.source.attach(channel)) {
            return;
        }
        // Set before the dialog hears of success, so whatever the dialog wakes already sees it
        // set.
        this.finished = true;
        this.dialog.connected(true);
        try {
            // One receive-MTU buffer holds any packet whole; it is reused, and length bounds what
            // decode reads of it.
            byte[] frame = new byte[channel.getReceiveMTU()];
            while (this.source.isRunning()) {
                // Blocks until a packet comes; closing the state closes the channel, which makes
                // this throw and ends the loop.
                int length = channel.receive(frame);
                // EOFException: the frame is shorter than its type needs; only that frame is
                // dropped and reading goes on.
                try {
                    this.decode(new DataInputStream(new ByteArrayInputStream(frame, 0, length)));
                } catch (EOFException e) {
                }
            }
        } catch (IOException e) {
        }
        // Reached by an IOException or after close; closing again makes isRunning false and the
        // channel closed either way.
        DecoderState state = this.source;
        state.close();
        if (this.host.reader == this) {
            this.dialog.connected(false);
        }
        // Each tag still held gets its release, so the host never keeps a button pressed for a
        // controller that is gone.
        for (int tag = 0; tag < state.held.length; ++tag) {
            if (state.held[tag]) {
                this.host.fireEnd(tag);
            }
        }
        if (state.stick >= 0) {
            // Integer halves of the last valid ranges: minX -100, maxX 100 gives x 0; 0 and 255
            // give 127.
            this.host.fireAxis(state.stick, (state.minX + state.maxX) / 2, (state.minY + state.maxY) / 2, state.minX, state.maxX, state.minY, state.maxY);
        }
        this.host.fireRefresh();
    }

    private void decode(DataInputStream in) throws IOException {
        // readByte is signed; only 1, 2 and 3 do anything, any other type is skipped.
        switch (in.readByte()) {
            case 1: {
                // 0 to 255, always within held.
                int tag = in.readUnsignedByte();
                this.source.held[tag] = true;
                this.host.fireStart(tag);
                break;
            }
            case 2: {
                int tag = in.readUnsignedByte();
                this.source.held[tag] = false;
                this.host.fireEnd(tag);
                break;
            }
            case 3: {
                int stick = in.readUnsignedByte();
                // readShort sign-extends: each value is -32768 to 32767, so sums of two never
                // overflow an int.
                int x = in.readShort();
                int y = in.readShort();
                int minX = in.readShort();
                int maxX = in.readShort();
                int minY = in.readShort();
                int maxY = in.readShort();
                // A skipped frame leaves the stored ranges as they were, so the release at the end
                // always has a non-empty one.
                if (minX < maxX && minY < maxY) {
                    DecoderState state = this.source;
                    state.stick = stick;
                    state.minX = minX;
                    state.maxX = maxX;
                    state.minY = minY;
                    state.maxY = maxY;
                    this.host.fireAxis(stick, x, y, minX, maxX, minY, maxY);
                }
                break;
            }
        }
    }
}
