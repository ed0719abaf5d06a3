package unnamed;

/**
 * Receives a controller's stick positions from {@link Host#fireAxis}.
 */
public interface InputListener {
    /**
     * Also told when the controller goes away: the stick comes at its last ranges' middle.
     */
    void updateAxes(AxisEvent e);
}
