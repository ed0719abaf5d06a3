package unnamed;

/**
 * Event created by {@link Host#fireRefresh()}; it keeps only the source host reference.
 */
public final class RefreshEvent extends Base {
    /**
     * The ready flag is not stored.
     */
    public RefreshEvent(Host source, boolean ready) {
        super(source);
    }
}
