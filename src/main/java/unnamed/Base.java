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
    protected static int mapClamped(int value, int dominSrc0, int dominSrc1, int dominDst0, int dominDst1) {
        if (value < dominSrc0) {
            value = dominSrc0;
        } else if (value > dominSrc1) {
            value = dominSrc1;
        }
        float ratio;
        ratio = (float) (value - dominSrc0) / (float) (dominSrc1 - dominSrc0) * (float) (dominDst1 - dominDst0);
        int mapped;
        // Rounds half up: mapping 50 from 0..100 onto 0..255 gives 127.5, which becomes 128.
        mapped = (int) Math.floor((double) ratio + 0.5) + dominDst0;
        // The second clamp keeps rounding from ever pushing past either target bound.
        if (mapped < dominDst0) {
            mapped = dominDst0;
        } else if (mapped > dominDst1) {
            mapped = dominDst1;
        }
        return mapped;
    }
}
