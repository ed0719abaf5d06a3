/*
 * Tests GameSession's loader through a Main whose loop thread has been stopped, so each test calls
 * startLevel and scene.update directly on the test thread. Every built-in level is loaded with the
 * game type its index belongs to. The test then checks its pickup cells, resolves its trigger
 * texts and runs it for 200 ticks. Other tests follow the campaign chain through nextLevel and
 * check the pickup counts kept in the "achi" record across reloads. They also load stored levels
 * from saveName and saveKey bytes, check that malformed bytes are refused, check tileAt outside
 * and inside the map, and check the text table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hardwire.blob.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The levels load and run; the loader's rules. */
public class LevelsTest {
    private Main app;
    private GameSession game;

    /**
     * startApp then destroyApp leaves a built game with no loop thread racing the test.
     */
    @Before
    public void startApp() throws Exception {
        Emulator.start();
        app = new Main();
        app.startApp();
        app.destroyApp(true);
        // The loop thread holds loopLock while it runs: wait until it has ended.
        Field lock = Main.class.getDeclaredField("loopLock");
        // The lock field is private, hence reflection; entering the empty synchronized block only
        // returns once the loop thread has let go of it.
        lock.setAccessible(true);
        synchronized (lock.get(app)) {
        }
        game = app.game;
    }

    /**
     * saveIndex has to be set before startLevel, which loads that level; -1 makes it use saveName
     * and saveKey instead. Returns startLevel's success flag.
     */
    private boolean start(int index, int mode, int gameType) {
        game.saveIndex = index;
        return game.startLevel((byte) mode, (byte) gameType);
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = LevelsTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            out.write(c);
        }
        return out.toByteArray();
    }

    /**
     * Linear search; an empty list gives false.
     */
    private static boolean contains(int[] list, int value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void everyLevelLoadsAndRuns() {
        // The conditions are tried in order, so a level that is both multi and in versusLevels
        // gets 2, not 4. Index 35 gives 0, and any later index listed nowhere fails the test.
        for (int index = 0; index < SaveSlots.levelFiles.length; index++) {
            int gameType = index <= 35 ? 0 : SaveSlots.isMultiLevel(index) ? 2
                : contains(SaveSlots.versusLevels, index) ? 4 : contains(SaveSlots.raceLevels, index) ? 5 : -1;
            if (gameType < 0) {
                fail("level " + index + " belongs to no game");
            }
            // The single-player campaign on one phone, the others as the hosting phone (as Menu starts them).
            assertTrue("level " + index + " loads", start(index, gameType == 0 ? 1 : 2, gameType));
            // The joining phone's view, which syncState would have received.
            game.viewBounds = (int[]) game.scene.viewport.clone();
            // A collectible (43) or breakable tile (14) taken leaves no one-cell pit behind.
            for (int x = 1; x < game.mapWidth - 1; x++) {
                // x stops one short of each side and y one short of the bottom, so the x-1, x+1
                // and y+1 lookups stay inside tileStates.
                for (int y = 0; y < game.mapHeight - 1; y++) {
                    int tile = game.tileGrid[1][x][y];
                    // Fails when a layer-1 tile 43 or 14 has a left, right and lower neighbour
                    // whose state is not -1.
                    assertFalse("level " + index + ": a pit at " + x + "," + y, (tile == 43 || tile == 14)
                        && game.tileStates[x - 1][y] != -1 && game.tileStates[x + 1][y] != -1 && game.tileStates[x][y + 1] != -1);
                }
            }
            // A shallow copy, so the units checked stay the ones present at load even if slots of
            // game.units change while ticking.
            Unit[] units = (Unit[]) game.units.clone();
            boolean[] alive = new boolean[units.length];
            for (int i = 0; i < units.length; i++) {
                // Units already busy at load are skipped; only a change from not busy to busy
                // fails.
                alive[i] = !units[i].isBusy();
            }
            // Rethrown as an AssertionError naming the level, since one test runs through every
            // level.
            try {
                for (int k = 0; k < game.triggerCount; k++) {
                    // Each trigger's third entry is a text id; resolving it here makes a missing
                    // text fail with the level's name.
                    app.saveSlots.textLines(game.triggers[k][2]);
                }
                for (int tick = 0; tick < 200; tick++) {
                    game.scene.update();
                    // Without a key no unit dies on its own (as one set on a hazard would).
                    for (int i = 0; i < units.length; i++) {
                        assertFalse("level " + index + "'s unit " + i + " died", alive[i] && units[i].isBusy());
                    }
                }
            } catch (RuntimeException e) {
                throw new AssertionError("level " + index + ": " + e, e);
            }
        }
    }

    @Test
    public void campaignsEndAt35And67() {
        // The first and last index of each campaign.
        int[][] campaigns = { { 0, 35 }, { 36, 67 } };
        for (int c = 0; c < campaigns.length; c++) {
            int level = campaigns[c][0];
            // Follows nextLevel until it returns -1, requiring each step to be +1: 0, 1, … 35,
            // then -1.
            for (int next; (next = SaveSlots.nextLevel(level)) != -1; level = next) {
                assertEquals(level + 1, next);
            }
            assertEquals(campaigns[c][1], level);
        }
        // -1 and the first versus and race levels have no next level.
        int[] others = { -1, SaveSlots.versusLevels[0], SaveSlots.raceLevels[0] };
        for (int i = 0; i < others.length; i++) {
            assertEquals(-1, SaveSlots.nextLevel(others[i]));
        }
    }

    @Test
    public void foundCollectibleStaysFoundAcrossReload() throws Exception {
        // Three ints and a byte of progress, read back at the end to prove recordPickup leaves
        // them as written.
        app.createRecord("achi");
        app.recordOut.writeInt(7);
        app.recordOut.writeInt(3);
        app.recordOut.writeInt(0);
        app.recordOut.writeByte(1);
        app.closeRecord(true);

        assertTrue(start(1, 1, 0));
        int total = app.pickupSpots.length;
        int item = 0;
        // The first pickup spot whose layer-1 tile is 43; the loop expects level 1 to have one.
        while (game.tileGrid[1][app.pickupSpots[item][0]][app.pickupSpots[item][1]] != 43) {
            item++;
        }
        // recordPickup returns {found so far, total pickups}: the first find gives {1, total}.
        assertArrayEquals(new int[] { 1, total }, app.recordPickup(1, item));

        assertTrue(start(1, 1, 0));
        // -1: the tile 70 item, the other one; the first find still counts.
        assertArrayEquals(new int[] { 2, total }, app.recordPickup(1, -1));

        // Another level from the same file keeps its own finds.
        assertTrue(start(2, 1, 0));
        assertArrayEquals(new int[] { 1, total }, app.recordPickup(2, item));

        // The progress kept in the same record is untouched.
        app.openRecord("achi");
        assertEquals(7, app.recordIn.readInt());
        assertEquals(3, app.recordIn.readInt());
        // The third int is skipped; only its place in the record matters for the byte after it.
        app.recordIn.readInt();
        assertEquals(1, app.recordIn.readByte());
        app.closeRecord(false);
    }

    @Test
    public void storedLevelLoadsByNameAndBytes() throws Exception {
        byte[] bytes = resource("/levels/solo2.lvl");
        game.saveName = "My level";
        game.saveKey = bytes;
        // Index -1 with game type 1 loads the bytes in saveKey under saveName.
        assertTrue(start(-1, 1, 1));
        assertEquals("My level", Main.levelNames[SaveSlots.levelOf(-1)]);
        assertEquals(bytes[0], game.scene.theme);
        // Masked with 255 because the width and height bytes are unsigned, so a width of 200
        // stored as byte -56 still compares as 200.
        assertEquals(bytes[1] & 255, game.mapWidth);
        assertEquals(bytes[2] & 255, game.mapHeight);
        // The first pickup in this stored level gives {1, 2}: one found of two.
        assertArrayEquals(new int[] { 1, 2 }, app.recordPickup(SaveSlots.levelOf(-1), -1));
    }

    /** A level of a theme with no backdrop would spin in startLevel: hence the timeout. */
    @Test(timeout = 20000)
    public void badOrMissingLevelIsRefused() throws Exception {
        byte[] good = resource("/levels/solo0.lvl");
        byte[] badTheme = (byte[]) good.clone();
        badTheme[0] = 7;
        // The first half of a valid file, e.g. a 300-byte file cut to 150.
        byte[] truncated = new byte[good.length / 2];
        System.arraycopy(good, 0, truncated, 0, truncated.length);
        // null: no bytes, and the name is no resource either.
        byte[][] bad = { null, new byte[0], badTheme, truncated };
        game.saveName = "Broken";
        for (int i = 0; i < bad.length; i++) {
            game.saveKey = bad[i];
            assertFalse("bad level " + i, start(-1, 1, 1));
        }
        // A refused level leaves nothing behind that stops the next one.
        game.saveKey = good;
        // Loading the good bytes after four refusals, then ticking, shows no refusal left the
        // session unusable.
        assertTrue(start(-1, 1, 1));
        for (int tick = 0; tick < 20; tick++) {
            game.scene.update();
        }
    }

    @Test
    public void cellsOutsideTheMapAreNotFree() {
        assertTrue(start(0, 1, 0));
        int w = game.mapWidth;
        int h = game.mapHeight;
        // One cell past each edge and two corners.
        int[][] outside = { { -1, 0 }, { 0, -1 }, { w, 0 }, { 0, h }, { w, h }, { -1, h } };
        for (int i = 0; i < outside.length; i++) {
            // tileAt gives 0 for any cell outside the map.
            assertEquals(0, app.tileAt(outside[i][0], outside[i][1]));
        }
        int free = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // A cell counts as open when its layer-1 tile is -1 or its state is -1; tileAt
                // must then give 1, else 0.
                boolean open = game.tileGrid[1][x][y] == -1 || game.tileStates[x][y] == -1;
                assertEquals(open ? 1 : 0, app.tileAt(x, y));
                free += open ? 1 : 0;
            }
        }
        // At least one open cell and one closed one, so the map is neither all open nor all solid.
        assertTrue(free > 0 && free < w * h);
    }

    @Test
    public void textsAreTheirLines() {
        // 132 is the highest text id the code names (Main's CONTROLLER_LOST); level triggers are checked above.
        for (int id = 0; id <= 132; id++) {
            // Every id up to 132 resolves to at least one line.
            assertTrue(app.saveSlots.textLines(id).length > 0);
        }
        // Text 85 is a single line equal to textBytes(3, "Text 85").
        assertArrayEquals(new byte[][] { SaveSlots.textBytes(3, "Text 85") }, app.saveSlots.textLines(85));
    }
}
