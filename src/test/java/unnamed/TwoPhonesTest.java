package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hardwire.blob.Main;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Two phones, each its own emulated Bluetooth stack in this JVM, host and join through
 * the Menu, BluetoothLink and GameSession; then the rules of a host not found, refused or lost.
 * <p>
 * One thread drives both phones a loop pass at a time (Phone.frame); a pass that waits for the
 * other phone's message runs beside the other phone's pass. The Bluetooth calls made on the
 * driving thread use the stack of the phone driven (BlueCove's stack is per thread); the threads
 * the Menu starts for BluetoothLink use BlueCove's default stack, set to the phone that starts
 * them.
 */
public class TwoPhonesTest {
    /**
     * Key codes in the same form as Phone's: right and the two soft keys.
     */
    private static final int RIGHT = -4;
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    /** Each test, its set-up included, on a thread of its own: a fresh per-thread stack. */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    private Main host;
    private Main join;
    private Object hostStack;
    private Object joinStack;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // This thread's own stack is B's.
        joinStack = BlueCoveImpl.getThreadBluetoothStackID();
        final Object[] id = new Object[1];
        // A's stack is made on another thread. Only its ID is brought back, and the join makes
        // sure the ID is set before it is used.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                id[0] = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).join();
        hostStack = id[0];
        host = Phone.start();
        join = Phone.start();
    }

    @After
    public void tearDown() {
        // The default is cleared first. Then each stack in turn is made this thread's and shut
        // down.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
        BlueCoveImpl.setThreadBluetoothStackID(hostStack);
        BlueCoveImpl.shutdownThreadBluetoothStack();
        BlueCoveImpl.setThreadBluetoothStackID(joinStack);
        BlueCoveImpl.shutdownThreadBluetoothStack();
        EmulatorTestsHelper.stopInProcessServer();
    }

    /**
     * The job: A hosts, B finds A's game by its name and joins, A starts a level for both, and
     * one tick carries B's input to A and A's blob to B.
     */
    @Test
    public void hostAndJoinPlayOneTickTogether() throws Exception {
        play(0);
        assertEquals(host.game.saveIndex, join.game.saveIndex);
        assertEquals(host.game.gameType, join.game.gameType);

        Tank hostBlob = host.game.groups[0];
        Tank hostBlobOnB = join.game.groups[0];
        // Copied, because getCenter's point moves with the hull.
        Point before = copy(hostBlobOnB.hull.getCenter());
        Point center = hostBlob.hull.getCenter();
        // A's blob is moved 20 pixels right and 20 up, on A only; B sees the move only after the
        // tick.
        Phone.moveBlob(host.game, (center.x >> 10) + 20, (center.y >> 10) - 20);
        join.renderer.keyPressed(RIGHT);
        // Before the tick, B's key has not reached A.
        assertFalse(host.game.groups[1].turnRight);

        together();

        assertTrue("B's input on A", host.game.groups[1].turnRight);
        assertFalse(host.game.groups[1].turnLeft);
        Edge[] sent = hostBlob.hull.particles;
        Edge[] received = hostBlobOnB.hull.particles;
        for (int i = 0; i < sent.length; i++) {
            // Only whole pixels (>> 10) are compared.
            assertEquals(sent[i].position.x >> 10, received[i].position.x >> 10);
            assertEquals(sent[i].position.y >> 10, received[i].position.y >> 10);
        }
        // More than 10 pixels (10 << 10) out of a 20-by-20 shift.
        assertTrue("A's blob moved on B", hostBlobOnB.hull.getCenter().minus(before).length() > 10 << 10);
    }

    /** No host: the search ends with an empty list that offers to search again. */
    @Test
    public void noHostFoundOffersToSearchAgain() throws Exception {
        // The search threads take the default stack, which is B's here.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(joinStack);
        join.menu.show(Menu.TWO_PHONES);
        // The second entry of TWO_PHONES searches; FIRE on the first entry hosts.
        keys(join, Phone.DOWN, Phone.FIRE);
        assertEquals("Looking for phones...", join.menu.text);
        await("the search's end", () -> join.menu.labels.length > 0);
        assertEquals(Menu.WAITING, join.menu.screen);
        assertEquals("No phone found.", join.menu.text);
        assertArrayEquals(new String[] {"Search again"}, join.menu.labels);
    }

    /** The host found is gone when B connects: B is told the link is lost and no level starts. */
    @Test
    public void connectingToAHostGoneIsRefused() throws Exception {
        find();
        // A's stack is shut down after B has found it. B's stack is then set back on this thread
        // and as the default, for B's connect thread.
        BlueCoveImpl.setThreadBluetoothStackID(hostStack);
        BlueCoveImpl.shutdownThreadBluetoothStack();
        BlueCoveImpl.setThreadBluetoothStackID(joinStack);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(joinStack);
        keys(join, Phone.FIRE);
        await("the refusal", () -> join.menu.screen == Menu.LINK_LOST);
        assertEquals("The link to the other phone was lost.", join.menu.text);
        assertEquals(1, join.appState);
        // No level started, so groups stays null.
        assertNull(join.game.groups);
    }

    /** A's stack fails while A waits for a phone: A is told, and hosting again is answered. */
    @Test
    public void hostingAgainAfterAFailedWaitIsAnswered() throws Exception {
        find();
        // A's stack fails while A waits to be joined.
        BlueCoveImpl.setThreadBluetoothStackID(hostStack);
        BlueCoveImpl.shutdownThreadBluetoothStack();
        await("the failed wait", () -> host.menu.screen == Menu.LINK_LOST);
        host.menu.show(Menu.TWO_PHONES);
        keys(host, Phone.FIRE);
        // Any screen but WAITING counts as an answer; without one, the await fails at 10 s.
        await("an answer", () -> host.menu.screen != Menu.WAITING);
    }

    /**
     * In play, A leaves the game (pause, then quit) while it waits for B's pass: A ends on the
     * first screen, and B's next pass finds the link lost.
     */
    @Test
    public void hostLeavingDuringPlayTakesTheJoinerToLinkLost() throws Exception {
        play(0);
        // A's pass waits for B's, so it runs on a thread of its own.
        FutureTask<Object> hostPass = pass(host);
        // Gives A's pass 300 ms to be inside its wait before the keys arrive.
        Thread.sleep(300);
        // SOFT_LEFT pauses and SOFT_RIGHT quits.
        Phone.tap(host, new int[] {SOFT_LEFT, SOFT_RIGHT});
        // A's pass must end within 5 s even though B never ran.
        hostPass.get(5, TimeUnit.SECONDS);
        assertEquals(1, host.appState);
        assertEquals(Menu.FIRST, host.menu.screen);
        // B's next pass must find the link lost in under 5 s, well below Main's 10 s wait.
        long start = System.currentTimeMillis();
        Phone.frame(join);
        assertTrue("at once, not by Main's 10 s wait", System.currentTimeMillis() - start < 5000);
        assertEquals(1, join.appState);
        assertEquals(Menu.LINK_LOST, join.menu.screen);
        assertNull(join.game.groups);
    }

    /** Co-op: both blobs die, and the host restarts the level on both phones (command 1). */
    @Test
    public void bothBlobsDeadRestartTheLevelOnBothPhones() throws Exception {
        play(0);
        together();
        Tank[] before = join.game.groups;
        // Integer.MAX_VALUE kills each blob whatever its health.
        host.game.groups[0].takeDamage(Integer.MAX_VALUE);
        host.game.groups[1].takeDamage(Integer.MAX_VALUE);
        // Allows up to 110 ticks for the restart, which shows on B as a new groups array.
        for (int i = 0; i < 110 && join.game.groups == before; i++) {
            together();
        }
        assertTrue("restarted on B", join.game.groups != before);
        // One more tick, so that both phones are past the restart.
        together();
        assertPlaying(host, 2);
        assertPlaying(join, 4);
        assertFalse(host.game.groups[0].isDead() || host.game.groups[1].isDead());
    }

    /** Race: B's blob reaches the goal first, and the round's point is B's on both phones. */
    @Test
    public void reachingTheGoalWinsTheRace() throws Exception {
        // Entry 3 of HOST_SETUP is the race.
        play(3);
        together();
        Point center = host.game.groups[1].hull.getCenter();
        // The exit tile 13 is put under B's blob on A's map.
        host.game.tileGrid[1][center.x >> 15][center.y >> 15] = 13;
        together();
        together();
        // After two ticks, both phones show the results (state 5).
        assertEquals(5, host.game.stateCode);
        assertEquals(5, join.game.stateCode);
        // cooldowns[1] is B's point and cooldowns[0] is A's.
        assertEquals(1, join.game.cooldowns[1]);
        assertEquals(0, join.game.cooldowns[0]);
    }

    /** A hosts, B joins, and A starts the entry `down` lines below the first of HOST_SETUP. */
    private void play(int down) throws Exception {
        find();
        // B's stack is the default from here on, for B's connect thread.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(joinStack);
        keys(join, Phone.FIRE);
        assertEquals("Connecting...", join.menu.text);
        // The phones are connected only once A shows HOST_SETUP and B is waiting.
        await("the phones connected", () -> host.menu.screen == Menu.HOST_SETUP
                && "Waiting for the other phone...".equals(join.menu.text));
        for (int i = 0; i < down; i++) {
            keys(host, Phone.DOWN);
        }
        keys(host, Phone.FIRE);
        // A starts at once in mode 2. B needs one pass to take the start and play in mode 4.
        assertPlaying(host, 2);
        Phone.frame(join);
        assertPlaying(join, 4);
    }

    /** One pass of A's loop on a thread of its own, which may wait for B's pass. */
    private FutureTask<Object> pass(Main app) {
        // Runs on its own thread so that A's pass can wait for B's, which the caller runs.
        FutureTask<Object> pass = new FutureTask<Object>(() -> {
            Phone.frame(app);
            return null;
        });
        new Thread(pass).start();
        return pass;
    }

    /** One pass of each phone's loop, side by side. */
    private void together() throws Exception {
        FutureTask<Object> hostPass = pass(host);
        Phone.frame(join);
        // Throws if A's pass has not ended within 10 s.
        hostPass.get(10, TimeUnit.SECONDS);
    }

    /** A hosts from the Two phones screen; B searches and lists A's game by A's name. */
    private void find() throws Exception {
        // A's stack is set on this thread and as the default, for A's hosting thread.
        BlueCoveImpl.setThreadBluetoothStackID(hostStack);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(hostStack);
        host.menu.show(Menu.TWO_PHONES);
        keys(host, Phone.FIRE);
        assertEquals("Waiting for a phone to join...", host.menu.text);

        // Only this thread's stack moves to B; the default stays A's.
        BlueCoveImpl.setThreadBluetoothStackID(joinStack);
        join.menu.show(Menu.TWO_PHONES);
        keys(join, Phone.DOWN, Phone.FIRE);
        assertEquals("Looking for phones...", join.menu.text);
        await("the search's end", () -> join.menu.labels.length > 0);
        String name = host.connection.localDevice.getFriendlyName();
        // The list is A's friendly name, then Search again.
        assertArrayEquals(new String[] {name, "Search again"}, join.menu.labels);
    }

    /** getCenter gives the body's own point, which follows the body. */
    private static Point copy(Point p) {
        return new Point(p.x, p.y);
    }

    private static void assertPlaying(Main app, int mode) {
        assertEquals(0, app.appState);
        assertEquals(0, app.game.stateCode);
        assertEquals(mode, app.game.mode);
    }

    /** Taps the keys and runs one pass of the phone's loop. */
    private static void keys(Main app, int... keyCodes) throws Exception {
        Phone.tap(app, keyCodes);
        Phone.frame(app);
    }

    /** Runs both phones' menus until the Bluetooth threads have done what is awaited (10 s). */
    private void await(String what, BooleanSupplier condition) throws Exception {
        // Polls every 20 ms, running a pass of each phone between checks, and fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            Thread.sleep(20);
            Phone.frame(host);
            Phone.frame(join);
        }
    }
}
