/*
 * Holds lists of change, axis and refresh listeners and sends each kind of event to its list while
 * the enabled flag is set. Each fire method builds one event object, shares it among all listeners
 * and calls them in order of registration while holding listenerLock. Listener lists are created
 * lazily, so a null list means nothing is delivered. isPlayerActive reads the state of the
 * attached reader.
 */
package unnamed;

import com.hardwire.blob.Main;

import java.util.Vector;

/**
 * Event source that dispatches change, axis, range and refresh events to its registered listeners.
 * <p>
 * Manages {@link ChangeListener} instances for state signals and {@link InputListener} instances for
 * axis updates, with synchronized firing methods ({@link #fireStart}, {@link #fireEnd}, {@link #fireAxis})
 * that propagate events to all registered listeners.
 * <p>
 * Events are only dispatched while the volatile {@link #enabled} flag is set.
 */
public final class Host {
    /**
     * Guards the listener lists and every dispatch; listeners run while it is held, so another
     * thread that adds a listener waits until the dispatch ends.
     */
    public final Object listenerLock = new Object();
    public final Object dispatchLock = new Object();
    /**
     * fireRefresh casts each element of this list to Main.
     */
    public Vector eventListeners = null;
    public Vector changeListeners = null;
    private Vector inputListeners = null;
    /**
     * Volatile so that a change made on another thread is seen by the next fire call.
     */
    volatile boolean enabled = true;
    public int mode;
    public DecoderState connection;
    public FrameReader reader = null;
    /**
     * Reset to true after each fireRefresh.
     */
    public boolean ready = true;

    public Host(int mode) {
        this.mode = 1;
    }

    /**
     * Rejects null with NullPointerException; duplicates are kept, so a listener added twice gets
     * each axis event twice.
     */
    public final void addInputListener(InputListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        synchronized (this.listenerLock) {
            if (this.inputListeners == null) {
                this.inputListeners = new Vector(1);
            }
            this.inputListeners.addElement(listener);
        }
    }

    /**
     * Every change listener receives the same IndexedRef, which holds this host and the tag.
     */
    protected final void fireStart(int tag) {
        synchronized (this.listenerLock) {
            if (this.enabled && this.changeListeners != null) {
                IndexedRef ref = new IndexedRef(this, tag);
                int i = 0;
                while (i < this.changeListeners.size()) {
                    ((ChangeListener) this.changeListeners.elementAt(i)).onStarted(ref);
                    ++i;
                }
            }
        }
    }

    protected final void fireEnd(int tag) {
        synchronized (this.listenerLock) {
            if (this.enabled && this.changeListeners != null) {
                IndexedRef ref = new IndexedRef(this, tag);
                int i = 0;
                while (i < this.changeListeners.size()) {
                    ((ChangeListener) this.changeListeners.elementAt(i)).onEnded(ref);
                    ++i;
                }
            }
        }
    }

    /**
     * One AxisEvent carries the raw x and y values together with their bounds, and each input
     * listener receives it in turn.
     */
    protected final void fireAxis(int stick, int x, int y, int minX, int maxX, int minY, int maxY) {
        synchronized (this.listenerLock) {
            if (this.enabled && this.inputListeners != null) {
                AxisEvent ev = new AxisEvent(this, stick, x, y, minX, maxX, minY, maxY);
                int i = 0;
                while (i < this.inputListeners.size()) {
                    ((InputListener) this.inputListeners.elementAt(i)).updateAxes(ev);
                    ++i;
                }
            }
        }
    }

    protected final void fireRange(int minX, int minY, int maxX, int maxY) {
        synchronized (this.listenerLock) {
            if (this.enabled && this.eventListeners != null) {
                new RangeEvent(this, minX, minY, maxX, maxY);
                int i = 0;
                while (i < this.eventListeners.size()) {
                    this.eventListeners.elementAt(i);
                    ++i;
                }
            }
        }
    }

    /**
     * ready is reset outside the lock and even when the host is disabled or has no listeners.
     */
    protected final void fireRefresh() {
        synchronized (this.listenerLock) {
            if (this.enabled && this.eventListeners != null) {
                new RefreshEvent(this, this.ready);
                int i = 0;
                while (i < this.eventListeners.size()) {
                    ((Main) this.eventListeners.elementAt(i)).onRefresh();
                    ++i;
                }
            }
        }
        this.ready = true;
    }

    /**
     * Each null check short-circuits, so a missing reader or source gives false without calling
     * isRunning.
     */
    public final boolean isPlayerActive() {
        // Active only when the source is running and the reader also reports finished.
        return this.reader != null && this.reader.source != null && this.reader.source.isRunning() && this.reader.finished;
    }
}
