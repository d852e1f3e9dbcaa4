/*
 * Fills the shared cache with the game-screen assets on its own thread, started by
 * ImageCache.startGameLoader. Each field is loaded only while it is still null, so background1,
 * bar1, bar2, bar4, arrow1 and arrow4 left by the menu loader are reused instead of read again.
 * Sprites come from raw bytes wrapped in ItemPainter and AnimatedSprite, and the strip animations
 * come from single images wrapped in FrameAnimation. Completion is signalled only by loadProgress
 * reaching 100, so callers must poll it before touching these fields.
 */
package app.quiz;

import javax.microedition.lcdui.Image;

/**
 * Background thread that loads the game-screen images into an
 * {@link ImageCache}, skipping any that are already loaded, and then sets
 * {@link ImageCache#loadProgress} to 100.
 */
public final class GameImageLoader extends Thread {

    /**
     * The cache whose public fields this thread writes; other threads read them after seeing
     * loadProgress reach 100.
     */
    private final ImageCache cache;

    GameImageLoader(ImageCache cache) {
        this.cache = cache;
    }

    public final void run() {
        if (this.cache.background1Image == null) {
            this.cache.background1Image = ResourceReader.getInstance().loadImage("background1.png");
        }

        if (this.cache.bar1Image == null) {
            this.cache.bar1Image = ResourceReader.getInstance().loadImage("bar1.png");
        }

        if (this.cache.bar2Image == null) {
            this.cache.bar2Image = ResourceReader.getInstance().loadImage("bar2.png");
        }

        if (this.cache.bar4Image == null) {
            this.cache.bar4Image = ResourceReader.getInstance().loadImage("bar4.png");
        }

        int i;
        // The array is assigned before its elements, so a reader that sees a non-null picImages
        // may still find null entries until the loop ends; the four files are pic0 to pic3.
        if (this.cache.picImages == null) {
            this.cache.picImages = new Image[4];

            for (i = 0; i < this.cache.picImages.length; ++i)
                this.cache.picImages[i] = ResourceReader.getInstance().loadImage("pic" + i + ".png");
        }

        if (this.cache.customPicImage == null) {
            this.cache.customPicImage = ResourceReader.getInstance().loadImage("pic_custom.png");
        }

        if (this.cache.picBgImage == null) {
            this.cache.picBgImage = ResourceReader.getInstance().loadImage("pic_bg.png");
        }

        if (this.cache.backgroundImage == null) {
            this.cache.backgroundImage = ResourceReader.getInstance().loadImage("background3.png");
        }

        if (this.cache.deadImage == null) {
            this.cache.deadImage = ResourceReader.getInstance().loadImage("dead.png");
        }

        if (this.cache.wheel4Image == null) {
            this.cache.wheel4Image = ResourceReader.getInstance().loadImage("wheel4.png");
        }

        if (this.cache.hint1Image == null) {
            this.cache.hint1Image = ResourceReader.getInstance().loadImage("hint1.png");
        }

        if (this.cache.bullet11Image == null) {
            this.cache.bullet11Image = ResourceReader.getInstance().loadImage("bullet11.png");
        }

        if (this.cache.fireAnim == null) {
            this.cache.fireAnim = new FrameAnimation(ResourceReader.getInstance().loadImage("fire.png"), 4, 1);
        }

        if (this.cache.numberSprites == null) {
            this.cache.numberSprites = new FrameAnimation(ResourceReader.getInstance().loadImage("number.png"), 3, 12);
        }

        if (this.cache.gunSprite == null) {
            // Same ItemPainter constructor form that BitmapFont uses, here reading the bytes of
            // gun.ajo.
            this.cache.gunSprite = new AnimatedSprite(new ItemPainter(ResourceReader.getInstance().readBytes("gun.ajo"), 0, 0, true));
        }

        if (this.cache.buttonSprite == null) {
            this.cache.buttonSprite = new AnimatedSprite(new ItemPainter(ResourceReader.getInstance().readBytes("button5.ajo"), 0, 0, true));
        }

        if (this.cache.arrow4Image == null) {
            this.cache.arrow4Image = ResourceReader.getInstance().loadImage("arrow4.png");
        }

        if (this.cache.arrow1Image == null) {
            this.cache.arrow1Image = ResourceReader.getInstance().loadImage("arrow1.png");
        }

        // Set only after every field is assigned; there is no failure branch here, so progress
        // goes straight from 0 to 100.
        this.cache.loadProgress = 100;
    }
}
