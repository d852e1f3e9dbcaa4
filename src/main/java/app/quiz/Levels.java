package app.quiz;

/**
 * For each level, the player's slot count and the board size, and the number of levels.
 */
public final class Levels {

    /**
     * Entries step by 2; each boardSizes entry is twice its slotCounts entry.
     */
    public static final int[] slotCounts = {3, 5, 7, 9};

    public static final int[] boardSizes = {6, 10, 14, 18};

    /**
     * Number of entries in {@link #boardSizes}.
     */
    public static final int count = boardSizes.length;
}
