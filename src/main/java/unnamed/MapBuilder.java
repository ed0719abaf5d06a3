package unnamed;

import java.util.Vector;

/**
 * The physics world: the map's solid cells, the moving blocks (Solid), the bodies and the
 * hitboxes. update() runs one tick (about 1/20 s) and reports contacts to GameSession.
 * <p>
 * A cell (x, y) is solid when its tile typeGrid[x][y] is not -1, solidFlags[tile] is set and its
 * shape layerGrid[x][y] is not -1. Shape 0 (or a shape without points) fills the cell;
 * pointGrid[shape] is otherwise a convex outline in fixed point relative to the cell's top-left
 * corner (0 to 32768 across a cell). Columns left and right of the map are walls; above and below
 * the map there is nothing.
 */
public final class MapBuilder
{
    public boolean active;
    public GameSession session;
    /** The hitboxes, by handle; a free slot is null. nodeCount slots are in use. */
    public Hitbox[] nodes;
    public int nodeCount;
    /** The bodies; a free slot is null. */
    public Body[] links;
    public int linkCount;
    /** The moving blocks; a free slot is null. */
    public Solid[] paths;
    public int pathCount;
    /** The tile of each cell (GameSession.tileGrid[1]). */
    public byte[][] typeGrid;
    /** The shape of each cell (GameSession.tileStates). */
    public byte[][] layerGrid;
    /** The outline of each shape (GameSession.points). */
    public Point[][] pointGrid;
    /** Which tiles are solid (indexed by tile). */
    public boolean[] solidFlags;

    // Set and cleared by GameSession with the level; the physics does not read them.
    public int[][] directions;
    public int[][] targets;
    public int[][] costGrid;
    public int[][] parentGrid;
    public boolean[][] visited;
    public int[] queue;
    public int[] scratch;
    public Vector openList;
    public Vector closedList;
    public Vector pathList;
    public int maxNodes;
    public boolean searching;

    /** How many times a tick constraints and contacts are solved. */
    static final int PASSES = 2;
    /** Speed gained each tick by falling, fixed point. */
    static final int GRAVITY = 1024;
    /** A force F changes the speed of an edge of mass m by F * FORCE / m. */
    static final int FORCE = 4096;
    /** No edge moves more than this in a tick along either axis (less than half a cell). */
    static final int MAX_SPEED = 14 << 10;
    /**
     * Share (of 1024) of its speed along a surface that a body's particle keeps per contact (a
     * tick has PASSES of them); slower than STICK it stops.
     */
    static final int FRICTION = 512;
    static final int STICK = 256;
    /**
     * How far a grip link lets its edge be pulled off the surface, and how far in all, before it
     * lets go: it holds a hanging blob but peels off as the blob rolls.
     */
    static final int GRIP_PEEL = 2 << 10;
    static final int GRIP_REACH = 10 << 10;
    /** A contact that stops more speed than this against a wall or a ceiling sets flag 0x40. */
    static final int HARD = 3 << 10;
    /** In contacts, what pushes a standing body down into its ground meets its mass times 2^STANDING. */
    static final int STANDING = 4;
    /** Stand-in mass for edges the world does not move. */
    private static final long IMMOVABLE = 1L << 40;

    /**
     * Until build gives the level's shift, a cell is 1 << 15 = 32768 units, 32 pixels at 1024 a
     * pixel.
     */
    private int shift = 15;
    private int cell = 1 << 15;
    private int mapWidth;
    private int mapHeight;
    /** Outline of each shape in cell-local fixed point; null entries fill the cell. */
    private int[][] shapeX;
    private int[][] shapeY;
    private int[] squareX;
    private int[] squareY;

    // Contacts found this tick, reported after the physics is done.
    private static final int CELL_BODY = 0;
    private static final int CELL_HITBOX = 1;
    private static final int BODY_BODY = 2;
    private static final int BODY_HITBOX = 3;
    private static final int UNPINNED = 4;
    private int eventCount;
    /**
     * Start at 32 events and double when full.
     */
    private int[] eventType = new int[32];
    private Object[] eventA = new Object[32];
    private Object[] eventB = new Object[32];
    private int[] eventX = new int[32];
    private int[] eventY = new int[32];

    // Results of the geometry helpers.
    private int nearI;
    private int nearJ;
    private int nearT;
    private int nearX;
    private int nearY;
    private long nearD2;
    private int pushX;
    private int pushY;
    private int normalX;
    private int normalY;

    /**
     * Takes the level's map; bodies, blocks and hitboxes added before stay. The counts are room
     * to make for them.
     */
    public void build(byte[][] tileStates, byte[][] tiles, Point[][] points, boolean[] solid, int cellShift, int bodies, int solids, int hitboxes)
    {
        layerGrid = tileStates;
        typeGrid = tiles;
        pointGrid = points;
        solidFlags = solid;
        shift = cellShift;
        cell = 1 << cellShift;
        mapWidth = tiles.length;
        // typeGrid is indexed [x][y]: its length is the width, a column's the height; an empty map
        // has height 0.
        mapHeight = mapWidth > 0 ? tiles[0].length : 0;
        // The whole cell, clockwise from the top-left corner.
        squareX = new int[]{0, cell, cell, 0};
        squareY = new int[]{0, 0, cell, cell};
        int count = points == null ? 0 : points.length;
        shapeX = new int[count][];
        shapeY = new int[count][];
        // Shape 0 is skipped and always fills the cell; outlines of fewer than 3 points stay null
        // and fill it too.
        for (int i = 1; i < count; i++)
        {
            Point[] outline = points[i];
            if (outline != null && outline.length >= 3)
            {
                shapeX[i] = new int[outline.length];
                shapeY[i] = new int[outline.length];
                for (int j = 0; j < outline.length; j++)
                {
                    shapeX[i][j] = outline[j].x;
                    shapeY[i][j] = outline[j].y;
                }
            }
        }
        // The arrays only grow here, so what is already in keeps its slot and a hitbox its handle.
        if (links == null || links.length < bodies)
        {
            links = (Body[]) copy(links, new Body[bodies]);
        }
        if (paths == null || paths.length < solids)
        {
            paths = (Solid[]) copy(paths, new Solid[solids]);
        }
        if (nodes == null || nodes.length < hitboxes)
        {
            nodes = (Hitbox[]) copy(nodes, new Hitbox[hitboxes]);
        }
    }

    /**
     * Copies old (may be null, no longer than bigger) into bigger and returns bigger.
     */
    private static Object[] copy(Object[] old, Object[] bigger)
    {
        if (old != null)
        {
            System.arraycopy(old, 0, bigger, 0, old.length);
        }
        return bigger;
    }

    public void add(Body body)
    {
        // A body already in the world is not added twice.
        for (int i = 0; i < linkCount; i++)
        {
            if (links[i] == body)
            {
                return;
            }
        }
        int slot = 0;
        // The first free slot below linkCount is reused; otherwise the body goes at linkCount.
        while (slot < linkCount && links[slot] != null)
        {
            slot++;
        }
        // links may still be null before build; a full array grows by 8.
        if (links == null || links.length == slot)
        {
            links = (Body[]) copy(links, new Body[slot + 8]);
        }
        links[slot] = body;
        if (slot == linkCount)
        {
            linkCount++;
        }
        body.inWorld = true;
    }

    /**
     * Puts the hitbox in the world and gives it its handle, which is also returned.
     */
    public int add(Hitbox hitbox)
    {
        // Already in at its handle: the same handle comes back.
        if (hitbox.handle >= 0 && hitbox.handle < nodeCount && nodes[hitbox.handle] == hitbox)
        {
            return hitbox.handle;
        }
        int slot = 0;
        while (slot < nodeCount && nodes[slot] != null)
        {
            slot++;
        }
        if (nodes == null || nodes.length == slot)
        {
            // A full array grows by 16.
            nodes = (Hitbox[]) copy(nodes, new Hitbox[slot + 16]);
        }
        nodes[slot] = hitbox;
        if (slot == nodeCount)
        {
            nodeCount++;
        }
        hitbox.handle = slot;
        // It may have moved while out of the world, so its bounds are made again.
        hitbox.dirty = true;
        return slot;
    }

    public void add(Solid solid)
    {
        for (int i = 0; i < pathCount; i++)
        {
            if (paths[i] == solid)
            {
                return;
            }
        }
        int slot = 0;
        while (slot < pathCount && paths[slot] != null)
        {
            slot++;
        }
        if (paths == null || paths.length == slot)
        {
            paths = (Solid[]) copy(paths, new Solid[slot + 4]);
        }
        paths[slot] = solid;
        if (slot == pathCount)
        {
            pathCount++;
        }
        // The block starts at rest: nothing is carried or hit as if it had jumped on its first
        // tick.
        solid.lastX = solid.position.x;
        solid.lastY = solid.position.y;
    }

    /**
     * Takes the body out of the world; it lets go of its grip links.
     */
    public void remove(Body body)
    {
        for (int i = 0; i < linkCount; i++)
        {
            if (links[i] == body)
            {
                links[i] = null;
            }
        }
        // Trailing free slots are trimmed so loops over linkCount end early; free slots inside
        // stay null and are skipped.
        while (linkCount > 0 && links[linkCount - 1] == null)
        {
            linkCount--;
        }
        body.inWorld = false;
        if (body.links != null)
        {
            body.release();
        }
    }

    /**
     * Takes out the hitbox with this handle; a free or unknown handle does nothing.
     */
    public void remove(int handle)
    {
        if (handle < 0 || handle >= nodeCount || nodes[handle] == null)
        {
            return;
        }
        // report() drops the queued contacts of a hitbox whose handle is -1.
        nodes[handle].handle = -1;
        nodes[handle] = null;
        while (nodeCount > 0 && nodes[nodeCount - 1] == null)
        {
            nodeCount--;
        }
    }

    /**
     * Takes out every hitbox on this edge.
     */
    public void remove(Edge edge)
    {
        // Backwards, so remove(i) trimming nodeCount only drops slots already visited.
        for (int i = nodeCount - 1; i >= 0; i--)
        {
            if (nodes[i] != null && nodes[i].edge == edge)
            {
                remove(i);
            }
        }
    }

    /**
     * Whether the world moves the edge (not pinned, not owner-moved, not a picked-up piece).
     */
    static boolean movable(Edge e)
    {
        return e.mass != 0 && e.mass != Integer.MAX_VALUE && (e.flags & 0x10) == 0;
    }

    /**
     * The share (of 1024) of a correction between a and b that a takes, by mass; -1 when neither
     * moves.
     */
    static int share(Edge a, Edge b)
    {
        boolean ma = movable(a), mb = movable(b);
        if (!ma)
        {
            return mb ? 0 : -1;
        }
        if (!mb)
        {
            return 1024;
        }
        // The lighter edge takes more: a of mass 1024 and b of 3072 give 3072 * 1024 / 4096 = 768
        // for a. Longs keep the sum from overflowing.
        return (int) ((long) b.mass * 1024 / ((long) a.mass + b.mass));
    }

    /**
     * Whether (x, y) lies inside the outline of the edges (even-odd rule).
     */
    static boolean inside(Edge[] edges, int x, int y)
    {
        boolean in = false;
        int n = edges.length;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            Point a = edges[i].position, b = edges[j].position;
            // The first test makes a.y and b.y lie on either side of y, so b.y - a.y is never 0 in
            // the division.
            if ((a.y > y) != (b.y > y) && x < a.x + (long) (b.x - a.x) * (y - a.y) / (b.y - a.y))
            {
                in = !in;
            }
        }
        return in;
    }

    private static boolean inside(int[] xs, int[] ys, int x, int y)
    {
        boolean in = false;
        int n = xs.length;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            if ((ys[i] > y) != (ys[j] > y) && x < xs[i] + (long) (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]))
            {
                in = !in;
            }
        }
        return in;
    }

    /**
     * Sets nearX, nearY, nearT (of 1024 from a to b) and nearD2 for the point of segment ab
     * nearest to (px, py).
     */
    private void nearest(int ax, int ay, int bx, int by, int px, int py)
    {
        long abx = bx - ax, aby = by - ay;
        long len2 = abx * abx + aby * aby;
        // A zero-length segment: the nearest point is a, and nearT is 0.
        long along = len2 == 0 ? 0 : (px - ax) * abx + (py - ay) * aby;
        if (along < 0)
        {
            along = 0;
        }
        else if (along > len2)
        {
            along = len2;
        }
        // From (0, 0) to (1024, 0) and the point (256, 300): nearT 256, near (256, 0), nearD2
        // 90000.
        nearT = len2 == 0 ? 0 : (int) (along * 1024 / len2);
        nearX = len2 == 0 ? ax : ax + (int) (abx * along / len2);
        nearY = len2 == 0 ? ay : ay + (int) (aby * along / len2);
        long dx = px - nearX, dy = py - nearY;
        nearD2 = dx * dx + dy * dy;
    }

    /**
     * Finds the segment of the body's outline nearest to (px, py): sets nearI, nearJ (its ends),
     * nearT, nearX, nearY and nearD2.
     */
    private void nearestSegment(Edge[] edges, int px, int py)
    {
        long best = Long.MAX_VALUE;
        int bi = 0, bj = 0, bt = 0, bx = 0, by = 0;
        int n = edges.length;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            // The segment runs from edges[j] to edges[i], so nearT is measured from nearI.
            Point a = edges[j].position, b = edges[i].position;
            nearest(a.x, a.y, b.x, b.y, px, py);
            if (nearD2 < best)
            {
                best = nearD2;
                bi = j;
                bj = i;
                bt = nearT;
                bx = nearX;
                by = nearY;
            }
        }
        nearI = bi;
        nearJ = bj;
        nearT = bt;
        nearX = bx;
        nearY = by;
        nearD2 = best;
    }

    /**
     * Chooses the segment of the (convex) outline to push (toX, toY) out through: of the sides
     * the point came in by from (fromX, fromY), the one it is least deep behind, else the least
     * deep of all. Sets nearI, nearJ and nearT, nearX, nearY, nearD2 for the point of it nearest to
     * (toX, toY).
     */
    private void entrySegment(Edge[] edges, Point center, int fromX, int fromY, int toX, int toY)
    {
        long best = Long.MAX_VALUE, bestAny = Long.MAX_VALUE;
        int bi = 0, bj = 0, ai = 0, aj = 0;
        int n = edges.length;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            Point a = edges[j].position, b = edges[i].position;
            // (nx, ny) is normal to the side, turned away from the center
            long nx = b.y - a.y, ny = a.x - b.x;
            if ((center.x - a.x) * nx + (center.y - a.y) * ny > 0)
            {
                nx = -nx;
                ny = -ny;
            }
            long len = Point.sqrt(nx * nx + ny * ny);
            if (len == 0)
            {
                continue;
            }
            // The distance of (toX, toY) behind this side; below 0 it is outside it.
            long depth = -((toX - a.x) * nx + (toY - a.y) * ny) / len;
            // came in through this side: moving against its normal, and outside it (give or
            // take a pixel) before
            boolean came = (toX - fromX) * nx + (toY - fromY) * ny < 0 && (fromX - a.x) * nx + (fromY - a.y) * ny > -len * 1024;
            if (came && depth < best)
            {
                best = depth;
                bi = j;
                bj = i;
            }
            if (depth < bestAny)
            {
                bestAny = depth;
                ai = j;
                aj = i;
            }
        }
        // No side was come in by: the least deep side is used.
        if (best == Long.MAX_VALUE)
        {
            bi = ai;
            bj = aj;
        }
        Point a = edges[bi].position, b = edges[bj].position;
        nearest(a.x, a.y, b.x, b.y, toX, toY);
        nearI = bi;
        nearJ = bj;
    }

    private static long mass(Edge e, int weight)
    {
        // Each step of weight doubles the mass: 1024 at weight 4 is 16384.
        return movable(e) ? (long) e.mass << weight : IMMOVABLE;
    }

    /**
     * Moves the edge's position by (dx, dy) and its last position by (lx, ly); a level body moves
     * whole, as it keeps its shape exactly.
     */
    private static void move(Body body, Edge e, int dx, int dy, int lx, int ly)
    {
        // Every movable particle of a level body moves by the same amount, not only e.
        if (body != null && body.level)
        {
            for (int i = 0; i < body.particles.length; i++)
            {
                Edge other = body.particles[i];
                if (movable(other))
                {
                    other.position.x += dx;
                    other.position.y += dy;
                    other.lastPosition.x += lx;
                    other.lastPosition.y += ly;
                }
            }
        }
        else if (movable(e))
        {
            e.position.x += dx;
            e.position.y += dy;
            e.lastPosition.x += lx;
            e.lastPosition.y += ly;
        }
    }

    /**
     * Moves the segment a-b of the body by (dx, dy) at the point t (of 1024) along it, spreading
     * the move over its two ends, which only move when the world may move them; a level body
     * moves whole. With speed set the move goes to the speed instead (the last positions move
     * back).
     */
    private static void moveSegment(Body body, Edge a, Edge b, int t, int dx, int dy, boolean speed)
    {
        if (body.level)
        {
            if (speed)
            {
                move(body, a, 0, 0, -dx, -dy);
            }
            else
            {
                move(body, a, dx, dy, 0, 0);
            }
            return;
        }
        int wa = 1024 - t, wb = t;
        // Spread so the point at t moves by exactly (dx, dy): at t 512 norm is 512 and both ends
        // move the full (dx, dy); at t 0 only a moves.
        long norm = ((long) wa * wa + (long) wb * wb) >> 10;
        if (norm == 0)
        {
            return;
        }
        int ax = (int) ((long) dx * wa / norm), ay = (int) ((long) dy * wa / norm);
        int bx = (int) ((long) dx * wb / norm), by = (int) ((long) dy * wb / norm);
        if (movable(a))
        {
            Point p = speed ? a.lastPosition : a.position;
            p.x += speed ? -ax : ax;
            p.y += speed ? -ay : ay;
        }
        if (movable(b))
        {
            Point p = speed ? b.lastPosition : b.position;
            p.x += speed ? -bx : bx;
            p.y += speed ? -by : by;
        }
    }

    /**
     * Takes the speed at which p and the segment ea-eb (at t) close along the normal (nx, ny), of
     * 1024, pointing from the segment to p, and all but keep (of 1024) of their speed along it;
     * p takes share (of 1024) of the change, the segment the rest.
     */
    private static void stop(Body a, Edge p, Body b, Edge ea, Edge eb, int t, int nx, int ny, int share, int keep)
    {
        // The segment's speed at t, blended from its two ends.
        int sx = ((ea.position.x - ea.lastPosition.x) * (1024 - t) + (eb.position.x - eb.lastPosition.x) * t) / 1024;
        int sy = ((ea.position.y - ea.lastPosition.y) * (1024 - t) + (eb.position.y - eb.lastPosition.y) * t) / 1024;
        int rx = p.position.x - p.lastPosition.x - sx, ry = p.position.y - p.lastPosition.y - sy;
        int into = (int) (((long) rx * nx + (long) ry * ny) / 1024);
        // They already part or slide along: nothing to stop.
        if (into >= 0)
        {
            return;
        }
        int along = (int) (((long) rx * -ny + (long) ry * nx) / 1024);
        // Slower along than STICK, a quarter pixel a tick, it stops; otherwise it keeps keep of
        // 1024: 2048 with FRICTION becomes 1024.
        int dAlong = (along < STICK && along > -STICK ? 0 : (int) ((long) along * keep / 1024)) - along;
        // the change of the relative speed: -into along the normal, dAlong along the surface
        int cx = (int) (((long) nx * -into + (long) -ny * dAlong) / 1024);
        int cy = (int) (((long) ny * -into + (long) nx * dAlong) / 1024);
        int px = (int) ((long) cx * share / 1024), py = (int) ((long) cy * share / 1024);
        // Moving a last position back by the change adds the change to the speed.
        move(a, p, 0, 0, -px, -py);
        if (b != null)
        {
            moveSegment(b, ea, eb, t, px - cx, py - cy, true);
        }
    }

    /**
     * Sets the contact flags of an edge the world moves: 2, and 1 when it stands on what it
     * touched.
     */
    private static void touch(Edge e, boolean standing)
    {
        if (movable(e))
        {
            // 3 is flags 1 and 2 together.
            e.flags |= standing ? 3 : 2;
        }
    }

    /**
     * Records which way a surface pushed a body: collisions {floor, ceiling, wall on the left,
     * wall on the right}.
     */
    private static void side(Body body, int nx, int ny)
    {
        if (body == null)
        {
            return;
        }
        // A normal within 60 degrees of straight up counts as floor; a slope can count as floor
        // and wall at once.
        if (ny <= -512)
        {
            body.collisions[0]++;
        }
        else if (ny >= 512)
        {
            body.collisions[1]++;
        }
        if (nx >= 512)
        {
            body.collisions[2]++;
        }
        else if (nx <= -512)
        {
            body.collisions[3]++;
        }
    }

    /**
     * Queues the report of a cell the hitbox touched, once a tick.
     */
    private void cellEvent(Hitbox h, int x, int y)
    {
        // A cell is queued once per hitbox a tick, however many passes touch it.
        for (int i = 0; i < eventCount; i++)
        {
            if (eventType[i] == CELL_HITBOX && eventA[i] == h && eventX[i] == x && eventY[i] == y)
            {
                return;
            }
        }
        event(CELL_HITBOX, h, null, x, y);
    }

    private void event(int type, Object a, Object b, int x, int y)
    {
        if (eventCount == eventType.length)
        {
            int size = eventCount * 2;
            int[] t = new int[size];
            System.arraycopy(eventType, 0, t, 0, eventCount);
            eventType = t;
            t = new int[size];
            System.arraycopy(eventX, 0, t, 0, eventCount);
            eventX = t;
            t = new int[size];
            System.arraycopy(eventY, 0, t, 0, eventCount);
            eventY = t;
            Object[] o = new Object[size];
            System.arraycopy(eventA, 0, o, 0, eventCount);
            eventA = o;
            o = new Object[size];
            System.arraycopy(eventB, 0, o, 0, eventCount);
            eventB = o;
        }
        eventType[eventCount] = type;
        eventA[eventCount] = a;
        eventB[eventCount] = b;
        eventX[eventCount] = x;
        eventY[eventCount] = y;
        eventCount++;
    }

    /**
     * One tick: blocks, forces and gravity, Verlet steps, constraints, body and hitbox contacts,
     * the map, grip links, contact flags, then the reports to GameSession.
     */
    public void update()
    {
        // Nothing runs until build gives a map.
        if (typeGrid == null)
        {
            return;
        }
        eventCount = 0;
        for (int i = 0; i < linkCount; i++)
        {
            Body b = links[i];
            if (b == null || b.particles == null)
            {
                continue;
            }
            // momentum: the mean speed at the tick's start, before forces.
            meanMotion(b, b.momentum);
            if (b.keepsShape)
            {
                b.measureTurn();
            }
            if (b.pressure != 0)
            {
                b.addPressure();
            }
            for (int k = 0; k < b.particles.length; k++)
            {
                integrate(b.particles[k]);
            }
            if (b.extraEdges != null)
            {
                for (int k = 0; k < b.extraEdges.length; k++)
                {
                    integrate(b.extraEdges[k]);
                }
            }
            // velocity: the mean speed after the Verlet steps; finish() turns it into what the
            // contacts and links took away.
            meanMotion(b, b.velocity);
            b.contactCount = 0;
            b.collisions[0] = b.collisions[1] = b.collisions[2] = b.collisions[3] = 0;
        }
        for (int i = 0; i < nodeCount; i++)
        {
            if (nodes[i] != null)
            {
                integrate(nodes[i].edge);
            }
        }
        // Constraints and contacts twice, the contacts reported from the last pass.
        for (int pass = 0; pass < PASSES; pass++)
        {
            boolean last = pass == PASSES - 1;
            for (int i = 0; i < linkCount; i++)
            {
                Body b = links[i];
                if (b != null && b.particles != null)
                {
                    b.solveAll();
                    b.updateBounds();
                }
            }
            for (int i = 0; i < linkCount; i++)
            {
                Body a = links[i];
                if (a == null || a.particles == null)
                {
                    continue;
                }
                for (int j = i + 1; j < linkCount; j++)
                {
                    Body b = links[j];
                    // Both ways: a's particles in b, then b's in a.
                    if (b != null && b.particles != null && Geometry.intersects(a.getBounds(), b.getBounds()))
                    {
                        boolean hit = collideBodies(a, b);
                        // collideBodies(b, a) comes first in the test, so it always runs; hit
                        // holds the first direction.
                        if ((collideBodies(b, a) || hit) && last)
                        {
                            event(BODY_BODY, a, b, 0, 0);
                        }
                    }
                }
                for (int j = 0; j < nodeCount; j++)
                {
                    Hitbox h = nodes[j];
                    if (h != null && !h.mapOnly)
                    {
                        // The edge may have moved since its bounds were made without marking it,
                        // so they are made again.
                        h.dirty = true;
                        // Pushes happen on every pass; only the last pass reports.
                        if (Geometry.intersects(a.getBounds(), h.getBounds()) && collideHitbox(a, h) && last)
                        {
                            event(BODY_HITBOX, a, h, 0, 0);
                        }
                    }
                }
            }
            for (int i = 0; i < nodeCount; i++)
            {
                Hitbox a = nodes[i];
                if (a == null || a.mapOnly)
                {
                    continue;
                }
                for (int j = i + 1; j < nodeCount; j++)
                {
                    Hitbox b = nodes[j];
                    // A hitbox and its shadow never push each other, whichever one holds the link.
                    if (b != null && !b.mapOnly && a.shadow != b && b.shadow != a)
                    {
                        collideHitboxes(a, b);
                    }
                }
            }
            for (int i = 0; i < linkCount; i++)
            {
                Body b = links[i];
                if (b == null || b.particles == null)
                {
                    continue;
                }
                for (int k = 0; k < b.particles.length; k++)
                {
                    // Particles are points (radius 0) that keep no bounce and FRICTION of their
                    // speed along the surface.
                    collideMap(b.particles[k], 0, 0, FRICTION, b, null);
                }
                if (b.extraEdges != null)
                {
                    for (int k = 0; k < b.extraEdges.length; k++)
                    {
                        collideMap(b.extraEdges[k], 0, 0, FRICTION, b, null);
                    }
                }
                // Particles alone would miss a cell's corner poking into a plank's side; the
                // bounds are made again first as collideMap moved particles.
                if (b.plank)
                {
                    b.updateBounds();
                    collideCorners(b);
                }
            }
            for (int i = 0; i < nodeCount; i++)
            {
                Hitbox h = nodes[i];
                if (h == null)
                {
                    continue;
                }
                h.dirty = true;
                // A hitbox bounces by its height share and keeps none of its speed along the map.
                collideMap(h.edge, h.radius, h.height, 0, null, h);
            }
        }
        // After all passes, so links and the velocity see the tick's final positions.
        for (int i = 0; i < linkCount; i++)
        {
            Body b = links[i];
            if (b != null && b.particles != null)
            {
                finish(b);
            }
        }
        for (int i = 0; i < pathCount; i++)
        {
            Solid s = paths[i];
            if (s != null)
            {
                // Next tick carries and pushes by the block's move since this one; whoever moves
                // the block sets dirty again.
                s.lastX = s.position.x;
                s.lastY = s.position.y;
                s.dirty = false;
            }
        }
        report();
    }

    private static void meanMotion(Body b, Point result)
    {
        long sx = 0, sy = 0;
        int n = b.particles.length;
        for (int i = 0; i < n; i++)
        {
            Edge e = b.particles[i];
            sx += e.position.x - e.lastPosition.x;
            sy += e.position.y - e.lastPosition.y;
        }
        result.set((int) (sx / n), (int) (sy / n));
    }

    /**
     * One Verlet step of the edge: drag, gravity, its force, the speed limit.
     */
    private static void integrate(Edge e)
    {
        Point f = e.force;
        if (!movable(e))
        {
            f.set(0, 0);
            return;
        }
        // 1, 2 and 0x40 are found again each tick; 4 and 0x10 stay.
        e.flags &= ~0x43;
        Point p = e.position, l = e.lastPosition;
        int vx = p.x - l.x, vy = p.y - l.y;
        // Drag of 1/128 a tick: 12800 becomes 12700.
        vx -= vx / 128;
        vy -= vy / 128;
        vx += (int) ((long) f.x * FORCE / e.mass);
        // A blob particle of mass 1024 pushed down by 256 gains 256 * 4096 / 1024 = 1024, one
        // pixel a tick, on top of gravity.
        vy += GRAVITY + (int) ((long) f.y * FORCE / e.mass);
        // Clamped to 14336 after gravity and force, so a cell is never skipped in one tick.
        vx = vx > MAX_SPEED ? MAX_SPEED : vx < -MAX_SPEED ? -MAX_SPEED : vx;
        vy = vy > MAX_SPEED ? MAX_SPEED : vy < -MAX_SPEED ? -MAX_SPEED : vy;
        // The old position becomes the last one before moving, so the new speed is the one just
        // computed.
        l.set(p);
        p.x += vx;
        p.y += vy;
        f.set(0, 0);
    }

    /**
     * Pushes the particles of a that lie inside b out through b's nearest segment, sharing the
     * move by mass (and weight). Returns whether any did.
     */
    private boolean collideBodies(Body a, Body b)
    {
        boolean hit = false;
        int[] bb = b.getBounds();
        Edge[] outline = b.particles;
        // b's mean speed this tick, to see where p was in b's frame.
        long mx = 0, my = 0;
        for (int k = 0; k < outline.length; k++)
        {
            mx += outline[k].position.x - outline[k].lastPosition.x;
            my += outline[k].position.y - outline[k].lastPosition.y;
        }
        int bx = (int) (mx / outline.length), by = (int) (my / outline.length);
        for (int k = 0; k < a.particles.length; k++)
        {
            Edge p = a.particles[k];
            Point pos = p.position;
            // The box test first; the outline test only for particles inside b's bounds.
            if (pos.x < bb[0] || pos.x > bb[2] || pos.y < bb[1] || pos.y > bb[3] || !inside(outline, pos.x, pos.y))
            {
                continue;
            }
            // Out through the side it came in by, seen from b, which moved by (bx, by).
            entrySegment(outline, b.center, p.lastPosition.x + bx, p.lastPosition.y + by, pos.x, pos.y);
            Edge ea = outline[nearI], eb = outline[nearJ];
            int dx = nearX - pos.x, dy = nearY - pos.y;
            int t = nearT;
            // A body standing on something weighs far more when pushed down into it, so stacks
            // hold.
            boolean down = dy > (dx < 0 ? -dx : dx), up = -dy > (dx < 0 ? -dx : dx);
            // down or up: the push on p points more down, or more up, than sideways; a standing
            // body pressed into its ground weighs 2^STANDING = 16 times more.
            long mp = mass(p, a.weight + (down && a.standing ? STANDING : 0));
            int wb = b.weight + (up && b.standing ? STANDING : 0);
            long me = (mass(ea, wb) * (1024 - t) + mass(eb, wb) * t) >> 10;
            // p's share: mp 1024 and me 3072 give 768, so p moves three quarters of the way.
            int sp = (int) (me * 1024 / (mp + me));
            if (mp >= IMMOVABLE && me >= IMMOVABLE)
            {
                continue;
            }
            move(a, p, (int) ((long) dx * sp / 1024), (int) ((long) dy * sp / 1024), 0, 0);
            moveSegment(b, ea, eb, t, -(int) ((long) dx * (1024 - sp) / 1024), -(int) ((long) dy * (1024 - sp) / 1024), false);
            hit = true;
            int len = (int) Point.sqrt((long) dx * dx + (long) dy * dy);
            int nx = len == 0 ? 0 : (int) ((long) dx * 1024 / len);
            // No direction on a zero push: taken as straight up.
            int ny = len == 0 ? -1024 : (int) ((long) dy * 1024 / len);
            touch(p, ny <= -512);
            touch(ea, ny >= 512);
            touch(eb, ny >= 512);
            side(a, nx, ny);
            side(b, -nx, -ny);
            if (len > 0)
            {
                stop(a, p, b, ea, eb, t, nx, ny, sp, FRICTION);
            }
            // Flag 4 keeps each particle to one grip link; a full links array makes none.
            if (a.grips && (a.flags & 1) != 0 && (b.flags & 2) != 0 && (p.flags & 4) == 0 && a.linkCount < a.links.length)
            {
                // Tied to the nearer end of the segment; it lets go once stretched GRIP_PEEL, 2
                // pixels, beyond rest.
                Marker m = new Marker(p, t < 512 ? ea : eb, 1024, 0, 0);
                m.reach = m.rest + GRIP_PEEL;
                a.links[a.linkCount++] = m;
                p.flags |= 4;
            }
        }
        return hit;
    }

    /**
     * Pushes the hitbox out of the body (and the body back), sharing by mass. Returns whether
     * they touched.
     */
    private boolean collideHitbox(Body b, Hitbox h)
    {
        Edge e = h.edge;
        Point c = e.position;
        Edge[] outline = b.particles;
        boolean in = inside(outline, c.x, c.y);
        nearestSegment(outline, c.x, c.y);
        int dist = (int) Point.sqrt(nearD2);
        // Outside and farther than the radius: no contact.
        if (!in && dist >= h.radius)
        {
            return false;
        }
        Edge ea = outline[nearI], eb = outline[nearJ];
        int t = nearT;
        int nx, ny, depth;
        // Exactly on the outline there is no direction to divide by.
        if (dist == 0)
        {
            // On the outline: push out along the segment's normal, away from the center.
            int sx = eb.position.x - ea.position.x, sy = eb.position.y - ea.position.y;
            int len = (int) Point.sqrt((long) sx * sx + (long) sy * sy);
            if (len == 0)
            {
                return false;
            }
            nx = (int) ((long) sy * 1024 / len);
            ny = (int) ((long) -sx * 1024 / len);
            Point center = b.center;
            if ((long) (center.x - c.x) * nx + (long) (center.y - c.y) * ny > 0)
            {
                nx = -nx;
                ny = -ny;
            }
            depth = h.radius;
        }
        else if (in)
        {
            // Inside: out through the nearest point, the whole radius beyond it.
            nx = (int) ((long) (nearX - c.x) * 1024 / dist);
            ny = (int) ((long) (nearY - c.y) * 1024 / dist);
            depth = dist + h.radius;
        }
        else
        {
            nx = (int) ((long) (c.x - nearX) * 1024 / dist);
            ny = (int) ((long) (c.y - nearY) * 1024 / dist);
            depth = h.radius - dist;
        }
        // 724 of 1024 is within 45 degrees of vertical: a standing hitbox pressed down into its
        // ground weighs 16 times more.
        long mh = mass(e, ny > 724 && (e.flags & 1) != 0 ? STANDING : 0);
        int wb = b.weight + (ny < -724 && b.standing ? STANDING : 0);
        long me = (mass(ea, wb) * (1024 - t) + mass(eb, wb) * t) >> 10;
        // Neither can move: no push, but the touch is still flagged and reported.
        if (mh < IMMOVABLE || me < IMMOVABLE)
        {
            int sh = (int) (me * 1024 / (mh + me));
            int dx = (int) ((long) nx * depth / 1024), dy = (int) ((long) ny * depth / 1024);
            move(null, e, (int) ((long) dx * sh / 1024), (int) ((long) dy * sh / 1024), 0, 0);
            moveSegment(b, ea, eb, t, -(int) ((long) dx * (1024 - sh) / 1024), -(int) ((long) dy * (1024 - sh) / 1024), false);
            // A hitbox keeps none of its speed along the surface.
            stop(null, e, b, ea, eb, t, nx, ny, sh, 0);
        }
        touch(e, ny <= -512);
        touch(ea, ny >= 512);
        touch(eb, ny >= 512);
        side(b, -nx, -ny);
        h.dirty = true;
        return true;
    }

    /**
     * Pushes two overlapping hitboxes apart, sharing by mass.
     */
    private static void collideHitboxes(Hitbox a, Hitbox b)
    {
        Edge ea = a.edge, eb = b.edge;
        int s = share(ea, eb);
        if (s < 0)
        {
            return;
        }
        int dx = eb.position.x - ea.position.x, dy = eb.position.y - ea.position.y;
        int reach = a.radius + b.radius;
        // A box test before the square root.
        if (dx >= reach || dx <= -reach || dy >= reach || dy <= -reach)
        {
            return;
        }
        int dist = (int) Point.sqrt((long) dx * dx + (long) dy * dy);
        if (dist >= reach)
        {
            return;
        }
        // On the same spot: b is pushed up and a down.
        if (dist == 0)
        {
            dy = -1;
            dist = 1;
        }
        int depth = reach - dist;
        // Reach 4096 and dist 3072 push them 1024 apart along the line between them.
        int px = (int) ((long) dx * depth / dist), py = (int) ((long) dy * depth / dist);
        ea.position.x -= (int) ((long) px * s / 1024);
        ea.position.y -= (int) ((long) py * s / 1024);
        eb.position.x += px - (int) ((long) px * s / 1024);
        eb.position.y += py - (int) ((long) py * s / 1024);
        // a stands when b is below it, within about 63 degrees of straight down; b likewise with a
        // below it.
        touch(ea, dy > 0 && dy * 2 > (dx < 0 ? -dx : dx));
        touch(eb, dy < 0 && -dy * 2 > (dx < 0 ? -dx : dx));
        a.dirty = true;
        b.dirty = true;
    }

    /**
     * Whether cell (x, y) is solid; columns beside the map are walls at every row.
     */
    private boolean solidCell(int x, int y)
    {
        if (x < 0 || x >= mapWidth)
        {
            return true;
        }
        if (y < 0 || y >= mapHeight)
        {
            return false;
        }
        int tile = typeGrid[x][y];
        // Tiles are signed bytes: -1 or a tile past solidFlags is never solid.
        return tile >= 0 && tile < solidFlags.length && solidFlags[tile] && layerGrid[x][y] >= 0;
    }

    private int[] cellX(int x, int y)
    {
        if (x < 0 || x >= mapWidth)
        {
            return squareX;
        }
        int shape = layerGrid[x][y];
        // Only asked of solid cells, so shape is 0 or more; the columns beside the map are full
        // squares.
        return shape < shapeX.length && shapeX[shape] != null ? shapeX[shape] : squareX;
    }

    private int[] cellY(int x, int y)
    {
        if (x < 0 || x >= mapWidth)
        {
            return squareY;
        }
        int shape = layerGrid[x][y];
        return shape < shapeY.length && shapeY[shape] != null ? shapeY[shape] : squareY;
    }

    /**
     * Whether the solid cell (x, y) covers its whole side facing (dx, dy), so nothing may be
     * pushed out through that side of its neighbour.
     */
    private boolean closedSide(int x, int y, int dx, int dy)
    {
        if (!solidCell(x, y))
        {
            return false;
        }
        int[] xs = cellX(x, y), ys = cellY(x, y);
        // A full square shuts every side.
        if (xs == squareX)
        {
            return true;
        }
        int n = xs.length;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            if (dx != 0)
            {
                int side = dx > 0 ? cell : 0;
                // A side of the outline running the whole height along the facing edge.
                if (xs[i] == side && xs[j] == side && (ys[i] == 0 && ys[j] == cell || ys[i] == cell && ys[j] == 0))
                {
                    return true;
                }
            }
            else
            {
                int side = dy > 0 ? cell : 0;
                if (ys[i] == side && ys[j] == side && (xs[i] == 0 && xs[j] == cell || xs[i] == cell && xs[j] == 0))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds how to push a circle of radius r at (px, py) out of the solid cell (x, y): sets
     * pushX, pushY and the surface normal (of 1024) normalX, normalY, and returns whether they
     * overlap.
     */
    private boolean cellPush(int x, int y, int px, int py, int r, Point toward)
    {
        int[] xs = cellX(x, y), ys = cellY(x, y);
        int left = x << shift, top = y << shift;
        int lx = px - left, ly = py - top;
        // A point whose cell this is always lies in a full square, even on its edge, where the
        // even-odd test may miss it.
        boolean in = r == 0 && xs == squareX || inside(xs, ys, lx, ly);
        long best = Long.MAX_VALUE;
        int qx = 0, qy = 0, ex = 0, ey = 0;
        int n = xs.length;
        // The mean of a convex outline's points lies inside it, so the normals can be turned away
        // from it.
        long cx = 0, cy = 0;
        for (int i = 0; i < n; i++)
        {
            cx += xs[i];
            cy += ys[i];
        }
        cx /= n;
        cy /= n;
        // Sides shut by a solid neighbour count only when every side is shut; a particle of a
        // body leaves first by a side facing its body's center, where the body came from.
        for (int open = toward != null ? 2 : 1; open >= 0 && best == Long.MAX_VALUE; open--)
        {
            for (int i = 0, j = n - 1; i < n; j = i++)
            {
                int ax = xs[j], ay = ys[j], bx = xs[i], by = ys[i];
                if (open >= 1 && ax == bx && (ax == 0 || ax == cell) && closedSide(x + (ax == 0 ? -1 : 1), y, ax == 0 ? 1 : -1, 0))
                {
                    continue;
                }
                if (open >= 1 && ay == by && (ay == 0 || ay == cell) && closedSide(x, y + (ay == 0 ? -1 : 1), 0, ay == 0 ? 1 : -1))
                {
                    continue;
                }
                // Outward normal of the segment: away from the shape's middle.
                long nx = by - ay, ny = ax - bx;
                if ((cx - ax) * nx + (cy - ay) * ny > 0)
                {
                    nx = -nx;
                    ny = -ny;
                }
                if (open == 2 && (toward.x - px) * nx + (toward.y - py) * ny < 0)
                {
                    continue;
                }
                nearest(ax, ay, bx, by, lx, ly);
                if (nearD2 < best)
                {
                    best = nearD2;
                    qx = nearX;
                    qy = nearY;
                    ex = (int) nx;
                    ey = (int) ny;
                }
            }
        }
        // No side found: straight up.
        int elen = (int) Point.sqrt((long) ex * ex + (long) ey * ey);
        int enx = elen == 0 ? 0 : (int) ((long) ex * 1024 / elen);
        int eny = elen == 0 ? -1024 : (int) ((long) ey * 1024 / elen);
        int dist = (int) Point.sqrt(best);
        // Inside: onto the nearest side, then r further along its normal.
        if (in)
        {
            normalX = enx;
            normalY = eny;
            pushX = qx - lx + (int) ((long) enx * r / 1024);
            pushY = qy - ly + (int) ((long) eny * r / 1024);
            return true;
        }
        // Outside and farther than r: no overlap.
        if (dist >= r)
        {
            return false;
        }
        // Exactly on a side: its normal.
        if (dist == 0)
        {
            normalX = enx;
            normalY = eny;
        }
        else
        {
            normalX = (int) ((long) (lx - qx) * 1024 / dist);
            normalY = (int) ((long) (ly - qy) * 1024 / dist);
        }
        // r 4096 at dist 1024 pushes 3072 along the normal.
        pushX = (int) ((long) normalX * (r - dist) / 1024);
        pushY = (int) ((long) normalY * (r - dist) / 1024);
        return true;
    }

    /**
     * Finds how to push a circle of radius r at (px, py) out of the block: the side it came from
     * (seen from where the block was), else the shallowest. Sets pushX, pushY, normalX, normalY.
     */
    private boolean solidPush(Solid s, int px, int py, int lastX, int lastY, int r)
    {
        int x0 = s.position.x, y0 = s.position.y, x1 = x0 + s.width, y1 = y0 + s.height;
        // Only touching the block is no overlap.
        if (px + r <= x0 || px - r >= x1 || py + r <= y0 || py - r >= y1)
        {
            return false;
        }
        // where the edge was, in the block's frame of the last tick
        int ox = lastX - s.lastX + x0, oy = lastY - s.lastY + y0;
        boolean centerIn = px > x0 && px < x1 && py > y0 && py < y1;
        if (!centerIn && r > 0)
        {
            int qx = px < x0 ? x0 : px > x1 ? x1 : px;
            int qy = py < y0 ? y0 : py > y1 ? y1 : py;
            long dx = px - qx, dy = py - qy;
            int dist = (int) Point.sqrt(dx * dx + dy * dy);
            // A centre exactly on the block's edge makes no contact.
            if (dist >= r || dist == 0)
            {
                return false;
            }
            normalX = (int) (dx * 1024 / dist);
            normalY = (int) (dy * 1024 / dist);
            pushX = (int) ((long) normalX * (r - dist) / 1024);
            pushY = (int) ((long) normalY * (r - dist) / 1024);
            return true;
        }
        if (!centerIn)
        {
            return false;
        }
        // How far the circle must move out through the top, bottom, left and right.
        int[] depth = {py - y0 + r, y1 - py + r, px - x0 + r, x1 - px + r};
        // Whether the edge was beyond that side last tick, in the block's frame.
        boolean[] came = {oy <= y0, oy >= y1, ox <= x0, ox >= x1};
        boolean any = came[0] || came[1] || came[2] || came[3];
        int side = -1;
        for (int k = 0; k < 4; k++)
        {
            // On equal depths the earlier side wins, the top first.
            if ((!any || came[k]) && (side < 0 || depth[k] < depth[side]))
            {
                side = k;
            }
        }
        normalX = side == 2 ? -1024 : side == 3 ? 1024 : 0;
        normalY = side == 0 ? -1024 : side == 1 ? 1024 : 0;
        pushX = (int) ((long) normalX * depth[side] / 1024);
        pushY = (int) ((long) normalY * depth[side] / 1024);
        return true;
    }

    /**
     * Pushes the edge (a circle of radius r) out of the blocks and the solid cells: bounce and
     * keep (of 1024) are the shares of its speed into and along the surface it keeps. Sets its
     * contact flags, counts the sides for body, makes body's grip links and records the cells
     * touched by body or hitbox (a drop's are not reported).
     */
    private void collideMap(Edge e, int r, int bounce, int keep, Body body, Hitbox hitbox)
    {
        if (!movable(e))
        {
            return;
        }
        Point p = e.position;
        for (int i = 0; i < pathCount; i++)
        {
            Solid s = paths[i];
            if (s != null && solidPush(s, p.x, p.y, e.lastPosition.x, e.lastPosition.y, r))
            {
                contact(e, bounce, keep, body, s);
                // Only on top of a block that moved: normal within 60 degrees of straight up.
                if (s.dirty && normalY <= -512)
                {
                    // carried along by the block it stands on
                    int dx = s.position.x - s.lastX;
                    // Position and last position move alike, so the ride adds no speed.
                    move(body, e, dx, 0, dx, 0);
                }
            }
        }
        // A push out of one cell may push into another, so a second pass runs, but only if the
        // first moved the edge.
        for (int pass = 0; pass < 2; pass++)
        {
            boolean moved = false;
            // Every cell under the circle's box.
            int left = (p.x - r) >> shift, right = (p.x + r) >> shift;
            int top = (p.y - r) >> shift, bottom = (p.y + r) >> shift;
            for (int x = left; x <= right; x++)
            {
                for (int y = top; y <= bottom; y++)
                {
                    if (!solidCell(x, y) || !cellPush(x, y, p.x, p.y, r, body == null ? null : body.center))
                    {
                        continue;
                    }
                    contact(e, bounce, keep, body, null);
                    moved |= pushX != 0 || pushY != 0;
                    // The walls beside the map push and flag but have no cell to report.
                    if (x < 0 || x >= mapWidth)
                    {
                        continue;
                    }
                    if (body != null)
                    {
                        touched(body, x, y);
                    }
                    else if (!hitbox.mapOnly)
                    {
                        cellEvent(hitbox, x, y);
                    }
                }
            }
            if (!moved)
            {
                break;
            }
        }
    }

    /**
     * Records a cell the body touched, once a tick, in body.contacts.
     */
    private void touched(Body body, int x, int y)
    {
        // x in the high 16 bits, y in the low; finish() unpacks them, which holds for 0 to 65535.
        int key = x << 16 | y;
        for (int i = 0; i < body.contactCount; i++)
        {
            if (body.contacts[i] == key)
            {
                return;
            }
        }
        if (body.contactCount == body.contacts.length)
        {
            int[] more = new int[body.contactCount * 2];
            System.arraycopy(body.contacts, 0, more, 0, body.contactCount);
            body.contacts = more;
        }
        body.contacts[body.contactCount++] = key;
    }

    /**
     * Applies a map contact found by cellPush or solidPush to the edge.
     */
    private void contact(Edge e, int bounce, int keep, Body body, Solid solid)
    {
        Point p = e.position, l = e.lastPosition;
        int nx = normalX, ny = normalY;
        int vx = p.x - l.x, vy = p.y - l.y;
        if (solid != null)
        {
            // The speed relative to the block it hit.
            vx -= solid.position.x - solid.lastX;
            vy -= solid.position.y - solid.lastY;
        }
        // speed into the surface before the push out, and along it
        int into = (int) (((long) vx * nx + (long) vy * ny) / 1024);
        int along = (int) (((long) vx * -ny + (long) vy * nx) / 1024);
        int lx = 0, ly = 0;
        if (into < 0)
        {
            // Floors never set 0x40: only normals less than 60 degrees from straight up are
            // floors.
            if (-into > HARD && ny > -512)
            {
                e.flags |= 0x40;
            }
            // The push out took the speed into the surface; what is left of it after the push
            // is set to the bounce, and the speed along the surface to its share.
            int now = into + (int) (((long) pushX * nx + (long) pushY * ny) / 1024);
            int newInto = (int) ((long) -into * bounce / 1024);
            int newAlong = along < STICK && along > -STICK ? 0 : (int) ((long) along * keep / 1024);
            int dInto = newInto - now, dAlong = newAlong - along;
            // The last position moves back by the change, which adds the change to the speed.
            lx = -(int) (((long) nx * dInto + (long) -ny * dAlong) / 1024);
            ly = -(int) (((long) ny * dInto + (long) nx * dAlong) / 1024);
        }
        move(body, e, pushX, pushY, lx, ly);
        touch(e, ny <= -512);
        side(body, nx, ny);
        if (body != null && body.grips && (body.flags & 1) != 0 && (e.flags & 4) == 0 && body.linkCount < body.links.length)
        {
            // A grip to the point on the map or block where the edge touched; solid is null on a
            // cell.
            Marker m = new Marker(e, new Point(p.x, p.y), solid, GRIP_REACH);
            m.normalX = nx;
            m.normalY = ny;
            m.peel = GRIP_PEEL;
            body.links[body.linkCount++] = m;
            e.flags |= 4;
        }
    }

    /**
     * Pushes the corners of solid cells out of a plank, moving its nearest segment.
     */
    private void collideCorners(Body b)
    {
        int[] bb = b.getBounds();
        int left = bb[0] >> shift, right = bb[2] >> shift, top = bb[1] >> shift, bottom = bb[3] >> shift;
        Edge[] outline = b.particles;
        for (int x = left; x <= right; x++)
        {
            for (int y = top; y <= bottom; y++)
            {
                if (!solidCell(x, y))
                {
                    continue;
                }
                int[] xs = cellX(x, y), ys = cellY(x, y);
                boolean hit = false;
                for (int k = 0; k < xs.length; k++)
                {
                    int cx = (x << shift) + xs[k], cy = (y << shift) + ys[k];
                    if (!inside(outline, cx, cy))
                    {
                        continue;
                    }
                    nearestSegment(outline, cx, cy);
                    Edge ea = outline[nearI], eb = outline[nearJ];
                    int dx = cx - nearX, dy = cy - nearY;
                    int len = (int) Point.sqrt((long) dx * dx + (long) dy * dy);
                    if (len == 0)
                    {
                        continue;
                    }
                    moveSegment(b, ea, eb, nearT, dx, dy, false);
                    // (dx, dy) / len is the way the corner pushed the plank
                    int nx = (int) ((long) dx * 1024 / len), ny = (int) ((long) dy * 1024 / len);
                    touch(ea, ny <= -512);
                    touch(eb, ny <= -512);
                    side(b, nx, ny);
                    hit = true;
                }
                if (hit && x >= 0 && x < mapWidth)
                {
                    touched(b, x, y);
                }
            }
        }
    }

    /**
     * Ends a body's tick: drops links that let go and markers that let go, sets controlFlags
     * and bounds, and queues the reports of its touched cells.
     */
    private void finish(Body b)
    {
        int kept = 0;
        // Links whose holder is gone are dropped and their edge's flag 4 cleared, so it may grip
        // again.
        for (int i = 0; i < b.linkCount; i++)
        {
            Marker m = b.links[i];
            if (m.holder == null)
            {
                m.from.flags &= ~4;
            }
            else
            {
                b.links[kept++] = m;
            }
        }
        // The freed tail is cleared so compaction leaves no old links behind.
        for (int i = kept; i < b.linkCount; i++)
        {
            b.links[i] = null;
        }
        b.linkCount = kept;
        if (b.markers != null)
        {
            boolean lost = false, left = false;
            for (int i = 0; i < b.markers.length; i++)
            {
                Marker m = b.markers[i];
                if (m != null && m.holder == null)
                {
                    b.markers[i] = null;
                    lost = true;
                    markerLost(b, m);
                }
                else if (m != null)
                {
                    left = true;
                }
            }
            // UNPINNED is queued only when this tick took the last of the body's markers.
            if (lost && !left)
            {
                event(UNPINNED, b, null, 0, 0);
            }
        }
        // what the contacts and links took away from the motion of the tick
        int preX = b.velocity.x, preY = b.velocity.y;
        meanMotion(b, b.velocity);
        b.velocity.set(preX - b.velocity.x, preY - b.velocity.y);
        int[] sides = b.collisions;
        // Read next tick when contacts weigh a standing body more.
        b.standing = sides[0] > 0;
        // Bit 1: any contact or link; bit 2: squeezed between floor and ceiling or between both
        // walls.
        b.controlFlags = (sides[0] + sides[1] + sides[2] + sides[3] + b.linkCount > 0 ? 1 : 0) | (sides[0] > 0 && sides[1] > 0 || sides[2] > 0 && sides[3] > 0 ? 2 : 0);
        b.updateBounds();
        for (int i = 0; i < b.contactCount; i++)
        {
            event(CELL_BODY, b, null, b.contacts[i] >> 16, b.contacts[i] & 0xFFFF);
        }
    }

    /**
     * A pin of an entity let go: GameSession's markers list loses it, with sound 9 where seen,
     * and the joining phone is told (event 2 of the snapshot).
     */
    private void markerLost(Body b, Marker m)
    {
        GameSession game = session;
        if (game == null || game.markers == null)
        {
            return;
        }
        for (int k = 0; k < game.markers.length; k++)
        {
            if (game.markers[k] == m)
            {
                game.markers[k] = null;
                int[] bounds = b.getBounds();
                if (game.scene != null && Geometry.intersects(game.scene.viewport, bounds))
                {
                    game.app.playSound(9, false);
                }
                if (game.mode == 2 && game.pendingMessages != null)
                {
                    boolean seen = game.viewBounds != null && Geometry.intersects(game.viewBounds, bounds);
                    // 5 when the phone's view bounds meet the body, else 4, then the marker's
                    // index as one byte.
                    game.pendingMessages.addElement(new byte[]{(byte) (seen ? 5 : 4), (byte) k});
                }
            }
        }
    }

    /**
     * Hands this tick's contacts to GameSession, skipping bodies and hitboxes taken out of the
     * world meanwhile.
     */
    private void report()
    {
        GameSession game = session;
        for (int i = 0; i < eventCount; i++)
        {
            Object a = eventA[i], b = eventB[i];
            // The queue lets go of its bodies and hitboxes as it reports them.
            eventA[i] = eventB[i] = null;
            // With no session the events are dropped.
            if (game == null)
            {
                continue;
            }
            switch (eventType[i])
            {
                case CELL_BODY:
                    if (((Body) a).inWorld && ((Body) a).particles != null)
                    {
                        game.onEntityMoved((Body) a, eventX[i], eventY[i]);
                    }
                    break;
                case CELL_HITBOX:
                    if (((Hitbox) a).handle >= 0)
                    {
                        game.onTileEntered((Hitbox) a, eventX[i], eventY[i]);
                    }
                    break;
                case BODY_BODY:
                    if (((Body) a).inWorld && ((Body) b).inWorld)
                    {
                        GameSession.linkEntities((Body) a, (Body) b);
                    }
                    break;
                case BODY_HITBOX:
                    if (((Body) a).inWorld && ((Body) a).particles != null && ((Hitbox) b).handle >= 0)
                    {
                        game.onCollision((Body) a, (Hitbox) b);
                    }
                    break;
                default:
                    // The only other type queued is UNPINNED.
                    game.onUnitChanged((Body) a);
                    break;
            }
        }
        eventCount = 0;
    }
}
