package app.quiz;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet with frames and timed animations.
 *
 * <p>The int at offset gives where the section starts in data. The section holds the PNG sheet
 * (int length, bytes), then a short frame count and per frame the shorts x, y, width, height in
 * the sheet and dx, dy from the drawn point to the frame's top-left, then a short animation count
 * and per animation a short step count and per step the shorts frame and milliseconds.</p>
 */
public final class ItemPainter {
    private Image sheet;
    private short[][] frames;
    private short[][] animations;

    /**
     * The third and fourth parameters are not read; every caller passes 0 and true.
     */
    public ItemPainter(byte[] data, int offset, int unused, boolean unusedFlag) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.skipBytes(offset);
            int start = in.readInt();
            in = new DataInputStream(new ByteArrayInputStream(data, start, data.length - start));

            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            this.sheet = Image.createImage(png, 0, png.length);

            this.frames = new short[in.readShort()][6];
            for (int i = 0; i < this.frames.length; ++i) {
                for (int j = 0; j < 6; ++j) {
                    this.frames[i][j] = in.readShort();
                }
            }

            // Each animation is a list of (frame, milliseconds) pairs.
            this.animations = new short[in.readShort()][];
            for (int i = 0; i < this.animations.length; ++i) {
                this.animations[i] = new short[in.readShort() * 2];
                for (int j = 0; j < this.animations[i].length; ++j) {
                    this.animations[i][j] = in.readShort();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawItem(Graphics g, int frame, int x, int y, int transform) {
        short[] f = this.frames[frame];
        g.drawRegion(this.sheet, f[0], f[1], f[2], f[3], transform, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    public final int itemWidth(int frame) {
        return this.frames[frame][2];
    }

    private int duration(int anim) {
        int total = 0;
        for (int j = 1; j < this.animations[anim].length; j += 2) {
            total += this.animations[anim][j];
        }
        return total;
    }

    /**
     * Draws the frame of the animation at time ms and returns it. A looping animation wraps; one
     * that doesn't holds its last frame.
     */
    public final int paintAnimation(Graphics g, int anim, int time, int x, int y, int transform, boolean loop) {
        short[] steps = this.animations[anim];
        int total = duration(anim);
        if (loop && total > 0) {
            time %= total;
        }
        int j = 0;
        while (j < steps.length - 2 && time >= steps[j + 1]) {
            time -= steps[j + 1];
            j += 2;
        }
        drawItem(g, steps[j], x, y, transform);
        return steps[j];
    }

    public final void paintItem(Graphics g, int anim, int x, int y, int transform) {
        drawItem(g, this.animations[anim][0], x, y, transform);
    }

    public final boolean isVisible(int anim, int time) {
        return time < duration(anim);
    }
}
