package unnamed;

/**
 * A 2D vector in fixed point: 1024 units a pixel. Angles run from 0 to 6588397 (a full turn, 2 pi
 * times 2^20), with x = cos and y = sin, so a quarter turn (1647099) points down the screen.
 */
public final class Point
{
    public static final Point ZERO = new Point();

    public int x;
    public int y;

    public Point()
    {
    }

    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * A point at the given angle and length from the origin; the flag is not read, it only tells
     * this constructor from Point(int, int).
     */
    public Point(int angle, long length, boolean unused)
    {
        angle = Geometry.wrapAngle(angle);
        // 4 × 1647099 = 6588396 is one unit short of 6588397, so the last unit or two of a turn
        // divide to 4. Clamping to 3 keeps the switch on the four quarters, and the index then
        // works out to 256.
        int quarter = angle / 1647099;
        if (quarter > 3)
        {
            quarter = 3;
        }
        // The table has 257 entries over a quarter turn: index 256 is sin of a right angle.
        int index = (int) ((long) (angle - quarter * 1647099) * 256 / 1647099);
        int sin = Geometry.sineTable[index];
        // The cosine of an angle is the sine of its complement, so it is read from the mirrored
        // end of the same table.
        int cos = Geometry.sineTable[256 - index];
        int c = cos, s = sin;
        // Each further quarter turns (cos, sin) by a right angle, to (-sin, cos). This is why one
        // table covering a quarter serves the whole turn.
        switch (quarter)
        {
            case 1:
                c = -sin;
                s = cos;
                break;
            case 2:
                c = -cos;
                s = -sin;
                break;
            case 3:
                c = sin;
                s = -cos;
                break;
            default:
                break;
        }
        // length is a long, so the product is taken in long and does not overflow for long radii.
        this.x = (int) (c * length >> 10);
        this.y = (int) (s * length >> 10);
    }

    /**
     * Turns a point given in pixels into fixed point.
     */
    public void toFixed()
    {
        // Multiplying by 1024 turns 3 pixels into 3072. Values past about 2 million pixels
        // overflow the int.
        x <<= 10;
        y <<= 10;
    }

    public void translate(Point p)
    {
        x += p.x;
        y += p.y;
    }

    public void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void set(Point p)
    {
        x = p.x;
        y = p.y;
    }

    public void addComponents(int dx, int dy)
    {
        x += dx;
        y += dy;
    }

    public Point minus(Point p)
    {
        return new Point(x - p.x, y - p.y);
    }

    public Point plus(Point p)
    {
        return new Point(x + p.x, y + p.y);
    }

    public boolean isZero()
    {
        return x == 0 && y == 0;
    }

    public long lengthSquared()
    {
        return (long) x * x + (long) y * y;
    }

    /**
     * The squared length over 1024. It wraps to a negative value beyond about 1400 pixels, which
     * callers treat as out of range.
     */
    public int scaledLengthSquared()
    {
        return (int) (lengthSquared() >> 10);
    }

    public int length()
    {
        return (int) sqrt(lengthSquared());
    }

    /**
     * Scales the point to length 1024; the zero point stays zero.
     */
    public void normalize()
    {
        setLength(1024);
    }

    public void setLength(int length)
    {
        int old = length();
        if (old == 0)
        {
            return;
        }
        // The product is taken in long, because x times a length can pass the int range for points
        // beyond about 2000 pixels.
        x = (int) ((long) x * length / old);
        y = (int) ((long) y * length / old);
    }

    /**
     * Multiplies by factor / 1024.
     */
    public void scale(int factor)
    {
        x = (int) ((long) x * factor >> 10);
        y = (int) ((long) y * factor >> 10);
    }

    /**
     * The cross product in fixed point, (x * p.y - y * p.x) / 1024: positive when p lies a
     * positive angle away from this point.
     */
    public int cross(Point p)
    {
        // Both products are taken in long. Each one can exceed the int range before the division
        // by 1024.
        return (int) (((long) x * p.y - (long) y * p.x) / 1024);
    }

    /**
     * The direction of the point, 0 to 6588397; 0 for the zero point.
     */
    public int angle()
    {
        int ax = x < 0 ? -x : x;
        int ay = y < 0 ? -y : y;
        if (ax == 0 && ay == 0)
        {
            return 0;
        }
        // tanTable holds atan(i / 255) in radians times 1024 for i = 0..255 (an eighth of a turn).
        int a;
        if (ax >= ay)
        {
            // ay <= ax here, so the index stays within 0..255. Shifting by 10 turns radians × 1024
            // into the 2^20 unit. For x = y: tanTable[255] is about 804, and 804 << 10 = 823296,
            // near an eighth turn (823549).
            a = Geometry.tanTable[(int) ((long) ay * 255 / ax)] << 10;
        }
        else
        {
            // When y dominates, the angle is measured from the y axis and taken from a quarter
            // turn.
            a = 1647099 - (Geometry.tanTable[(int) ((long) ax * 255 / ay)] << 10);
        }
        if (x < 0)
        {
            // 3294199 is about half a turn, so this mirrors the angle into the left half.
            a = 3294199 - a;
        }
        if (y < 0)
        {
            a = 6588397 - a;
        }
        // A small negative y against a large x gives a = 0, which the line above makes 6588397.
        // That is folded back to 0.
        return a >= 6588397 ? a - 6588397 : a;
    }

    /**
     * The integer square root of a non-negative value.
     */
    static long sqrt(long value)
    {
        if (value <= 0)
        {
            return 0;
        }
        // A double carries only 53 bits, so for large values the root can be off by one either
        // way. The two loops correct it to the exact floor.
        long r = (long) Math.sqrt((double) value);
        while (r * r > value)
        {
            r--;
        }
        while ((r + 1) * (r + 1) <= value)
        {
            r++;
        }
        return r;
    }
}
