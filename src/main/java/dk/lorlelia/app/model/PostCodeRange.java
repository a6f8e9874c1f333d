package dk.lorlelia.app.model;

/**
 * This class represents a range of ZIP codes.
 */
public class PostCodeRange {
    public int from;
    public int to;

    /**
     * Bounds are stored as given, with no check that from is at most to.
     */
    public PostCodeRange(int f, int t) {
        from = f;
        to = t;
    }
}
