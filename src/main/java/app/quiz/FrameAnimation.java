/*
 * Steps through the frames of a horizontal sprite strip and draws the current one. A caller calls
 * advance once per tick to move the frame, draw to paint it through QuizCanvas.drawImageClipped,
 * and rewind to restart from either end; currentFrame and tickCounter carry the state between
 * these calls.
 */
package app.quiz;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
    private Image image;
    private int frameCount;
    private int frameWidth;
    private int frameHeight;
    private int frameDelay;
    private int currentFrame;
    private int tickCounter;

    public FrameAnimation(Image image, int frameCount, int frameDelay) {
        setup(image, frameCount, frameDelay);
    }

    private void setup(Image image, int frameCount, int frameDelay) {
        this.image = image;
        this.frameCount = frameCount;
        this.frameDelay = frameDelay;
        // Frames sit side by side at equal width. A 96-pixel strip with 4 frames gives 24-pixel
        // frames, so draw takes frame 2 from source x 48.
        this.frameWidth = image.getWidth() / frameCount;
        this.frameHeight = image.getHeight();
    }

    public final void rewind(boolean fromEnd) {
        if (fromEnd) {
            currentFrame = frameCount - 1;
        } else {
            currentFrame = 0;
        }
        tickCounter = 0;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        QuizCanvas.drawImageClipped(g, image, x, y, frameWidth * currentFrame, 0, frameWidth, frameHeight, anchor);
    }

    /**
     * The frame moves on every (frameDelay+1)th call: with frameDelay 2, calls one and two return
     * false and the third steps. True means the step ran past an end and the frame wrapped (loop)
     * or was held there; without loop, each later step returns true again.
     */
    public final boolean advance(boolean loop, boolean reverse) {
        tickCounter++;
        if (tickCounter <= frameDelay) {
            return false;
        }
        tickCounter = 0;
        if (reverse) {
            currentFrame--;
            if (currentFrame < 0) {
                if (loop) {
                    currentFrame = frameCount - 1;
                } else {
                    currentFrame = 0;
                }
                return true;
            }
        } else {
            currentFrame++;
            if (currentFrame > frameCount - 1) {
                if (loop) {
                    currentFrame = 0;
                } else {
                    currentFrame = frameCount - 1;
                }
                return true;
            }
        }
        return false;
    }
}
