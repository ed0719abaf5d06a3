/*
 * Starts Main the way the host does, without Phone.start stopping its loop thread, so the loop
 * thread itself handles the keys. The tests check the first menu screen, the loop's key handling,
 * and whether startApp keeps or replaces an "achi" record that already exists. tearDown destroys
 * the app that a test started.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.hardwire.blob.Main;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Main started as the host starts it. */
public class StartTest {
    private Main app;

    @Before
    public void setUp() {
        Emulator.start();
    }

    @After
    public void tearDown() {
        if (this.app != null) {
            this.app.destroyApp(true);
        }
    }

    @Test
    public void startReachesTheMenuAndItsLoopDrivesIt() throws Exception {
        this.app = new Main();
        this.app.startApp();
        assertEquals(1, this.app.appState);
        assertEquals(Menu.FIRST, this.app.menu.screen);
        assertEquals("New game", this.app.menu.labels[0]);
        DataInputStream achi = Phone.record("achi");
        // A new "achi" record is 13 bytes, three ints and a flags byte, all zero.
        assertEquals(13, achi.available());
        assertEquals(0, achi.readInt() | achi.readInt() | achi.readInt() | achi.readByte());

        Phone.tap(this.app, new int[] {Phone.DOWN});
        long end = System.currentTimeMillis() + 3000;
        // Polls for up to 3 s, because the loop thread, not the test thread, reads the DOWN tap.
        while (this.app.menu.selection == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("the loop thread reads the menu's keys", 1, this.app.menu.selection);
    }

    @Test
    public void progressIsKeptAndAShortRecordIsReplaced() throws Exception {
        // 12 bytes of ints plus 3 tail bytes make 15, at least the 13-byte size, and the record is
        // kept byte for byte.
        byte[] progress = Phone.data(new int[] {5, 2, 7}, new byte[] {1, 0, 3});
        Phone.store("achi", progress);
        Phone.start();
        byte[] kept = new byte[progress.length];
        Phone.record("achi").readFully(kept);
        assertArrayEquals(progress, kept);

        Emulator.start();
        // Three ints and no flags byte: GameSession could not save progress onto it.
        Phone.store("achi", Phone.data(new int[] {5, 2, 7}, new byte[0]));
        Phone.start();
        DataInputStream achi = Phone.record("achi");
        // The 12-byte record is replaced by a new zeroed 13-byte one.
        assertEquals(13, achi.available());
        assertEquals(0, achi.readInt() | achi.readInt() | achi.readInt() | achi.readByte());
    }
}
