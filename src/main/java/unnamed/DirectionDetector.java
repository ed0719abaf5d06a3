package unnamed;

import java.util.Vector;

/**
 * Converts raw axis events into discrete directional state changes and notifies listeners with indexed references.
 * <p>
 * Inspects vertical and horizontal axis values against a fixed threshold, mapping them to direction codes.
 * When the computed direction changes, it fires end-of-state for the old direction and start-of-state for the new one,
 * wrapping the change in an {@link IndexedRef}.
 * <p>
 * Implements {@link InputListener} so it can be registered as a target of axis events.
 */
public final class DirectionDetector implements InputListener {
    /**
     * Stays null until a caller assigns it; both fire methods return early while it is null, so
     * events are dropped silently.
     */
    public Vector listeners = null;
    private int verticalState = 0;
    private int horizontalState = 0;
    private final int threshold;

    public DirectionDetector() {
        this(60);
    }

    private DirectionDetector(int threshold) {
        // The threshold argument is ignored; every instance uses 60 on the -100..100 axis scale.
        this.threshold = 60;
    }

    private void fireStarted(IndexedRef state) {
        synchronized (this) {
            if (this.listeners == null) {
                return;
            }
            int i;
            for (i = 0; i < this.listeners.size(); ++i) {
                ((ChangeListener) this.listeners.elementAt(i)).onStarted(state);
            }
        }
    }

    private void fireEnded(IndexedRef state) {
        synchronized (this) {
            if (this.listeners == null) {
                return;
            }
            int i;
            for (i = 0; i < this.listeners.size(); ++i) {
                ((ChangeListener) this.listeners.elementAt(i)).onEnded(state);
            }
        }
    }

    /**
     * Axis values are read on a -100..100 scale; only values beyond the threshold count, so a
     * value of exactly 60 still reads as neutral.
     */
    public final void updateAxes(AxisEvent e) {
        int axis = e.getVertical(-100, 100);
        int i = 0;
        if (axis < -this.threshold) {
            // Codes 3 and 4 are vertical directions and 1 and 2 are horizontal ones; 0 means
            // neutral and is never announced.
            i = 3;
        } else if (axis > this.threshold) {
            i = 4;
        }
        // On a change, the old direction ends before the new one starts, so listeners never see
        // two active directions on one axis.
        if (i != this.verticalState) {
            if (this.verticalState != 0) {
                // The index is always -1; the direction code travels as the third argument.
                this.fireEnded(new IndexedRef(e.getOwner(), -1, this.verticalState));
            }
            this.verticalState = i;
            if (i != 0) {
                this.fireStarted(new IndexedRef(e.getOwner(), -1, this.verticalState));
            }
        }
        // The horizontal axis is tracked separately, so a diagonal can keep one vertical and one
        // horizontal direction active together.
        int horizontal = e.getHorizontal(-100, 100);
        i = 0;
        if (horizontal < -this.threshold) {
            i = 1;
        } else if (horizontal > this.threshold) {
            i = 2;
        }
        if (i != this.horizontalState) {
            if (this.horizontalState != 0) {
                this.fireEnded(new IndexedRef(e.getOwner(), -1, this.horizontalState));
            }
            this.horizontalState = i;
            if (i != 0) {
                this.fireStarted(new IndexedRef(e.getOwner(), -1, this.horizontalState));
            }
        }
    }
}
