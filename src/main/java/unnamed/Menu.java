package unnamed;

import com.hardwire.blob.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DataElement;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.rms.RecordStore;

/**
 * The menu: screens of a title, an optional text and a list of entries, drawn by the Renderer
 * and driven by the keys (up and down move, fire, right or the left soft key choose, left or the
 * right soft key go back).
 * <p>
 * A screen is built in refresh() (a switch on the screen id giving the title, text, labels and
 * each entry's action code) and an entry acts in choose() (a switch on the action code). The
 * screens: FIRST, TWO_PHONES, 4 completed levels, 61 stored levels, 26 and 31 the campaign's
 * end; 9, 10, 17, 20 and 47 belong to two-phone play; CONTROLLER shows the external controller's
 * dialog.
 */
public final class Menu
{
    /** The first screen. */
    public static final byte FIRST = 0;
    /** Hosting and joining a two-phone game. */
    public static final byte TWO_PHONES = 1;
    /** The completed single-player levels, from the "achi" progress (played as gameType 1). */
    public static final byte COMPLETED = 4;
    /**
     * The Bluetooth link's progress: the hosting phone waits for a phone to join; the joining phone
     * looks for hosts, lists them, connects and waits for the host's start message.
     */
    public static final byte WAITING = 9;
    /** The link to the other phone was lost. */
    public static final byte LINK_LOST = 10;
    /** The hosting phone picks what both play; after a versus or race match it tells who won. */
    public static final byte HOST_SETUP = 17;
    /** The two-player campaign's levels (hosting phone). */
    public static final byte MULTI_LEVELS = 20;
    /** The campaign's end when it had been finished before (see isUnlocked). */
    public static final byte FINISHED_AGAIN = 26;
    /** The campaign's end the first time: the saved game is gone. */
    public static final byte FINISHED = 31;
    /** The single-player levels played by two (hosting phone). */
    public static final byte SHARED_LEVELS = 47;
    /** The stored levels: record stores named STORED_PREFIX + the level's name. */
    public static final byte STORED = 61;
    /** The external controller's dialog (Main.controllerDialog). */
    public static final byte CONTROLLER = 62;

    /**
     * A stored level is a record store of this prefix and the level's name; its only record holds
     * the level's bytes, handed to Main.openLevel as its data.
     */
    public static final String STORED_PREFIX = "level:";

    /**
     * First byte of the start message the hosting phone sends the joining phone, followed by the
     * level index (int), the gameType (byte) and the scores GameSession.cooldowns[0] and [1] (int
     * each). GameSession's own messages start with 0 to 5.
     */
    private static final byte START = 6;

    /** Action codes of the entries. */
    private static final byte NEW_GAME = 1;
    private static final byte CONTINUE = 2;
    private static final byte SHOW = 3;
    private static final byte PLAY_COMPLETED = 4;
    private static final byte PLAY_STORED = 5;
    private static final byte OPEN_CONTROLLER = 6;
    /** A line of the controller dialog, the value its index. */
    private static final byte CONTROLLER_LINE = 7;
    /** Two phones: open the game's service and wait for a phone to join. */
    private static final byte HOST = 8;
    /** Two phones: look for hosting phones. */
    private static final byte JOIN = 9;
    /** Two phones: connect to a host found, the value its index in the link's services. */
    private static final byte CONNECT = 10;
    /** The hosting phone starts a level for both, the value its index: gameType 1, 3, 4 or 5. */
    private static final byte PLAY_MULTI = 11;
    private static final byte PLAY_SHARED = 12;
    private static final byte VERSUS = 13;
    private static final byte RACE = 14;

    /** The entry selected on the screen shown. */
    public int selection;
    /** The screen shown. */
    byte screen;
    String title;
    /** Text above the entries, or null. */
    String text;
    /**
     * These are parallel arrays: entry i is labels[i], actions[i] and values[i]. add keeps their
     * lengths equal, and clear empties them together.
     */
    String[] labels = new String[0];
    /** Pixels from the list's top to the selected entry. */
    int scrollOffset;

    private final Main app;
    /** The action code of each entry. */
    private byte[] actions = new byte[0];
    /** The screen a SHOW entry shows, or the level index or stored level name of each entry. */
    private int[] values = new int[0];
    /**
     * The names of the stored levels on STORED. A PLAY_STORED entry's value is its index here, so
     * it holds only until the next refresh.
     */
    private String[] names = new String[0];
    /** The screen changed since update last said so. */
    private boolean changed;
    /** The controller dialog's Context.changes when the CONTROLLER screen was built. */
    private int controllerChanges;
    /**
     * A screen the Bluetooth thread asks for (Main's BluetoothCallback methods); update shows it
     * while TWO_PHONES or WAITING, where the link's work was started, is up. -1: none.
     */
    public byte linkScreen = -1;

    public Menu(Main app)
    {
        this.app = app;
    }

    /**
     * Shows screen id with its first entry selected.
     */
    public void show(byte id)
    {
        this.screen = id;
        this.scrollOffset = 0;
        // The flag is set before the screen is built, so isUnlocked sees it from now on.
        if (id == FINISHED)
        {
            this.setFinished();
        }
        this.refresh(true);
    }

    /**
     * Builds the screen shown again from the records (and for two-phone play the link's state).
     *
     * @param first select the first entry; else the selection stays where it is, if it still
     *        exists
     */
    public void refresh(boolean first)
    {
        if (this.screen == WAITING && this.app.appState == 0 && this.app.game.mode == 4)
        {
            // Command 2 (GameSession.readCommand) in a level started from WAITING: the host has
            // left the level. This phone waits on WAITING for the host's next start message.
            this.app.game.reset();
            this.app.appState = 1;
        }
        this.text = null;
        this.clear();
        // Progress is read for every screen. It is all zeros when "achi" is missing, which hides
        // the entries that need progress.
        int[] progress = this.readProgress();
        switch (this.screen)
        {
            case FIRST:
                this.title = "Blob";
                this.add("New game", NEW_GAME, 0);
                if (this.readSave("save") != null)
                {
                    this.add("Continue", CONTINUE, 0);
                }
                // progress is one more than the last completed position, so a value above 1 means
                // at least one level is completed.
                if (progress[0] > 1)
                {
                    this.add("Completed levels", SHOW, COMPLETED);
                }
                this.add("Stored levels", SHOW, STORED);
                this.add("Two phones", SHOW, TWO_PHONES);
                this.add("Controller", OPEN_CONTROLLER, 0);
                break;

            case TWO_PHONES:
                this.title = "Two phones";
                this.add("Host", HOST, 0);
                this.add("Join", JOIN, 0);
                break;

            case COMPLETED:
                this.title = "Completed levels";
                this.addLevels(0, false, progress[0], PLAY_COMPLETED);
                break;

            case STORED:
                this.title = "Stored levels";
                String[] stores = RecordStore.listRecordStores();
                // listRecordStores gives null when the program has no record stores at all.
                for (int i = 0; stores != null && i < stores.length; i++)
                {
                    if (stores[i].startsWith(STORED_PREFIX))
                    {
                        // The entry's value indexes names, which grows in step with the entries
                        // added here.
                        this.names = append(this.names, stores[i].substring(STORED_PREFIX.length()));
                        this.add(this.names[this.names.length - 1], PLAY_STORED, this.names.length - 1);
                    }
                }
                break;

            case WAITING:
            {
                this.title = "Two phones";
                BluetoothLink link = this.app.connection;
                // command 0 is hosting, 1 is searching, and 2 is connecting to a host found (see
                // choose).
                if (link.command == 0)
                {
                    this.text = "Waiting for a phone to join...";
                }
                else if (link.command == 2)
                {
                    this.text = link.closed ? "Connecting..." : "Waiting for the other phone...";
                }
                else if (link.services == null)
                {
                    this.text = "Looking for phones...";
                }
                else
                {
                    for (int i = 0; i < link.services.size(); i++)
                    {
                        this.add(hostName((ServiceRecord) link.services.elementAt(i)), CONNECT, i);
                    }
                    // This is checked before "Search again" is added, so only host entries count.
                    if (this.labels.length == 0)
                    {
                        this.text = "No phone found.";
                    }
                    this.add("Search again", JOIN, 0);
                }
                break;
            }

            case LINK_LOST:
                this.title = "Two phones";
                this.text = "The link to the other phone was lost.";
                this.add("OK", SHOW, FIRST);
                break;

            case HOST_SETUP:
            {
                GameSession game = this.app.game;
                this.title = "Two phones";
                // A versus or race match is over once either score in cooldowns reaches 5.
                if ((game.gameType == 4 || game.gameType == 5) && (game.cooldowns[0] >= 5 || game.cooldowns[1] >= 5))
                {
                    this.text = game.cooldowns[game.localIndex] >= 5 ? "You won!" : "The other blob won.";
                }
                this.add("New campaign", NEW_GAME, 1);
                if (this.readSave("msave") != null)
                {
                    this.add("Continue campaign", CONTINUE, 1);
                }
                if (progress[1] > 1)
                {
                    this.add("Two-player levels", SHOW, MULTI_LEVELS);
                }
                // Above 2 means at least the first two single-player positions are completed.
                if (progress[0] > 2)
                {
                    this.add("Single-player levels", SHOW, SHARED_LEVELS);
                }
                for (int i = 0; i < SaveSlots.versusLevels.length; i++)
                {
                    this.add("Versus: " + Main.levelNames[SaveSlots.levelOf(SaveSlots.versusLevels[i])], VERSUS, SaveSlots.versusLevels[i]);
                }
                for (int i = 0; i < SaveSlots.raceLevels.length; i++)
                {
                    this.add("Race: " + Main.levelNames[SaveSlots.levelOf(SaveSlots.raceLevels[i])], RACE, SaveSlots.raceLevels[i]);
                }
                break;
            }

            case MULTI_LEVELS:
                this.title = "Two-player levels";
                this.addLevels(0, true, progress[1], PLAY_MULTI);
                break;

            case SHARED_LEVELS:
                this.title = "Levels for two";
                // Not the tutorial (0): GameSession follows it with the campaign on one phone.
                this.addLevels(1, false, progress[0], PLAY_SHARED);
                break;

            case FINISHED_AGAIN:
                this.title = "The end";
                this.text = "You finished the campaign once more. Well done!";
                this.add("OK", SHOW, FIRST);
                break;

            case FINISHED:
                this.title = "The end";
                this.text = "You finished the campaign! Every level stays open under Completed levels.";
                this.add("OK", SHOW, FIRST);
                break;

            case CONTROLLER:
            {
                // The dialog's element shown gives the text and the entries (the connecting step
                // has no lines of its own: OK closes the dialog).
                Context dialog = this.app.controllerDialog;
                this.controllerChanges = dialog.changes;
                Element shown = dialog.shown;
                this.title = "Controller";
                this.text = shown.title;
                // Only a Branch (type 1) has lines to choose from; any other element shows a
                // single OK.
                String[] lines = shown.type == 1 ? ((Branch) shown).labels : new String[] {"OK"};
                for (int i = 0; i < lines.length; i++)
                {
                    this.add(lines[i], CONTROLLER_LINE, i);
                }
                break;
            }

            default:
                this.title = "";
                break;
        }
        // The selection is kept across rebuilds unless the list has become shorter than it.
        if (first || this.selection >= this.labels.length)
        {
            this.selection = 0;
        }
        this.changed = true;
    }

    private void clear()
    {
        this.labels = new String[0];
        this.actions = new byte[0];
        this.values = new int[0];
        this.names = new String[0];
    }

    /**
     * Adds an entry: its label, its action code and the value the action takes.
     */
    private void add(String label, byte action, int value)
    {
        int n = this.labels.length;
        String[] labels = new String[n + 1];
        byte[] actions = new byte[n + 1];
        int[] values = new int[n + 1];
        System.arraycopy(this.labels, 0, labels, 0, n);
        System.arraycopy(this.actions, 0, actions, 0, n);
        System.arraycopy(this.values, 0, values, 0, n);
        labels[n] = label;
        actions[n] = action;
        values[n] = value;
        this.labels = labels;
        this.actions = actions;
        this.values = values;
    }

    /**
     * Adds the levels from index first on that are completed: their 1-based position in their
     * campaign (the two-player one when multi) is below progress, one more than the last completed
     * level's position.
     */
    private void addLevels(int first, boolean multi, int progress, byte action)
    {
        for (int i = first; i < SaveSlots.levelFiles.length; i++)
        {
            int position = multi ? SaveSlots.multiIndex(i) : SaveSlots.singleIndex(i);
            if (position > 0 && position < progress)
            {
                this.add(Main.levelNames[SaveSlots.levelOf(i)], action, i);
            }
        }
    }

    private static String[] append(String[] array, String s)
    {
        String[] longer = new String[array.length + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        longer[array.length] = s;
        return longer;
    }

    /**
     * Reads the keys pressed since the last call and acts on them.
     *
     * @return whether the screen must be painted again
     */
    public boolean update()
    {
        // The controller dialog also changes by itself, as its search and connecting go on.
        if (this.screen == CONTROLLER && this.app.controllerDialog.changes != this.controllerChanges)
        {
            this.refresh(false);
        }
        // linkScreen is set from the Bluetooth thread. It is copied and cleared, so each request
        // is acted on once.
        byte linkScreen = this.linkScreen;
        if (linkScreen != -1)
        {
            this.linkScreen = -1;
            // A phone that joins after the host went back finds the link closed.
            if (this.screen == WAITING || this.screen == TWO_PHONES && linkScreen != HOST_SETUP)
            {
                this.show(linkScreen);
            }
            else if (linkScreen == HOST_SETUP)
            {
                this.app.connection.close();
            }
        }
        if (this.screen == WAITING)
        {
            // This is polled on every update, because the host's start message can arrive at any
            // time while waiting.
            this.readStart();
        }
        // The flag is taken before the keys are read. A choice may call refresh, which sets
        // changed again, so both are returned.
        boolean changed = this.changed;
        this.changed = false;
        int key;
        // The loop stops once a choice leaves the menu (appState no longer 1), so no further keys
        // are read here.
        while (this.app.appState == 1 && (key = this.app.renderer.nextKey()) != 0)
        {
            int count = this.labels.length;
            switch (key)
            {
                case Renderer.UP:
                    if (count > 0)
                    {
                        // The selection wraps: up from the first entry selects the last. The
                        // Renderer keeps scrollOffset inside the list's area, also after a wrap.
                        this.selection = (this.selection + count - 1) % count;
                        this.scrollOffset -= Renderer.scale(1);
                    }
                    break;

                case Renderer.DOWN:
                    if (count > 0)
                    {
                        this.selection = (this.selection + 1) % count;
                        this.scrollOffset += Renderer.scale(1);
                    }
                    break;

                case Renderer.FIRE:
                case Renderer.RIGHT:
                case Renderer.SOFT_LEFT:
                    if (count > 0)
                    {
                        this.choose(this.actions[this.selection], this.values[this.selection]);
                    }
                    break;

                case Renderer.LEFT:
                case Renderer.SOFT_RIGHT:
                    this.back();
                    break;

                default:
                    break;
            }
            // Any key, even one with no action, makes the screen repaint.
            changed = true;
        }
        return changed || this.changed;
    }

    /**
     * Does what an entry with action code action and value does.
     */
    private void choose(byte action, int value)
    {
        GameSession game = this.app.game;
        switch (action)
        {
            case NEW_GAME:
                // A new campaign starts with zero scores and not finished; CONTINUE restores these
                // from the save instead.
                game.scoreA = 0;
                game.scoreB = 0;
                game.scoreC = 0;
                game.finished = false;
                // 36: the two-player campaign's first level
                this.startCampaign(value, value == 0 ? 0 : 36);
                break;

            case CONTINUE:
            {
                // value is the campaign: 0 for single-player, 1 for two-player.
                int[] save = this.readSave(value == 0 ? "save" : "msave");
                if (save != null)
                {
                    game.scoreA = save[1];
                    game.scoreB = save[2];
                    game.scoreC = save[3];
                    game.finished = save[4] != 0;
                    this.startCampaign(value, save[0]);
                }
                break;
            }

            case SHOW:
                this.show((byte) value);
                break;

            case PLAY_COMPLETED:
                this.start(value, (byte) 1, (byte) 1);
                break;

            case HOST:
            {
                BluetoothLink link = this.link();
                // The command is set before the link's thread starts.
                link.command = 0;
                new Thread(link).start();
                this.show(WAITING);
                break;
            }

            case JOIN:
            {
                BluetoothLink link = this.link();
                // services is cleared so WAITING shows "Looking for phones..." until the new
                // search has listed its hosts.
                link.services = null;
                link.command = 1;
                new Thread(link).start();
                this.show(WAITING);
                break;
            }

            case CONNECT:
            {
                BluetoothLink link = this.app.connection;
                // value indexes link.services, as they were listed on WAITING.
                link.serviceIndex = value;
                link.command = 2;
                new Thread(link).start();
                this.show(WAITING);
                break;
            }

            case PLAY_MULTI:
                this.start(value, (byte) 2, (byte) 1);
                break;

            case PLAY_SHARED:
                this.start(value, (byte) 2, (byte) 3);
                break;

            case VERSUS:
                this.start(value, (byte) 2, (byte) 4);
                break;

            case RACE:
                this.start(value, (byte) 2, (byte) 5);
                break;

            case OPEN_CONTROLLER:
                this.app.openController();
                this.show(CONTROLLER);
                break;

            case CONTROLLER_LINE:
                // A null result means the dialog has closed, so the menu goes back to the first
                // screen.
                if (this.app.controllerDialog.choose(value) == null)
                {
                    this.show(FIRST);
                }
                else
                {
                    this.refresh(true);
                }
                break;

            case PLAY_STORED:
            {
                String name = this.names[value];
                try
                {
                    RecordStore store = RecordStore.openRecordStore(STORED_PREFIX + name, false);
                    // Record ids start at 1, so this is the store's first record: the level's
                    // bytes.
                    game.saveKey = store.getRecord(1);
                    store.closeRecordStore();
                }
                catch (Exception e)
                {
                    this.refresh(false);
                    return;
                }
                game.saveName = name;
                // Index -1 means the level is the bytes in saveKey, not one of the level files.
                this.start(-1, (byte) 1, (byte) 1);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Starts level index of a campaign: campaign 0 the single-player one (gameType 0) on this
     * phone alone, 1 the two-player one (gameType 2) as the hosting phone.
     */
    private void startCampaign(int campaign, int index)
    {
        if (campaign == 0)
        {
            this.start(index, (byte) 1, (byte) 0);
        }
        else
        {
            this.start(index, (byte) 2, (byte) 2);
        }
    }

    /**
     * Starts level index as gameType in mode: 1 on this phone alone, 2 as the hosting phone (a new
     * game for both: the scores start at 0 and the joining phone is sent the start message
     * first), 4 as the joining phone. Back on this screen when the level cannot be loaded.
     */
    private void start(int index, byte mode, byte gameType)
    {
        GameSession game = this.app.game;
        if (mode == 2)
        {
            // A new game for both sends zero scores in the start message. sendLevelEnd sends the
            // scores as they stand, so the rounds of a match keep counting.
            game.cooldowns[0] = 0;
            game.cooldowns[1] = 0;
            // On failure LINK_LOST is already shown, and the level does not start on this phone
            // alone.
            if (!this.sendStart(index, gameType))
            {
                return;
            }
        }
        game.saveIndex = index;
        if (!game.startLevel(mode, gameType))
        {
            game.reset();
            this.app.appState = 1;
            this.refresh(false);
        }
    }

    /**
     * Goes up a level: to the first screen, from the level lists of two-phone play to HOST_SETUP,
     * from WAITING and HOST_SETUP to TWO_PHONES (leaving the other phone: the link is closed),
     * and from the first screen out of the program.
     */
    private void back()
    {
        switch (this.screen)
        {
            case FIRST:
                // A MIDlet's notifyDestroyed does not call destroyApp, so the cleanup runs first.
                this.app.destroyApp(true);
                this.app.notifyDestroyed();
                break;

            case WAITING:
            case HOST_SETUP:
                // Closing the link is what tells the other phone it was left.
                this.app.connection.close();
                this.show(TWO_PHONES);
                break;

            case MULTI_LEVELS:
            case SHARED_LEVELS:
                this.show(HOST_SETUP);
                break;

            case CONTROLLER:
                // The last line always closes the dialog: Back, or OK on the connecting step.
                this.choose(CONTROLLER_LINE, this.labels.length - 1);
                break;

            default:
                this.show(FIRST);
                break;
        }
    }

    /**
     * Sets the list's scroll: pixels from the top of the list's area to the selected entry (the
     * Renderer keeps it inside the area).
     */
    public void setScrollOffset(int offset)
    {
        this.scrollOffset = offset;
    }

    /**
     * Whether the campaign just finished (the single-player one, or the two-player one for
     * gameType 2) had been finished before: the flags byte after the three ints of "achi", bit 0
     * single-player, bit 1 two-player. The first time, GameSession deletes the saved game and
     * shows FINISHED, which sets the bit; later it shows FINISHED_AGAIN and keeps the save.
     */
    public boolean isUnlocked()
    {
        // readByte sign-extends the flags, but only bits 0 and 1 are tested.
        return (this.readProgress()[3] & this.campaignBit()) != 0;
    }

    private int campaignBit()
    {
        return this.app.game.gameType == 2 ? 2 : 1;
    }

    /** Sets the campaign's bit in the flags of "achi" (see isUnlocked), keeping the rest. */
    private void setFinished()
    {
        try
        {
            this.app.openRecord("achi");
            int single = this.app.recordIn.readInt();
            int multi = this.app.recordIn.readInt();
            int achievements = this.app.recordIn.readInt();
            // Whatever follows the flags is written back byte for byte.
            int flags = this.app.recordIn.readByte();
            byte[] rest = new byte[this.app.recordIn.available()];
            this.app.recordIn.readFully(rest);
            // The record is closed for reading before it is written again.
            this.app.closeRecord(false);
            this.app.createRecord("achi");
            this.app.recordOut.writeInt(single);
            this.app.recordOut.writeInt(multi);
            this.app.recordOut.writeInt(achievements);
            this.app.recordOut.writeByte(flags | this.campaignBit());
            this.app.recordOut.write(rest);
            this.app.closeRecord(true);
        }
        catch (Exception e)
        {
            // A read failure comes before createRecord, so nothing is written. The bit stays
            // unset, and the next finish counts as the first again.
            this.app.closeRecord(false);
        }
    }

    /**
     * @return "achi": single-player progress, two-player progress, achievements and the flags
     *         byte (zeros when unreadable)
     */
    private int[] readProgress()
    {
        int[] progress = new int[4];
        try
        {
            this.app.openRecord("achi");
            progress[0] = this.app.recordIn.readInt();
            progress[1] = this.app.recordIn.readInt();
            progress[2] = this.app.recordIn.readInt();
            progress[3] = this.app.recordIn.readByte();
        }
        catch (Exception e)
        {
        }
        // The record is closed whether or not the reads succeeded.
        this.app.closeRecord(false);
        return progress;
    }

    /**
     * @return the saved game of record name ("save" the single-player campaign, "msave" the
     *         two-player one) as GameSession writes it: level index, scoreA, scoreB, scoreC and
     *         finished (1 or 0), or null when there is no saved game
     */
    private int[] readSave(String name)
    {
        int[] save = new int[5];
        try
        {
            this.app.openRecord(name);
            save[0] = this.app.recordIn.readInt();
            save[1] = this.app.recordIn.readInt();
            save[2] = this.app.recordIn.readInt();
            save[3] = this.app.recordIn.readInt();
            save[4] = this.app.recordIn.readBoolean() ? 1 : 0;
        }
        catch (Exception e)
        {
            // Any failure, whether a missing record or a short one, counts as no saved game.
            save = null;
        }
        this.app.closeRecord(false);
        return save;
    }

    /**
     * The link a HOST or JOIN entry works with: the one of the last two-phone game, or a new one
     * (closed until a channel opens), with this device's name read. A new two-phone game is not
     * cancelled.
     */
    private BluetoothLink link()
    {
        this.app.game.cancelled = false;
        if (this.app.connection == null)
        {
            this.app.connection = new BluetoothLink(this.app);
            // A new link starts closed, and WAITING shows "Connecting..." until the channel opens.
            this.app.connection.closed = true;
        }
        // bluetoothIdle is false only while the device name is being read.
        Main.bluetoothIdle = false;
        this.app.connection.readDeviceName();
        Main.bluetoothIdle = true;
        return this.app.connection;
    }

    /**
     * The name a host found is listed by: its service's name (BluetoothLink registers its
     * device's name), else its device's name, else its address.
     */
    private static String hostName(ServiceRecord record)
    {
        // In the Bluetooth SDP standard, attribute 0x0100 (256) is the service name in the primary
        // language.
        DataElement name = record.getAttributeValue(256);
        if (name != null && name.getDataType() == DataElement.STRING)
        {
            return (String) name.getValue();
        }
        RemoteDevice device = record.getHostDevice();
        String deviceName;
        Main.bluetoothIdle = false;
        try
        {
            // With false, a name already known may be used without asking the device again.
            deviceName = device.getFriendlyName(false);
        }
        catch (IOException e)
        {
            // The address is the fallback when no name can be got.
            deviceName = device.getBluetoothAddress();
        }
        Main.bluetoothIdle = true;
        return deviceName;
    }

    /**
     * Sends the joining phone the start message of level index as gameType, with the scores
     * GameSession.cooldowns holds. False, on screen 10, when the link is lost.
     */
    private boolean sendStart(int index, byte gameType)
    {
        GameSession game = this.app.game;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeByte(START);
            out.writeInt(index);
            out.writeByte(gameType);
            out.writeInt(game.cooldowns[0]);
            out.writeInt(game.cooldowns[1]);
        }
        catch (IOException e)
        {
        }
        // A failed send means the other phone cannot be reached.
        if (this.app.connection.send(bytes.toByteArray()))
        {
            return true;
        }
        this.linkLost();
        return false;
    }

    /**
     * On the hosting phone, once its state 8 has run: command 2 takes the joining phone from the
     * level to WAITING, and when the host goes on at once (nextState 2: the two-player campaign's
     * next level, the next versus or race round) the start message of that level follows.
     */
    public void sendLevelEnd()
    {
        GameSession game = this.app.game;
        // The single byte 2 is command 2, which makes the joining phone leave the level.
        if (!this.app.connection.send(new byte[] {2}))
        {
            this.linkLost();
        }
        else if (game.nextState == 2)
        {
            // If this send fails, sendStart itself shows LINK_LOST.
            this.sendStart(game.saveIndex, game.gameType);
        }
    }

    /**
     * On WAITING, once this phone has joined: reads what the host sent. The start message starts
     * its level here (mode 4); anything else is left from a level the host has ended.
     */
    private void readStart()
    {
        BluetoothLink link = this.app.connection;
        // This runs only on a joined phone: command 2, link open and a message ready.
        if (link.command != 2 || link.closed || !link.isReady())
        {
            return;
        }
        // A null result means the link is gone.
        ByteArrayInputStream received = link.receive();
        if (received == null)
        {
            this.linkLost();
            return;
        }
        DataInputStream in = new DataInputStream(received);
        try
        {
            // Any other first byte is dropped as left over from the level the host ended. A
            // message too short to read is ignored too.
            if (in.readByte() == START)
            {
                int index = in.readInt();
                byte gameType = in.readByte();
                this.app.game.cooldowns[0] = in.readInt();
                this.app.game.cooldowns[1] = in.readInt();
                // Mode 4 makes this the joining phone, with the scores taken from the host.
                this.start(index, (byte) 4, gameType);
            }
        }
        catch (IOException e)
        {
        }
    }

    /** The other phone cannot be reached: the link is closed and screen 10 shown. */
    private void linkLost()
    {
        this.app.connection.close();
        // appState 1 brings this phone back to the menu, also from inside a level.
        this.app.appState = 1;
        this.show(LINK_LOST);
    }
}
