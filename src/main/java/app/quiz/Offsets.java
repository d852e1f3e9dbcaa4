package app.quiz;

/**
 * Two fixed four-entry integer tables and their common length.
 */
public final class Offsets {

    /**
     * Entries step by 2; each heights entry is twice its widths entry.
     */
    public static final int[] widths = {3, 5, 7, 9};

    public static final int[] heights = {6, 10, 14, 18};

    /**
     * Number of entries in {@link #heights}.
     */
    public static final int stepCount = heights.length;
}
