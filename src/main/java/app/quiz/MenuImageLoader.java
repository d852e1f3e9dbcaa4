/*
 * Fills the shared cache with the menu assets on its own thread, started by
 * ImageCache.startMenuLoader, loading each field only while it is still null. backgroundImage is
 * shared with GameImageLoader, which loads background3.png into it, so whichever loader runs first
 * decides its content until a release method nulls it. releaseMenuImages does not clear button1 to
 * button4, bar2 or bar3, so a later run finds them loaded and skips them. loadProgress reaching
 * 100 is the only sign that the run is complete.
 */
package app.quiz;

import javax.microedition.lcdui.Image;

/**
 * Background thread that loads the menu images into an {@link ImageCache},
 * skipping any that are already loaded, and then sets
 * {@link ImageCache#loadProgress} to 100.
 */
public final class MenuImageLoader extends Thread {

    private final ImageCache cache;

    MenuImageLoader(ImageCache cache) {
        this.cache = cache;
    }

    public final void run() {
        if (this.cache.button6Image == null) {
            this.cache.button6Image = ResourceReader.getInstance().loadImage("button6.png");
        }

        if (this.cache.button7Image == null) {
            this.cache.button7Image = ResourceReader.getInstance().loadImage("button7.png");
        }

        if (this.cache.button1Image == null) {
            this.cache.button1Image = ResourceReader.getInstance().loadImage("button1.png");
        }

        if (this.cache.button4Image == null) {
            this.cache.button4Image = ResourceReader.getInstance().loadImage("button4.png");
        }

        if (this.cache.button3Image == null) {
            this.cache.button3Image = ResourceReader.getInstance().loadImage("button3.png");
        }

        if (this.cache.button2Image == null) {
            this.cache.button2Image = ResourceReader.getInstance().loadImage("button2.png");
        }

        if (this.cache.bar2Image == null) {
            this.cache.bar2Image = ResourceReader.getInstance().loadImage("bar2.png");
        }

        if (this.cache.bar3Image == null) {
            this.cache.bar3Image = ResourceReader.getInstance().loadImage("bar3.png");
        }

        if (this.cache.background1Image == null) {
            this.cache.background1Image = ResourceReader.getInstance().loadImage("background1.png");
        }

        if (this.cache.bar4Image == null) {
            this.cache.bar4Image = ResourceReader.getInstance().loadImage("bar4.png");
        }

        if (this.cache.bar1Image == null) {
            this.cache.bar1Image = ResourceReader.getInstance().loadImage("bar1.png");
        }

        if (this.cache.bar5Image == null) {
            this.cache.bar5Image = ResourceReader.getInstance().loadImage("bar5.png");
        }

        if (this.cache.backgroundImage == null) {
            this.cache.backgroundImage = ResourceReader.getInstance().loadImage("background2.png");
        }

        if (this.cache.wheel3Image == null) {
            this.cache.wheel3Image = ResourceReader.getInstance().loadImage("Wheel3.png");
        }

        int i;
        if (this.cache.bulletImages == null) {
            // Eleven images, bullet0.png through bullet10.png; the array is published before it is
            // filled, so its elements may read null until the loop finishes.
            this.cache.bulletImages = new Image[11];

            for (i = 0; i < this.cache.bulletImages.length; ++i) {
                this.cache.bulletImages[i] = ResourceReader.getInstance().loadImage("bullet" + i + ".png");
            }
        }

        if (this.cache.wheel2Image == null) {
            this.cache.wheel2Image = ResourceReader.getInstance().loadImage("Wheel2.png");
        }

        if (this.cache.wheel1Image == null) {
            this.cache.wheel1Image = ResourceReader.getInstance().loadImage("Wheel1.png");
        }

        if (this.cache.arrow4Image == null) {
            this.cache.arrow4Image = ResourceReader.getInstance().loadImage("arrow4.png");
        }

        if (this.cache.arrow1Image == null) {
            this.cache.arrow1Image = ResourceReader.getInstance().loadImage("arrow1.png");
        }

        if (this.cache.arrow3Image == null) {
            this.cache.arrow3Image = ResourceReader.getInstance().loadImage("arrow3.png");
        }

        if (this.cache.arrow2Image == null) {
            this.cache.arrow2Image = ResourceReader.getInstance().loadImage("arrow2.png");
        }

        // Written last, after every field, so pollers that see 100 can use all of the menu fields.
        this.cache.loadProgress = 100;
    }
}
