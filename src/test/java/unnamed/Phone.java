package unnamed;

import com.hardwire.blob.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Drives Main on the test thread, one frame of its loop at a time, so that the tests are not
 * racing its loop thread. Main's own steps are reached by reflection in two places only: the
 * loop thread (to wait for its end) and followLevel (the loop's level-end step).
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int FIRE = -5;

    private Phone() {
    }

    /**
     * Starts Main as the host does, then stops its loop thread and waits for it to end. It is the
     * host's current MIDlet, which finds the resources for other threads than this one.
     */
    static Main start() throws Exception {
        // setCurrentMIDlet comes before startApp, so the host already knows this MIDlet when
        // startApp runs.
        Main app = new Main();
        MIDletBridge.setCurrentMIDlet(app);
        app.startApp();
        Field loop = Main.class.getDeclaredField("loop");
        loop.setAccessible(true);
        // Read before destroyApp, since the field holds the loop thread that startApp ran. frame
        // must not run beside that thread, so the join waits up to 5 s for it to end.
        Thread thread = (Thread) loop.get(app);
        app.destroyApp(true);
        thread.join(5000);
        return app;
    }

    /** One pass of Main.run's loop. */
    static void frame(Main app) throws Exception {
        Field frameStart = Main.class.getDeclaredField("frameStart");
        frameStart.setAccessible(true);
        // Each pass of the loop begins by stamping frameStart, so this pass is stamped the same
        // way.
        frameStart.setLong(app, System.currentTimeMillis());
        // appState 1 is the menu. Only the menu steps, and it repaints only when update returns
        // true.
        if (app.appState == 1) {
            if (app.menu.update()) {
                app.renderer.repaint();
            }
            return;
        }
        boolean pressed = app.renderer.readKeys();
        GameSession game = app.game;
        // The game steps run unless the renderer is paused in mode 1. In any other mode a pause
        // does not hold them.
        if (!app.renderer.paused || game.mode != 1) {
            // groups is null until a level is loaded, and then sync and snapshot are skipped.
            if (game.groups != null) {
                game.syncState();
            }
            game.runStateMachine();
            // In mode 2, a stateCode of 8 sends the level's end through the menu.
            if (game.mode == 2 && game.stateCode == 8) {
                app.menu.sendLevelEnd();
            }
            if (game.groups != null) {
                game.sendSnapshot();
            }
            // followLevel is private. It is told whether readKeys found a key pressed.
            Method follow = Main.class.getDeclaredMethod("followLevel", new Class[] {boolean.class});
            follow.setAccessible(true);
            follow.invoke(app, new Object[] {Boolean.valueOf(pressed)});
        }
        app.renderer.repaint();
    }

    /** Presses and lets go key codes, as the phone's keypad does; the next frame reads them. */
    static void tap(Main app, int[] keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            // Released at once; the next frame's readKeys still sees the press.
            app.renderer.keyPressed(keyCodes[i]);
            app.renderer.keyReleased(keyCodes[i]);
        }
    }

    /** Moves the local blob, at rest, so that its centre is at pixel (x, y). */
    static void moveBlob(GameSession game, int x, int y) {
        Body hull = game.groups[game.localIndex].hull;
        Point center = hull.getCenter();
        // Positions carry 10 fraction bits: pixel 100 is 102400.
        int dx = (x << 10) - center.x;
        int dy = (y << 10) - center.y;
        for (int i = 0; i < hull.particles.length; i++) {
            // Giving position and lastPosition the same shift keeps their difference, so the move
            // adds no speed.
            hull.particles[i].position.translate(new Point(dx, dy));
            hull.particles[i].lastPosition.translate(new Point(dx, dy));
        }
        hull.dirty = true;
    }

    /** Puts tile into layer 1 at the cell of the local blob's centre. */
    static void putUnderBlob(GameSession game, int tile) {
        Point center = game.groups[game.localIndex].hull.getCenter();
        // >> 15 is >> 10 to pixels, then >> 5 to 32-pixel cells: 102400 (pixel 100) is cell 3.
        game.tileGrid[1][center.x >> 15][center.y >> 15] = (byte) tile;
    }

    /** Makes data the record store's only record. */
    static void store(String name, byte[] data) throws Exception {
        try {
            // This throws when there is no such store. The exception is ignored so that a first
            // write works the same.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /** @return the record store's only record, null when there is no such store */
    static DataInputStream record(String name) throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
        // RMS numbers records from 1, so this is the first record added.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** @return ints written as DataOutputStream writes them, then the bytes of tail */
    static byte[] data(int[] ints, byte[] tail) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < ints.length; i++) {
            out.writeInt(ints[i]);
        }
        out.write(tail);
        return bytes.toByteArray();
    }

    static byte[] resource(String name) throws Exception {
        InputStream in = Phone.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            bytes.write(c);
        }
        in.close();
        return bytes.toByteArray();
    }
}
