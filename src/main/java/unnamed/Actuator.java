package unnamed;

/**
 * A gate or platform: a block of cells that slides by (travelX, travelY) cells between its closed
 * end (state 0) and its open end (state 2), state 1 while on the way.
 * <p>
 * Zones and Tank drive it with move(). Mode 0 hands it to the busy flag: it opens while busy is
 * set and closes once busy is cleared (a zone of type 1 never clears it, so that gate stays open;
 * type 3 clears it when left; Tank's difficulty 3 clears it to close both gates). Mode 1 sends it
 * to one end and busy no longer steers it.
 */
public final class Actuator {
    /** Set while the gate is held open (mode 0); the joining phone gets it from the host. */
    public boolean busy;
    /** Set by GameSession on the joining phone when a snapshot placed this gate. */
    public boolean seen;
    public Solid body;
    GameSession game;
    /** Position of the closed end and the full travel, fixed point. */
    private int closedX;
    private int closedY;
    private int travelX;
    private int travelY;
    /** Travel length along the longer axis, and how far along it the body is now. */
    private int length;
    private int offset;
    /** Where the body heads when not held by busy: 0 the closed end, length the open end. */
    private int target;
    /** Whether busy steers the gate (mode 0) rather than target alone (mode 1). */
    private boolean held;

    /** Speed in fixed point per tick: 2 pixels. */
    static final int SPEED = 2048;

    public Actuator(GameSession game, int cellX, int cellY, int cellsWide, int cellsHigh, int travelX, int travelY) {
        this.game = game;
        // Cells become fixed point by << 15, a 32-pixel cell at 1024 a pixel: cellX 3 gives 98304.
        this.closedX = cellX << 15;
        this.closedY = cellY << 15;
        this.travelX = travelX << 15;
        this.travelY = travelY << 15;
        int absX = this.travelX < 0 ? -this.travelX : this.travelX;
        int absY = this.travelY < 0 ? -this.travelY : this.travelY;
        this.length = absX > absY ? absX : absY;
        this.body = new Solid(this.closedX, this.closedY, cellsWide << 15, cellsHigh << 15);
        // The body joins the map builder only while it is active.
        if (game.mapBuilder != null && game.mapBuilder.active) {
            game.mapBuilder.add(this.body);
        }
    }

    /**
     * Mode 0 sets busy and opens the gate for as long as busy stays set. Mode 1 moves toward the
     * open end (dir 1), the closed end (dir -1) or the end it is not heading for (dir 0).
     */
    public final void move(byte mode, int dir) {
        if (mode == 0) {
            this.busy = true;
            this.held = true;
            return;
        }
        // The heading is read before held is cleared, so dir 0 reverses the way mode 0 was moving
        // the gate.
        int heading = this.held ? (this.busy ? this.length : 0) : this.target;
        this.held = false;
        if (dir > 0) {
            this.target = this.length;
        } else if (dir < 0) {
            this.target = 0;
        } else {
            this.target = heading == this.length ? 0 : this.length;
        }
    }

    /**
     * @return 0 at the closed end, 2 at the open end, 1 in between.
     */
    public final int getState() {
        if (this.offset <= 0) {
            return 0;
        }
        if (this.offset >= this.length) {
            return 2;
        }
        return 1;
    }

    /**
     * Moves the body one tick toward where it heads and flags it dirty when it moved.
     */
    public final void update() {
        int goal = this.held ? (this.busy ? this.length : 0) : this.target;
        if (goal == this.offset) {
            return;
        }
        if (goal > this.offset) {
            // Steps are SPEED along the longer axis, clamped so both ends are met exactly and
            // getState can reach 0 and 2.
            this.offset += SPEED;
            if (this.offset > goal) {
                this.offset = goal;
            }
        } else {
            this.offset -= SPEED;
            if (this.offset < goal) {
                this.offset = goal;
            }
        }
        // With no travel, length is 0 and every goal equals offset 0, so this division is never
        // reached. The long product avoids overflow: 8 cells is 262144, and 262144 × 262144
        // exceeds an int.
        this.body.position.x = this.closedX + (int) ((long) this.travelX * this.offset / this.length);
        // For example, travel (2, 1) cells gives length 65536. At offset 32768 the body is 32768
        // right of and 16384 below the closed end.
        this.body.position.y = this.closedY + (int) ((long) this.travelY * this.offset / this.length);
        this.body.dirty = true;
    }
}
