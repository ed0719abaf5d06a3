package unnamed;

/**
 * A link that holds an edge: either to another edge (a joint, or a grip link to a body's
 * particle) or to an anchor point in the world (a pin holding an entity, or a grip link to a cell
 * or a block).
 */
public final class Marker
{
    /**
     * The edge the marker holds: it is moved toward position, or toward to by its share.
     */
    public Edge from;
    /** The other edge, or null when the marker holds from to position. */
    public Edge to;
    /**
     * What holds the marker: the other edge, the anchor point or the block carrying it; null
     * once the marker has let go.
     */
    public Object holder;
    /** The anchor, fixed point; null for a link between two edges. */
    public Point position;
    /** The Solid whose movement the anchor follows, or null for an anchor fixed in the map. */
    public Object carrier;

    /** Stiffness (of 1024) against stretching and against squashing. */
    int stretch;
    int squash;
    /** Rest length, and the slack around it: the link is loose while rest + min <= length <= rest + max. */
    int rest;
    int min;
    int max;
    /** The marker lets go once its ends are farther apart than this. */
    int reach = Integer.MAX_VALUE;
    /**
     * For a grip link: the surface's normal (of 1024) at the anchor, and how far from the
     * surface along it the edge may be pulled before the link peels off (0: no such limit).
     */
    int normalX;
    int normalY;
    int peel;
    /**
     * The anchor's offset from its carrier, taken when the marker is made. It is not used without
     * a carrier.
     */
    private int offsetX;
    private int offsetY;

    /**
     * A link between two edges at their present distance. min and max bound the length relative
     * to that rest length, in fixed point (Entity's -512 and -1: it may shrink half a pixel but
     * not stretch); stiffness is the share (of 1024) of an excess corrected per solve.
     */
    public Marker(Edge from, Edge to, int stiffness, int min, int max)
    {
        this.from = from;
        this.to = to;
        this.holder = to;
        this.stretch = stiffness;
        this.squash = stiffness;
        this.min = min;
        this.max = max;
        // The rest length is measured once, here, so min and max bound the length relative to
        // where the edges start.
        this.rest = from.position.minus(to.position).length();
    }

    /**
     * Pins from to the anchor point, which follows carrier (a Solid, or null for a point fixed in
     * the map); the marker lets go when from is pulled more than reach away from the anchor.
     */
    public Marker(Edge from, Point position, Solid carrier, int reach)
    {
        this.from = from;
        this.position = position;
        this.carrier = carrier;
        this.holder = carrier != null ? (Object) carrier : position;
        this.stretch = 1024;
        this.squash = 1024;
        this.reach = reach;
        if (carrier != null)
        {
            offsetX = position.x - carrier.position.x;
            offsetY = position.y - carrier.position.y;
        }
    }

    /**
     * Lets go for good; the world drops the marker afterwards.
     */
    public void detach()
    {
        holder = null;
    }

    /**
     * Pulls the ends back within the link's limits once, or lets go when they are beyond reach.
     */
    public void solve()
    {
        // A marker that has let go no longer moves anything.
        if (holder == null)
        {
            return;
        }
        Point a = from.position;
        if (to == null)
        {
            if (carrier != null)
            {
                Point p = ((Solid) carrier).position;
                // The anchor keeps the offset it had from the carrier when the marker was made.
                position.set(p.x + offsetX, p.y + offsetY);
            }
            int dx = position.x - a.x;
            int dy = position.y - a.y;
            long d2 = (long) dx * dx + (long) dy * dy;
            // Squared distances in long avoid a square root and overflow; reach's default of
            // Integer.MAX_VALUE squared still fits in a long. -(d·n)/1024 is how far the edge lies
            // off the surface along its normal, so comparing with peel * 1024 avoids the division.
            if (d2 > (long) reach * reach || peel > 0 && -((long) dx * normalX + (long) dy * normalY) > (long) peel * 1024)
            {
                detach();
                return;
            }
            // An edge that cannot move stays put, but the marker can still let go.
            if (MapBuilder.movable(from))
            {
                // The edge moves stretch/1024 of the way to the anchor. For example, dx 10 at 512
                // moves it 5; at 1024 the edge lands on the anchor.
                a.x += (int) ((long) dx * stretch / 1024);
                a.y += (int) ((long) dy * stretch / 1024);
            }
            return;
        }
        Point b = to.position;
        int dx = b.x - a.x;
        int dy = b.y - a.y;
        int length = (int) Point.sqrt((long) dx * dx + (long) dy * dy);
        if (length > reach)
        {
            detach();
            return;
        }
        int goal;
        int stiffness;
        // Only a length outside the slack is corrected, and only back to the nearer bound, not to
        // rest.
        if (length < rest + min)
        {
            goal = rest + min;
            stiffness = squash;
        }
        else if (length > rest + max)
        {
            goal = rest + max;
            stiffness = stretch;
        }
        else
        {
            return;
        }
        // A zero length gives no direction and would divide by zero.
        if (length == 0)
        {
            return;
        }
        int shareA = MapBuilder.share(from, to);
        // A negative share leaves both edges where they are.
        if (shareA < 0)
        {
            return;
        }
        // (dx, dy) * excess / length is the whole correction; from takes shareA / 1024 of it
        // toward to, and to the rest toward from.
        long excess = (long) (length - goal) * stiffness / 1024;
        int cx = (int) (dx * excess / length);
        int cy = (int) (dy * excess / length);
        int ax = (int) ((long) cx * shareA / 1024);
        int ay = (int) ((long) cy * shareA / 1024);
        a.x += ax;
        a.y += ay;
        b.x -= cx - ax;
        b.y -= cy - ay;
    }
}
