package app.quiz;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of an {@link ItemPainter}, keeping its own time in ms.
 */
public final class AnimatedSprite {
    private int time;
    private ItemPainter painter;

    public AnimatedSprite(ItemPainter painter) {
        this.painter = painter;
    }

    public final void reset() {
        time = 0;
    }

    public final boolean isVisible(int anim) {
        return painter.isVisible(anim, time);
    }

    /**
     * Each painted frame adds 80 (one tick) to time, so it keeps growing until reset().
     */
    public final int paintAnimation(Graphics g, int anim, int x, int y, int transform, boolean loop) {
        // The painter gets screen coordinates, converted here.
        int frame = painter.paintAnimation(g, anim, time, QuizCanvas.toScreenX(x), QuizCanvas.toScreenY(y), transform, loop);
        time += 80;
        return frame;
    }

    public final void paintItem(Graphics g, int anim, int x, int y, int transform) {
        painter.paintItem(g, anim, QuizCanvas.toScreenX(x), QuizCanvas.toScreenY(y), transform);
    }
}
