package app.quiz;

import javax.microedition.lcdui.Graphics;

public final class ListScroller {
    private int scroll;
    private ItemPainter painter;

    public ListScroller(ItemPainter painter) {
        this.painter = painter;
    }

    public final void reset() {
        scroll = 0;
    }

    public final boolean isVisible(int i) {
        return painter.isVisible(i, scroll);
    }

    /**
     * Each painted row adds 80 to scroll, so it keeps growing until reset().
     */
    public final int paintRow(Graphics g, int i, int x, int y, int max, boolean isSelected) {
        // The painter gets screen coordinates, converted here.
        int h = painter.paintRow(g, i, scroll, QuizCanvas.toScreenX(x), QuizCanvas.toScreenY(y), max, isSelected);
        scroll += 80;
        return h;
    }

    public final void paintItem(Graphics g, int i, int x, int y, int max) {
        painter.paintItem(g, i, QuizCanvas.toScreenX(x), QuizCanvas.toScreenY(y), max);
    }
}
