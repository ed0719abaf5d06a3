package unnamed;

/**
 * The moving block of an Actuator: a solid rectangle that pushes edges and hitboxes out of it and
 * carries what stands on it.
 */
public final class Solid
{
    /** The top-left corner, fixed point. */
    public Point position;
    public int width;
    public int height;
    /**
     * Set by the owner after moving position; the world then carries what stands on the block,
     * and clears it at the end of its tick.
     */
    public boolean dirty;

    /**
     * One array reused by every getBounds call, so a caller that keeps the result must copy it
     * before the next call.
     */
    private int[] bounds = new int[4];
    /** Where the world last saw the block, to know how far it moved since. */
    int lastX;
    int lastY;

    public Solid(int x, int y, int width, int height)
    {
        this.position = new Point(x, y);
        this.width = width;
        this.height = height;
        // Starting last at the position means the world's first look sees no movement and carries
        // nothing.
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Left, top, right, bottom: a block at (16, 8), 32 wide and 16 high, gives {16, 8, 48, 24}.
     */
    public int[] getBounds()
    {
        bounds[0] = position.x;
        bounds[1] = position.y;
        bounds[2] = position.x + width;
        bounds[3] = position.y + height;
        return bounds;
    }
}
