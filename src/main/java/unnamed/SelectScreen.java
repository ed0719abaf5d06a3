/*
 * Chooses the next display element from the context's selection and paging state and passes that
 * choice through context.resolve.
 */
package unnamed;

/**
 * Display element that picks the next element from its context's selection and page state.
 */
public final class SelectScreen extends Element {

    SelectScreen(Context ctx) {
        super(0, ctx);
    }

    /**
     * Clears the busy flag and only tells an empty selection apart from one that is not empty.
     */
    public final Element advance() {
        this.context.setBusy(false);
        Element s;
        if (this.context.getSelection().isEmpty()) {
            s = this.context.emptyState();
        } else {
            s = this.context.listState();
        }
        return this.context.resolve(this, s);
    }

    /**
     * Sets busy, and the checks run in a fixed order: an empty selection wins over everything,
     * then no more items, then first page, then last; the next page is only the last resort.
     */
    public final Element resolveState() {
        this.context.setBusy(true);
        Element s;
        Context c = this.context;
        if (c.getSelection().isEmpty()) {
            s = c.emptyState();
        } else if (!this.context.hasMore()) {
            s = c.fallbackState();
        } else if (c.isFirstPage()) {
            s = c.pageState();
        } else if (c.isLast()) {
            s = c.lastState();
        } else {
            s = c.nextPage();
        }
        return this.context.resolve(this, s);
    }
}
