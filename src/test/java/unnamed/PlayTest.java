/*
 * Plays campaign levels on one phone by driving Main's loop a frame at a time with Phone.frame,
 * after setUp has started Main and stopped its loop thread. Each test picks a level through
 * saveIndex and GameSession.startLevel, then changes the world directly: tiles under the blob, its
 * position, its health, a zone. It runs frames and checks stateCode, appState, Menu screens and
 * the "save" and "achi" record stores, which it reads back with Phone.record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hardwire.blob.Main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** A level played through GameSession.runStateMachine and Main's loop. */
public class PlayTest {
    /**
     * Set anew before each test; game is app's session, and the tests read and write its fields
     * directly.
     */
    private Main app;
    private GameSession game;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        this.app = Phone.start();
        this.game = this.app.game;
    }

    /** Starts campaign level index on one phone. */
    private void play(int index) {
        // startLevel takes the campaign level from saveIndex, so saveIndex must be set first; a
        // false result fails the test.
        this.game.saveIndex = index;
        assertTrue(this.game.startLevel((byte) 1, (byte) 0));
    }

    private void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Phone.frame(this.app);
        }
    }

    /** Puts the exit under the blob and runs the frames until the level has ended. */
    private void reachExit() throws Exception {
        // Tile 13 goes into layer 1 at the blob's cell. The loop stops as soon as stateCode leaves
        // 0, or after 20 frames, so callers then assert which state was reached.
        Phone.putUnderBlob(this.game, 13);
        for (int i = 0; i < 20 && this.game.stateCode == 0; i++) {
            Phone.frame(this.app);
        }
    }

    @Test
    public void theExitEndsTheLevelSavesAndStartsTheNext() throws Exception {
        play(1);
        reachExit();
        // Right after the exit, stateCode is 4; one more frame moves it to 5, which holds until a
        // key.
        assertEquals(4, this.game.stateCode);
        // The "save" record's first int is the level to resume: 2, one past level 1.
        assertEquals("the next level is saved", 2, Phone.record("save").readInt());
        Phone.frame(this.app);
        assertEquals(5, this.game.stateCode);
        assertEquals("progress: position 2 completed", 3, Phone.record("achi").readInt());
        frames(3);
        assertEquals("the results wait for a key", 5, this.game.stateCode);
        // The tapped key is read by the next frame; within three frames play is back in state 0 at
        // level 2, with the scene's endTimer reset to 0.
        Phone.tap(this.app, new int[] {Phone.FIRE});
        frames(3);
        assertEquals(0, this.game.stateCode);
        assertEquals(0, this.app.appState);
        assertEquals(2, this.game.saveIndex);
        assertEquals(0, this.game.scene.endTimer);
    }

    @Test
    public void healthAndScoreTilesAreTakenOnce() throws Exception {
        this.play(1);
        // Twenty frames let the new level settle before health is changed.
        this.frames(20);
        Tank blob = this.game.groups[this.game.localIndex];
        // Half of the 102400 that kills a blob in aDeadBlobRestartsTheLevel; tile 8 adds 10240, so
        // 51200 + 10240 = 61440.
        blob.health = 51200;
        Phone.putUnderBlob(this.game, 8);
        this.frames(1);
        assertEquals(61440, blob.health);
        // Here cooldowns[0] holds the score, which tile 9 raises by 10.
        int score = this.game.cooldowns[0];
        Phone.putUnderBlob(this.game, 9);
        this.frames(3);
        assertEquals(score + 10, this.game.cooldowns[0]);
        Point center = blob.hull.getCenter();
        // The taken tile's cell becomes -1, the empty value, so the tile counts only once.
        assertEquals(-1, this.game.tileGrid[1][center.x >> 15][center.y >> 15]);
    }

    @Test
    public void aScriptedLevelTakesInputAfterItsOpening() throws Exception {
        // Level 34 opens with a script. Key -4, right, is held from frame 20 on.
        this.play(34);
        this.frames(20);
        Tank blob = this.game.groups[this.game.localIndex];
        int x = blob.hull.getCenter().x;
        this.app.renderer.keyPressed(-4);
        this.frames(20);
        // During the opening (stage 0) the held key moves the blob less than 4 px (4 << 10 in
        // fixed point).
        assertEquals(0, this.game.scene.stage);
        assertTrue(Math.abs(blob.hull.getCenter().x - x) < 4 << 10);
        this.frames(60);
        this.app.renderer.keyReleased(-4);
        // After 60 more frames the script is at stage 1 and the same held key has rolled the blob
        // more than 32 px.
        assertEquals(1, this.game.scene.stage);
        assertTrue(blob.hull.getCenter().x - x > 32 << 10);
    }

    @Test
    public void aDeadBlobRestartsTheLevel() throws Exception {
        play(1);
        Tank blob = this.game.groups[0];
        // A blob that takes 102400 of damage dies (state 1), but stateCode stays 0: a death does
        // not end the level.
        blob.takeDamage(102400);
        frames(50);
        assertEquals(1, blob.state);
        assertEquals(0, this.game.stateCode);
        // The restart replaces groups[0] with a new Tank; up to 60 frames are allowed for it.
        for (int i = 0; i < 60 && this.game.groups[0] == blob; i++) {
            Phone.frame(this.app);
        }
        assertNotSame(blob, this.game.groups[0]);
        assertEquals(0, this.game.groups[0].state);
        assertEquals(0, this.game.stateCode);
        assertEquals(1, this.game.saveIndex);
        assertNull("a restart saves nothing", Phone.record("save"));
    }

    @Test
    public void theTutorialGoesOnToLevelOneAtOnce() throws Exception {
        // After the tutorial (index 0), one frame past the exit play is already in state 0 at
        // level 1, with no results screen waiting for a key, and "save" holds 1.
        play(0);
        reachExit();
        Phone.frame(this.app);
        assertEquals(0, this.game.stateCode);
        assertEquals(1, this.game.saveIndex);
        assertEquals(1, Phone.record("save").readInt());
    }

    @Test
    public void theLastLevelEndsTheCampaign() throws Exception {
        // Four ints and one flags byte. The "save" store is rewritten before each pass, but "achi"
        // carries over, so the second pass finds bit 0 of its flags byte already set.
        byte[] save = Phone.data(new int[] {35, 0, 0, 0}, new byte[] {0});
        for (int time = 0; time < 2; time++) {
            Phone.store("save", save);
            play(35);
            reachExit();
            Phone.tap(this.app, new int[] {Phone.FIRE});
            frames(3);
            assertEquals(1, this.app.appState);
            if (time == 0) {
                assertEquals(Menu.FINISHED, this.app.menu.screen);
                assertNull("the finished game is gone", Phone.record("save"));
                DataInputStream achi = Phone.record("achi");
                // The three ints come first; the flags byte is at offset 12.
                achi.skipBytes(12);
                assertEquals(1, achi.readByte() & 1);
            } else {
                assertEquals(Menu.FINISHED_AGAIN, this.app.menu.screen);
                assertEquals(35, Phone.record("save").readInt());
            }
        }
    }

    @Test
    public void aZoneIsEnteredWhileTouchedAndLeftAfter() throws Exception {
        play(1);
        // Type 3 opens its gate while it is entered and lets it close once left.
        Zone zone = new Zone(this.game, (byte) 3, this.game.gates[0], 28, 9);
        // Replaces the level's first zone.
        this.game.zones[0] = zone;
        // The gate's closed height is taken before the blob arrives, for the final comparison.
        int closed = this.game.gates[0].body.position.y;
        Phone.moveBlob(this.game, 28 * 32 + 16, 272);
        frames(10);
        assertTrue(zone.inside);
        assertTrue("the gate rises", this.game.gates[0].body.position.y < closed);
        Phone.moveBlob(this.game, 20 * 32 + 16, 272);
        frames(1);
        assertFalse(zone.inside);
        // Twenty frames give the gate time to come all the way back to its closed height.
        frames(20);
        assertEquals(closed, this.game.gates[0].body.position.y);
    }

    @Test
    public void theCameraFollowsTheBlobInsideTheMap() throws Exception {
        play(1);
        // The screen width in fixed point (pixels << 10).
        int width = Renderer.screenWidth << 10;
        int[] view = this.game.scene.viewport;
        // At 20 * 32 = 640 px the blob is far from both map edges, so the view is centred on it
        // and is exactly one screen wide.
        Phone.moveBlob(this.game, 20 * 32, 272);
        frames(1);
        Point center = this.game.groups[0].hull.getCenter();
        assertEquals(center.x - (width >> 1), view[0]);
        assertEquals(view[0] + width, view[2]);
        // Near the top-right corner the view is clamped: its right edge is the map's right edge
        // (mapWidth << 15, since cells are 32 px and positions have 10 fraction bits), and its top
        // is 0.
        Phone.moveBlob(this.game, 38 * 32 + 16, 48);
        frames(1);
        assertEquals(this.game.mapWidth << 15, view[2]);
        assertEquals(0, view[1]);
        Phone.moveBlob(this.game, 48, 272);
        frames(1);
        assertEquals(0, view[0]);
        int height = Renderer.screenHeight;
        try {
            // The screen becomes 100 px taller than the map (mapHeight << 5 px), so the view
            // starts 50 px above it, half of the extra. The finally block restores the static
            // height that the other tests share.
            Renderer.screenHeight = (this.game.mapHeight << 5) + 100;
            frames(1);
            assertEquals("a map lower than the screen is centred", -50 << 10, view[1]);
        } finally {
            Renderer.screenHeight = height;
        }
    }

    @Test
    public void aMessageHoldsThePlayUntilAKey() throws Exception {
        play(1);
        // Tile 70 stops play in state 6 within two frames; while it lasts, scene.frameCount does
        // not advance.
        Phone.putUnderBlob(this.game, 70);
        frames(2);
        assertEquals(6, this.game.stateCode);
        int frame = this.game.scene.frameCount;
        frames(5);
        assertEquals(6, this.game.stateCode);
        assertEquals("the level stands still", frame, this.game.scene.frameCount);
        Phone.tap(this.app, new int[] {Phone.FIRE});
        frames(3);
        assertEquals(0, this.game.stateCode);
        assertTrue(this.game.scene.frameCount > frame);
    }

    /** The pinned planks of solo1.lvl (level 12) and duo1.lvl (52) hold alone, but not the blob and its attack. */
    @Test
    public void aPinnedPlankLetsGoUnderTheBlobAndAnAttack() throws Exception {
        // The same checks run on levels 12 and 52 in turn; multiTiles[0] is each level's plank.
        int[] levels = {12, 52};
        for (int k = 0; k < levels.length; k++) {
            play(levels[k]);
            frames(40);
            Entity plank = this.game.multiTiles[0];
            assertEquals(4, pins());
            // The blob is placed above the plank's centre, at y 266 px.
            Phone.moveBlob(this.game, plank.body.getCenter().x >> 10, 266);
            frames(20);
            assertTrue("level " + levels[k] + ": the blob's weight frees pins", pins() < 4);
            // KEY_NUM3 starts a grip, as in WorldTest.gripBox. FIRE is then held for two frames,
            // and the plank's state 2 shows it has been freed.
            Phone.tap(this.app, new int[] {Canvas.KEY_NUM3});
            frames(6);
            this.app.renderer.keyPressed(Phone.FIRE);
            frames(2);
            this.app.renderer.keyReleased(Phone.FIRE);
            assertEquals("level " + levels[k] + ": the attack frees the plank", 2, plank.state);
        }
    }

    /**
     * Counts the pins still held: a pin that lets go leaves a null entry in markers.
     */
    private int pins() {
        int held = 0;
        for (int i = 0; i < this.game.markers.length; i++) {
            held += this.game.markers[i] != null ? 1 : 0;
        }
        return held;
    }
}
