package com.hardwire.blob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Actuator;
import unnamed.AxisEvent;
import unnamed.BluetoothCallback;
import unnamed.BluetoothLink;
import unnamed.ChangeListener;
import unnamed.Context;
import unnamed.DirectionDetector;
import unnamed.Edge;
import unnamed.Entity;
import unnamed.GameSession;
import unnamed.Host;
import unnamed.IndexedRef;
import unnamed.InputListener;
import unnamed.Marker;
import unnamed.Menu;
import unnamed.Point;
import unnamed.Renderer;
import unnamed.SaveSlots;
import unnamed.Tank;
import unnamed.Unit;
import unnamed.Zone;

/**
 * The MIDlet: creates the screen, the level slots, the game and the menu, and runs the one loop
 * thread that drives the menu (appState 1) or the game (appState 0) at a steady frame rate.
 */
public final class Main extends MIDlet implements Runnable, ChangeListener, InputListener, BluetoothCallback
{
    /** False while BluetoothLink is inside a call to the Bluetooth stack. */
    public static boolean bluetoothIdle = true;
    /** Set by GameSession once the local blob has stayed in its exit area; the loop ends the level. */
    public static boolean endReached;
    /** Milliseconds between two frames. */
    public static int redrawInterval = 50;
    /** Milliseconds of a full vibration; a hit vibrates half as long. */
    public static int vibrationLength = 200;

    /** Frames the results screen (state 5) stays up when no key is pressed. */
    private static final int RESULT_FRAMES = 100;

    /** MIDP tone per sound id: note, duration in milliseconds. */
    private static final int[][] tones = { {72, 40}, {84, 60}, {88, 90}, {64, 60}, {40, 220}, {67, 60},
            {45, 90}, {55, 50}, {50, 140}, {76, 40}, {60, 60}, {64, 80} };

    public Renderer renderer;
    public SaveSlots saveSlots;
    public GameSession game;
    public Menu menu;
    public BluetoothLink connection;
    /** 0: the game is shown and driven, 1: the menu. */
    public int appState = 1;
    public DataInputStream recordIn;
    public DataOutputStream recordOut;

    private ByteArrayOutputStream recordBuffer;
    private String recordName;
    /** The thread allowed to run the loop; null once paused or destroyed. */
    private Thread loop;
    /** Held by the loop thread while it runs, so a new loop starts only after the old one ended. */
    private final Object loopLock = new Object();
    private int resultTicks;
    /** When the loop's current frame began. */
    private long frameStart;
    /**
     * Milliseconds a frame may wait for the other phone: BlueCove's emulated L2CAP never tells
     * ready() that the other side has gone, so a longer wait closes the link (GameSession then
     * shows screen 10).
     */
    private static final int LINK_TIMEOUT = 10000;

    public void startApp()
    {
        if (this.renderer == null)
        {
            this.renderer = new Renderer(this);
            this.saveSlots = new SaveSlots();
            this.game = new GameSession(this);
            this.menu = new Menu(this);
            this.ensureProgress();
            this.menu.show(Menu.FIRST);
        }
        Display.getDisplay(this).setCurrent(this.renderer.screen);
        this.loop = new Thread(this);
        this.loop.start();
    }

    public void pauseApp()
    {
        if (this.appState == 0)
        {
            this.renderer.paused = true;
        }
        this.loop = null;
    }

    public void destroyApp(boolean unconditional)
    {
        this.loop = null;
        if (this.connection != null)
        {
            this.connection.close();
        }
    }

    /**
     * GameSession copies the bytes after the three ints of "achi" when it saves progress: the
     * record must hold at least one more byte, the campaign flags of Menu.isUnlocked.
     */
    private void ensureProgress()
    {
        try
        {
            // A record is usable when it holds the three ints and the flags byte, 13 bytes in all.
            // Any shorter record, or no store, makes a read throw.
            this.openRecord("achi");
            this.recordIn.readInt();
            this.recordIn.readInt();
            this.recordIn.readInt();
            this.recordIn.readByte();
            this.closeRecord(false);
            return;
        }
        catch (Exception e)
        {
            // The read streams are dropped before createRecord, because both share the record
            // fields.
            this.closeRecord(false);
        }
        try
        {
            // A missing or short record is replaced by zeros, so whatever it held is lost.
            this.createRecord("achi");
            this.recordOut.writeInt(0);
            this.recordOut.writeInt(0);
            this.recordOut.writeInt(0);
            this.recordOut.writeByte(0);
        }
        catch (Exception e)
        {
        }
        this.closeRecord(true);
    }

    public void run()
    {
        // The lock makes a loop thread started by startApp after a pause wait until the previous
        // loop thread has finished its frame and left, so two loops never run the game at once.
        synchronized (this.loopLock)
        {
            this.frameStart = System.currentTimeMillis();
            // pauseApp and destroyApp set loop to null, and startApp replaces it, so an old thread
            // leaves at its next check.
            while (this.loop == Thread.currentThread())
            {
                if (this.appState == 1)
                {
                    if (this.menu.update())
                    {
                        this.renderer.repaint();
                    }
                }
                else
                {
                    boolean pressed = this.renderer.readKeys();
                    // Paused in single play (mode 1), the game stands still but is still drawn.
                    // With two phones it keeps running, because the other phone does not pause.
                    if (!this.renderer.paused || this.game.mode != 1)
                    {
                        // Two phones: nothing is read or sent while no level is loaded (after
                        // state 8's reset); the host tells the joining phone where it goes.
                        if (this.game.groups != null)
                        {
                            this.game.syncState();
                        }
                        this.game.runStateMachine();
                        // Only the host (mode 2) announces the level's end, on the frame its state
                        // machine reaches state 8.
                        if (this.game.mode == 2 && this.game.stateCode == 8)
                        {
                            this.menu.sendLevelEnd();
                        }
                        if (this.game.groups != null)
                        {
                            this.game.sendSnapshot();
                        }
                        this.followLevel(pressed);
                    }
                    this.renderer.repaint();
                }
                // The wait counts from the frame's start. A frame that took longer than
                // redrawInterval skips the sleep, and lost time is never made up.
                long wait = this.frameStart + redrawInterval - System.currentTimeMillis();
                if (wait > 0)
                {
                    try
                    {
                        Thread.sleep(wait);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                // processEvents measures LINK_TIMEOUT from this value, so a single frame may wait
                // up to 10000 ms for the other phone before the link is closed.
                this.frameStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * The steps runStateMachine does not take by itself: the level's end (0 to 4 to 5 to 8), the
     * results and the tile 70 message left by a key, and a level that failed to load.
     */
    private void followLevel(boolean pressed)
    {
        GameSession game = this.game;
        // This acts only when no change of state is pending, so it never overrides a state
        // runStateMachine has already set.
        if (game.nextState != game.stateCode)
        {
            return;
        }
        switch (game.stateCode)
        {
            case 0:
                if (endReached && (game.mode == 1 || game.mode == 2))
                {
                    endReached = false;
                    game.nextState = 4;
                }
                break;

            case 4:
                game.nextState = 5;
                this.resultTicks = 0;
                if (game.mode == 2)
                {
                    // Only the host sets this command on the way to the results.
                    game.pendingCommand = 3;
                }
                break;

            case 5:
                // The joining phone's results end with the host's (command 2, Menu.sendLevelEnd).
                if (game.mode != 4 && (pressed || ++this.resultTicks > RESULT_FRAMES))
                {
                    game.nextState = 8;
                    this.resultTicks = 0;
                }
                break;

            case 6:
                if (pressed)
                {
                    game.nextState = 0;
                }
                break;

            // States 2 and 7 leave the game for the menu's first screen.
            case 2:
            case 7:
                this.appState = 1;
                this.menu.show(Menu.FIRST);
                break;

            default:
                break;
        }
    }

    /** Opens the record store's only record for reading through recordIn. */
    public void openRecord(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
            // getRecord returns the bytes as an array, so the store can be closed before recordIn
            // is read.
            this.recordIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** Starts a new content for the record store: recordOut writes to a buffer until closeRecord(true). */
    public void createRecord(String name)
    {
        this.recordName = name;
        this.recordBuffer = new ByteArrayOutputStream();
        this.recordOut = new DataOutputStream(this.recordBuffer);
    }

    /** Closes the record streams; with save, recordOut's bytes replace the record store's content. */
    public void closeRecord(boolean save)
    {
        try
        {
            if (save && this.recordOut != null)
            {
                this.recordOut.flush();
                byte[] data = this.recordBuffer.toByteArray();
                try
                {
                    // The store is deleted and made again so the new content is its first record,
                    // id 1, the id openRecord reads.
                    RecordStore.deleteRecordStore(this.recordName);
                }
                catch (Exception e)
                {
                }
                RecordStore store = RecordStore.openRecordStore(this.recordName, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (this.recordIn != null)
            {
                this.recordIn.close();
            }
            if (this.recordOut != null)
            {
                this.recordOut.close();
            }
        }
        catch (Exception e)
        {
        }
        // These are cleared so a later closeRecord(true) without createRecord writes nothing.
        this.recordIn = null;
        this.recordOut = null;
        this.recordBuffer = null;
        this.recordName = null;
    }

    public void deleteRecord(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
    }

    public void vibrate(int ms)
    {
        Display.getDisplay(this).vibrate(ms);
    }

    /**
     * Plays the tone of sound id. There are no sound files: MIDP tones are single notes, so repeat
     * has no effect.
     */
    public void playSound(int id, boolean repeat)
    {
        try
        {
            // 80 is the volume on MIDP's 0 to 100 scale. An id outside tones throws, which is
            // caught, so no sound plays.
            Manager.playTone(tones[id][0], tones[id][1], 80);
        }
        catch (Exception e)
        {
        }
    }

    /** Lets the keys act while GameSession waits for the other phone. */
    public void processEvents()
    {
        if (this.appState == 0)
        {
            this.renderer.readKeys();
        }
        if (System.currentTimeMillis() - this.frameStart > LINK_TIMEOUT)
        {
            this.connection.close();
        }
        Thread.yield();
    }

    // Levels

    /**
     * The name of each level (SaveSlots.levelOf): placeholders naming the level index, and last the
     * stored level being played, which openLevel names.
     */
    public static String[] levelNames = new String[SaveSlots.levelFiles.length + 1];

    static
    {
        for (int i = 0; i < SaveSlots.levelFiles.length; i++)
        {
            levelNames[i] = "Level " + i;
        }
    }

    /** {x, y} cells of the level's collectibles: its tiles 43 and 70 of layer 1, column by column. */
    public int[][] pickupSpots;

    /** The level's collectibles found, bit k for pickupSpots[k]. */
    private int pickupsFound;

    /**
     * The shape of a square cell by its open sides (1 left, 2 right, 4 below), the shape whose
     * GameSession.tileLinkFlags name the same sides.
     */
    private static final byte[] squareShapes = { 0, 3, 1, 9, 2, 6, 5, 11 };

    /**
     * Opens a level: a stored level (saveIndex -1) from its bytes, data, which name then names in
     * levelNames; else the resource name (SaveSlots.levelFiles). Reads the level's first byte, its
     * theme (0 to 2), into the scene; loadLevel reads the rest.
     *
     * @return the level after its theme, or null when there is no such resource or theme
     */
    public DataInputStream openLevel(String name, byte[] data) throws IOException
    {
        InputStream bytes;
        if (data != null)
        {
            bytes = new ByteArrayInputStream(data);
            // Only the last entry is replaced. The entries from the static block keep their
            // placeholders.
            levelNames[levelNames.length - 1] = name;
        }
        else
        {
            bytes = this.getClass().getResourceAsStream(name);
            if (bytes == null)
            {
                return null;
            }
        }
        DataInputStream in = new DataInputStream(bytes);
        byte theme = in.readByte();
        // The theme is read signed, so bytes 128 to 255 arrive as negative and are refused like 3
        // to 127.
        if (theme < 0 || theme > 2)
        {
            in.close();
            return null;
        }
        this.game.scene.theme = theme;
        return in;
    }

    /**
     * Reads the level after its theme into the game and closes the stream. The format (bytes,
     * shorts big-endian; cells column by column, x outer and y inner):
     * <ul>
     * <li>width, height (unsigned bytes)</li>
     * <li>layers 0, 1 and 2 of tileGrid, a byte a cell (-1 empty)</li>
     * <li>the shapes (points): their count, then each: its point count and the points (x, y bytes,
     * pixels in the cell); no points is the whole cell</li>
     * <li>tileStates, a byte a cell: the cell's shape, -1 none</li>
     * <li>the players' starts: count, then x, y shorts (pixels, the blob's centre); the second
     * blob is made only when two phones play (mode 2 or 4)</li>
     * <li>the computer's blobs (team 1): count, then difficulty byte, x, y shorts</li>
     * <li>gates: count, then cellX, cellY, cellsWide, cellsHigh, travelX, travelY bytes</li>
     * <li>zones: count, then type, gate index, cellX, cellY bytes</li>
     * <li>entities: count, then kind, cellX, cellY, pin count bytes and each pin: particle,
     * reach (pixels) and gate index (-1 none: the pin holds the particle where it is; else it
     * follows that gate)</li>
     * <li>units: count, then type byte (-1 a spare unit, left inactive) and, for a type, x, y
     * shorts (pixels, as Unit.spawn takes them)</li>
     * <li>triggers: count, then x, y bytes and the text id short</li>
     * </ul>
     */
    public void loadLevel(DataInputStream in) throws IOException
    {
        GameSession game = this.game;
        int width = in.readUnsignedByte();
        int height = in.readUnsignedByte();
        game.mapWidth = width;
        game.mapHeight = height;
        game.tileGrid = new byte[3][][];
        for (int layer = 0; layer < 3; layer++)
        {
            game.tileGrid[layer] = readCells(in, width, height);
        }
        game.points = new Point[in.readUnsignedByte()][];
        for (int i = 0; i < game.points.length; i++)
        {
            int count = in.readUnsignedByte();
            if (count > 0)
            {
                game.points[i] = new Point[count];
                for (int k = 0; k < count; k++)
                {
                    // Pixels become fixed point at 1024 a pixel: x 16 gives 16384.
                    int x = in.readUnsignedByte() << 10;
                    game.points[i][k] = new Point(x, in.readUnsignedByte() << 10);
                }
            }
        }
        game.tileStates = readCells(in, width, height);
        game.rowAllowed = new boolean[width];
        game.columnAllowed = new boolean[height];
        game.triggerColumns = new boolean[width];
        game.triggerRows = new boolean[height];

        int starts = in.readUnsignedByte();
        // Single play (mode 1) has one player blob. Every other mode has two, even before the
        // second phone joins.
        int players = game.mode == 1 ? 1 : 2;
        if (starts < players)
        {
            // Too few starts fail the load. Starts beyond the players' count are read and left
            // unused.
            throw new IOException("a start for each player");
        }
        int[][] start = new int[starts][2];
        for (int i = 0; i < starts; i++)
        {
            start[i][0] = in.readShort();
            start[i][1] = in.readShort();
        }
        // The player blobs come first, then the computer's. Each blob's playerIndex is its place
        // in groups.
        game.groups = new Tank[players + in.readUnsignedByte()];
        for (int i = 0; i < game.groups.length; i++)
        {
            Tank blob;
            if (i < players)
            {
                blob = new Tank(game, (byte) 0, (byte) 0, start[i][0], start[i][1]);
            }
            else
            {
                byte difficulty = in.readByte();
                int x = in.readShort();
                blob = new Tank(game, (byte) 1, difficulty, x, in.readShort());
            }
            blob.playerIndex = i;
            game.groups[i] = blob;
        }

        game.gates = new Actuator[in.readUnsignedByte()];
        for (int i = 0; i < game.gates.length; i++)
        {
            int x = in.readUnsignedByte();
            int y = in.readUnsignedByte();
            int cellsWide = in.readUnsignedByte();
            int cellsHigh = in.readUnsignedByte();
            int travelX = in.readByte();
            game.gates[i] = new Actuator(game, x, y, cellsWide, cellsHigh, travelX, in.readByte());
        }

        game.zones = new Zone[in.readUnsignedByte()];
        for (int i = 0; i < game.zones.length; i++)
        {
            byte type = in.readByte();
            // The gate index is read unsigned, so a zone always names a gate. An index past the
            // gates throws ArrayIndexOutOfBoundsException, not IOException.
            Actuator gate = game.gates[in.readUnsignedByte()];
            int x = in.readUnsignedByte();
            int y = in.readUnsignedByte();
            game.zones[i] = new Zone(game, type, gate, x, y);
            // These are indexed by the zone's cell x and y, as the arrays were sized above.
            game.rowAllowed[x] = true;
            game.columnAllowed[y] = true;
        }

        game.multiTiles = new Entity[in.readUnsignedByte()];
        Vector pins = new Vector();
        for (int i = 0; i < game.multiTiles.length; i++)
        {
            byte kind = in.readByte();
            int x = in.readUnsignedByte();
            Entity entity = new Entity(game, kind, x, in.readUnsignedByte());
            // The pins are made after reset, so each pin copies its particle's position after the
            // reset.
            entity.reset();
            game.multiTiles[i] = entity;
            int count = in.readUnsignedByte();
            if (count > 0)
            {
                entity.body.markers = new Marker[count];
                for (int k = 0; k < count; k++)
                {
                    Edge edge = entity.body.particles[in.readUnsignedByte()];
                    int reach = in.readUnsignedByte() << 10;
                    // Read signed, so a byte of 255 is -1: a pin with no gate.
                    int gateIndex = in.readByte();
                    Marker pin = new Marker(edge, new Point(edge.position.x, edge.position.y), gateIndex < 0 ? null : game.gates[gateIndex].body, reach);
                    entity.body.markers[k] = pin;
                    pins.addElement(pin);
                }
            }
        }
        // markers gathers every entity's pins, in file order.
        game.markers = new Marker[pins.size()];
        pins.copyInto(game.markers);

        game.units = new Unit[in.readUnsignedByte()];
        for (int i = 0; i < game.units.length; i++)
        {
            Unit unit = new Unit(game);
            byte type = in.readByte();
            if (type >= 0)
            {
                int x = in.readShort();
                unit.spawn(type, new Point(x << 10, in.readShort() << 10), false);
            }
            game.units[i] = unit;
        }

        game.triggerCount = in.readUnsignedByte();
        game.triggers = new short[game.triggerCount][];
        for (int i = 0; i < game.triggerCount; i++)
        {
            // x and y must lie inside the map, or the flags below throw.
            short x = (short) in.readUnsignedByte();
            short y = (short) in.readUnsignedByte();
            game.triggers[i] = new short[] { x, y, in.readShort() };
            game.triggerColumns[x] = true;
            game.triggerRows[y] = true;
        }
        // The stream is closed here, so the caller must not read on.
        in.close();
    }

    /**
     * @return width by height bytes, read column by column
     */
    private static byte[][] readCells(DataInputStream in, int width, int height) throws IOException
    {
        byte[][] cells = new byte[width][height];
        for (int x = 0; x < width; x++)
        {
            // A file ending early throws EOFException from readFully.
            in.readFully(cells[x]);
        }
        return cells;
    }

    /**
     * Finds the level's collectibles (pickupSpots) and which of them were found before (see
     * recordPickup).
     */
    public void finishLoading()
    {
        GameSession game = this.game;
        byte[][] tiles = game.tileGrid[1];
        Vector spots = new Vector();
        for (int x = 0; x < game.mapWidth; x++)
        {
            for (int y = 0; y < game.mapHeight; y++)
            {
                // Tiles 43 and 70 are collectibles. Scanning column by column fixes each spot's
                // bit number, and the stored flags depend on that order.
                if (tiles[x][y] == 43 || tiles[x][y] == 70)
                {
                    spots.addElement(new int[] { x, y });
                }
            }
        }
        this.pickupSpots = new int[spots.size()][];
        spots.copyInto(this.pickupSpots);
        this.pickupsFound = 0;
        // Only the levels of SaveSlots.levelFiles keep their collectibles in "achi". Any other
        // level starts with none found.
        int level = SaveSlots.levelOf(game.saveIndex);
        if (level < SaveSlots.levelFiles.length)
        {
            try
            {
                this.openRecord("achi");
                // The three ints (12 bytes) and the flags byte come first: level 2's byte lies at
                // offset 15.
                this.recordIn.skipBytes(13 + level);
                // A record too short for this level throws and is ignored, leaving nothing found.
                this.pickupsFound = this.recordIn.readUnsignedByte();
            }
            catch (Exception e)
            {
            }
            this.closeRecord(false);
        }
    }

    /**
     * Records collectible k of level as found: a pickupSpots index, or -1 for the tile 70 item
     * (the first spot still holding tile 70). The levels of SaveSlots.levelFiles keep it in
     * "achi", after its three ints and its flags byte: a byte a level, bit k for pickupSpots[k].
     *
     * @return {found, total} of the level's collectibles
     */
    public int[] recordPickup(int level, int k)
    {
        byte[][] tiles = this.game.tileGrid[1];
        // The search stops at the first spot still holding tile 70. When there is none, k stays -1
        // and no bit is set, but the count is still saved and returned.
        for (int i = 0; k < 0 && i < this.pickupSpots.length; i++)
        {
            if (tiles[this.pickupSpots[i][0]][this.pickupSpots[i][1]] == 70)
            {
                k = i;
            }
        }
        if (k >= 0)
        {
            this.pickupsFound |= 1 << k;
        }
        if (level < SaveSlots.levelFiles.length)
        {
            try
            {
                this.openRecord("achi");
                int single = this.recordIn.readInt();
                int multi = this.recordIn.readInt();
                int achievements = this.recordIn.readInt();
                byte[] rest = new byte[this.recordIn.available()];
                this.recordIn.readFully(rest);
                // The read is closed before createRecord, because both share the record fields.
                this.closeRecord(false);
                // rest holds the flags byte and one byte a level: level 3 needs 5 bytes. A shorter
                // record is padded with zeros.
                if (rest.length < level + 2)
                {
                    byte[] longer = new byte[level + 2];
                    System.arraycopy(rest, 0, longer, 0, rest.length);
                    rest = longer;
                }
                // A level keeps one byte, so only the bits of pickupSpots 0 to 7 are stored.
                rest[level + 1] = (byte) this.pickupsFound;
                this.createRecord("achi");
                this.recordOut.writeInt(single);
                this.recordOut.writeInt(multi);
                this.recordOut.writeInt(achievements);
                this.recordOut.write(rest);
                this.closeRecord(true);
            }
            catch (Exception e)
            {
                // When saving fails, the find still counts in pickupsFound for this level.
                this.closeRecord(false);
            }
        }
        int found = 0;
        for (int i = 0; i < this.pickupSpots.length; i++)
        {
            found += this.pickupsFound >> i & 1;
        }
        return new int[] { found, this.pickupSpots.length };
    }

    /**
     * @return 1 where cell (x, y) is free: inside the map, with no tile in layer 1 or no shape;
     *         0 elsewhere
     */
    public int tileAt(int x, int y)
    {
        GameSession game = this.game;
        // Cells outside the map count as not free, so a square on the map's edge shows that side
        // as closed.
        return x >= 0 && y >= 0 && x < game.mapWidth && y < game.mapHeight
            && (game.tileGrid[1][x][y] == -1 || game.tileStates[x][y] == -1) ? 1 : 0;
    }

    /**
     * Cell (x, y) of layer 1 changed while playing: without a solid tile it loses its shape, and a
     * square cell takes the shape of its open sides again. The world and the scene read the cells
     * themselves.
     */
    public void refreshTile(int x, int y)
    {
        GameSession game = this.game;
        byte tile = game.tileGrid[1][x][y];
        byte shape = game.tileStates[x][y];
        boolean[] solid = game.mapBuilder.solidFlags;
        // When solidFlags is null, every tile counts as solid. A tile number past solidFlags
        // counts as not solid.
        if (tile < 0 || solid != null && (tile >= solid.length || !solid[tile]))
        {
            game.tileStates[x][y] = -1;
        }
        else if (shape >= 0 && game.points[shape] == null)
        {
            // For example, with the left and lower neighbours free, 1 | 4 = 5 and squareShapes[5]
            // = 6.
            game.tileStates[x][y] = squareShapes[this.tileAt(x - 1, y) | this.tileAt(x + 1, y) << 1 | this.tileAt(x, y + 1) << 2];
        }
    }

    // Controller
    /** Text id of "Controller lost", said in the game when the external controller goes. */
    private static final int CONTROLLER_LOST = 132;
    /** Renderer key bits of the stick's directions, by direction code (1 left, 2 right, 3 up, 4 down). */
    private static final int[] DIRECTION_KEYS = { 0, 1 << Renderer.LEFT, 1 << Renderer.RIGHT, 1 << Renderer.UP, 1 << Renderer.DOWN };
    /** Renderer key bits of the buttons, by tag: 1 attacks (fire), 2 jumps (up); 3 is the grip (see press). */
    private static final int[] BUTTON_KEYS = { 0, 1 << Renderer.FIRE, 1 << Renderer.UP };

    /** The external controller's dialog; null until the Menu first opens it. */
    public Context controllerDialog;
    /** Renderer key bits of the directions and of the buttons the controller holds. */
    private volatile int directionKeys;
    private volatile int buttonKeys;

    /**
     * Opens the controller dialog; the first time, makes the controller's Host with this as its
     * listener, directly and through a DirectionDetector.
     */
    public void openController()
    {
        if (this.controllerDialog == null)
        {
            Host host = new Host(1);
            DirectionDetector detector = new DirectionDetector();
            detector.listeners = new Vector(1);
            detector.listeners.addElement(this);
            host.changeListeners = new Vector(1);
            host.changeListeners.addElement(this);
            host.eventListeners = new Vector(1);
            host.eventListeners.addElement(this);
            host.addInputListener(detector);
            host.addInputListener(this);
            // A page leaves room for the title, its text, More, Previous, Back and the soft keys.
            this.controllerDialog = new Context(host, Math.max(1, Renderer.screenHeight / Renderer.scale(1) - 6));
        }
        this.controllerDialog.search();
    }

    /**
     * The keys the controller holds, as Renderer key bits: Renderer.readKeys adds them to the
     * phone's keys held.
     */
    public int controllerKeys()
    {
        return this.directionKeys | this.buttonKeys;
    }

    public void onStarted(IndexedRef ref)
    {
        this.press(ref, true);
    }

    public void onEnded(IndexedRef ref)
    {
        this.press(ref, false);
    }

    /**
     * A direction or button starts (down) or ends. Button 3 is the grip: held, the local blob
     * sticks (steerMode 2), and letting it go sets steerMode 0 unless a stance key changed it.
     */
    private void press(IndexedRef ref, boolean down)
    {
        int index = ref.getIndex();
        if (index == 3)
        {
            if (this.game.groups != null)
            {
                Tank blob = this.game.groups[this.game.localIndex];
                if (down)
                {
                    blob.steerMode = 2;
                }
                else if (blob.steerMode == 2)
                {
                    blob.steerMode = 0;
                }
            }
        }
        else if (index == -1)
        {
            // A direction code outside 0 to 4 throws. Code 0 changes no key.
            int bit = DIRECTION_KEYS[ref.getCode()];
            this.directionKeys = down ? this.directionKeys | bit : this.directionKeys & ~bit;
        }
        else if (index < BUTTON_KEYS.length)
        {
            int bit = BUTTON_KEYS[index];
            this.buttonKeys = down ? this.buttonKeys | bit : this.buttonKeys & ~bit;
        }
    }

    /**
     * The stick, on the scale of the local blob's analog input (-127..127; Tank divides by 127).
     */
    public void updateAxes(AxisEvent e)
    {
        if (this.game.groups != null)
        {
            Tank blob = this.game.groups[this.game.localIndex];
            // The controller scales the stick to -127..127 on both axes.
            blob.steerInput = e.getHorizontal(-127, 127);
            blob.throttleInput = e.getVertical(-127, 127);
        }
    }

    /**
     * The controller went (Host.fireRefresh): what it held is let go, and the game says so.
     */
    public void onRefresh()
    {
        // Everything the controller held is cleared, so no direction or button stays held after it
        // goes.
        this.directionKeys = 0;
        this.buttonKeys = 0;
        if (this.game.groups != null)
        {
            this.game.groups[this.game.localIndex].clearInputs();
            if (this.appState == 0 && this.game.scene != null)
            {
                this.game.scene.say(CONTROLLER_LOST);
            }
        }
    }

    // Two phones
    /**
     * The hosting phone's service could not be opened; else WAITING, shown already, stays up
     * until a phone joins.
     */
    public void onServiceOpened(boolean failed)
    {
        // When opening succeeded, linkScreen is left as it is.
        if (failed)
        {
            this.menu.linkScreen = Menu.LINK_LOST;
        }
    }

    /** A phone joined: the host picks the game (HOST_SETUP). */
    public void onServerConnected(boolean failed)
    {
        this.menu.linkScreen = failed ? Menu.LINK_LOST : Menu.HOST_SETUP;
    }

    /** The search ended: WAITING lists the hosts found. */
    public void onDiscoveryDone(boolean failed)
    {
        this.menu.linkScreen = failed ? Menu.LINK_LOST : Menu.WAITING;
    }

    /** Joined: WAITING waits for the host's start message. */
    public void onClientConnected(boolean failed)
    {
        this.menu.linkScreen = failed ? Menu.LINK_LOST : Menu.WAITING;
    }
}
