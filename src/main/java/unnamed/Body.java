package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A body of edges around an outline: a blob's hull or an entity (box, plank, pillar, ball). It is
 * made in this order: setShape, addBox, addJoint (any number), settle (optional), build.
 * <p>
 * The world keeps it together each tick with its outline springs (addBox), its joints, its
 * markers and grip links, the gas pressure of a ring, and its rest shape when it keeps one.
 */
public final class Body
{
    /** 1 a tank's hull, 3 an entity, 4 a plank entity; also the rounds of its own constraints in each pass of a tick. */
    public int kind;
    public Object owner;
    /** In contacts with other bodies each particle counts as its mass times 2^weight. */
    public int weight;
    /**
     * 1: grip mode (set by Tank), where a body made to grip holds on to what its particles touch;
     * 2: a grip may hold on to this body (every entity but the ring).
     */
    public int flags;
    /**
     * Set by each world tick: 1 when the body touches something (ground, wall, ceiling, a body,
     * or holds on by grip links), so it may roll and jump; 2 when squeezed, touching both a floor
     * and a ceiling or walls on both sides. Kept within 0..3 (sent in 3 bits).
     */
    public int controlFlags;
    /** Softness of a body keeping its rest shape: 0 holds the shape hard, 1024 lets it sag. */
    public int softness = 1024;
    /** The radius of a circle as large as the rest shape, fixed point (see getSpin()). */
    public int radius;
    /** Set when the particles were placed from outside the world: bounds and center are made again. */
    public boolean dirty;
    /** The outline's particles, after build(). */
    public Edge[] particles;
    /** The particles while the body is made, before build() (null afterwards). */
    public Vector particleList;
    /** The springs along the outline (addBox), particle i to particle i + 1. */
    public Marker[] outline;
    /** The rest shape: each particle's offset from the center (settle()). */
    public Point[] restOutline;
    /** Links between the body's own particles (addJoint). */
    public Marker[] joints;
    /** Grip links made by the world in grip mode; linkCount of them are in use. */
    public Marker[] links;
    /**
     * links has one slot per particle (build()), so there are never more grip links than
     * particles.
     */
    public int linkCount;
    /** Pins that hold the body in place, set by the level loader; a marker that let go is null. */
    public Marker[] markers;
    /** Particles hung on the body outside its outline (held by joints or markers). */
    public Edge[] extraEdges;
    /** Cells touched this tick, as x << 16 | y; contactCount of them. */
    public int[] contacts;
    /** Contacts this tick by side of the surface: {floor, ceiling, wall on the left, wall on the right}. */
    public int[] collisions;
    /** The mean of the particles' positions. */
    public Point center;
    /**
     * What contacts and grip links took away from the particles' mean motion this tick: it
     * points into what the body presses on (down while it stands on the ground) and is zero in
     * free flight.
     */
    public Point velocity;
    /** The particles' mean motion as the tick began (the last tick's actual motion). */
    public Point momentum;

    int contactCount;
    boolean inWorld;
    /** Whether the body stood on something at the end of the last tick. */
    boolean standing;
    final int pressure;
    final boolean keepsShape;
    final boolean grips;
    final boolean plank;
    final boolean level;
    /**
     * getBounds returns this same array, and each updateBounds overwrites it in place.
     */
    private int[] bounds = new int[4];
    /** A mean turning force (around the center, per particle) above which a gripping body turns. */
    static final int TURN = 64;
    private boolean turning;
    /** How far the rest shape is turned now (cosine and sine, of 1024). */
    private int turnCos = 1024;
    private int turnSin;
    private Vector jointList = new Vector();

    /**
     * @param pressure   gas pressure of a ring: each outline segment pushes both its particles
     *                   out by pressure * length / area (pixels), so a ball stays round
     * @param keepsShape the body pulls its particles toward its rest shape, turned to fit (but
     *                   while it grips, only when its forces turn it), with the softness
     *                   softness (the blob)
     * @param grips      in grip mode (flags bit 1) the body makes grip links where it touches
     *                   cells, blocks and grippable bodies (the blob)
     * @param plank      the corners of solid cells are pushed out of the body too, so a long body
     *                   rests across a single cell
     * @param level      the body keeps its rest shape exactly and never turns (a crate)
     */
    public Body(int pressure, boolean keepsShape, boolean grips, boolean plank, boolean level)
    {
        this.pressure = pressure;
        this.keepsShape = keepsShape;
        this.grips = grips;
        this.plank = plank;
        this.level = level;
    }

    /**
     * Makes one particle of the given mass on each point (the particle keeps the point itself).
     */
    public void setShape(Point[] points, int mass)
    {
        particleList = new Vector();
        for (int i = 0; i < points.length; i++)
        {
            particleList.addElement(new Edge(points[i], mass));
        }
    }

    /**
     * Adds the springs along the outline. stretch and squash are their stiffness (of 1024)
     * against stretching and squashing; min and max bound each spring's length relative to the
     * present distance, in fixed point (Entity's -512, -512 makes a box settle half a pixel
     * smaller than drawn, so a box one cell wide fits a one-cell shaft).
     */
    public void addBox(int stretch, int squash, int min, int max)
    {
        // Must follow setShape and come before build, which drops particleList.
        int n = particleList.size();
        outline = new Marker[n];
        for (int i = 0; i < n; i++)
        {
            // (i + 1) % n joins the last particle to the first and closes the outline. For n = 4
            // the springs are 0-1, 1-2, 2-3 and 3-0.
            Marker m = new Marker((Edge) particleList.elementAt(i), (Edge) particleList.elementAt((i + 1) % n), stretch, min, max);
            m.squash = squash;
            outline[i] = m;
        }
    }

    public void addJoint(Marker joint)
    {
        jointList.addElement(joint);
    }

    /**
     * Takes the present shape as the rest shape (restOutline and radius); build() does it when it
     * was not done before.
     */
    public void settle()
    {
        // edges() also works after build, so settle may take a new rest shape from the particles
        // as they are.
        Edge[] edges = edges();
        int n = edges.length;
        Point mean = mean(edges);
        int cx = mean.x, cy = mean.y;
        restOutline = new Point[n];
        for (int i = 0; i < n; i++)
        {
            restOutline[i] = new Point(edges[i].position.x - cx, edges[i].position.y - cy);
        }
        // The sign is dropped, so an outline wound either way gets a positive radius.
        radius = spin(edges);
        if (radius < 0)
        {
            radius = -radius;
        }
    }

    /**
     * Turns the lists into the arrays the world uses: particles, joints, links.
     */
    public void build()
    {
        if (restOutline == null)
        {
            settle();
        }
        particles = edges();
        particleList = null;
        // joints stays null when no joint was added, and solveConstraints checks for that.
        if (jointList.size() > 0)
        {
            joints = new Marker[jointList.size()];
            jointList.copyInto(joints);
        }
        // Once this is null, addJoint throws a NullPointerException, so every joint must be added
        // before build.
        jointList = null;
        links = new Marker[particles.length];
        linkCount = 0;
        contacts = new int[8];
        collisions = new int[4];
        center = new Point();
        velocity = new Point();
        momentum = new Point();
        updateBounds();
    }

    private Edge[] edges()
    {
        if (particleList == null)
        {
            return particles;
        }
        Edge[] edges = new Edge[particleList.size()];
        particleList.copyInto(edges);
        return edges;
    }

    public Point getCenter()
    {
        if (dirty)
        {
            updateBounds();
        }
        return center;
    }

    /**
     * {left, top, right, bottom} of the particles; the array is the body's own.
     */
    public int[] getBounds()
    {
        if (dirty)
        {
            updateBounds();
        }
        return bounds;
    }

    /**
     * Makes bounds and center again from the particles.
     */
    public void updateBounds()
    {
        dirty = false;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        // The sums are long: many fixed-point positions added together can pass the int range. The
        // body needs at least one particle, since the sums are divided by n.
        long sx = 0, sy = 0;
        int n = particles.length;
        for (int i = 0; i < n; i++)
        {
            Point p = particles[i].position;
            sx += p.x;
            sy += p.y;
            if (p.x < minX)
            {
                minX = p.x;
            }
            if (p.x > maxX)
            {
                maxX = p.x;
            }
            if (p.y < minY)
            {
                minY = p.y;
            }
            if (p.y > maxY)
            {
                maxY = p.y;
            }
        }
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
        center.set((int) (sx / n), (int) (sy / n));
    }

    /**
     * The body's motion as the last world tick began (fast enough to break tiles or run over
     * units); the returned point is the body's own.
     */
    public Point velocity()
    {
        // This returns momentum, not the velocity field; getVelocity() returns that one.
        return momentum;
    }

    /**
     * The way the body pressed on what it touched this tick (see velocity), as a new point:
     * within 45 degrees of straight down on a floor, sideways against a wall, zero in the air.
     */
    public Point getVelocity()
    {
        return new Point(velocity.x, velocity.y);
    }

    /**
     * Whether p lies inside the outline.
     */
    public boolean contains(Point p)
    {
        return MapBuilder.inside(particles, p.x, p.y);
    }

    /**
     * Spreads the force f over the particles the world moves.
     */
    public void applyForce(Point f)
    {
        // f is divided by all n particles, not only the movable ones. Fixed particles' shares are
        // lost, and so is the remainder: f.x = 10, n = 4 gives 2 each, 8 in all.
        int n = particles.length;
        for (int i = 0; i < n; i++)
        {
            Edge e = particles[i];
            if (MapBuilder.movable(e))
            {
                e.force.x += f.x / n;
                e.force.y += f.y / n;
            }
        }
    }

    /**
     * Adds p to the speed of every particle.
     */
    public void pushBy(Point p)
    {
        for (int i = 0; i < particles.length; i++)
        {
            Edge e = particles[i];
            if (MapBuilder.movable(e))
            {
                // Speed is position minus lastPosition, so moving lastPosition back by p adds p to
                // the speed.
                e.lastPosition.x -= p.x;
                e.lastPosition.y -= p.y;
            }
        }
    }

    /**
     * Lets go of everything the grip links hold.
     */
    public void release()
    {
        for (int i = 0; i < linkCount; i++)
        {
            links[i].detach();
            links[i].from.flags &= ~4;
            links[i] = null;
        }
        linkCount = 0;
    }

    /**
     * Floats the body at row y: each particle past y (below it, or above it with above set) is
     * pushed back by up to 2 * strength as it sinks half a cell deep, less its speed across y
     * shifted right by damping.
     */
    public void steerTo(int y, int strength, int damping, boolean above)
    {
        for (int i = 0; i < particles.length; i++)
        {
            Edge e = particles[i];
            int depth = above ? y - e.position.y : e.position.y - y;
            if (depth <= 0 || !MapBuilder.movable(e))
            {
                continue;
            }
            // The cap holds the push at 2 * strength: 16384 >> 13 = 2. strength 100 at depth 4096
            // gives 50.
            if (depth > 16384)
            {
                depth = 16384;
            }
            int lift = (int) ((long) strength * depth >> 13);
            int speed = e.position.y - e.lastPosition.y;
            // Dividing, rather than shifting, rounds toward zero for sinking and rising alike.
            // damping 3 turns a speed of 80 into 10.
            e.force.y += (above ? lift : -lift) - speed / (1 << damping);
        }
    }

    /**
     * Whether the body touches something and moves less than a pixel a tick.
     */
    public boolean isResting()
    {
        // 1024 units are one pixel, so 1024 * 1024 is one pixel squared. It is long, so the
        // product cannot overflow an int.
        return (controlFlags & 1) != 0 && momentum.lengthSquared() < 1024L * 1024L;
    }

    /**
     * The outline's winding as a length: the radius of a circle with the outline's area, negative
     * when the outline is turned inside out. A crushed body measures far less than radius.
     */
    public int getSpin()
    {
        return spin(particles);
    }

    private static int spin(Edge[] edges)
    {
        int n = edges.length;
        long twice = 0;
        // j trails i and starts at the last particle, so every edge is taken once, the closing one
        // included.
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            Point a = edges[j].position, b = edges[i].position;
            twice += (long) a.x * b.y - (long) a.y * b.x;
        }
        // area / pi = twice / (2 pi)
        int r = (int) Point.sqrt((twice < 0 ? -twice : twice) * 1000 / 6283);
        return twice < 0 ? -r : r;
    }

    /**
     * Solves the joints and the grip links once.
     */
    public void solveConstraints()
    {
        if (joints != null)
        {
            for (int i = 0; i < joints.length; i++)
            {
                joints[i].solve();
            }
        }
        for (int i = 0; i < linkCount; i++)
        {
            links[i].solve();
        }
    }

    /**
     * Draws the outline in pixels at the particles' positions plus offset.
     */
    public void draw(Graphics g, Point offset, int color)
    {
        g.setColor(color);
        int n = particles.length;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            Point a = particles[j].position, b = particles[i].position;
            g.drawLine((a.x + offset.x) >> 10, (a.y + offset.y) >> 10, (b.x + offset.x) >> 10, (b.y + offset.y) >> 10);
        }
    }

    /**
     * One pass of the body's own constraints, kind rounds of: springs, the rest shape (last round
     * only), markers, joints and grip links.
     */
    void solveAll()
    {
        // kind 0 or below still gets one round.
        int rounds = kind < 1 ? 1 : kind;
        for (int r = 0; r < rounds; r++)
        {
            if (outline != null)
            {
                for (int i = 0; i < outline.length; i++)
                {
                    outline[i].solve();
                }
            }
            if (r == rounds - 1)
            {
                // level wins over keepsShape. Stiffness 1024 puts each movable particle exactly on
                // the rest shape at the stored angle.
                if (level)
                {
                    matchShape(false, 1024);
                }
                else if (keepsShape)
                {
                    // 0 pulls 5/8 of the way to the rest shape each tick, 1024 a quarter.
                    matchShape(turning || linkCount == 0, 640 - 384 * softness / 1024);
                    // Runs after matchShape, so a squashed blob is widened from where the rest
                    // shape pulled it.
                    keepArea();
                }
            }
            if (markers != null)
            {
                for (int i = 0; i < markers.length; i++)
                {
                    if (markers[i] != null)
                    {
                        markers[i].solve();
                    }
                }
            }
            solveConstraints();
        }
    }

    /**
     * Pulls each particle toward its place in the rest shape, laid at the present center and,
     * with turn set, at the angle that fits the particles best.
     */
    private void matchShape(boolean turn, int stiffness)
    {
        int n = particles.length;
        Point mean = mean(particles);
        int cx = mean.x, cy = mean.y;
        if (turn)
        {
            // The best-fitting angle is atan2(cross, dot). Each term is divided by 1024 so dot *
            // dot + cross * cross stays within a long.
            long dot = 0, cross = 0;
            for (int i = 0; i < n; i++)
            {
                Point r = restOutline[i];
                int qx = particles[i].position.x - cx, qy = particles[i].position.y - cy;
                dot += ((long) r.x * qx + (long) r.y * qy) / 1024;
                cross += ((long) r.x * qy - (long) r.y * qx) / 1024;
            }
            long h = Point.sqrt(dot * dot + cross * cross);
            // h is 0 when every particle sits on the center; the last angle is kept.
            if (h > 0)
            {
                turnCos = (int) (dot * 1024 / h);
                // A body turned a quarter turn gives dot 0 and cross > 0, so cos 0 and sin 1024.
                turnSin = (int) (cross * 1024 / h);
            }
        }
        int cos = turnCos, sin = turnSin;
        for (int i = 0; i < n; i++)
        {
            Edge e = particles[i];
            // Particles that do not move are left where they are, but they still count in the
            // mean.
            if (!MapBuilder.movable(e))
            {
                continue;
            }
            Point r = restOutline[i];
            int gx = cx + (int) (((long) r.x * cos - (long) r.y * sin) / 1024);
            int gy = cy + (int) (((long) r.x * sin + (long) r.y * cos) / 1024);
            e.position.x += (int) ((long) (gx - e.position.x) * stiffness / 1024);
            e.position.y += (int) ((long) (gy - e.position.y) * stiffness / 1024);
        }
    }

    /**
     * Like goo, a squashed blob spreads instead of shrinking: while its outline holds less than
     * its rest area, it is pushed out from its center by half of what is missing.
     */
    private void keepArea()
    {
        int n = particles.length;
        long twice = 0, sx = 0, sy = 0;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            Point a = particles[j].position, b = particles[i].position;
            twice += (long) a.x * b.y - (long) a.y * b.x;
            sx += b.x;
            sy += b.y;
        }
        if (twice < 0)
        {
            twice = -twice;
        }
        // twice the rest area is 2 pi radius^2
        long rest = (long) radius * radius * 6283 / 1000;
        // A body larger than its rest area is left alone. twice == 0 is returned early, since it
        // would be divided by below.
        if (twice >= rest || twice == 0)
        {
            return;
        }
        // the scale that would give the rest area, of 1024, and half of the way to it
        int scale = (int) Point.sqrt(rest / twice * 1048576 + (rest % twice) * 1048576 / twice);
        scale = 1024 + (scale - 1024) / 2;
        // The center here is the mean of all particles, fixed ones included.
        int cx = (int) (sx / n), cy = (int) (sy / n);
        for (int i = 0; i < n; i++)
        {
            Edge e = particles[i];
            if (MapBuilder.movable(e))
            {
                e.position.x = cx + (int) ((long) (e.position.x - cx) * scale / 1024);
                e.position.y = cy + (int) ((long) (e.position.y - cy) * scale / 1024);
            }
        }
    }

    /**
     * @return the mean position of the edges
     */
    private static Point mean(Edge[] edges)
    {
        long sx = 0, sy = 0;
        for (int i = 0; i < edges.length; i++)
        {
            sx += edges[i].position.x;
            sy += edges[i].position.y;
        }
        return new Point((int) (sx / edges.length), (int) (sy / edges.length));
    }

    /**
     * Notes, before the forces are spent, whether they turn the body (Tank's rolling): a body
     * that grips keeps its present angle unless turned, so hanging on by a few links it does not
     * sag round and peel off.
     */
    void measureTurn()
    {
        int n = particles.length;
        Point mean = mean(particles);
        int cx = mean.x, cy = mean.y;
        long torque = 0, arm = 0;
        for (int i = 0; i < n; i++)
        {
            Edge e = particles[i];
            long rx = e.position.x - cx, ry = e.position.y - cy;
            // The cross product of the arm and the force, around the mean. The /1024 keeps the
            // sums small.
            torque += (rx * e.force.y - ry * e.force.x) / 1024;
            arm += Point.sqrt(rx * rx + ry * ry) / 1024;
        }
        // The test is the torque per unit of arm. turning keeps this value until measureTurn runs
        // again.
        turning = arm > 0 && (torque < 0 ? -torque : torque) / arm > TURN;
    }

    /**
     * Adds the gas pressure of a ring to the particles' forces.
     */
    void addPressure()
    {
        int n = particles.length;
        long twice = 0;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            Point a = particles[j].position, b = particles[i].position;
            twice += (long) a.x * b.y - (long) a.y * b.x;
        }
        // area in square pixels, at least one
        long area = (twice < 0 ? -twice : twice) >> 21;
        if (area < 1)
        {
            area = 1;
        }
        // The sign makes the normal point outward whichever way the outline winds.
        int sign = twice < 0 ? -1 : 1;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            Edge a = particles[j], b = particles[i];
            // (dy, -dx) points out of an outline of positive winding; its length is the
            // segment's, so pressure * normal / area carries the length already.
            int nx = (b.position.y - a.position.y) * sign;
            int ny = (a.position.x - b.position.x) * sign;
            // pressure 1024 on a 10-pixel segment (normal length 10240) in an area of 100 gives
            // 102 on each end.
            int fx = (int) ((long) pressure * nx / area / 1024);
            int fy = (int) ((long) pressure * ny / area / 1024);
            a.force.x += fx;
            a.force.y += fy;
            b.force.x += fx;
            b.force.y += fy;
        }
    }
}
