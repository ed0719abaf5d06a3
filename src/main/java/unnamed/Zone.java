/*
 * A zone tied to one grid cell that drives its actuator when something enters or leaves it, with
 * the response chosen by type. onEnter and onLeave update the inside flag and then apply the rule
 * for the type. isTriggered combines that flag with the actuator's busy state.
 */
package unnamed;

/**
 * Represents a spatial detection zone that triggers actuator behavior when entered or left.
 * <p>
 * Each zone occupies a cell on the grid with fixed bounds and a type that determines its
 * response.
 */
public final class Zone {
    public byte type;
    public short cellX;
    public short cellY;
    public boolean active;
    public boolean inside;
    public int[] bounds;
    GameSession session;
    public Actuator actuator;
    byte mode;
    byte group;

    public Zone(GameSession session, byte type, Actuator actuator, int cx, int cy) {
        this.session = session;
        this.type = type;
        this.actuator = actuator;
        this.cellX = (short) cx;
        this.cellY = (short) cy;
        this.inside = false;
        // Cell coordinates are shifted left by 15 bits after the offset is applied, so cell (3,5)
        // gives {65536, 131072, 131072, 163840}: two cells wide, from cellX-1 to cellX+1, and one
        // tall, from cellY-1 to cellY.
        this.bounds = new int[]{this.cellX - 1 << 15, this.cellY - 1 << 15, this.cellX + 1 << 15, this.cellY << 15};
    }

    /**
     * Type 3 clears the actuator's busy flag, and type 4 calls move(1, -1) unless the state is 0;
     * other types only clear inside.
     */
    public final void onLeave() {
        this.inside = false;
        switch (this.type) {
            case 3: {
                if (this.actuator.busy) {
                    this.actuator.busy = false;
                    return;
                }
                return;
            }
            case 4: {
                if (this.actuator.getState() != 0) {
                    this.actuator.move((byte) 1, -1);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Types 1 and 3 call move(0, 0) and type 2 calls move(1, 0), each only when the actuator is
     * not busy; type 4 calls move(1, 1) unless the state is 2.
     */
    public final void onEnter() {
        this.inside = true;
        switch (this.type) {
            case 1: {
                if (!this.actuator.busy) {
                    this.actuator.move((byte) 0, 0);
                    return;
                }
                return;
            }
            case 2: {
                if (!this.actuator.busy) {
                    this.actuator.move((byte) 1, 0);
                    return;
                }
                return;
            }
            case 3: {
                if (!this.actuator.busy) {
                    this.actuator.move((byte) 0, 0);
                    return;
                }
                return;
            }
            case 4: {
                if (this.actuator.getState() != 2) {
                    this.actuator.move((byte) 1, 1);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Type 4 depends only on inside, types 1 and 2 only on busy, and every other type needs both.
     */
    public final boolean isTriggered() {
        return (this.inside || this.type == 1 || this.type == 2) && (this.type == 4 || this.actuator.busy);
    }
}
