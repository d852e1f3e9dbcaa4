/*
 * Tests the font, menu node, key queue, animations, string loading and fixed point, each on small
 * hand-built inputs. The host is started once so Image and Graphics work, and one off-screen
 * Graphics takes all drawing. painterData writes bytes in ItemPainter's layout, which both
 * ItemPainter and the font read.
 */
package app.quiz;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The font, menu, key queue, frame and sprite animations, string files and fixed point that the
 * screens rest on.
 */
public class TextAndSpriteTest {
    private static Graphics g;

    @BeforeClass
    public static void host() {
        Host.start();
        g = Image.createImage(240, 320).getGraphics();
    }

    /** Data in ItemPainter's format: the section start at 0, header, then the section. */
    static byte[] painterData(byte[] header, int[][] frames, int[][] animations) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 16 by 16 PNG serves as the sheet, since only the frame rectangles matter.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The int at offset 0 counts itself and the header, so the section starts right after the
        // header.
        out.writeInt(4 + header.length);
        out.write(header);
        out.writeInt(png.size());
        png.writeTo(out);
        out.writeShort(frames.length);
        for (int[] frame : frames) {
            for (int v : frame) {
                out.writeShort(v);
            }
        }
        out.writeShort(animations.length);
        for (int[] steps : animations) {
            // The step count is in pairs, so it is half the flat array of frames and milliseconds.
            out.writeShort(steps.length / 2);
            for (int v : steps) {
                out.writeShort(v);
            }
        }
        return b.toByteArray();
    }

    /** 'a' 5 and 'b' 4 pixels wide, letter spacing 1, space 3, line height 10. */
    static BitmapFont font() throws IOException {
        byte[] header = {10, 2, 1, 3, 0, 2, 0, 'b', 0, 1, 0, 'a', 0, 0};
        // Two frames side by side, 5 and 4 pixels wide, each drawn 10 pixels above the given
        // point.
        return new BitmapFont(painterData(header, new int[][]{{0, 0, 5, 10, 0, -10}, {5, 0, 4, 10, 0, -10}}, new int[0][]), 0);
    }

    @Test
    public void fontMeasuresDrawsAndWraps() throws IOException {
        BitmapFont font = font();
        // "ab" is 5 + 1 + 4 = 10. In "a?b" the unknown '?' adds no width but one more spacing,
        // giving 11.
        assertEquals(10, font.measureText("ab".toCharArray()));
        assertEquals(11, font.measureText("a?b".toCharArray()));
        assertEquals(11, font.drawLine(g, "ab".toCharArray(), 0, 0, 16 | 4));
        assertEquals(10, font.drawLine(g, "ab".toCharArray(), 100, 0, 16 | 1));
        // Rows are start index, inclusive end index and width. At 20 each "ab" is its own row; at
        // 30 "ab ab" fits as 10 + 1 + 3 + 1 + 10 = 25. A newline forces a break, and empty text
        // gives one empty row.
        assertArrayEquals(new short[][]{{0, 1, 10}, {3, 4, 10}, {6, 7, 10}}, font.wrapText("ab ab ab".toCharArray(), 20));
        assertArrayEquals(new short[][]{{0, 4, 25}, {6, 7, 10}}, font.wrapText("ab ab ab".toCharArray(), 30));
        assertArrayEquals(new short[][]{{0, 1, 10}, {3, 3, 4}}, font.wrapText("ab\nb".toCharArray(), 100));
        assertArrayEquals(new short[][]{{0, 0, 0}}, font.wrapText(new char[0], 100));
    }

    @Test
    public void menuNodeKeysSelectGoBackAndWrap() {
        MenuNode menu = new MenuNode("menu", null, new String[]{"a", "b", "c"});
        // Keys 0, 2 and '5' return 1, and key 1 returns 2. Key 5 moves up, wrapping from 0 to 2,
        // and returns 0; key 6 wraps from 2 to 0, and '8' moves down.
        assertEquals(1, menu.handleKey((char) 0));
        assertEquals(1, menu.handleKey((char) 2));
        assertEquals(1, menu.handleKey('5'));
        assertEquals(2, menu.handleKey((char) 1));
        assertEquals(0, menu.handleKey((char) 5));
        assertEquals(2, menu.index);
        menu.handleKey((char) 6);
        assertEquals(0, menu.index);
        menu.handleKey('8');
        assertEquals(1, menu.index);
        MenuNode leaf = menu.findChild("c");
        assertSame(menu.getChild(2), leaf);
        // A leaf has no children, so keys leave its index at 0 and lookups give null.
        leaf.handleKey((char) 5);
        assertEquals(0, leaf.index);
        assertNull(menu.getChild(3));
        assertNull(leaf.getChild(0));
        assertNull(leaf.findChild("c"));
    }

    @Test
    public void multiTapQueueKeepsOrderModesAndWrapsItsRing() {
        MultiTapInput input = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");
        // '7' comes out as itself in mode 0, -5 as game key 2, and pressDigitKey(-6) as 0 in mode
        // 1. -99 adds nothing, and an empty queue gives '\b'.
        input.pressKey('7');
        input.pressKey(-5);
        input.pressDigitKey(-6);
        input.pressKey(-99);
        assertEquals('7', input.nextKey());
        assertEquals(0, input.lastMode);
        assertEquals(2, input.nextKey());
        assertEquals(0, input.nextKey());
        assertEquals(1, input.lastMode);
        assertFalse(input.hasPending);
        assertEquals('\b', input.nextKey());
        // Sixty presses fill the ring and come out in order, and clearPending drops a queued key.
        for (int i = 0; i < 60; i++) {
            input.pressKey('0' + i % 10);
        }
        for (int i = 0; i < 60; i++) {
            assertEquals('0' + i % 10, input.nextKey());
        }
        assertFalse(input.hasPending);
        input.pressKey('#');
        input.clearPending();
        assertEquals('\b', input.nextKey());
    }

    @Test
    public void frameAnimationWaitsStepsLoopsClampsAndReverses() {
        FrameAnimation animation = new FrameAnimation(Image.createImage(30, 10), 3, 1);
        boolean[] ends = new boolean[6];
        int[] frames = new int[6];
        for (int i = 0; i < 6; i++) {
            // With three frames, advance(false, false) gives frames 0, 1, 1, 2, 2, 2 and reports
            // the end only on the sixth call.
            ends[i] = animation.advance(false, false);
            frames[i] = (Integer) Host.get(animation, "currentFrame");
        }
        assertArrayEquals(new int[]{0, 1, 1, 2, 2, 2}, frames);
        assertArrayEquals(new boolean[]{false, false, false, false, false, true}, ends);
        // Looping forward from the last frame wraps to 0 and reports the end, and looping reversed
        // from 0 wraps to 2. After rewind(false), a non-looping reversed run stops at 0.
        animation.advance(true, false);
        assertTrue(animation.advance(true, false));
        assertEquals(0, Host.get(animation, "currentFrame"));
        animation.advance(true, true);
        assertTrue(animation.advance(true, true));
        assertEquals(2, Host.get(animation, "currentFrame"));
        animation.rewind(false);
        animation.advance(false, true);
        assertTrue(animation.advance(false, true));
        assertEquals(0, Host.get(animation, "currentFrame"));
    }

    @Test
    public void stringsSplitAndLoadWithCrlfAndCaret() {
        // Empty fields and a trailing separator give null entries, and the empty string gives one
        // null.
        assertArrayEquals(new String[]{"a", null, "b", null}, QuizCanvas.splitString("a,,b,", ','));
        assertArrayEquals(new String[]{null}, QuizCanvas.splitString("", ','));
        // loadStrings is private, so it is called by reflection on the strings.dat test resource.
        Object lines = Host.call(QuizCanvas.class, "loadStrings", new Class[]{String.class}, "strings.dat");
        assertArrayEquals(new String[]{"one", "two\nthree", "bare\n"}, (String[]) lines);
    }

    @Test
    public void itemPainterLoopsHoldsAndEnds() throws IOException {
        ItemPainter painter = new ItemPainter(painterData(new byte[0], new int[][]{{0, 0, 4, 4, 0, 0}, {4, 0, 4, 4, 0, 0}},
                new int[][]{{0, 100, 1, 100}}), 0, 0, true);
        // Frame 0 shows for 100 ms, then frame 1 for 100 ms. At 50 ms frame 0 shows, and at 150
        // frame 1. At 250, looping wraps to 50 and gives 0, while not looping holds 1. The sprite
        // is visible below the 200 ms total.
        assertEquals(0, painter.paintAnimation(g, 0, 50, 0, 0, 0, false));
        assertEquals(1, painter.paintAnimation(g, 0, 150, 0, 0, 0, false));
        assertEquals(0, painter.paintAnimation(g, 0, 250, 0, 0, 0, true));
        assertEquals(1, painter.paintAnimation(g, 0, 250, 0, 0, 0, false));
        assertTrue(painter.isVisible(0, 199));
        assertFalse(painter.isVisible(0, 200));
        assertEquals(4, painter.itemWidth(1));
    }

    @Test
    public void mathUtilParsesAndTurns() {
        // 0.028 * 65536 = 1835.008, which truncates to 1835. The trigonometric checks allow a
        // small error, since PI and each result are truncated.
        assertEquals(1835, MathUtil.fromString("0.028"));
        assertEquals(65536, MathUtil.sin(MathUtil.PI / 2), 2);
        assertEquals(-65536, MathUtil.cos(MathUtil.PI), 2);
        assertEquals(-60, MathUtil.toInt(MathUtil.mul(MathUtil.fromInt(60), MathUtil.cos(MathUtil.PI))), 1);
    }
}
