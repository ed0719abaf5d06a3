package unnamed;

/**
 * One step of the controller dialog a {@link Context} runs: the select step (type 0, the
 * {@link SelectScreen}, which picks the page to show and is never shown itself), a page of lines to
 * choose from (type 1, a {@link Branch}) or the connecting step (type 2).
 */
public class Element {
    /**
     * 0 select, 1 page, 2 connecting.
     */
    public final int type;
    public final Context context;
    /**
     * The line shown above the element's choices (or alone, on the connecting step).
     */
    public String title;

    /**
     * Only this package makes elements; type and context are fixed at construction.
     */
    Element(int type, Context context) {
        this.type = type;
        this.context = context;
    }
}
