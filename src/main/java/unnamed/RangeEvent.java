package unnamed;

/**
 * Event created by {@link Host#fireRange(int, int, int, int)}; it keeps only the source host reference.
 */
public final class RangeEvent extends Base {
    /**
     * The rectangle arguments are not stored.
     */
    public RangeEvent(Host source, int left, int top, int right, int bottom) {
        super(source);
    }
}
