/*
 * Keeps a player-edited pattern of slot values, deals it onto a randomly ordered board each round
 * and hands the slots out one at a time. The player edits the pattern through handleKey and
 * navigateLevel, with cursor and selectedValue tracking the slot being edited. deal then scatters
 * the first getSlotCount pattern values over a board of getBoardSize slots, and takeNext reads
 * them from position until the board is cleared. The level indexes Levels.boardSizes and
 * Levels.slotCounts. Labels, their filled flags, level and pattern persist in Mid record storage
 * through save and load, and the constructor loads at creation.
 */
package app.quiz;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import z.playw.template.Mid;

public final class RouletteGame {
    private byte[] pattern; // slot values chosen by the player
    private byte[] board; // slots dealt for the current round
    private String[] labels; // labels 0-5 are fixed, 6-10 are custom
    private boolean[] filled; // which labels were set by the player
    /**
     * Number of board slots above 1 after the last deal, as computed by countLoaded.
     */
    public int loadedCount;
    private int position; // index of the next slot to take
    public boolean finished = false;
    public boolean empty = false;
    /**
     * Value of the slot most recently read by takeNext, 0 if that slot was empty.
     */
    public int lastTaken;
    private Random random = new Random();
    private QuizCanvas canvas; // its marquee offset is reset when editing

    public RouletteGame(QuizCanvas aCanvas) {
        canvas = aCanvas;
        load();
    }

    public final void reset() {
        finished = false;
        empty = false;
        level = 0;

        // reset pattern
        pattern = new byte[Levels.slotCounts[
                Levels.slotCounts.length - 1]];

        // The pattern is sized to the last entry of Levels.slotCounts, the same size load reads
        // back, so it does not change with level.
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 0;
        }

        // level was cleared above, so this is the level-0 board size.
        this.board = new byte[getBoardSize()];
        for (int i = 0; i < board.length; i++) {
            board[i] = 0;
        }

        // reset labels
        labels = new String[11];
        for (int i = 0; i <= 5; i++) {
            labels[i] = QuizCanvas.langStrings[25 + i];
        }
        for (int i = 6; i < labels.length; i++) {
            labels[i] = QuizCanvas.langStrings[33];
        }

        filled = new boolean[11];
        for (int i = 0; i < filled.length; i++) {
            filled[i] = false;
        }

    }

    /**
     * Each round starts from an empty board and position 0. Pattern entry i goes into a random
     * slot that is still 0, so the search needs getSlotCount to be no greater than getBoardSize.
     */
    public final void deal() {
        position = 0;
        board = new byte[getBoardSize()];
        for (int i = 0; i < board.length; i++) {
            board[i] = 0;
        }

        // deal the pattern values to random free slots
        for (int i = 0; i < getSlotCount(); i++) {
            int ix;
            do {
                // Redraws a random index until it lands on a slot that is still 0, so earlier
                // placements are not overwritten.
                ix = (Math.abs(random.nextInt()) % board.length);
            } while (board[ix] != 0);
            // a pattern value of 1 deals a random value
            board[ix] = (pattern[i] == 1) ? randomSlotValue() : pattern[i];

        }

        loadedCount = countLoaded();

        dumpBoard();
    }

    private void dumpBoard() {
        String bs = "bullets: ";
        for (int i = 0; i < board.length; i++) {
            bs += board[i] + ",  ";
        }
        bs += "  index:  " + position;
        System.out.println(bs);

    }

    private byte randomSlotValue() {
        // Yields 2 to 10: the remainder by 9 is 0 to 8, plus 2. Because 1 never appears,
        // countLoaded, which counts values above 1, counts every randomly filled slot.
        return (byte) (2 + (Math.abs(random.nextInt()) % 9));
    }

    public final int countLoaded() {
        int bc = 0;
        for (int i = 0; i < board.length; i++) {
            if (board[i] > 1) {
                bc++;
            }
        }
        return bc;
    }
    /**
     * Reads the slot at position, clears it to 0 and moves position on, wrapping after the last
     * slot: on a 6-slot board, position 5 advances to 0. empty and finished are set once no slot
     * is nonzero, and finished stays set until reset.
     */
    public final byte takeNext() {
        lastTaken = board[position];
        byte answer = board[position];
        board[position] = 0; // slot cleared
        position++;
        if (position > (board.length - 1)) {
            position -= board.length;
        }
        empty = true;
        for (int i = 0; i < board.length; i++) {
            if (board[i] != 0) {
                empty = false;
                break;
            }
        }
        if (empty) {
            finished = true;
        }

        return answer;
    }

    public final void randomizePosition() {
        // Starts takeNext at a random slot of the current level's board instead of index 0.
        position = Math.abs(random.nextInt()) % getBoardSize();
        dumpBoard();
    }

    /**
     * True for any value outside 0 to 5, that is for the custom labels 6 to 10.
     */
    public final boolean isCustomSelection() {
        if (selectedValue>=0 && selectedValue<=5) {
            return false;
        }
        return true;
    }

    // value of the slot under the cursor
    public byte selectedValue;

    /**
     * Index into Levels.boardSizes and Levels.slotCounts; set by navigateLevel and restored by
     * load.
     */
    private int level;

    /**
     * Level wraps over Levels.count. Either direction clears selectedValue to 0.
     */
    private void decLevel() {
        level--;
        if (level < 0) {
            level = Levels.count - 1;
        }
        selectedValue = 0;
    }

    private void incLevel() {
        level++;
        if (level > (Levels.count - 1)) {
            level = 0;
        }
        selectedValue = 0;
    }

    public final void navigateLevel(char keyCode) {
        // left
        if (keyCode == 3 || keyCode == '4') {
            decLevel();
        }
        // right
        if (keyCode == 4 || keyCode == '6') {
            incLevel();
        }
    }

     /**
      * Pattern index being edited, kept within 0 to getSlotCount minus 1 by the move methods.
      */
     public int cursor;

    private void moveCursorLeft() {
        cursor--;
        if (cursor < 0) {
            cursor = getSlotCount() - 1;
        }
        // Loads the slot's value into selectedValue, which decValue and incValue then step and
        // write back to this same slot.
        if (pattern[cursor] >= 0) {
            selectedValue = pattern[cursor];
        }
    }

    private void moveCursorRight() {
        cursor++;
        if (cursor > (getSlotCount() - 1)) {
            cursor = 0;
        }
        if (pattern[cursor] >= 0) {
            selectedValue = pattern[cursor];
        }
    }

    private void decValue() {
        selectedValue--;
        if (selectedValue < 0) {
            // Values run 0 to 10, one per label, wrapping at both ends: down from 0 gives 10. Each
            // change is written straight into the pattern and resets canvas.marqueeOffset to 0.
            selectedValue = 10;
        }
        pattern[cursor] = selectedValue;
        canvas.marqueeOffset = 0;
    }

    private void incValue() {
        selectedValue++;
        if (selectedValue > 10) {
            selectedValue = 0;
        }
        pattern[cursor] = selectedValue;
        canvas.marqueeOffset = 0;
    }

    public final int countFilled() {
        int fc = 0;
        for (int i = 0; i < pattern.length; i++) {
            // Counts positive values across the whole pattern, not just the current level's slot
            // count.
            if (pattern[i] > 0) {
                fc++;
            }
        }
        return fc;
    }

    public final void handleKey(char keyCode) {
        // left
        if (keyCode == 3 || keyCode == '4') {
            moveCursorLeft();
        }
        // right
        if (keyCode == 4 || keyCode == '6') {
            moveCursorRight();
        }

        // up
        if (keyCode == 5 || keyCode == '2') {
            decValue();
        }
        // down
        if (keyCode == 6 || keyCode == '8') {
            incValue();
        }
    }

    /**
     * Needs pattern to exist, which the constructor's load, or its reset fallback, provides.
     */
    public final void selectFirst() {
        cursor = 0;
        selectedValue = pattern[0];
    }

    public final String getLabel(int index) {
        return labels[index];
    }


    public final int getBoardSize() {
        return Levels.boardSizes[level];
    }

    public final int getSlotCount() {
        return Levels.slotCounts[level];
    }

    public final int getSlot(int i) {
        return pattern[i];
    }

    public final void setLabel(String label) {
        // Indexes labels and filled by selectedValue, so it must be 0 to 10. Setting filled makes
        // load keep this label rather than the placeholder.
        labels[selectedValue] = label;
        filled[selectedValue] = true;
    }


    /**
     * Record layout, read back by load in the same order: 11 booleans for filled, labels 6 to 10
     * as length-prefixed strings from Mid.encodeString, level as an int, then every pattern byte.
     * Labels 0 to 5 are not stored because load rebuilds them from langStrings. On error the trace
     * is printed and nothing further is written.
     */
    public final void save() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            for (int i = 0; i < filled.length; i++) {
                out.writeBoolean(filled[i]);
            }

            // custom labels 6-10
            for (int i = 6; i <= 10; i++) {
                out.write(Mid.encodeString(labels[i]));
            }

            out.writeInt(level);
            out.write(pattern);
            Mid.writeRecord("app_roulette_game_rs", b);

            out.close();
            b.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When no record exists, Mid.openRecord returns null and the first readBoolean throws. The
     * catch then resets to defaults and writes a fresh record; an exception from any other read
     * ends the same way.
     */
    public final void load() {
        try {
            DataInputStream in = Mid.openRecord("app_roulette_game_rs");

            filled = new boolean[11];
            for (int i = 0; i < filled.length; i++) {
                filled[i]  =  in.readBoolean();
            }

            labels = new String[11];
            // fixed labels
            for (int i = 0; i <= 5; i++) {
                labels[i] = QuizCanvas.langStrings[25 + i];
            }

            // read labels 6-10
            for (int i = 6; i <= 10; i++) {
                labels[i] = Mid.readString(in);
                // A custom label survives only when its filled flag is set; otherwise the stored
                // text is read past and replaced by the placeholder.
                if (filled[i] == false) {
                    labels[i] = QuizCanvas.langStrings[33];
                }
            }

            this.level = in.readInt();
            // Sized from the last slotCounts entry, as reset does, so it takes the same number of
            // bytes save wrote from a pattern built either way.
            pattern = new byte[Levels.slotCounts[
            Levels.slotCounts.length - 1]];
            in.read(pattern);
        } catch (Exception e) {
            reset();
            save();
        }

    }
}
