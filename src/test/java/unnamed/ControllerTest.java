package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hardwire.blob.Main;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

import org.junit.Test;

/**
 * An external controller drives the local blob, and the rules of its stick and of its
 * going away.
 */
public class ControllerTest {
    private Main app;
    private Tank blob;

    /** The MIDlet as the phone starts it, its loop stopped, in level 1 played on one phone. */
    private void startGame() throws Exception {
        Emulator.start();
        app = new Main();
        app.startApp();
        // The tests drive the game themselves, so the loop is stopped and given three redraw
        // intervals to end before the level starts.
        app.destroyApp(true);
        Thread.sleep(3 * Main.redrawInterval);
        app.game.saveIndex = 1;
        // Mode 1 with game type 0 is the single-player campaign on one phone, as LevelsTest starts
        // it.
        assertTrue(app.game.startLevel((byte) 1, (byte) 0));
        blob = app.game.groups[app.game.localIndex];
    }

    /**
     * The whole job: the player opens the dialog before the controller is on (none found), turns
     * it on, searches again, picks it, and its frames reach the blob over an emulated L2CAP link
     * through the Host and DirectionDetector Main wires; then the controller goes away.
     */
    @Test(timeout = 30000)
    public void controllerFoundPickedAndDrivesTheBlobUntilItGoes() throws Exception {
        startGame();
        EmulatorTestsHelper.startInProcessServer();
        try {
            // Each thread may then have its own emulated stack, so the phone and the controller
            // can be two devices in one process.
            EmulatorTestsHelper.useThreadLocalEmulator();
            // The game's own threads (search, reader) use the phone's stack, not the controller's.
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());

            app.openController();
            final Context dialog = app.controllerDialog;
            assertEquals("Searching...", dialog.shown.title);
            await("none found", () -> "No controller found".equals(dialog.shown.title));
            assertArrayEquals(new String[]{"Search again", "Back"}, ((Branch) dialog.shown).labels);

            // put on a SynchronousQueue blocks until the test takes, so the controller's service
            // is open and discoverable before "Search again" is chosen.
            final SynchronousQueue<Object> accepted = new SynchronousQueue<Object>();
            final SynchronousQueue<Object> offered = new SynchronousQueue<Object>();
            EmulatorTestsHelper.runNewEmulatorStack(() -> {
                try {
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open(
                            "btl2cap://localhost:5B1C0C7A9E2D4F3A8B6E0D1C2F3A4B5C;name=Controller;ReceiveMTU=512;TransmitMTU=512");
                    offered.put(LocalDevice.getLocalDevice().getFriendlyName());
                    accepted.put(notifier.acceptAndOpen());
                } catch (Exception e) {
                    // offer never blocks, so a failing controller thread cannot hang.
                    accepted.offer(e);
                }
            });
            Object controllerName = offered.take();

            dialog.choose(0);
            await("list of controllers", () -> "Controllers".equals(dialog.shown.title));
            assertArrayEquals(new Object[]{controllerName, "Back"}, ((Branch) dialog.shown).labels);

            Element connecting = dialog.choose(0);
            assertEquals(2, connecting.type);
            // A timed poll instead of take, so a connection that never comes fails the test with
            // the peer, or null, in the message instead of hanging it.
            Object peer = accepted.poll(10, TimeUnit.SECONDS);
            assertTrue(String.valueOf(peer), peer instanceof L2CAPConnection);
            L2CAPConnection controller = (L2CAPConnection) peer;
            await("connection", () -> "Connected".equals(dialog.shown.title));

            controller.send(stick(127, 0));
            await("stick right", () -> blob.steerInput == 127);
            app.renderer.readKeys();
            assertTrue(blob.turnRight);
            assertFalse(blob.reversing);

            // y grows downwards, so -127 is full up; the test expects that to set reversing and to
            // clear turnRight.
            controller.send(stick(0, -127));
            await("stick up", () -> blob.throttleInput == -127);
            app.renderer.readKeys();
            assertFalse(blob.turnRight);
            assertTrue(blob.reversing);

            // A two-byte frame; the test waits on steerMode 2 as the grip of button 3.
            controller.send(new byte[]{1, 3});
            await("grip (button 3)", () -> blob.steerMode == 2);

            // Gone with the stick up and button 3 held: all is let go and the dialog tells so.
            controller.close();
            // Both in one wait, so the title alone changing does not pass before the throttle is
            // cleared.
            await("disconnect", () -> "Not connected".equals(dialog.shown.title) && blob.throttleInput == 0);
            await("grip let go", () -> blob.steerMode == 0);
            app.renderer.readKeys();
            assertFalse(blob.reversing);
            assertEquals(0, app.controllerKeys());
        } finally {
            EmulatorTestsHelper.stopInProcessServer();
        }
    }

    /** On the -100..100 scale only values beyond 60 count: 60 is neutral, 61 a direction. */
    @Test
    public void stickCountsOnlyBeyondSixty() {
        Host host = new Host(1);
        Vector seen = detect(host);
        host.fireAxis(0, 60, -60, -100, 100, -100, 100);
        assertEquals(0, seen.size());
        host.fireAxis(0, 61, -61, -100, 100, -100, 100);
        // y is reported before x: up gives code 3, right gives code 2.
        assertEquals("[start 3, start 2]", seen.toString());
    }

    /** A change of direction on one axis ends the old before the new starts; the other axis is apart. */
    @Test
    public void oneDirectionPerAxis() {
        Host host = new Host(1);
        Vector seen = detect(host);
        host.fireAxis(0, -100, 0, -100, 100, -100, 100);
        // x from -100 to 100 ends code 1 before starting code 2; y, still 0, reports nothing.
        host.fireAxis(0, 100, 0, -100, 100, -100, 100);
        // Only y changes here, so only its start (code 4) is added.
        host.fireAxis(0, 100, 100, -100, 100, -100, 100);
        assertEquals("[start 1, end 1, start 2, start 4]", seen.toString());
    }

    /** The controller gone (Host.fireRefresh) lets go of all it held, even without its releases. */
    @Test(timeout = 20000)
    public void controllerGoneClearsTheBlobsInputs() throws Exception {
        startGame();
        Host host = new Host(1);
        host.changeListeners = new Vector();
        host.changeListeners.addElement(app);
        host.eventListeners = new Vector();
        host.eventListeners.addElement(app);
        DirectionDetector detector = new DirectionDetector();
        // The detector shares the host's change listeners, so its starts and ends reach app as
        // well.
        detector.listeners = host.changeListeners;
        host.addInputListener(detector);
        host.addInputListener(app);
        host.fireStart(1);
        host.fireAxis(0, 127, 0, -127, 127, -127, 127);
        app.renderer.readKeys();
        assertTrue(blob.attacking && blob.turnRight && blob.steerInput == 127);

        // No end events are fired first: the refresh alone must release the button and the stick.
        host.fireRefresh();
        assertEquals(0, blob.steerInput);
        assertEquals(0, app.controllerKeys());
        app.renderer.readKeys();
        assertFalse(blob.attacking || blob.turnRight);
    }

    /** A DirectionDetector on host whose listener notes "start"/"end" and the direction code. */
    private static Vector detect(Host host) {
        final Vector seen = new Vector();
        DirectionDetector detector = new DirectionDetector();
        detector.listeners = new Vector();
        detector.listeners.addElement(new ChangeListener() {
            public void onStarted(IndexedRef ref) {
                seen.addElement("start " + ref.getCode());
            }

            public void onEnded(IndexedRef ref) {
                seen.addElement("end " + ref.getCode());
            }
        });
        host.addInputListener(detector);
        return seen;
    }

    /** The controller's stick frame, with its raw range -127..127 (y grows downwards). */
    private static byte[] stick(int x, int y) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header bytes 3 and 0, then six big-endian shorts: a 14-byte frame.
        out.writeByte(3);
        out.writeByte(0);
        // The x and y ranges are sent as -127..127 with every frame.
        int[] values = {x, y, -127, 127, -127, 127};
        for (int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }
        return bytes.toByteArray();
    }

    /** Waits up to 10 s for what the game's threads do; what names the wait in a failure. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline polled every 10 ms, since the game's threads give no signal to
        // wait on.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            Thread.sleep(10);
        }
    }
}
