package unnamed;

/**
 * A round collider on one edge: units, a dead blob's pieces (kind 6) and a blob's drops. The world
 * pushes it out of the map, bodies and other hitboxes and reports what it touches.
 */
public final class Hitbox
{
    public Edge edge;
    /** 0 a drop or plain hitbox, 2 a unit, 5 a walker's feet (with its head as shadow), 6 a piece. */
    public int kind;
    public Object owner;
    public int radius;
    /** The share (of 1024) of its speed into a surface that it keeps as a bounce; units use 102. */
    public int height;
    /** A partner hitbox that this one never collides with. */
    public Hitbox shadow;
    /** A drop: only the map stops it, so it falls through bodies and hitboxes to the ground. */
    public boolean mapOnly;
    /** {left, top, right, bottom}, made again by getBounds() while dirty. */
    public int[] bounds;
    /** Set when the edge moved (by the world, or by a caller writing its position). */
    public boolean dirty;
    /** The slot the world gave it in MapBuilder.add(Hitbox), -1 while not in the world. */
    public int handle;

    public Hitbox(Edge edge, int radius)
    {
        this.edge = edge;
        this.radius = radius;
        this.bounds = new int[4];
        // Starts dirty so the first getBounds computes the box.
        this.dirty = true;
        // Out of the world until MapBuilder.add(Hitbox).
        this.handle = -1;
    }

    public int[] getBounds()
    {
        // The same array comes back every call and is overwritten when dirty: radius 2048 at
        // (10240, 5120) gives {8192, 3072, 12288, 7168}.
        if (dirty)
        {
            dirty = false;
            Point p = edge.position;
            bounds[0] = p.x - radius;
            bounds[1] = p.y - radius;
            bounds[2] = p.x + radius;
            bounds[3] = p.y + radius;
        }
        return bounds;
    }

    /**
     * Pushes the edge by p, which also adds p to its speed.
     */
    public void move(Point p)
    {
        edge.position.translate(p);
        // The edge moved, so the bounds must be made again.
        dirty = true;
    }
}
