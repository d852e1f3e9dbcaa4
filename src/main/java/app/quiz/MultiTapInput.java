package app.quiz;

import z.playw.template.Mid;

/**
 * Multi-tap text input helper.
 * <p>
 * Keys 0-9 map to character lists built from a caret-separated spec string,
 * one segment per digit. Key events are normally queued as characters in a
 * small fixed-capacity circular queue, which is drained one character at a
 * time with {@link #nextKey()} while {@link #hasPending} is set.
 * <p>
 * While a multi-tap cycle is active, repeated presses of the same digit key
 * within one second step through that key's characters in {@link #buffer};
 * a different key, or a press after the timeout, starts again at the first
 * character of the new key.
 */
public final class MultiTapInput {
    public byte lastMode;
    public char lastKey;
    /**
     * -1 matches no digit, so the first press after construction always starts a new cycle.
     */
    private int lastDigitIndex = -1;    // tracks which digit was pressed last
    public boolean enabled = true;
    public boolean digitsEnabled = true;

    public MultiTapInput(String keys) {
        this.setKeyMap(keys);
    }

    /**
     * Per-digit character lists for multi-tap. Index 0 corresponds to {@code '0'},
     * index 9 to {@code '9'}.
     */
    private char[][] keyChars;
    /**
     * Index into keyChars[digit] of the character last appended by the
     * current cycle.
     */
    private int cycleIndex = 0;
    /**
     * Timestamp (ms) of the last multi-tap press, used to decide whether
     * the current press continues the cycle for the same digit or
     * starts a new cycle.
     */
    private long lastPressTime;

    public StringBuffer buffer;

    // ---- Cycling state ----
    private boolean multiTapping = false;  // is a cycle currently active?
    private int maxLength = 0;


    /**
     * Replaces the key map with the given caret-separated per-digit
     * character spec.
     *
     * @param spec keys separated by {@code ^}; the first 10 segments become
     *             the lists for digits {@code 0}-{@code 9}, and a missing
     *             segment leaves the corresponding key empty.
     */
    private void setKeyMap(String spec) {
        // Translate the spec into in-memory char[] lists, then swap them in.
        char[][] parsed = new char[10][];
        // items must hold at least 10 entries. A null entry gives an empty list, and segments past
        // the tenth are ignored.
        String[] items = QuizCanvas.splitString(spec, '^');

        for (int i = 0; i < parsed.length; i++) {
            String segment = items[i];
            if (segment != null) {
                parsed[i] = new char[segment.length()];
                for (int j = 0; j < segment.length(); j++) {
                    parsed[i][j] = segment.charAt(j);
                }
            } else {
                parsed[i] = new char[0];
            }
        }

        // Replace and reset cycle state.
        this.initBuffers(parsed, 60);
        multiTapping = false;
        cycleIndex = 0;
        buffer = null;
    }

    /**
     * Discards every pending character in the queue.
     */
    public final synchronized void clearPending() {
        readPos = writePos;
        hasPending = false;
    }

    // ----- queue state -----

    private short writePos;
    private short readPos;
    /**
     * keyModes and keyQueue are parallel: one queued key occupies the same index in both.
     */
    private byte[] keyModes;            // 0 -> queued by pressKey, 1 -> queued by pressDigitKey
    private char[] keyQueue;
    public boolean hasPending = false;

    private void initBuffers(char[][] keyChars, int defaultSize) {
        this.keyChars = keyChars;
        this.writePos = 0;
        this.readPos = 0;
        this.keyModes = new byte[defaultSize];
        this.keyQueue = new char[defaultSize];
        this.hasPending = false;
    }

    /**
     * Pops the next key from the queue.
     *
     * <p>Side effects: the popped entry's mode and character are stored in
     * {@link #lastMode} and {@link #lastKey}. The {@link #hasPending} flag is
     * cleared when the queue becomes empty.</p>
     *
     * @return the popped character or {@code '\b'} if the queue is empty
     */
    public final synchronized char nextKey() {
        // The flag decides emptiness, not readPos == writePos, because equal positions also occur
        // once exactly 60 unread entries fill the ring.
        if (!this.hasPending) {
            // No queued entry is ever '\b', since both press paths drop it, so callers can treat
            // it as "nothing pending".
            return '\b';
        }
        this.lastMode = this.keyModes[this.readPos];
        this.lastKey = this.keyQueue[this.readPos];
        this.advanceRead();
        return this.lastKey;
    }

    // ----- KEY -----

    /**
     * Handles a raw key event.
     *
     * <p>If a multi-tap cycle is active, the event is passed to
     * {@link #handleMultiTap(int)}. Otherwise keys {@code 0}-{@code 9},
     * {@code *} and {@code #} are queued as the matching character of
     * {@code "0123456789*#"}, and any other key as the character
     * {@link Mid#mapKey(int)} returns for it, unless that is {@code '\b'}.
     * Entries are queued with mode 0.</p>
     *
     * @param rawCode the key code
     */
    public final synchronized void pressKey(int rawCode) {
        if (!this.enabled) {
            return;
        }

        // While a cycle is active, every key goes through handleMultiTap.
        if (multiTapping) {
            handleMultiTap(rawCode);
            return;
        }

        int idx = digitIndex(rawCode);

        char c;
        if (idx != -1) {
            byte mode = 0;
            c = "0123456789*#".charAt(idx);

            enqueue(mode, c);
        } else {
            c = Mid.mapKey(rawCode);
            // 8 is '\b', the empty-queue value of nextKey, so it is never queued.
            if (c == 8) {
                return;
            }
            byte mode = 0;

            enqueue(mode, c);
        }
    }

    /**
     * Like {@link #pressKey(int)}, but queues with mode 1 and ignores the key
     * while digits are disabled or a multi-tap cycle is active.
     */
    public final synchronized void pressDigitKey(int rawCode) {
        // Unlike pressKey, this checks digitsEnabled rather than enabled, and it drops every key
        // during a cycle instead of routing it.
        if (!this.digitsEnabled | multiTapping) {
            return;
        }

        int idx = digitIndex(rawCode);

        char c;
        if (idx != -1) {
            byte mode = 1;
            c = "0123456789*#".charAt(idx);

            enqueue(mode, c);
        } else {
            c = Mid.mapKey(rawCode);
            if (c == 8) {
                return;
            }
            byte mode = 1;

            enqueue(mode, c);
        }
    }

    private synchronized void handleMultiTap(int rawCode) {
        // '*' and '#' give 10 and 11, past the ten key lists, so cycleMultiTap ignores them.
        int dIdx = digitIndex(rawCode);
        if (dIdx != -1) {
            cycleMultiTap(dIdx);
            return;
        }

        // Non-digit keys bypass the buffer and are queued with mode 0.
        char c = Mid.mapKey(rawCode);
        if (c != 8) {
            enqueue((byte) 0, c);
        }

    }

    private void cycleMultiTap(int digit) {
        long now = System.currentTimeMillis();

        if (digit < 0 || digit >= keyChars.length) {
            return;
        }

        char[] chars = keyChars[digit];
        if (chars.length <= 0) {
            return;
        }

        // Continuing needs a gap under 1000 ms: with the last press at 5000, a press at 5999
        // continues and one at 6000 starts over.
        boolean sameDigitInTime = (this.lastDigitIndex == digit && this.lastPressTime + 1000L > now);

        // A key with one character never cycles; each press appends another copy.
        if (!sameDigitInTime || chars.length <= 1) {
            this.cycleIndex = 0;
            // At the limit the new character overwrites the last one: with maxLength 5, "abcde"
            // plus x gives "abcdx".
            if (this.buffer.length() >= maxLength) {
                buffer.deleteCharAt(maxLength - 1);
            }
        } else {
            // Replaces the character from the previous press; with "abc", four quick presses show
            // a, b, c, a.
            this.removeLastChar();
            this.cycleIndex = (this.cycleIndex + 1) % chars.length;
        }

        this.buffer.append(chars[cycleIndex]);
        // Timed from the latest press, so quick repeated presses can keep one cycle going
        // indefinitely.
        this.lastPressTime = now;
        this.lastDigitIndex = digit;  // remember which digit we just pressed
    }

    /**
     * MIDP key codes for the digits, star and pound equal these character codes, so raw codes
     * match directly.
     */
    private static int digitIndex(int rawCode) {
        switch (rawCode) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case '*':
                return 10;
            case '#':
                return 11;
            default:
                return -1;
        }
    }

    /**
     * Removes at most the last character from the internal {@link StringBuffer}.
     *
     * <p>No-op when the buffer is already empty.</p>
     */
    private void removeLastChar() {
        if (this.buffer.length() > 0) {
            this.buffer.deleteCharAt(this.buffer.length() - 1);
        }
    }

    private void enqueue(byte mode, char c) {
        this.keyModes[this.writePos] = mode;
        this.keyQueue[this.writePos] = c;
        ++this.writePos;
        if (this.writePos == this.keyQueue.length) {
            this.writePos = 0;
        }

        this.hasPending = true;
    }

    // ----- POP -----

    /**
     * Advances the read position by one slot, wrapping around to {@code 0}
     * when it runs off the end of the ring. Sets {@link #hasPending} to
     * {@code false} only when the read position catches up to the write
     * position (all entries have been consumed).
     */
    private void advanceRead() {
        ++this.readPos;
        if (this.readPos == this.keyQueue.length) {
            this.readPos = 0;
        }

        this.hasPending = this.readPos != this.writePos;
    }
}
