package unnamed;

/**
 * A Verlet particle: its speed is position - lastPosition, and force is gathered during a tick and
 * spent by the next world tick (a force F changes the speed of an edge of mass m by F * 4096 / m:
 * a blob particle, mass 1024, by 4 F). A mass of 0 or Integer.MAX_VALUE means the world never
 * moves the edge (0: its owner moves it, Integer.MAX_VALUE: pinned).
 * <p>
 * flags, cleared and set again by every world tick except 0x10:
 * <ul><li>1 -- stands on something this tick: a contact whose surface faces up (ground, a body
 *         or a block below it)</li>
 *     <li>2 -- touched anything this tick (cell, block, body or hitbox)</li>
 *     <li>4 -- held by a grip link</li>
 *     <li>0x40 -- hit a wall or a ceiling hard: the contact stopped more than 3 pixels a tick of
 *         its speed</li>
 *     <li>0x10 -- a piece that was picked up: removed from the world and not drawn (set by
 *         GameSession, kept by the world)</li></ul>
 */
public final class Edge
{
    /**
     * Fixed point, 1024 a pixel: the world's 3 << 10 is 3 pixels.
     */
    public Point position;
    public Point lastPosition;
    public Point force;
    public int mass;
    public int flags;

    /**
     * The edge keeps the given point as its position and starts at rest.
     */
    public Edge(Point position, int mass)
    {
        // Kept, not copied: the caller's point moves with the edge.
        this.position = position;
        // A point of its own, so moving position leaves lastPosition and the speed starts at 0.
        this.lastPosition = new Point(position.x, position.y);
        this.force = new Point();
        this.mass = mass;
    }
}
