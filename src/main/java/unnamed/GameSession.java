/*
 * Runs one level: startLevel resets all state, loads a level stream through the app and, in modes
 * 1 to 3, builds path data, and runStateMachine is called each tick to update the scene and to
 * apply any requested change of stateCode. The on... callbacks react to physics contacts by
 * retiring units, breaking tiles, dealing damage and triggering zones. In mode 2 (server)
 * syncState reads the peer's input into groups[remoteIndex] and sendSnapshot writes tanks, visible
 * objects and queued events. In mode 4 (client) the two roles flip. Each side must read fields in
 * exactly the order the other writes them.
 */
package unnamed;

import com.hardwire.blob.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameSession 
{
	/**
	 * Network role: the code marks 2 as server and 4 as client. Modes with a low bit set (1, 2 and
	 * 3) also get path-search data in startLevel.
	 */
	public byte mode = -1;
	/**
	 * Current state read by runStateMachine: 0 updates the scene each tick, 6 animates the
	 * renderer, and 7 is held while startLevel loads, so no per-tick branch runs then.
	 */
	public byte stateCode = -1;
	/**
	 * Requested state. runStateMachine copies it into stateCode and runs that state's one-time
	 * transition, but only once no command is waiting to be sent.
	 */
	public byte nextState = -1;
	/**
	 * Level number handed to SaveSlots. A value of -1 makes startLevel open the stream named by
	 * saveName and saveKey instead of a bundled level file.
	 */
	public int saveIndex;
	public MapBuilder mapBuilder;
	public Entity[] multiTiles;
	public Actuator[] gates;
	public Unit[] units;
	public Zone[] zones;
	public Tank[] groups;
	public Marker[] markers;
	/**
	 * Indexed [layer][x][y]. Layer 1 holds the codes that damage, break or get cleared by events,
	 * and layer 2 holds the codes scanned by findOpenRow and isPassable.
	 */
	public byte[][][] tileGrid;
	/**
	 * Per-cell value [x][y] used as an index into tileLinkFlags by the steering assist. It is set
	 * to -1 when a tank smashes the cell.
	 */
	public byte[][] tileStates;
	public Point[][] points;
	/**
	 * Zone checks in onTileEntered and onEntityMoved search a cell's zones only when rowAllowed[x]
	 * and columnAllowed[y] are both true.
	 */
	public boolean[] columnAllowed;
	public boolean[] rowAllowed;
	public boolean[] triggerColumns;
	public boolean[] triggerRows;
	public short[][] triggers;
	public int triggerCount;
	/**
	 * Map size in tiles, used to clamp scans and neighbour refreshes.
	 */
	public int mapWidth;
	public int mapHeight;
	/**
	 * One row of four ints per side: two rows in mode 2, one otherwise. startLevel hands it to
	 * mapBuilder as its targets.
	 */
	public int[][] counters;
	/**
	 * Index into groups of the tank driven on this device. Mode 4 drives tank 1 and mirrors tank 0
	 * from the peer; every other mode does the reverse.
	 */
	public int localIndex;
	public int remoteIndex;
	public byte gameType;
	
	public static final int[] tileWeights = new int[] { 1024, 1024, 682, 341, 1024, 341 };
	
	public static final int[] tileMasks = new int[] { -1, -1, -1536, -1, -1, -1536 };
	
	public static final int[] tileFlags = new int[] { -1, -1, -1, -1, 32768, -1 };
	
	/**
	 * Indexed by a layer-1 tile code. It is passed to mapBuilder.build and gates the steering
	 * assist in onEntityMoved.
	 */
	private static boolean[] tileSolid = new boolean[]{ true, true, true, true, true, true, false, true, false, false, true, true, true,
			false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
			true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
			true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
			true, true, false, false, true, true };
	
	/**
	 * Layer-1 codes a fast or stunned tank smashes in onEntityMoved. Only code 14 is set.
	 */
	public static final boolean[] tileAlwaysOpen = new boolean[]{ false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, true, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
			false, false };
	
	public static final boolean[] tileHazard = new boolean[]{ true, true, true, false, false, false, false, false, false, true, false, true,
			false, true, false, true, true, false, false, false, false, true, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false, true };
	
	/**
	 * Indexed by tileStates. Its bits 2, 4 and 8 and the groups 48 and 192 are OR-ed into a tank's
	 * inputFlags by the steering assist. Example: state 11 maps to 14, which allows bits 2, 4 and
	 * 8.
	 */
	private static final short[] tileLinkFlags = new short[] { 0, 4, 8, 2, 4, 12, 10, 2, 8, 6, 12, 14, 10, 0, 14, 32, 16, 128, 64, 0, 0, 0, 0, 40, 24, 128, 64, 8, 0 };

	/**
	 * Per-tank counters indexed like groups. Retiring a unit adds 30 to every entry, and snapshots
	 * carry each entry packed with a goal bit. In game types 4 and 5, an entry equal to 5 stops
	 * state 8 from replaying the level.
	 */
	public int[] cooldowns = new int[10];
	public int[] pickups = new int[10];
	public int scoreA;
	public int scoreB;
	public int scoreC;
	public int turnCount;
	public int pendingTicks;
	public boolean finished;
	public int phase;
	public int stepCounter;
	private int subPhase;
	public boolean cancelled;
	public int countdown;
	public String saveName;
	public byte[] saveKey;
	public Renderer renderer;
	public SaveSlots saveSlots;
	public Scene scene;
	private BluetoothLink connection;
	/**
	 * Server-side queue of raw event records, appended by onEntityMoved and flushed into each
	 * snapshot. Each record starts with a byte holding the kind shifted left one, with a flag in
	 * bit 0. The queue is null after reset until startLevel recreates it in mode 2.
	 */
	public Vector pendingMessages;
	/**
	 * Command to send instead of the regular packet on the next exchange. While it is non-zero,
	 * runStateMachine holds back state transitions.
	 */
	public byte pendingCommand;
	/**
	 * The peer's viewport in world units, as last received by syncState. sendSnapshot widens it
	 * and sends only the objects that intersect it.
	 */
	public int[] viewBounds;
	public int slot;
	public Main app;
	/**
	 * Static, so it is shared by every session. findOpenRow clears it on each call and sets it
	 * when code 36 is found.
	 */
	public static boolean targetHit;

	/**
	 * Shares the renderer and save slots with the app and wires mapBuilder and the scene back to
	 * this session. saveIndex starts at -1 until a level is chosen.
	 */
	public GameSession(Main app) 
	{
		this.app = app;
		
		this.renderer = this.app.renderer;
		
		this.saveSlots = this.app.saveSlots;
		
		this.saveIndex = -1;
		
		this.mapBuilder = new MapBuilder();
		
		this.mapBuilder.session = this;
		
		this.scene = new Scene(this.app, this);
	}

	/**
	 * Loads and starts a level for the given mode and game type. Returns false if the stream is
	 * null or any step throws; on success stateCode and nextState are both 0 and frameCount
	 * restarts at 0.
	 */
	public final boolean startLevel(byte newMode, byte newGameType) 
	{
		try
		{
			// Runs first because it nulls pendingMessages and every level array, which the steps
			// below and loadLevel then recreate.
			this.reset();
			DataInputStream levelStream;
			if(this.saveIndex == -1)
			{
				levelStream = this.app.openLevel(this.saveName, this.saveKey);
			}
			else
			{
				levelStream = this.app.openLevel(SaveSlots.levelFiles[this.saveIndex], null);
			}
			
			if(levelStream == null)
				return false;
			
			// pick a random backdrop that belongs to the current theme
			do
			{
				this.scene.backdrop = Geometry.randomInt(0, Scene.backdrops.length - 1);
			}
			while(Scene.backdropThemes[this.scene.backdrop] != this.scene.theme);
			
			// A full repaint happens when no theme is loaded yet or the theme changed. The theme
			// itself is reloaded only when a different one was loaded before.
			if(this.scene.loadedTheme == -1 || this.scene.loadedTheme != this.scene.theme)
			{
				this.renderer.fullRepaint = true;
				this.renderer.repaint();
				this.renderer.fullRepaint = false;
			}
			
			if(this.scene.loadedTheme != -1 && this.scene.loadedTheme != this.scene.theme)
			{
				this.renderer.loadTheme();
			}
			
			this.renderer.resetView();
			this.renderer.prepareFrame();
			this.app.renderer.fullRepaint = false;
			// stateCode and nextState are both 7, so runStateMachine neither runs a per-tick
			// branch nor starts a transition while loading.
			this.stateCode = 7;
			this.nextState = 7;
			this.scene.frameCount = Integer.MAX_VALUE;
			this.app.appState = 0;
			this.renderer.repaint();
			long startTime = System.currentTimeMillis();
			this.gameType = newGameType;
			this.mode = newMode;
			this.connection = this.app.connection;
			this.pendingCommand = 0;
			// Only the server queues events, so the vector is created in mode 2 only.
			if(this.mode == 2 && this.pendingMessages == null)
			{
				this.pendingMessages = new Vector();
			}
			
			if(this.mode == 4)
			{
				this.localIndex = 1;
				this.remoteIndex = 0;
			}
			else
			{
				this.localIndex = 0;
				this.remoteIndex = 1;
			}
			
			// Modes 1, 2 and 3 set a low bit and get path-search data. Mode 4 takes all positions
			// from the server's snapshots instead.
			if((this.mode & 3) != 0)
			{
				this.counters = new int[this.mode == 2 ? 2 : 1][4];
				MapBuilder builder;
				(builder = this.mapBuilder).maxNodes = 200;
				builder.targets = this.counters;
				builder.openList = new Vector();
				builder.closedList = new Vector();
				builder.pathList = new Vector();
				builder.directions = new int[16][2];
				builder.searching = false;
				builder.active = true;
			}
			
			System.gc();
			this.app.loadLevel(levelStream);
			System.gc();
			this.app.finishLoading();
			if((this.mode & 3) != 0)
			{
				// The limit is two nodes per unit plus 34 per tank. Example: 10 units and 2 tanks
				// give 20 + 36 + 32 = 88.
				int nodeLimit = (this.units.length << 1) + 18 * this.groups.length + 16 * this.groups.length;
				this.mapBuilder.build(this.tileStates, this.tileGrid[1], this.points, tileSolid, 15, this.groups.length + this.multiTiles.length + this.units.length, this.gates.length, nodeLimit);
			}
			
			this.turnCount = 0;
			// Game types 4 and 5 keep their cooldowns and pickups across restarts, because state 8
			// compares cooldowns against 5 before replaying.
			if(this.gameType != 4 && this.gameType != 5)
			{
				this.pickups[1] = 0;
				this.pickups[0] = 0;
				this.cooldowns[1] = 0;
				this.cooldowns[0] = 0;
			}
			
			this.countdown = 0;
			// Other types start with no countdown (phase -1). Types 4 and 5 start at phase 1 with
			// subPhase -1, which sendSnapshot then steps through on the server.
			if(this.gameType != 4 && this.gameType != 5)
			{
				this.phase = -1;
			}
			else
			{
				this.phase = 1;
				this.subPhase = -1;
			}
			
			this.scene.start();
			
			// keep the loading screen up for at least half a second
			long elapsed;
			if((elapsed = System.currentTimeMillis() - startTime) < 500L)
			{
				Thread.sleep(500L - elapsed);
			}
		} catch (final Exception e)
		{
			// Any failure while loading leaves the session in state 7 and reports false to the
			// caller.
			return false;
		}

		System.gc();
		Main.endReached = false;
		// Reached only on success. State 0 makes runStateMachine start updating the scene on its
		// next call.
		this.stateCode = 0;
		this.nextState = 0;
		this.scene.frameCount = 0;
		return true;
	}

	/**
	 * Converts world bounds to cells by shifting right 15 (32768 units per tile, so x 98304 lies
	 * in column 3) and clamps them to the map. It then scans layer 2 row by row from the top and
	 * returns the first row holding code 6, 7 or 36, or -1 if none.
	 */
	public final int findOpenRow(final int[] bounds) 
	{
		targetHit = false;
		int left = bounds[0] >> 15;
		int top = bounds[1] >> 15;
		int right = bounds[2] >> 15;
		int bottom = bounds[3] >> 15;
		if(left < 0)
		{
			left = 0;
		}
		if(top < 0)
		{
			top = 0;
		}
		if(right >= this.mapWidth)
		{
			right = this.mapWidth - 1;
		}
		if(bottom >= this.mapHeight)
		{
			bottom = this.mapHeight - 1;
		}
		
		for(int y = top; y <= bottom; ++y)
		{
			for(int x = left; x <= right; ++x) 
			{
				switch(this.tileGrid[2][x][y])
				{
					case 6:
					case 7:
						return y;
					
					case 36:
						GameSession.targetHit = true;
						return y;
				}
			}
		}
		
		return -1;
	}

	/**
	 * Checks the same codes as findOpenRow for one cell, with no clamping, so x and y must already
	 * lie inside the map.
	 */
	public final boolean isPassable(final int x, final int y) 
	{
		switch (this.tileGrid[2][x][y]) 
		{
			case 6:
			case 7:
			case 36:
			return true;
		}

		return false;
	}

	/**
	 * Blocks until the connection reports ready or cancelled is set, pumping app events each pass.
	 * After the first 500 ms it redraws at most once per redrawInterval: either the menu, when its
	 * update reports a change, or the scene, with waiting raised for that one repaint. Otherwise
	 * it sleeps 1 ms.
	 */
	private void pumpUntilReady() 
	{
		long lastCheckTime;
		long startTime = lastCheckTime = System.currentTimeMillis();
		long currentTime;
		while(!this.cancelled && !this.connection.isReady()) 
		{
			this.app.processEvents();
			if ((currentTime = System.currentTimeMillis()) - startTime > 500L && currentTime - lastCheckTime > Main.redrawInterval) 
			{
				if (this.app.appState == 1) 
				{
					if (this.app.menu.update()) 
					{
						this.renderer.repaint();
					}
				} 
				else 
				{
					this.scene.waiting = true;
					this.renderer.repaint();
					this.scene.waiting = false;
				}

				lastCheckTime = System.currentTimeMillis();
			} 
			else 
			{
				try 
				{
					Thread.sleep(1L);
				} catch (final InterruptedException e) 
				{
				}
			}
		}
	}

	/**
	 * Called on any send, receive or parse failure. It drops all level data, closes the link and
	 * returns to menu 10.
	 */
	private void abort() 
	{
		this.reset();
		this.app.connection.close();
		this.app.menu.show((byte) 10);
		this.app.appState = 1;
	}

	/**
	 * Reads the leading type byte. Type 0, or any unhandled type, returns false with the stream
	 * just past that byte, so the caller goes on to read the regular payload. Types 1 to 5 mirror
	 * sendPendingCommand and the countdown packet of sendSnapshot.
	 */
	private boolean readCommand(final DataInputStream in) throws IOException 
	{
		switch (in.readByte()) 
		{
			case 1:
			// The peer asked for a restart. runStateMachine turns state 2 into a call to
			// startLevel.
			this.nextState = 2;
			in.close();
			return true;

			case 2:
			this.app.menu.refresh(false);
			return true;

			case 3:
			// Field order must match case 3 of sendPendingCommand. The three scores are present
			// only in game type 2.
			this.saveIndex = in.readInt();
			this.slot = in.readByte();
			this.cooldowns[0] = in.readInt();
			this.cooldowns[1] = in.readInt();
			this.pickups[0] = in.readInt();
			this.pickups[1] = in.readInt();
			if(this.gameType == 2)
			{
				this.scoreA = in.readInt();
				this.scoreB = in.readInt();
				this.scoreC = in.readInt();
			}

			// State 5 records progress in runStateMachine, or advances from level 0.
			this.nextState = 5;
			return true;

			case 4:
			// Countdown step from the server, replacing the local values outright.
			this.phase = in.readInt();
			this.subPhase = in.readInt();
			this.stepCounter = in.readInt();
			return true;

			case 5:
			// Starts a countdown only when none is running (phase below 0). A running one is left
			// unchanged.
			if (this.phase < 0) 
			{
				this.phase = 0;
				this.subPhase = 4;
			}

			return true;
			
			default:
			return false;
		}
	}

	/**
	 * Sends the queued command, clearing it first so it goes out at most once even if sending
	 * throws. Returns true when something was sent, so callers skip their regular packet that
	 * tick. Type 4 and unknown values fall to false.
	 */
	private boolean sendPendingCommand() throws IOException
	{
		final byte command = this.pendingCommand;
		this.pendingCommand = 0;
		switch (command) 
		{
			case 1:
			this.connection.send(new byte[] { 1 });
			return true;

			case 2:
			this.connection.send(new byte[] { 2 });
			return true;

			case 3:
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(3);
			dataOutputStream.writeInt(this.saveIndex);
			dataOutputStream.writeByte(this.slot);
			dataOutputStream.writeInt(this.cooldowns[0]);
			dataOutputStream.writeInt(this.cooldowns[1]);
			dataOutputStream.writeInt(this.pickups[0]);
			dataOutputStream.writeInt(this.pickups[1]);
			if(this.gameType == 2)
			{
				dataOutputStream.writeInt(this.scoreA);
				dataOutputStream.writeInt(this.scoreB);
				dataOutputStream.writeInt(this.scoreC);
			}
			
			this.connection.send(byteArrayOutputStream.toByteArray());
			return true;

			case 5:
			this.connection.send(new byte[] { 5 });
			return true;

			default:
			return false;
		}
	}

	/**
	 * Per-tick input exchange. The client writes its tank's controls, and the server blocks until
	 * that packet arrives and copies it onto the remote tank.
	 */
	public final void syncState() 
	{
		if(this.cancelled)
		{
			return;
		}
		
		if(this.mode == 4) 
		{
			try 
			{
				// While a countdown runs, the client queues command 5 and sends it in place of
				// input.
				if(this.phase >= 0 && this.countdown > 0)
				{
					this.pendingCommand = 5;
				}
				
				if(this.sendPendingCommand()) 
				{
					return;
				}
				
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final DataOutputStream data;
				(data = new DataOutputStream(out)).writeByte(0);
				data.writeInt(this.scene.viewport[0]);
				data.writeInt(this.scene.viewport[1]);
				data.writeInt(this.scene.viewport[2]);
				data.writeInt(this.scene.viewport[3]);
				byte inputFlags = 0;
				if (this.groups[this.localIndex].reversing) 
				{
					inputFlags = 1;
				}
				
				if (this.groups[this.localIndex].forward) 
				{
					inputFlags |= 2;
				}
				
				if (this.groups[this.localIndex].turnRight) 
				{
					inputFlags |= 4;
				}
				
				if (this.groups[this.localIndex].turnLeft) 
				{
					inputFlags |= 8;
				}
				
				if (this.groups[this.localIndex].attacking) 
				{
					inputFlags |= 32;
				}
				
				data.writeByte(inputFlags);
				data.writeByte(this.groups[this.localIndex].steerInput);
				data.writeByte(this.groups[this.localIndex].throttleInput);
				data.writeByte(this.groups[this.localIndex].steerMode);
				if (!this.connection.send(out.toByteArray())) 
				{
					this.abort();
				}
			} catch (final IOException e) 
			{
				this.abort();
			}

			return;
		}

		// From here on, only the server reads input.
		if (this.mode != 2) 
		{
			return;
		}
		
		// Discards queued events before blocking on the client's packet.
		this.pendingMessages.removeAllElements();
		this.pumpUntilReady();
		if (this.cancelled) 
		{
			return;
		}
		
		ByteArrayInputStream received;
		if ((received = this.connection.receive()) == null) 
		{
			this.abort();
			return;
		}
		
		try 
		{
			final DataInputStream in;
			// A command packet is fully handled by readCommand; otherwise the input payload
			// follows the type byte.
			if (!this.readCommand(in = new DataInputStream(received))) 
			{
				if (this.viewBounds == null) 
				{
					// Allocated on the first input packet and reused afterwards.
					this.viewBounds = new int[4];
				}
				
				this.viewBounds[0] = in.readInt();
				this.viewBounds[1] = in.readInt();
				this.viewBounds[2] = in.readInt();
				this.viewBounds[3] = in.readInt();
				final byte inputFlags = in.readByte();
				this.groups[this.remoteIndex].reversing = (inputFlags & 0x1) != 0;
				this.groups[this.remoteIndex].forward = (inputFlags & 0x2) != 0;
				this.groups[this.remoteIndex].turnRight = (inputFlags & 0x4) != 0;
				this.groups[this.remoteIndex].turnLeft = (inputFlags & 0x8) != 0;
				this.groups[this.remoteIndex].attacking = (inputFlags & 0x20) != 0;
				this.groups[this.remoteIndex].steerInput = in.readByte();
				this.groups[this.remoteIndex].throttleInput = in.readByte();
				this.groups[this.remoteIndex].steerMode = in.readByte();
			}
		} catch (final IOException e) 
		{
			this.abort();
		}
	}

	/**
	 * Snapshot exchange. The server writes the world state, and the client blocks for that packet
	 * and overwrites its local copies with it. Exceptions beyond I/O end the call silently.
	 */
	public final void sendSnapshot() 
	{
		if (this.cancelled) 
		{
			return;
		}
		
		try 
		{
			if (this.mode == 2) //Server
			{
				try 
				{
					// A queued command replaces the whole snapshot this tick.
					if (this.sendPendingCommand()) 
					{
						return;
					}
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final DataOutputStream data = new DataOutputStream(out);
					// While a countdown runs, only a type-4 step packet is sent. From subPhase -1
					// it waits for frameCount 4, then counts stepCounter 0 to 3, subPhase 1 to 4,
					// stepCounter on to 6, and then lowers phase and restarts at subPhase -1.
					if (this.phase >= 0 && this.countdown > 0) 
					{
						if (this.phase >= 0 && this.countdown > 0) 
						{
							if (this.subPhase == -1) 
							{
								if (this.scene.frameCount >= 4) 
								{
									this.subPhase = 0;
									this.stepCounter = 0;
								}
								
							} else if (this.subPhase == 0 && this.stepCounter < 3) 
							{
								++this.stepCounter;
							}
							else if (this.subPhase < 4)
							{
								++this.subPhase;
							} 
							else if (this.stepCounter < 6) 
							{
								++this.stepCounter;
							} 
							else 
							{
								--this.phase;
								this.subPhase = -1;
							}
						}
						
						data.writeByte(4);
						data.writeInt(this.phase);
						data.writeInt(this.subPhase);
						data.writeInt(this.stepCounter);
						if (!this.connection.send(out.toByteArray())) 
						{
							this.abort();
						}
						return;
					}
					// widen the client's view so objects near the edge are included
					this.viewBounds[0] -= 32768;
					this.viewBounds[1] -= 32768;
					this.viewBounds[2] += 32768;
					this.viewBounds[3] += 32768;
					// Layout: type 0 and turnCount; per tank its shots, hull points with flags,
					// health, packed cooldown, state bits, optional recovery ticks and speed; then
					// units, gates, zones and multi-tiles in view, each list ended by -1; then the
					// queued events.
					data.writeByte(0);
					data.writeInt(this.turnCount);
					final int groupCount = this.groups.length;
					
					for (int i = 0; i < groupCount; ++i) 
					{
						final Tank tank = this.groups[i];
						data.writeByte(tank.bulletCount);
						
						final int shotCount = tank.bulletCount;
						for (int shot = 0; shot < shotCount; ++shot)
						{
							final Point position = tank.bullets[shot].edge.position;
							// Coordinates travel as world >> 10, dropping the low 10 bits (1024
							// units per pixel). The client shifts them back, so 98304 travels as
							// 96.
							data.writeShort(position.x >> 10);
							data.writeShort(position.y >> 10);
						}
						for (int edgeIndex = 0; edgeIndex < tank.hull.particles.length; ++edgeIndex) 
						{
							final Edge edge = tank.hull.particles[edgeIndex];
							data.writeShort(edge.position.x >> 10);
							data.writeShort(edge.position.y >> 10);
							data.writeByte(edge.flags);
						}
						// Health is sent in steps of 1024 to fit a byte: 51200 is sent as 50.
						data.writeByte(tank.health >> 10);
						// The cooldown is shifted left one, with the goal flag in bit 0. The
						// client masks the value with 0xffff and shifts it right to undo this.
						int packedCooldown = this.cooldowns[i] << 1;
						if (tank.hasGoal)
						{
							packedCooldown |= 1;
						}
						data.writeShort(packedCooldown);
						// Bits 0-1 hold the previous steer mode, bits 2-3 the state, bit 4 the
						// stun flag, and bit 5 upward the control flags.
						int stateBits = tank.prevSteerMode | tank.state << 2;
						if (tank.stunTicks > 0) 
						{
							stateBits |= 16;
						}
						data.writeByte(stateBits | tank.hull.controlFlags << 5);
						// Recovery ticks are present only in state 2, and the client checks the
						// same condition before reading them.
						if (tank.state == 2)
						{
							data.writeByte(tank.recoverTicks);
						}
						data.writeInt(tank.hull.velocity().scaledLengthSquared());
					}
					
					final int unitCount = this.units.length;
					
					for (int i = 0; i < unitCount; ++i)
					{
						final Unit unit;
						// Units in state 2 or outside the widened view are left out. The client
						// then treats them as unseen.
						if((unit = this.units[i]).state != 2 && Geometry.intersects(this.viewBounds, unit.getBounds())) 
						{
							data.writeByte(i);
							data.writeShort(unit.sprite.edge.position.x >> 10);
							data.writeShort(unit.sprite.edge.position.y >> 10);
							// The linked point is written only when the unit has one. The client
							// decides from its own copy of the unit, so both sides must agree on
							// it.
							if (unit.linkedSprite != null) 
							{
								data.writeShort(unit.linkedSprite.edge.position.x >> 10);
								data.writeShort(unit.linkedSprite.edge.position.y >> 10);
							}
							
							// Bits 0-2 hold the state, bit 3 facing right, bit 4 a running
							// cooldown, bit 5 engaged, bits 6-10 the frame, and bit 11 upward the
							// frameTick.
							short unitBits = unit.state;
							if (unit.facingRight)
							{
								unitBits |= 8;
							}
							if (unit.cooldown != -1)
							{
								unitBits |= 16;
							}
							if (unit.engaged) 
							{
								unitBits |= 32;
							}
							unitBits |= (short) (unit.frame << 6);
							data.writeShort((short) (unitBits | unit.frameTick << 11));
						}
					}
					// -1 ends each list, so an index must fit 0 to 127 to be read back as a
					// positive byte.
					data.writeByte(-1);
					final int gateCount = this.gates.length;
					for (int i = 0; i < gateCount; ++i) 
					{
						Actuator gate;
						if(Geometry.intersects(this.viewBounds, (gate = this.gates[i]).body.getBounds())) 
						{
							data.writeByte(i);
							data.writeShort(gate.body.position.x >> 10);
							data.writeShort(gate.body.position.y >> 10);
						}
					}
					data.writeByte(-1);
					final int zoneCount = this.zones.length;
					for (int i = 0; i < zoneCount; ++i) 
					{
						final Zone zone = this.zones[i];
						if(Geometry.intersects(this.viewBounds, zone.bounds)) 
						{
							data.writeByte(i);
							// Bit 0 holds the inside flag and bit 1 the actuator's busy flag.
							int zoneBits = this.zones[i].inside ? 1 : 0;
							if (this.zones[i].actuator.busy) 
							{
								zoneBits |= 2;
							}
							data.writeByte(zoneBits);
						}
					}
					data.writeByte(-1);
					final int tileCount = this.multiTiles.length;
					for (int i = 0; i < tileCount; ++i) 
					{
						Entity tile;
						if(Geometry.intersects(this.viewBounds, (tile = this.multiTiles[i]).body.getBounds())) 
						{
							data.writeByte(i);
							final int edgeCount = tile.body.particles.length;
							for (int edgeIndex = 0; edgeIndex < edgeCount; ++edgeIndex) 
							{
								final Point position = tile.body.particles[edgeIndex].position;
								data.writeShort(position.x >> 10);
								data.writeShort(position.y >> 10);
							}
							if (tile.body.extraEdges != null) 
							{
								final int extraCount = tile.body.extraEdges.length;
								for (int edgeIndex = 0; edgeIndex < extraCount; ++edgeIndex)
								{
									final Point position = tile.body.extraEdges[edgeIndex].position;
									data.writeShort(position.x >> 10);
									data.writeShort(position.y >> 10);
								}
							}
							if (tile.body.markers != null) 
							{
								final int markerCount = tile.body.markers.length;
								for (int markerIndex = 0; markerIndex < markerCount; ++markerIndex)
								{
									final Marker marker;
									if((marker = tile.body.markers[markerIndex]) == null) 
									{
										// removed marker
										data.writeShort(32767);
									}
									else if(marker.carrier != null) 
									{
										// carried marker, position not sent
										data.writeShort(-32768);
									}
									else if(marker.carrier == null) 
									{
										data.writeShort(marker.position.x >> 10);
										data.writeShort(marker.position.y >> 10);
									}
								}
							}
							// Bits 0-1 hold the state and bit 2 the moved flag.
							int tileBits = tile.state;
							if (tile.moved)
							{
								tileBits |= 4;
							}
							data.writeByte(tileBits);
						}
					}
					data.writeByte(-1);
					final int messageCount = this.pendingMessages.size();
					// The count goes out as one byte, followed by the raw bytes of each record.
					// Record lengths are not sent; the client parses each record by its kind.
					data.writeByte(messageCount);
					for (int i = 0; i < messageCount; ++i)
					{
						final byte[] array = (byte[]) this.pendingMessages.elementAt(i);
						for (int b = 0; b < array.length; ++b)
						{
							data.writeByte(array[b]);
						}
					}
					
					// The queue is flushed once its records are in the packet.
					this.pendingMessages.removeAllElements();
					if (!this.connection.send(out.toByteArray())) 
					{
						this.abort();
					}
				} 
				catch (final IOException e) 
				{	
					this.abort();
				}
			}
			else //Client
			{
				// Only mode 4 reads snapshots.
				if(this.mode != 4)
				{
					return;
				}
				
				this.pumpUntilReady();
				if(this.cancelled)
				{
					return;
				}
				
				ByteArrayInputStream received;
				if((received = this.connection.receive()) == null)
				{
					this.abort();
					return;
				}

				try
				{
					final DataInputStream in;
					if(!this.readCommand(in = new DataInputStream(received))) 
					{
						this.turnCount = in.readInt();
						final int groupCount = this.groups.length;

						for (int i = 0; i < groupCount; ++i) 
						{
							final Tank tank;
							(tank = this.groups[i]).bulletCount = in.readByte();
							final int shotCount = tank.bulletCount;

							for (int shot = 0; shot < shotCount; ++shot)
							{
								if(tank.bullets[shot] == null) 
								{
									tank.bullets[shot] = new Hitbox(new Edge(new Point(), 2048), 5120);
								}
								
								final Edge edge;
								(edge = tank.bullets[shot].edge).lastPosition.x = edge.position.x = in.readShort() << 10;
								edge.lastPosition.y = edge.position.y = in.readShort() << 10;
							}
							
							for (int edgeIndex = 0; edgeIndex < tank.hull.particles.length; ++edgeIndex) 
							{
								final Edge edge;
								(edge = tank.hull.particles[edgeIndex]).lastPosition.x = edge.position.x = in.readShort() << 10;
								edge.lastPosition.y = edge.position.y = in.readShort() << 10;
								edge.flags = in.readByte();
							}
							
							// A drop in health restarts a two-tick recovery counter. Only the
							// local player's tank vibrates.
							final int health = in.readByte() << 10;
							if (tank.health > health) 
							{
								tank.recoverTicks = 2;
								if (tank.playerIndex == this.localIndex) 
								{
									this.app.vibrate(Main.vibrationLength / 2);
								}
							}
							tank.health = health;
							final int packedCooldown = in.readShort() & 0xffff;
							this.cooldowns[i] = packedCooldown >> 1;
							final boolean hasGoal = (packedCooldown & 1) != 0;
							final boolean hadGoal = tank.hasGoal;
							tank.hasGoal = hasGoal;
							final byte stateBits = in.readByte();
							tank.prevSteerMode = (byte) (stateBits & 3);
							final byte state;
							// Sound 4 plays when a visible tank newly enters state 1.
							if ((state = (byte) (stateBits >> 2 & 3)) == 1 && tank.state != 1 && Geometry.intersects(this.scene.viewport, tank.hull.getBounds())) 
							{
								this.app.playSound(4, false);
							}
							tank.state = state;
							// A set stun bit starts local stunTicks at 1 only when it is not
							// already counting. A clear bit stops it.
							if ((stateBits >> 4 & 1) != 0) 
							{
								if (tank.stunTicks == 0) 
								{
									tank.stunTicks = 1;
								}
							} 
							else 
							{
								tank.stunTicks = 0;
							}
							tank.hull.controlFlags = stateBits >> 5;
							
							if (state == 2) 
							{
								tank.recoverTicks = in.readByte();
							}
							tank.speed = in.readInt();
							// Bounds are refreshed and marked dirty because the points were
							// written directly.
							tank.hull.updateBounds();
							tank.hull.dirty = true;
							if(!tank.isDead() && Geometry.intersects(this.scene.viewport, tank.hull.getBounds())) 
							{
								final int row = this.findOpenRow(tank.hull.getBounds());
								// On the rising edge of the goal flag at a speed above 10240,
								// sound 7 plays, and at rank above 0 the tank moves to the open
								// row.
								if(hasGoal && !hadGoal && tank.speed > 10240) 
								{
									this.app.playSound(7, false);
									if(this.scene.rank > 0) 
									{
										tank.moveToLane(row);
									}
								}
								
								// At rank above 1, when the hull's top row lies above the open
								// row, debris spawns at that row (row << 5 in pixels).
								if(this.scene.rank > 1 && tank.hull.getBounds()[1] >> 15 < row) 
								{
									this.scene.spawnDebris(tank.hull.getCenter().x >> 10, row << 5, 16, 1);
								}
							}
						}
						
						byte unitIndex;
						while((unitIndex = in.readByte()) != -1) 
						{
							final Unit unit;
							(unit = this.units[unitIndex]).sprite.dirty = true;
							if (unit.linkedSprite != null) 
							{
								unit.linkedSprite.dirty = true;
							}
							
							unit.sprite.edge.lastPosition.x = unit.sprite.edge.position.x = in.readShort() << 10;
							unit.sprite.edge.lastPosition.y = unit.sprite.edge.position.y = in.readShort() << 10;
							if (unit.linkedSprite != null) 
							{
								unit.linkedSprite.edge.lastPosition.x = unit.linkedSprite.edge.position.x = in.readShort() << 10;
								unit.linkedSprite.edge.lastPosition.y = unit.linkedSprite.edge.position.y = in.readShort() << 10;
							}
							
							final short unitBits = in.readShort();
							final byte unitState = (byte) (unitBits & 7);
							final boolean coolingDown = (unitBits >> 4 & 1) != 0;
							// Entering state 1 without the cooldown bit, from any state but 2,
							// plays a sound chosen by unit type and spawns an effect. A snapshot
							// never moves a unit from state 2 back to state 1.
							if(unitState != unit.state) 
							{
								if(!coolingDown && unitState == 1 && unit.state != 2) 
								{
									this.app.playSound(unit.type == 1 ? 8 : 4, false);
									final Point position = unit.sprite.edge.position;
									this.scene.spawnEffect(position.x >> 10, position.y >> 10, 30, 30);
								}
								
								if(unitState != 1 || unit.state != 2) 
								{
									unit.setState(unitState);
								}
							}

							unit.facingRight = (unitBits >> 3 & 1) != 0;
							// The server sets this bit whenever its unit's cooldown is not -1.
							if((unitBits >> 4 & 1) != 0) 
							{
								unit.cooldown = 0;
							}

							final boolean engaged = (unitBits >> 5 & 1) != 0;
							if (engaged && !unit.engaged && this.scene.rank > 0 && Geometry.intersects(this.scene.viewport, unit.sprite.getBounds())) 
							{
								this.scene.spawnBurst(unit.sprite.edge.position.x >> 10, this.findOpenRow(unit.sprite.getBounds()) << 5, 2);
							}

							unit.engaged = engaged;
							unit.frame = (byte) (unitBits >> 6 & 31);
							unit.frameTick = (byte) (unitBits >> 11);
							// Marks the unit as seen in this snapshot. The sweep below clears the
							// mark again.
							unit.selected = true;
						}
						
						// units not present in this snapshot are moved out of sight
						for (int i = 0; i < this.units.length; ++i) 
						{
							if (this.units[i].selected) 
							{
								this.units[i].selected = false;
							} 
							else if (this.units[i].state != 2)
							{
								final int[] bounds;
								(bounds = this.units[i].sprite.getBounds())[0] = bounds[1] = bounds[2] = bounds[3] = Integer.MIN_VALUE;
								if (this.units[i].linkedSprite != null) 
								{
									final int[] linkedBounds;
									(linkedBounds = this.units[i].linkedSprite.getBounds())[0] = linkedBounds[1] = linkedBounds[2] = linkedBounds[3] = Integer.MIN_VALUE;
								}
							}
						}
						
						byte gateIndex;
						while((gateIndex = in.readByte()) != -1) 
						{
							final Actuator gate;
							(gate = this.gates[gateIndex]).body.position.x = in.readShort() << 10;
							gate.body.position.y = in.readShort() << 10;
							// Marks the gate as seen in this snapshot, for the sweep below.
							gate.seen = true;
						}
						
						for (int i = 0; i < this.gates.length; ++i) 
						{
							if(this.gates[i].seen) 
							{
								this.gates[i].seen = false;
							}
							else 
							{
								// Gates missing from the snapshot are moved to a fixed coordinate
								// until they are listed again.
								this.gates[i].body.position.set(1073741823, 1073741823);
							}
						}
						
						byte zoneIndex;
						while((zoneIndex = in.readByte()) != -1) 
						{
							final byte zoneBits = in.readByte();
							final boolean opened = (zoneBits & 1) != 0;
							this.zones[zoneIndex].actuator.busy = (zoneBits & 2) != 0;
							// Sound 5 plays only on a visible opening. onEnter and onLeave fire on
							// every change of the inside bit, whether visible or not.
							if (opened && !this.zones[zoneIndex].inside && Geometry.intersects(this.scene.viewport, this.zones[zoneIndex].bounds)) 
							{
								this.app.playSound(5, false);
							}
							
							if (opened && !this.zones[zoneIndex].inside) 
							{
								this.zones[zoneIndex].onEnter();
							} else if (!opened && this.zones[zoneIndex].inside) 
							{
								this.zones[zoneIndex].onLeave();
							}
						}
						
						byte tileIndex;
						while((tileIndex = in.readByte()) != -1) 
						{
							final Entity tile = this.multiTiles[tileIndex];
							final int edgeCount = tile.body.particles.length;
							for (int edgeIndex = 0; edgeIndex < edgeCount; ++edgeIndex) 
							{
								final Edge edge;
								(edge = tile.body.particles[edgeIndex]).lastPosition.x = edge.position.x = in.readShort() << 10;
								edge.lastPosition.y = edge.position.y = in.readShort() << 10;
							}
							
							if (tile.body.extraEdges != null) 
							{
								final int extraCount = tile.body.extraEdges.length;
								for (int edgeIndex = 0; edgeIndex < extraCount; ++edgeIndex) 
								{
									final Edge edge;
									(edge = tile.body.extraEdges[edgeIndex]).lastPosition.x = edge.position.x = in.readShort() << 10;
									edge.lastPosition.y = edge.position.y = in.readShort() << 10;
								}
							}
							
							if (tile.body.markers != null) 
							{
								final int markerCount = tile.body.markers.length;
								for (int markerIndex = 0; markerIndex < markerCount; ++markerIndex) 
								{
									final Marker marker = tile.body.markers[markerIndex];
									final short value;
									if((value = in.readShort()) == 32767) 
									{
										tile.body.markers[markerIndex] = null;
									}
									else if(value != -32768) 
									{
										marker.position.x = value << 10;
										marker.position.y = in.readShort() << 10;
									}
								}
							}
							final byte tileBits = in.readByte();
							final byte tileState = (byte) (tileBits & 3);
							if (tile.state != tileState) 
							{
								// Entering state 2 calls update first. A snapshot never moves a
								// tile from state 2 back to state 1.
								if(tileState == 2 && tile.state != 2) 
								{
									tile.update();
								}
								
								if (tileState != 1 || tile.state != 2) 
								{
									tile.state = tileState;
								}
							}

							final boolean moved = (tileBits >> 2 & 1) != 0;
							// Bounds are rebuilt after the direct point writes, so the view tests
							// and the unseen sweep use the new positions.
							tile.body.updateBounds();
							tile.body.dirty = true;
							if(moved && !tile.moved && this.scene.rank > 0 && Geometry.intersects(this.scene.viewport, tile.body.getBounds())) 
							{
								this.scene.spawnBurst(tile.body.getCenter().x >> 10, this.findOpenRow(tile.body.getBounds()) << 5, 2);
							}

							tile.moved = moved;
							tile.active = true;
						}
						
						for (int i = 0; i < this.multiTiles.length; ++i) 
						{
							if (this.multiTiles[i].active) 
							{
								this.multiTiles[i].active = false;
							}
							else 
							{
								final int[] bounds;
								(bounds = this.multiTiles[i].body.getBounds())[0] = bounds[1] = bounds[2] = bounds[3] = Integer.MIN_VALUE;
							}
						}
						
						// Each record's first byte holds its kind shifted left one, with a flag in
						// bit 0. Cell coordinates are masked to 0..255 to undo the byte cast made
						// on the server.
						final byte eventCount = in.readByte();
						for (int i = 0; i < eventCount; ++i)
						{
							final byte event;
							switch ((event = in.readByte()) >> 1)
							{
								// Kinds 0 and 1 clear a layer-1 cell; their flag adds sound and a
								// burst.
								case 0: 
								{
									final int x = in.readByte() & 255;
									final int y = in.readByte() & 255;
									if((event & 1) != 0) 
									{
										this.app.playSound(2, false);
										this.scene.spawnBurst((x << 5) + 16, (y << 5) + 16, 4);
									}
									this.tileGrid[1][x][y] = -1;
									this.scene.spawnEffect((x << 5) + 16, (y << 5) + 16, 10, 10);
									break;
								}

								case 1: 
								{
									final int x = in.readByte() & 255;
									final int y = in.readByte() & 255;
									if((event & 1) != 0) 
									{
										this.app.playSound(1, false);
										this.scene.spawnBurst((x << 5) + 16, (y << 5) + 16, 5);
									}
									this.tileGrid[1][x][y] = -1;
									break;
								}

								// Kind 2 removes a marker by index.
								case 2:
								if((event & 1) != 0) 
								{
									this.app.playSound(9, false);
								}
								this.markers[in.readByte() & 255] = null;
								break;

								// Written by onEntityMoved when a tank smashes a tile. The flag is
								// set when the tank was inside this client's view.
								case 3: 
								{
									final int x = in.readByte() & 255;
									final int y = in.readByte() & 255;
									if((event & 1) != 0) 
									{
										this.app.playSound(6, false);
										final int pixelX = (x << 5) + 16;
										final int pixelY = (y << 5) + 16;
										this.scene.spawnBurst(pixelX, pixelY, 1);
										this.scene.spawnDebris(pixelX, pixelY, 16, 0);
									}
									this.tileGrid[1][x][y] = -1;
									break;
								}
								
								case 4:
								// Kind 4 restores the local tank's steer mode, then shares kind
								// 5's sound.
								this.groups[this.localIndex].steerMode = this.groups[this.localIndex].prevSteerMode;
								// falls through
								case 5: 
								this.app.playSound(0, false);
								break;

								case 6:
								if((event & 1) != 0) 
								{
									this.app.playSound(11, false);
								}
								else 
								{
									this.app.playSound(10, false);
								}
								break;

								case 7: 
								this.scene.say(in.readByte() & 255);
								break;
							}
						}
					}
				}
				catch(final IOException e) 
				{
					this.abort();
				}
			}
		} catch (final Exception ex) 
		{
		}
	}

	/**
	 * Called each tick. First it runs the current state's work, then, unless a command waits or
	 * nothing changed, it adopts nextState and runs that state's one-time transition. Exceptions
	 * in either half are dropped so the tick goes on.
	 */
	public final void runStateMachine() 
	{
		try {
			switch (this.stateCode)
			{
				case 0:
				this.scene.update();
				// Once the scene's end timer passes 10, the shared endReached flag is raised.
				if (this.scene.endTimer > 10) 
				{
					Main.endReached = true;
				}
				break;

				case 6:
				this.renderer.animate();
				break;

			}
		}
		catch(final Exception e)
		{
		}
		
		try 
		{
			if (this.pendingCommand != 0 || this.nextState == this.stateCode)
			{
				return;
			}
			
			// stateCode is assigned before the transition runs, so a transition that sets
			// nextState again (state 8 setting 2) takes effect on the next call.
			this.stateCode = this.nextState;
			switch (this.nextState)
			{
				case 2:
				startLevel(this.mode, this.gameType);
				break;

				case 4:
				// Saves the following level under "save" for type 0 or "msave" for type 2. Other
				// types return at once.
				if (this.gameType == 0 || this.gameType == 2)
				{
					int newIndex;
					if ((newIndex = SaveSlots.nextLevel(this.saveIndex)) != -1) 
					{
						this.writeSaveRecord(this.gameType == 0 ? "save" : "msave", newIndex);
					}
				} 
				else
				{	
					return;
				}
				break;

				case 5:
				// Level 0 is followed straight away by the next level, saved and started in mode
				// 1, type 0.
				if (this.saveIndex == 0)
				{
					this.saveIndex = SaveSlots.nextLevel(this.saveIndex);
					this.writeSaveRecord("save", this.saveIndex);
					this.startLevel((byte) 1, (byte) 0);
				} 
				else 
				{
					if (this.gameType == 0 || this.gameType == 2) 
					{
						try 
						{
							// Record layout: single-player progress, multiplayer progress,
							// achievement bits, then up to 200 bytes copied back unchanged. It is
							// rewritten only when progress grows. Example: finishing single index
							// 4 raises a stored 4 to 5.
							this.app.openRecord("achi");
							int singleProgress = this.app.recordIn.readInt();
							int multiProgress = this.app.recordIn.readInt();
							this.scene.achievements = this.app.recordIn.readInt();
							byte[] arr = new byte[200];
							int length = this.app.recordIn.read(arr);
							this.app.closeRecord(false);
							boolean flag = false;
							if (this.gameType == 0 && SaveSlots.singleIndex(this.saveIndex) + 1 > singleProgress) 
							{
								singleProgress = SaveSlots.singleIndex(this.saveIndex) + 1;
								flag = true;
							}
							else if (this.gameType == 2 && SaveSlots.multiIndex(this.saveIndex) + 1 > multiProgress)
							{
								multiProgress = SaveSlots.multiIndex(this.saveIndex) + 1;
								flag = true;
							}
							if (flag)
							{
								this.app.createRecord("achi");
								this.app.recordOut.writeInt(singleProgress);
								this.app.recordOut.writeInt(multiProgress);
								this.app.recordOut.writeInt(this.scene.achievements);
								this.app.recordOut.write(arr, 0, length);
								this.app.closeRecord(true);
							}
						} catch (final Exception e) 
						{
							
						}
					}
					// Restarts the end timer so endReached is not raised again straight away.
					this.scene.endTimer = 0;
				}
				break;

				case 8:
				this.reset();
				if (this.gameType == 0 || this.gameType == 2)
				{
					// Indexes 35 and 67 end the type 0 and type 2 runs. The shown menu and the
					// deleted save depend on the mode and on isUnlocked.
					if ((this.gameType == 0 && this.saveIndex == 35) || (this.gameType == 2 && this.saveIndex == 67))
					{
						if(this.mode == 2) 
						{
							this.app.appState = 1;
							if(this.app.menu.isUnlocked()) 
							{
								this.app.menu.show((byte) 26);
							} 
							else 
							{
								this.app.deleteRecord("msave");
								this.app.menu.show((byte) 31);
							}
						} 
						else if (this.mode == 4) 
						{
							this.app.menu.show((byte) 9);
							this.app.appState = 1;
							this.renderer.repaint();
							this.app.menu.refresh(false);
						} 
						else 
						{
							this.app.appState = 1;
							if (this.app.menu.isUnlocked())
							{
								this.app.menu.show((byte) 26);
							}
							else 
							{
								this.app.deleteRecord("save");
								this.app.menu.show((byte) 31);
							}
						}
					}
					else 
					{
						// Otherwise it advances, and the next call starts that level through state
						// 2.
						this.saveIndex = SaveSlots.nextLevel(this.saveIndex);
						this.nextState = 2;
					}
				}
				else if (this.mode == 1)
				{
					this.app.appState = 1;
					// A level opened by name returns to menu 61; a numbered one reopens menu 4
					// near its entry.
					if (this.saveIndex == -1)
					{
						this.app.menu.show((byte) 61);
					}
					else 
					{
						this.app.menu.show((byte) 4);
						this.app.menu.selection = SaveSlots.singleIndex(this.saveIndex) - 1;
						this.app.menu.setScrollOffset(Renderer.scale(1));
					}
				} 
				else if (this.gameType != 4 && this.gameType != 5)
				{
					if (this.mode == 4)
					{
						this.app.appState = 1;
						this.app.menu.show((byte) 9);
						this.app.menu.refresh(false);
					} 
					else if (this.mode == 2) 
					{
						this.app.appState = 1;
						if (SaveSlots.isMultiLevel(this.saveIndex)) 
						{
							this.app.menu.show((byte) 20);
							this.app.menu.selection = SaveSlots.multiIndex(this.saveIndex);
						}
						else 
						{
							this.app.menu.show((byte) 47);
							this.app.menu.selection = SaveSlots.singleIndex(this.saveIndex);
						}
						
						// The selection points to the entry before the level's index, clamped at
						// 0.
						this.app.menu.selection--;
						this.app.menu.setScrollOffset(Renderer.scale(1));
						if(this.app.menu.selection == -1)
						{
							this.app.menu.selection = 0;
						}
					}
				}
				else 
				{
					// In types 4 and 5, play repeats until either cooldowns entry equals 5.
					if (this.cooldowns[0] == 5 || this.cooldowns[1] == 5)
					{
						if(this.mode == 2) 
						{
							this.app.appState = 1;
							this.app.menu.show((byte) 17);
						}
						else
						{
							this.app.appState = 1;
							this.app.menu.show((byte) 9);
							this.app.menu.refresh(false);
						}
					}
					else 
					{
						this.nextState = 2;
					}
				}
				break;

				default:
				break;
			}
		} catch (Exception e) 
		{
			
		}
	}

	/**
	 * Writes the next level index, the three scores and the finished flag. closeRecord(true) runs
	 * even when a write throws.
	 */
	private void writeSaveRecord(final String name, final int index) 
	{
		try {
			this.app.createRecord(name);
			this.app.recordOut.writeInt(index);
			this.app.recordOut.writeInt(this.scoreA);
			this.app.recordOut.writeInt(this.scoreB);
			this.app.recordOut.writeInt(this.scoreC);
			this.app.recordOut.writeBoolean(this.finished);
		} catch (Exception e) 
		{
		}

		this.app.closeRecord(true);
	}

	/**
	 * Nulls every level array and clears mapBuilder's entries up to its counts so the old level
	 * can be collected. pendingMessages becomes null, which is why startLevel recreates it after
	 * calling this.
	 */
	public final void reset() 
	{
		this.scene.clear();
		this.tileGrid = null;
		this.rowAllowed = null;
		this.columnAllowed = null;
		this.triggerRows = null;
		this.triggerColumns = null;
		this.triggers = null;
		this.tileStates = null;
		this.points = null;
		this.multiTiles = null;
		this.units = null;
		this.groups = null;
		this.gates = null;
		this.zones = null;
		this.markers = null;
		if(this.mapBuilder != null) 
		{
			final MapBuilder builder;
			(builder = this.mapBuilder).active = false;
			if (builder.nodes != null) 
			{
				for(int i = 0; i < builder.nodeCount; ++i) 
				{
					builder.nodes[i] = null;
				}
				builder.nodes = null;
				builder.nodeCount = 0;
			}

			if (builder.links != null) 
			{
				for(int i = 0; i < builder.linkCount; ++i) 
				{
					builder.links[i] = null;
				}
				builder.links = null;
				builder.linkCount = 0;
			}

			if (builder.paths != null) 
			{
				for(int i = 0; i < builder.pathCount; ++i) 
				{
					builder.paths[i] = null;
				}
				builder.paths = null;
				builder.pathCount = 0;
			}
			builder.directions = null;
			builder.targets = null;
			builder.costGrid = null;
			builder.parentGrid = null;
			builder.typeGrid = null;
			builder.layerGrid = null;
			builder.pointGrid = null;
			builder.solidFlags = null;
			builder.visited = null;
			builder.queue = null;
			builder.scratch = null;
		}

		if(this.pendingMessages != null) 
		{
			this.pendingMessages.removeAllElements();
		}

		this.pendingMessages = null;
		System.gc();
	}

	/**
	 * Called when a hitbox enters cell (x, y). It triggers zones in that cell and retires units
	 * that touch layer-1 codes 7, 10, 11 or 12.
	 */
	public final void onTileEntered(final Hitbox hitbox, final int x, final int y) 
	{
		if (this.rowAllowed[x] && this.columnAllowed[y]) 
		{
			final int zoneCount = this.zones.length;
			for (int i = 0; i < zoneCount; ++i)
			{
				final Zone zone;
				// The hitbox must sit above the cell's top edge (y << 15) to count. The sound
				// plays only on first entry, and only when the zone is visible.
				if ((zone = this.zones[i]).cellX == x && zone.cellY == y && hitbox.edge.position.y < y << 15) 
				{
					if (!zone.inside)
					{
						if(Geometry.intersects(this.scene.viewport, zone.bounds)) 
						{
							this.app.playSound(5, false);
						}
					}
					
					zone.active = true;
				}
			}
		}

		final byte tile;
		final Unit unit;
		// Kinds 2 and 5 are cast to Unit. An idle unit on one of these codes retires, and every
		// tank's cooldown grows by 30.
		if ((hitbox.kind == 2 || hitbox.kind == 5) && ((tile = this.tileGrid[1][x][y]) == 7 || tile == 10 || tile == 11 || tile == 12) && !(unit = (Unit) hitbox.owner).isBusy()) 
		{
			unit.retire();
			for(int i = 0; i < this.groups.length; ++i) 
			{
				this.cooldowns[i] += 30;
			}
			final Point position = hitbox.edge.position;
			this.scene.spawnEffect(position.x >> 10, position.y >> 10, 30, 30);
		}
	}

	/**
	 * Called when a body moves into cell (x, y). It triggers zones touched by any of its particles
	 * and, for tanks, handles smashing, hazard damage and steering assist.
	 */
	public final void onEntityMoved(final Body body, final int x, final int y)
	{
		if (this.rowAllowed[x] && this.columnAllowed[y])
		{
			final int zoneCount = this.zones.length;
			
			for (int i = 0; i < zoneCount; ++i)
			{
				final Zone zone;
				if ((zone = this.zones[i]).cellX == x && zone.cellY == y)
				{
					boolean touching = false;
					for (int edgeIndex = 0; edgeIndex < body.particles.length; ++edgeIndex) 
					{
						final Point point;
						// A particle counts when it lies within the cell's columns and less than
						// 4096 units (an eighth of a tile) below its top.
						if((point = body.particles[edgeIndex].position).x >= x << 15 && point.x <= x + 1 << 15 && point.y < (y << 15) + 4096) 
						{
							touching = true;
							break;
						}
					}
					if (touching) 
					{
						if(!zone.inside) 
						{
							if(Geometry.intersects(this.scene.viewport, zone.bounds)) 
							{
								this.app.playSound(5, false);
							}
						}
						zone.active = true;
					}
				}
			}
		}
		
		if (body.kind == 1)
		{
			final Tank tank = (Tank) body.owner;
			final byte tile = this.tileGrid[1][x][y];
			long speedSquared;
			// A smash needs a tile whose tileAlwaysOpen entry is set, plus either a squared speed
			// above 31457280 or any motion while stunned.
			if (GameSession.tileAlwaysOpen[tile] && ((speedSquared = tank.hull.velocity().lengthSquared()) > 31457280L || tank.stunTicks > 0 && speedSquared > 0L))
			{
				if(Geometry.intersects(this.scene.viewport, tank.hull.getBounds())) 
				{
					this.app.playSound(6, false);
					final int pixelX = (x << 5) + 16;
					final int pixelY = (y << 5) + 16;
					this.scene.spawnBurst(pixelX, pixelY, 1);
					this.scene.spawnDebris(pixelX, pixelY, 16, 0);
				}
				
				if (this.mode == 2)
				{
					// Record for event kind 3. Bit 0 tells the client whether the tank lies in its
					// view.
					this.pendingMessages.addElement(new byte[] { (byte) (6 | (Geometry.intersects(this.viewBounds, tank.hull.getBounds()) ? 1 : 0)), (byte) x, (byte) y });
				}
				
				// Markers inside the cell, grown by 2048 units (a sixteenth of a tile) on each
				// side, are detached from the hull.
				final int left = (x << 15) - 2048;
				final int top = (y << 15) - 2048;
				final int right = (x + 1 << 15) + 2048;
				final int bottom = (y + 1 << 15) + 2048;
				for (int i = 0; i < tank.hull.linkCount; ++i) 
				{
					final Marker marker;
					if((marker = tank.hull.links[i]).position != null && marker.position.x >= left && marker.position.x <= right && marker.position.y >= top && marker.position.y <= bottom) 
					{
						marker.detach();
					}
				}
				this.tileGrid[1][x][y] = -1;
				this.tileStates[x][y] = -1;
				final int fromX = x - 1;
				final int fromY = y - 1;
				final int toX = x + 1;
				final int toY = y + 1;
				// The 3 by 3 block around the cell is refreshed, skipping cells off the map.
				for (int column = fromX; column <= toX; ++column) 
				{
					for (int row = fromY; row <= toY; ++row) {
						if (column >= 0 && row >= 0 && column < this.mapWidth && row < this.mapHeight) 
						{
							this.app.refreshTile(column, row);
						}
					}
				}
				
				return;
			}

			// These layer-1 codes deal 1024 damage on every move into the cell.
			if (tile == 7 || tile == 10 || tile == 11 || tile == 12 || tile == 68 || tile == 71 || tile == 72)
			{
				tank.takeDamage(1024);
			}
			
			// Assist applies only at difficulty 0 in steer mode 2 on solid tiles. It sets
			// inputFlags bits that the cell's tileLinkFlags allow, picking each from the tank's
			// centre cell relative to (x, y) and from which controls are idle.
			if(tank.difficulty == 0 && tank.prevSteerMode == 2 && GameSession.tileSolid[tile]) 
			{
				final Point center;
				int centerX = (center = tank.hull.getCenter()).x >> 15;
				int centerY = center.y >> 15;
				
				final short links = tileLinkFlags[this.tileStates[x][y]];
				if (!tank.turnRight && tank.steerInput == 0 && centerX < x && (links & 2) != 0)
				{
					tank.inputFlags |= 2;
				}
				
				if ((tank.reversing || tank.throttleInput < 0) && (tank.inputFlags & 6) != 0 && centerY <= y && (links & 48) != 0) 
				{
					tank.inputFlags |= links & 48;
				}
				
				if (!tank.turnLeft && tank.steerInput == 0 && centerX > x && (links & 4) != 0) 
				{
					tank.inputFlags |= 4;
				}
				
				if (!tank.forward && !tank.reversing && tank.throttleInput == 0 && centerY > y && (links & 8) != 0) 
				{
					tank.inputFlags |= 8;
				}
				
				if (!tank.forward && !tank.reversing && tank.throttleInput == 0 && centerY >= y && (links & 192) != 0) 
				{
					tank.inputFlags |= 192;
				}
			}
		}
	}

	/**
	 * Calls update on every multi-tile whose body equals the given one.
	 */
	public final void onUnitChanged(final Body body) 
	{
		final int tileCount = this.multiTiles.length;
		
		for (int i = 0; i < tileCount; ++i) 
		{
			if (this.multiTiles[i].body.equals(body)) 
			{
				this.multiTiles[i].update();
			}
		}
	}

	/**
	 * Each tank side targets the other body. A tank meeting a kind-4 body is marked as damaged
	 * this tick.
	 */
	public static void linkEntities(final Body first, final Body second)
	{
		if (first.kind == 1) 
		{
			((Tank) first.owner).setTarget(second);
		}
		if (second.kind == 1) 
		{
			((Tank) second.owner).setTarget(first);
		}
		if (first.kind == 1 && second.kind == 4)
		{
			((Tank) first.owner).damagedThisTick = true;
		}
		else if (second.kind == 1 && first.kind == 4)
		{
			((Tank) second.owner).damagedThisTick = true;
		}
	}

	/**
	 * Resolves a body-hitbox contact by kind pairs. The first matching branch returns, except the
	 * last.
	 */
	public final void onCollision(final Body body, final Hitbox hitbox)
	{
		if (body.kind == 1 && hitbox.kind == 2) 
		{
			((Tank) body.owner).onCollide((Unit) hitbox.owner);
			return;
		}
		
		if (body.kind == 3 && hitbox.kind == 2)
		{
			final Entity tile = (Entity) body.owner;
			final Unit unit = (Unit) hitbox.owner;
			// Skipped on level 0. An idle unit retires when the entity moves with squared speed
			// above 10485760; type 2 units retire only to entity kind 4, and type 5 never. Effects
			// go through the entity's world.
			if(tile.world.saveIndex != 0 && !unit.isBusy() && (unit.type != 2 || tile.kind == 4) && unit.type != 5
					&& tile.body.velocity().lengthSquared() > 10485760L)
			{
				for (int i = 0; i < tile.world.groups.length; ++i) 
				{
					tile.world.cooldowns[i] += 30;
				}
				
				final Point position = unit.sprite.edge.position;
				tile.world.scene.spawnEffect(position.x >> 10, position.y >> 10, 30, 30);
				unit.retire();
			}
			return;
		}
		
		// On level 0, hint 10 is shown at most twice, for hintCount 0 and 1.
		if (this.saveIndex == 0 && body.kind == 3 && hitbox.kind == 5 && this.scene.hintCount <= 1) 
		{
			this.scene.hintCount++;
			this.scene.say(10);
			return;
		}
		
		// A tank hitting a kind-6 hitbox removes that piece from mapBuilder and flags its edge.
		// When the owner's last piece is gone, it respawns next to the hitting tank.
		if (this.gameType != 4 && this.gameType != 5 && body.kind == 1 && (((Tank) body.owner).team != 1 || ((Tank) body.owner).difficulty == 0) && hitbox.kind == 6) 
		{
			this.mapBuilder.remove(hitbox.handle);
			hitbox.edge.flags |= 16;
			
			final Tank target = (Tank) hitbox.owner;
			target.pieceCount--;
			if (target.pieceCount == 0) 
			{
				target.hull = null;
				final Point center;
				int column = (center = ((Tank) body.owner).hull.getCenter()).x >> 15;
				int row = center.y >> 15;
				// respawn next to the hitting tank, preferring the tile above it
				if(this.app.tileAt(column, row - 1) != 0) 
				{
					target.spawnAt(column << 5, row - 1 << 5);
				}
				else if(this.app.tileAt(column - 1, row) != 0) 
				{
					target.spawnAt(column - 1 << 5, row << 5);
				}
				else if(this.app.tileAt(column + 1, row) != 0) 
				{
					target.spawnAt(column + 1 << 5, row << 5);
				}
				else 
				{
					target.spawnAt(column << 5, row + 1 << 5);
				}
				
				// The respawned tank keeps a quarter of its health (40960 becomes 10240) and
				// enters state 2.
				target.health >>= 2;
				target.state = 2;
			}
		}
	}
}
