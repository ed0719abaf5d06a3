package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * The controller dialog: searches for external controllers, shows the ones found page by page and
 * connects the one chosen to the {@link Host}.
 * <p>
 * Its steps are {@link Element}s; while the dialog is open one of them is {@link #shown}. The
 * search runs on a thread of its own: each controller found goes through the select step's
 * {@link SelectScreen#resolveState}, which keeps the page shown up to date, and the end of the
 * search through {@link SelectScreen#advance}, which shows none found or the list from its first
 * page. Choosing a controller shows the connecting step while a {@link FrameReader} connects.
 */
public final class Context implements Runnable, DiscoveryListener {
    /**
     * The service an external controller offers (the stand-in in stubs/controller offers it too).
     */
    private static final String SERVICE = "5B1C0C7A9E2D4F3A8B6E0D1C2F3A4B5C";
    private static final String SEARCHING = "Searching...";

    /**
     * The element shown; null while the dialog is closed.
     */
    public Element shown;
    /**
     * Counts the changes to what is shown (the element, its title or its lines), for the UI to
     * notice those the search and the connecting make.
     */
    public volatile int changes;
    private final Host host;
    private final int rows;
    /**
     * The service records found (ServiceRecord), and beside them the names of their devices.
     */
    private final Vector selection = new Vector();
    /**
     * Same index as selection: names[i] is the device of selection[i].
     */
    private final Vector names = new Vector();
    private int page;
    private boolean busy;
    private final SelectScreen screen = new SelectScreen(this);
    private final Page empty = new Page(0);
    private final Page single = new Page(1);
    private final Page first = new Page(2);
    private final Page last = new Page(3);
    private final Page between = new Page(4);
    private final Element connecting = new Element(2, this);
    /**
     * The devices of the inquiry; the search thread also waits on it for each search to end.
     */
    private final Vector devices = new Vector();
    /**
     * The records of one device's service search.
     */
    private final Vector found = new Vector();

    /**
     * rows is the number of controllers that fit on one page.
     */
    public Context(Host host, int rows) {
        this.host = host;
        this.rows = rows;
    }

    /**
     * Opens the dialog and searches for controllers. While a search still runs, it opens the
     * dialog on what that search has found so far.
     */
    public final synchronized void search() {
        boolean running = this.busy;
        if (!running) {
            this.selection.removeAllElements();
            this.names.removeAllElements();
            this.page = 0;
        }
        // shown is set first, because resolve ignores everything while shown is null.
        this.shown = this.empty;
        this.screen.resolveState();
        if (!running) {
            // A second thread starts only when busy is clear, so results never come from two
            // searches at once.
            new Thread(this).start();
        }
    }

    /**
     * The UI's choice of line index of the element shown; on the connecting step any choice
     * closes the dialog.
     */
    public final Element choose(int index) {
        Element front = this.shown;
        if (front == null) {
            return null;
        }
        // The connecting step has no lines, so any choice closes the dialog.
        if (front.type != 1) {
            return this.resolve(front, null);
        }
        Branch branch = (Branch) front;
        branch.child = branch.childAt(index);
        return branch.resolve();
    }

    /**
     * Steps from one element to the next (null closes the dialog) and returns the element shown.
     * The select step acts for the search, whose results may come after the dialog was closed or
     * a controller chosen: they then change nothing. Any other step acts only while it is shown.
     */
    public final synchronized Element resolve(Element from, Element to) {
        Element front = this.shown;
        // When the step is ignored, the element still shown is returned unchanged.
        if (front == null || (from.type == 0 ? front.type != 1 : from != front)) {
            return front;
        }
        // Pages are labelled each time they are shown, so their lines follow the current page and
        // the search state.
        if (to instanceof Page) {
            ((Page) to).label();
        }
        this.shown = to;
        ++this.changes;
        return to;
    }

    /**
     * The controllers found (ServiceRecord).
     */
    public final Vector getSelection() {
        return this.selection;
    }

    /**
     * Set while a search runs.
     */
    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * No controller found.
     */
    public final Element emptyState() {
        return this.empty;
    }

    /**
     * The list from its first page.
     */
    public final Element listState() {
        this.page = 0;
        return this.hasMore() ? this.first : this.single;
    }

    /**
     * The list on one page.
     */
    public final Element fallbackState() {
        return this.single;
    }

    /**
     * The first of several pages.
     */
    public final Element pageState() {
        return this.first;
    }

    /**
     * The last of several pages.
     */
    public final Element lastState() {
        return this.last;
    }

    /**
     * A page with pages before and after it.
     */
    public final Element nextPage() {
        return this.between;
    }

    /**
     * More controllers were found than fit on one page.
     */
    public final boolean hasMore() {
        // Exactly rows controllers still fit on one page.
        return this.selection.size() > this.rows;
    }

    public final boolean isFirstPage() {
        return this.page == 0;
    }

    public final boolean isLast() {
        // With rows 4 and 9 found, page 2 is last (12 >= 9) and page 1 is not (8 < 9).
        return (this.page + 1) * this.rows >= this.selection.size();
    }

    /**
     * The reader made for the connecting step tells whether its connection is open: when it
     * opens, and when it could not be opened or was lost.
     */
    final synchronized void connected(boolean open) {
        // Only the title changes; the connecting step stays shown.
        this.connecting.title = open ? "Connected" : "Not connected";
        ++this.changes;
    }

    /**
     * Lets the host's current controller go and connects the one found at index.
     */
    private Element connect(int index) {
        ServiceRecord record = (ServiceRecord) this.selection.elementAt(index);
        // The old connection is closed and the host's fields are replaced before the new reader's
        // thread starts.
        if (this.host.connection != null) {
            this.host.connection.close();
        }
        FrameReader reader = new FrameReader(this.host, record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false), this);
        this.host.connection = reader.source;
        this.host.reader = reader;
        this.connecting.title = "Connecting...";
        new Thread(reader).start();
        return this.connecting;
    }

    /**
     * The search: an inquiry, then a search for the controller's service on each device found.
     */
    public final void run() {
        try {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            this.devices.removeAllElements();
            // startInquiry runs while the lock is held. inquiryCompleted cannot notify until
            // wait() releases the lock, so the notify is never missed.
            synchronized (this.devices) {
                agent.startInquiry(DiscoveryAgent.GIAC, this);
                this.devices.wait();
            }
            UUID[] service = new UUID[]{new UUID(SERVICE, false)};
            for (int i = 0; i < this.devices.size(); ++i) {
                RemoteDevice device = (RemoteDevice) this.devices.elementAt(i);
                this.found.removeAllElements();
                synchronized (this.devices) {
                    agent.searchServices(null, service, device, this);
                    this.devices.wait();
                }
                for (int k = 0; k < this.found.size(); ++k) {
                    String name;
                    try {
                        name = device.getFriendlyName(false);
                    } catch (IOException e) {
                        name = device.getBluetoothAddress();
                    }
                    // The name goes in first: the UI reads names for the records it sees.
                    this.names.addElement(name);
                    this.selection.addElement(this.found.elementAt(k));
                    this.screen.resolveState();
                }
            }
        } catch (Exception e) {
        }
        // This always runs, so the dialog leaves the searching state even after a failure.
        this.screen.advance();
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        // The inquiry may report a device more than once; it is kept once.
        if (!this.devices.contains(device)) {
            this.devices.addElement(device);
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        for (int i = 0; i < records.length; ++i) {
            this.found.addElement(records[i]);
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        synchronized (this.devices) {
            // Called whatever respCode is, so a failed search also ends the wait.
            this.devices.notify();
        }
    }

    public final void inquiryCompleted(int discType) {
        synchronized (this.devices) {
            this.devices.notify();
        }
    }

    /**
     * A page of the dialog: kind 0 none found (search again or back); otherwise a page of the
     * controllers found, then More when a page follows (kinds 2 and 4), Previous when one comes
     * before (kinds 3 and 4), and Back.
     */
    private final class Page extends Branch {
        private final int kind;
        private final boolean next;
        private final boolean previous;
        /**
         * The controllers on the lines made last.
         */
        private int count;

        Page(int kind) {
            super(Context.this);
            this.kind = kind;
            this.next = kind == 2 || kind == 4;
            this.previous = kind == 3 || kind == 4;
        }

        /**
         * Makes the title and lines for the search state and page as they are now.
         */
        void label() {
            Context c = Context.this;
            if (this.kind == 0) {
                this.title = c.busy ? SEARCHING : "No controller found";
                this.count = 0;
                this.labels = new String[]{"Search again", "Back"};
                return;
            }
            this.title = c.busy ? SEARCHING : "Controllers";
            int from = c.page * c.rows;
            int n = Math.min(c.rows, c.selection.size() - from);
            // One line per controller, plus More, Previous and Back. Kind 4 with rows 4 has 7
            // lines.
            String[] lines = new String[n + (this.next ? 1 : 0) + (this.previous ? 1 : 0) + 1];
            int i;
            for (i = 0; i < n; ++i) {
                lines[i] = (String) c.names.elementAt(from + i);
            }
            if (this.next) {
                lines[i++] = "More";
            }
            if (this.previous) {
                lines[i++] = "Previous";
            }
            lines[i] = "Back";
            this.count = n;
            this.labels = lines;
        }

        /**
         * Where choosing line index leads: a controller starts connecting it, More and Previous
         * turn the page, Search again searches anew, Back closes the dialog (null).
         */
        public final Element childAt(int index) {
            Context c = Context.this;
            if (this.kind == 0) {
                if (index == 0) {
                    c.search();
                    return this;
                }
                return null;
            }
            if (index < this.count) {
                // The line index is turned into an index into the whole list.
                return c.connect(c.page * c.rows + index);
            }
            if (this.next && index == this.count) {
                ++c.page;
                return c.isLast() ? c.lastState() : c.nextPage();
            }
            // When both are shown, Previous comes after More.
            if (this.previous && index == this.count + (this.next ? 1 : 0)) {
                --c.page;
                return c.isFirstPage() ? c.pageState() : c.nextPage();
            }
            // Every other line is Back, and null closes the dialog.
            return null;
        }
    }
}
