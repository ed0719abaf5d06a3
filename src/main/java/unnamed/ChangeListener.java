package unnamed;

/**
 * Receives the start and end of a controller's buttons (from {@link Host}) and of the stick's
 * directions (from {@link DirectionDetector}); see {@link IndexedRef} for what each carries.
 */
public interface ChangeListener {
    /**
     * Called when a button or a stick direction starts.
     */
    void onStarted(IndexedRef ref);

    void onEnded(IndexedRef ref);
}
