package unnamed;

/**
 * A controller's stick position as the controller reports it: raw x and y, each with the raw range
 * the controller gives it. Listeners read the position on a scale of their own.
 * <p>
 * y grows downwards, as on the screen: a stick pushed up reads below the middle of its range.
 */
public final class AxisEvent extends Base {
    /**
     * The raw values are kept unscaled, so each listener maps them onto its own scale when it
     * reads them.
     */
    private final int x;
    private final int y;
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;

    /**
     * The stick index is not stored: the game reads the one stick a controller has. Each range
     * must not be empty (see {@link Base#mapClamped}).
     */
    public AxisEvent(Host owner, int stick, int x, int y, int minX, int maxX, int minY, int maxY) {
        super(owner);
        this.x = x;
        this.y = y;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * The x position mapped onto min..max; a raw range symmetric around 0 keeps the rest
     * position at 0 on a symmetric scale.
     */
    public final int getHorizontal(int min, int max) {
        return mapClamped(this.x, this.minX, this.maxX, min, max);
    }

    /**
     * The y position mapped onto min..max (min is up).
     */
    public final int getVertical(int min, int max) {
        // With the same min..max on both axes, up and left both read toward min, since y grows
        // downwards.
        return mapClamped(this.y, this.minY, this.maxY, min, max);
    }
}
