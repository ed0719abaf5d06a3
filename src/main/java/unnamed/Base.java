package unnamed;

/**
 * Base class holding a back-reference to the originating {@link Host}.
 * <p>
 * Also provides {@link #mapClamped(int, int, int, int, int)}, which clamps a value to a source range
 * and maps it linearly onto a target range.
 */
public class Base {
    private Host owner;

    public Base(Host owner) {
        this.owner = owner;
    }

    public final Host getOwner() {
        return this.owner;
    }

    /**
     * The source range must not be empty: equal bounds divide by zero, giving NaN, and the result
     * then falls to the target minimum.
     */
    protected static int mapClamped(int value, int srcMin, int srcMax, int dstMin, int dstMax) {
        if (value < srcMin) {
            value = srcMin;
        } else if (value > srcMax) {
            value = srcMax;
        }
        float ratio = (float) (value - srcMin) / (float) (srcMax - srcMin) * (float) (dstMax - dstMin);
        // Rounds half up: mapping 50 from 0..100 onto 0..255 gives 127.5, which becomes 128.
        int mapped = (int) Math.floor((double) ratio + 0.5) + dstMin;
        // The second clamp keeps rounding from ever pushing past either target bound.
        if (mapped < dstMin) {
            mapped = dstMin;
        } else if (mapped > dstMax) {
            mapped = dstMax;
        }
        return mapped;
    }
}
