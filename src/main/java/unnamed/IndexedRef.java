package unnamed;

/**
 * What a {@link ChangeListener} is told when a control starts or ends: the control's index and a
 * code.
 * <p>
 * A controller's buttons come from {@link Host} with their tag as the index and code 0; the
 * directions a {@link DirectionDetector} makes of the stick come with index -1 and the direction
 * code (1 left, 2 right, 3 up, 4 down).
 */
public final class IndexedRef extends Base {
    /**
     * Both fixed at construction.
     */
    private final int index;
    private final int code;

    public IndexedRef(Host owner, int index) {
        // A button: code 0.
        this(owner, index, 0);
    }

    public IndexedRef(Host owner, int index, int code) {
        super(owner);
        this.index = index;
        this.code = code;
    }

    /**
     * The button's tag, or -1 for a direction.
     */
    public final int getIndex() {
        return this.index;
    }

    /**
     * The direction code when the index is -1; 0 for a button.
     */
    public final int getCode() {
        return this.code;
    }
}
