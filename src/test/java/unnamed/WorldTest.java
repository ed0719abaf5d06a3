/*
 * Builds a 10 x 8 level in memory in the stored-level byte layout, gives it to GameSession as its
 * saveKey, and plays it a frame at a time with Phone.frame. The tests cover falling, rolling,
 * jumping and gripping a wall, units killed by a cell or by a falling blob, attacks on a gripped
 * box, a pin that breaks, and a dead blob's pieces being collected. Positions are fixed point with
 * 10 fraction bits: pixel p is p << 10, and a fixed-point coordinate >> 15 is its 32 px cell.
 * FLOOR = 6 * 32 and WALL = 9 * 32.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hardwire.blob.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The physics world, as Tank and GameSession use it on a small level. */
public class WorldTest {
    /** The top of the floor, pixels: rows 6 and 7 of the 10 x 8 cells are floor. */
    private static final int FLOOR = 192;
    /** The left side of the wall that fills the last column, pixels. */
    private static final int WALL = 288;
    /**
     * The empty list, for any of play's arrays.
     */
    private static final int[] NONE = {};
    /** The key code of right; Phone names the other keys. */
    private static final int RIGHT = -4;

    private Main app;
    private GameSession game;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        this.app = Phone.start();
        this.game = this.app.game;
    }

    /**
     * Plays a stored level of 10 x 8 cells of tile 0: two rows of floor and a wall in the last
     * column (bordered inside the map, as the game's levels are), plus cells {x, y, tile}; the blob's centre at pixel (x, y); computer blobs
     * {difficulty, x, y}; entities {kind, cellX, cellY, reach of a pin on particle 0 in pixels,
     * 0 none}; units {type, x, y}.
     */
    private void play(int[] cells, int x, int y, int[] blobs, int[] entities, int[] units) throws Exception {
        int w = 10;
        int h = 8;
        byte[][] tiles = new byte[w][h];
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // Rows 6 and 7 and column 9 get tile 0; every other cell is -1, empty.
                tiles[i][j] = (byte) (j >= h - 2 || i == w - 1 ? 0 : -1);
            }
        }
        // Each {x, y, tile} triple overwrites one cell.
        for (int i = 0; i < cells.length; i += 3) {
            tiles[cells[i]][cells[i + 1]] = (byte) cells[i + 2];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, (byte) w, (byte) h});
        // Four layers of w * h bytes, column by column. Layer 1 holds the tiles; layer 3 gives
        // shape 0 to every non-empty tile cell and -1 to the rest; layers 0 and 2 are all -1.
        for (int layer = 0; layer < 4; layer++) {
            if (layer == 3) {
                // one shape, the whole cell
                out.write(new byte[] {1, 0});
            }
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    out.writeByte(layer == 1 ? tiles[i][j] : layer == 3 && tiles[i][j] >= 0 ? 0 : -1);
                }
            }
        }
        // The blob's pixel x and y follow byte 1, each as two bytes, high byte first: x = 300
        // writes 1 and 44.
        out.write(new byte[] {1, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y});
        // A count byte, then per blob a difficulty byte and two shorts for its position.
        out.writeByte(blobs.length / 3);
        for (int i = 0; i < blobs.length; i += 3) {
            out.writeByte(blobs[i]);
            out.writeShort(blobs[i + 1]);
            out.writeShort(blobs[i + 2]);
        }
        // After bytes 0, 0 comes the entity count. Each entity is kind, cellX and cellY, then
        // either {1, 0, reach, -1} for a pin on particle 0 or {0} for none.
        out.write(new byte[] {0, 0, (byte) (entities.length / 4)});
        for (int i = 0; i < entities.length; i += 4) {
            out.write(new byte[] {(byte) entities[i], (byte) entities[i + 1], (byte) entities[i + 2]});
            out.write(entities[i + 3] > 0 ? new byte[] {1, 0, (byte) entities[i + 3], -1} : new byte[] {0});
        }
        out.writeByte(units.length / 3);
        for (int i = 0; i < units.length; i += 3) {
            out.writeByte(units[i]);
            out.writeShort(units[i + 1]);
            out.writeShort(units[i + 2]);
        }
        out.writeByte(0);
        // A saveIndex of -1 with the built bytes as saveKey is how these tests have startLevel
        // play the stored level, not a campaign one.
        this.game.saveIndex = -1;
        this.game.saveName = "World";
        this.game.saveKey = bytes.toByteArray();
        assertTrue(this.game.startLevel((byte) 1, (byte) 1));
    }

    private void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Phone.frame(this.app);
        }
    }

    /** Holds the key for one frame. */
    private void press(int keyCode) throws Exception {
        // Unlike Phone.tap, the key is still down while the frame runs.
        this.app.renderer.keyPressed(keyCode);
        Phone.frame(this.app);
        this.app.renderer.keyReleased(keyCode);
    }

    private static int bottom(Body body) {
        // getBounds()[3] is the bottom edge in fixed point; >> 10 gives pixels.
        return body.getBounds()[3] >> 10;
    }

    private static void assertRestsOnFloor(String what, Body body) {
        // Within 1 px of FLOOR, which allows for rounding of the settled shape.
        assertTrue(what + " stands on the floor: " + bottom(body), Math.abs(bottom(body) - FLOOR) <= 1);
        assertTrue(what + " rests", body.isResting());
    }

    @Test
    public void theBlobFallsRollsJumpsAndHangsOnAWall() throws Exception {
        // The box is entity kind 0 at cell (0, 1) with no pin.
        play(NONE, 100, 60, NONE, new int[] {0, 0, 1, 0}, NONE);
        Tank blob = this.game.groups[0];
        Body box = this.game.multiTiles[0].body;
        // Both start more than 64 px above the floor, so the 60 frames must show them falling.
        assertTrue(bottom(blob.hull) < FLOOR - 64 && bottom(box) < FLOOR - 64);
        frames(60);
        assertRestsOnFloor("the blob", blob.hull);
        assertRestsOnFloor("the box", box);

        int x = blob.hull.getCenter().x;
        this.app.renderer.keyPressed(RIGHT);
        frames(20);
        this.app.renderer.keyReleased(RIGHT);
        assertTrue("right rolls it right", blob.hull.getCenter().x - x > 32 << 10);

        frames(40);
        int y = blob.hull.getCenter().y;
        // y grows downward, so the jump's peak is the smallest centre y over the next 12 frames.
        press(Phone.UP);
        int top = y;
        for (int i = 0; i < 12; i++) {
            Phone.frame(this.app);
            top = Math.min(top, blob.hull.getCenter().y);
        }
        assertTrue("the jump lifts it", y - top > 16 << 10);
        frames(30);

        // The grip key is tapped before the blob is put 23 px left of the wall (x 265) and pushed
        // right for 10 frames. After that, for 30 frames its bottom must stay more than 16 px
        // above the floor.
        Phone.tap(this.app, new int[] {Canvas.KEY_NUM3});
        Phone.moveBlob(this.game, WALL - 23, 100);
        this.app.renderer.keyPressed(RIGHT);
        frames(10);
        this.app.renderer.keyReleased(RIGHT);
        for (int i = 0; i < 30; i++) {
            Phone.frame(this.app);
            assertTrue("grip holds it on the wall", bottom(blob.hull) < FLOOR - 16);
        }
        // KEY_NUM1 lets go; one frame later no grip links are left, and 30 frames later the blob
        // lies on the floor.
        Phone.tap(this.app, new int[] {Canvas.KEY_NUM1});
        Phone.frame(this.app);
        assertEquals("letting go drops every grip link", 0, blob.hull.linkCount);
        frames(30);
        assertRestsOnFloor("the dropped blob", blob.hull);
    }

    @Test
    public void aUnitInAKillingCellIsRetiredAndTheBlobThereHurt() throws Exception {
        // Tile 7 goes into floor cells (2, 6) and (7, 6). The blob at x 80 is over column 2, and
        // the unit at x 240 is over column 7.
        play(new int[] {2, 6, 7, 7, 6, 7}, 80, 150, NONE, NONE, new int[] {0, 240, 170});
        frames(10);
        assertEquals(1, this.game.units[0].state);
        // Retiring the unit puts 30 into cooldowns[0].
        assertEquals(30, this.game.cooldowns[0]);
        assertTrue("the blob is hurt", this.game.groups[0].health < 102400);
    }

    @Test
    public void aFallingBlobRunsOverAUnit() throws Exception {
        // The blob starts 150 px above the unit at the same x, 150, so it lands on the unit.
        play(NONE, 150, 30, NONE, NONE, new int[] {0, 150, 180});
        frames(20);
        assertEquals(1, this.game.units[0].state);
        assertEquals(30, this.game.cooldowns[0]);
    }

    /** Puts the blob, at rest, against the box's left side and grips while pushing into it. */
    private void gripBox(Body box) throws Exception {
        frames(10);
        // The blob's centre goes 24 px left of the box's left edge and 18 px above the floor. Then
        // the grip is tapped and RIGHT is pressed; this helper does not release RIGHT.
        Phone.moveBlob(this.game, (box.getBounds()[0] >> 10) - 24, FLOOR - 18);
        Phone.tap(this.app, new int[] {Canvas.KEY_NUM3});
        this.app.renderer.keyPressed(RIGHT);
        frames(5);
    }

    @Test
    public void aBoxTouchedInGripIsTheAttacksTarget() throws Exception {
        // The box is kind 0 at cell (5, 5), the row just above the floor, with no pin.
        play(NONE, 100, FLOOR - 18, NONE, new int[] {0, 5, 5, 0}, NONE);
        Body box = this.game.multiTiles[0].body;
        gripBox(box);
        int x = box.getCenter().x;
        press(Phone.FIRE);
        frames(2);
        // The attack must move the box more than 12 px to the right within two frames after FIRE.
        assertTrue("the attack throws the box", box.getCenter().x - x > 12 << 10);
    }

    @Test
    public void aBoxLosingItsPinMakesTheBlobLetGo() throws Exception {
        // The box is pinned by particle 0 with a 4 px reach.
        play(NONE, 100, FLOOR - 18, NONE, new int[] {0, 5, 5, 4}, NONE);
        Entity entity = this.game.multiTiles[0];
        Body hull = this.game.groups[0].hull;
        gripBox(entity.body);
        // RIGHT is released; 10 frames later the grip links exist and the entity is in state 0.
        this.app.renderer.keyReleased(RIGHT);
        frames(10);
        assertTrue(hull.linkCount > 0);
        assertEquals(0, entity.state);
        // A 14 px upward push, against the pin's 4 px reach, must break the pin within one frame.
        // The pin slot becomes null, the entity goes to state 2, and the blob's grip links are
        // dropped.
        entity.body.pushBy(new Point(0, -14 << 10));
        Phone.frame(this.app);
        assertNull("the pin is gone", this.game.markers[0]);
        assertEquals("the entity was told", 2, entity.state);
        assertEquals("the blob let go", 0, hull.linkCount);
    }

    @Test
    public void aDeadBlobFallsApartAndTheOtherPicksUpItsPieces() throws Exception {
        // One computer blob of difficulty 0 at (200, 100) becomes groups[1].
        play(NONE, 60, FLOOR - 18, new int[] {0, 200, 100}, NONE, NONE);
        Tank blob = this.game.groups[0];
        Tank other = this.game.groups[1];
        frames(20);
        Edge[] pieces = other.hull.particles;
        // 102400 of damage kills at once: state 1, one piece per hull particle, and one kind-6
        // Hitbox owned by the dead blob in mapBuilder.nodes for each piece.
        other.takeDamage(102400);
        assertEquals(1, other.state);
        assertEquals(pieces.length, other.pieceCount);
        int found = 0;
        for (int i = 0; i < this.game.mapBuilder.nodeCount; i++) {
            Hitbox h = this.game.mapBuilder.nodes[i];
            found += h != null && h.kind == 6 && h.owner == other ? 1 : 0;
        }
        assertEquals(pieces.length, found);

        frames(30);
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for (int i = 0; i < pieces.length; i++) {
            Point p = pieces[i].position;
            // Each piece must lie between FLOOR - 16 and FLOOR px, and together they must span
            // more than 48 px.
            assertTrue("piece " + i + " lies on the floor", p.y >> 10 <= FLOOR && p.y >> 10 >= FLOOR - 16);
            left = Math.min(left, p.x);
            right = Math.max(right, p.x);
        }
        assertTrue("the pieces spread", right - left > 48 << 10);

        Body dead = other.hull;
        // RIGHT is held to roll the local blob over the pieces, for up to 80 frames until the dead
        // blob leaves state 1.
        this.app.renderer.keyPressed(RIGHT);
        for (int i = 0; i < 80 && other.state == 1; i++) {
            Phone.frame(this.app);
        }
        assertEquals("respawned", 2, other.state);
        assertEquals(0, other.pieceCount);
        for (int i = 0; i < pieces.length; i++) {
            // Flag 0x10 is set on every piece collected.
            assertEquals("piece " + i + " is taken", 0x10, pieces[i].flags & 0x10);
        }
        assertNotSame(dead, other.hull);
        // The respawned blob has a new hull and a quarter of 102400, that is 25600.
        assertEquals(102400 >> 2, other.health);
        Point at = blob.hull.getCenter();
        Point center = other.hull.getCenter();
        // It appears within 48 px of the collecting blob horizontally and above it, where y is
        // smaller.
        assertTrue("at the blob that took the pieces", Math.abs(center.x - at.x) < 48 << 10 && center.y < at.y);
        frames(10);
        // Ten frames later its state is back from 2 to 0.
        assertEquals(0, other.state);
    }
}
