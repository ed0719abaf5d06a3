/*
 * Starts a Main through Phone on the headless emulator, then taps keys and runs single frames to
 * walk the Menu into each kind of game. It checks the GameSession fields that result. Records are
 * planted with Phone.store before menu.show(Menu.FIRST), so the first screen's labels are built
 * from them; that is how a save offers Continue and an "achi" record offers completed levels. The
 * replay test also runs the level to its end and checks that the menu comes back with the replayed
 * entry selected and the records as they should be.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hardwire.blob.Main;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Each way into a game through the Menu's keys and GameSession. */
public class MenuTest {
    private Main app;
    private GameSession game;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        this.app = Phone.start();
        this.game = this.app.game;
    }

    /** Taps the keys and runs one frame of the menu. */
    private void keys(int[] keyCodes) throws Exception {
        // The whole key sequence is tapped, then a single frame runs.
        Phone.tap(this.app, keyCodes);
        Phone.frame(this.app);
    }

    private void assertPlaying(int saveIndex, int gameType) {
        // appState 0 is what these tests see while a game runs, and 1 while the menu is up.
        assertEquals(0, this.app.appState);
        assertEquals(0, this.game.stateCode);
        assertEquals(1, this.game.mode);
        assertEquals(saveIndex, this.game.saveIndex);
        assertEquals(gameType, this.game.gameType);
    }

    @Test
    public void newGameStartsTheCampaignAtLevelZero() throws Exception {
        // Leftovers from an earlier game, so the test shows a new game resets them.
        this.game.scoreA = 40;
        this.game.finished = true;
        keys(new int[] {Phone.FIRE});
        assertPlaying(0, 0);
        assertEquals(0, this.game.scoreA);
        assertFalse(this.game.finished);
    }

    @Test
    public void continueStartsTheSavedLevelWithItsScores() throws Exception {
        // Ints 5, 100, 2 and 3 become saveIndex, scoreA, scoreB and scoreC, as the asserts below
        // read them; the trailing byte 1 becomes finished.
        Phone.store("save", Phone.data(new int[] {5, 100, 2, 3}, new byte[] {1}));
        this.app.menu.show(Menu.FIRST);
        assertEquals("Continue", this.app.menu.labels[1]);
        keys(new int[] {Phone.DOWN, Phone.FIRE});
        assertPlaying(5, 0);
        assertEquals(100, this.game.scoreA);
        assertEquals(2, this.game.scoreB);
        assertEquals(3, this.game.scoreC);
        assertTrue(this.game.finished);
    }

    @Test
    public void aSaveWithoutItsFinishedFlagIsNotOffered() throws Exception {
        // The same ints with no trailing byte: the save is not offered.
        Phone.store("save", Phone.data(new int[] {5, 100, 2, 3}, new byte[0]));
        this.app.menu.show(Menu.FIRST);
        assertFalse(Arrays.asList(this.app.menu.labels).contains("Continue"));
    }

    @Test
    public void aCompletedLevelIsReplayedAndItsEndReturnsToTheList() throws Exception {
        Phone.store("achi", Phone.data(new int[] {4, 0, 0}, new byte[] {0}));
        this.app.menu.show(Menu.FIRST);
        keys(new int[] {Phone.DOWN, Phone.FIRE});
        assertEquals(Menu.COMPLETED, this.app.menu.screen);
        // Progress 4: the levels at positions 1 to 3, indices 0 to 2.
        assertEquals(3, this.app.menu.labels.length);
        // Two DOWNs from 0 select index 2, which starts as saveIndex 2 with game type 1.
        keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE});
        assertPlaying(2, 1);

        // Places the blob over tile 13, then runs up to 40 frames, tapping FIRE whenever stateCode
        // is 5, until appState leaves 0.
        Phone.putUnderBlob(this.game, 13);
        for (int i = 0; i < 40 && this.app.appState == 0; i++) {
            Phone.frame(this.app);
            if (this.game.stateCode == 5) {
                Phone.tap(this.app, new int[] {Phone.FIRE});
            }
        }
        assertEquals(1, this.app.appState);
        assertEquals(Menu.COMPLETED, this.app.menu.screen);
        // The list comes back with the replayed level still selected.
        assertEquals(2, this.app.menu.selection);
        assertNull("a replay saves no game", Phone.record("save"));
        // Progress stays 4 after the replay.
        assertEquals(4, Phone.record("achi").readInt());
    }

    @Test
    public void aStoredLevelStartsByItsNameAndBytes() throws Exception {
        Phone.store(Menu.STORED_PREFIX + "Cave", Phone.resource("/levels/solo1.lvl"));
        // With only the stored level recorded, one DOWN lands on the stored-levels entry, the
        // place the achi record's entry takes in the replay test.
        keys(new int[] {Phone.DOWN, Phone.FIRE});
        assertEquals(Menu.STORED, this.app.menu.screen);
        // Listed by the name after STORED_PREFIX.
        assertEquals("Cave", this.app.menu.labels[0]);
        keys(new int[] {Phone.FIRE});
        assertPlaying(-1, 1);
        assertEquals("Cave", this.game.saveName);
        // The stored level's name is added as the last entry of levelNames.
        assertEquals("Cave", Main.levelNames[Main.levelNames.length - 1]);
        assertEquals(40, this.game.mapWidth);
    }

    @Test
    public void aStoredLevelThatFailsToLoadLeavesTheMenuUp() throws Exception {
        byte[] level = Phone.resource("/levels/solo1.lvl");
        // Only the first 200 bytes of a valid level, so loading fails.
        Phone.store(Menu.STORED_PREFIX + "Broken", Arrays.copyOf(level, 200));
        keys(new int[] {Phone.DOWN, Phone.FIRE});
        keys(new int[] {Phone.FIRE});
        assertEquals(1, this.app.appState);
        assertEquals(Menu.STORED, this.app.menu.screen);
        // No groups exist, so the failed load left no game state behind.
        assertNull(this.game.groups);
    }

    @Test
    public void keysWrapTheSelectionAndGoBack() throws Exception {
        int count = this.app.menu.labels.length;
        // UP from the first entry wraps to the last, and DOWN from the last wraps back to 0.
        keys(new int[] {Phone.UP});
        assertEquals(count - 1, this.app.menu.selection);
        keys(new int[] {Phone.DOWN});
        assertEquals(0, this.app.menu.selection);
        // Stored levels, none stored: fire does nothing, left goes back.
        keys(new int[] {Phone.DOWN, Phone.FIRE});
        assertEquals(Menu.STORED, this.app.menu.screen);
        keys(new int[] {Phone.FIRE});
        assertEquals(Menu.STORED, this.app.menu.screen);
        assertEquals(1, this.app.appState);
        keys(new int[] {Phone.LEFT});
        assertEquals(Menu.FIRST, this.app.menu.screen);
    }
}
