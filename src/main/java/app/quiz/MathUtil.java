/*
 * Holds 16.16 fixed-point helpers: conversions to and from int and decimal text, a multiply, and a
 * sine and cosine computed through double and truncated back.
 */
package app.quiz;

/**
 * 16.16 fixed point: 1.0 is 65536. Angles are in radians.
 */
public final class MathUtil {

    private static final int ONE = 1 << 16;

    public static final int PI = 205887;

    public static int fromInt(int i) {
        return i << 16;
    }

    public static int toInt(int f) {
        return f >> 16;
    }

    public static int mul(int a, int b) {
        // Widening to long keeps the product from overflowing before the shift. For example, 2.0
        // times 3.0 is 131072 * 196608 = 3 * 2^33, which shifts down to 393216, or 6.0.
        return (int) (((long) a * b) >> 16);
    }

    // a decimal such as "0.028"
    public static int fromString(String s) {
        return (int) (Double.parseDouble(s) * ONE);
    }

    public static int sin(int angle) {
        return (int) (Math.sin((double) angle / ONE) * ONE);
    }

    public static int cos(int angle) {
        return (int) (Math.cos((double) angle / ONE) * ONE);
    }
}
