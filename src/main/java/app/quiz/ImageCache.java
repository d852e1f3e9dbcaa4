package app.quiz;

import javax.microedition.lcdui.Image;

/**
 * Holds every {@link Image} the game uses and stages their loading.
 *
 * <p>The single shared instance is exposed via {@link #getInstance()}.</p>
 *
 * <p>{@link #loadStartAssets()} loads the player, zed and splash images and
 * the bitmap font. {@link #startMenuLoader()} and {@link #startGameLoader()}
 * load the menu and game images on background threads, which set
 * {@link #loadProgress} to 100 when they are done. The release methods drop
 * the references again.</p>
 */
public final class ImageCache {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ImageCache instance = new ImageCache();
    public Image bulletImages[];
    public Image arrow4Image;
    public Image arrow1Image;
    public Image arrow3Image;
    public Image arrow2Image;
    public Image bar3Image;
    public Image playerImage;
    public Image bar2Image;
    public Image background1Image;
    public Image splashImage;
    public Image bar4Image;
    public Image bar1Image;
    public Image zedImage;
    public Image bar5Image;
    public Image backgroundImage;
    public Image wheel3Image;
    public Image deadImage;
    public Image wheel4Image;
    public Image hint1Image;
    public Image bullet11Image;
    public Image customPicImage;
    public Image picBgImage;
    public FrameAnimation fireAnim;
    public FrameAnimation numberSprites;
    public AnimatedSprite gunSprite;
    public AnimatedSprite buttonSprite;
    public Image[] picImages;
    public Image button6Image;
    public Image button7Image;
    public Image button1Image;
    public Image button4Image;
    public Image button3Image;
    public Image button2Image;
    public Image wheel2Image;
    public Image wheel1Image;
    private GameImageLoader gameLoader;
    private MenuImageLoader menuLoader;
    /**
     * Shared by both loaders: starting either one resets it to 0, so it reports only the most
     * recently started loader.
     */
    public int loadProgress;
    public BitmapFont font;

    public static ImageCache getInstance() {
        return instance;
    }

    /**
     * Loads the images needed for the start screen: the player sprite,
     * the zed sprite, the bitmap font, and the splash screen.
     */
    public final void loadStartAssets() {
        this.playerImage = ResourceReader.getInstance().loadImage("PlayerX.png");
        this.zedImage = ResourceReader.getInstance().loadImage("zed.png");
        this.font = new BitmapFont(ResourceReader.getInstance().readBytes("font.zif"), 0);
        this.splashImage = ResourceReader.getInstance().loadImage("splash.png");
    }

    /**
     * Frees the player and zed images loaded by {@link #loadStartAssets()}.
     */
    public final void releaseStartImages() {
        this.playerImage = null;
        this.zedImage = null;
    }

    /**
     * Kicks off a background thread to load every menu image. Progress
     * is reported via {@link #loadProgress} (single step, 0-&gt;100, set
     * by the loader when it finishes).
     */
    public final void startMenuLoader() {
        // Reset before start so a poll cannot see a 100 left by an earlier loader.
        this.loadProgress = 0;
        this.menuLoader = new MenuImageLoader(this);
        // Returns at once. The fields fill in on the loader thread and are complete only when
        // loadProgress is 100.
        this.menuLoader.start();
    }

    /**
     * Frees most of the images loaded by {@link MenuImageLoader}.
     */
    public final void releaseMenuImages() {
        // Leaves button1-4, bar2 and bar3 loaded, but also drops splashImage from loadStartAssets
        // and fields the game loader uses.
        this.button6Image = null;
        this.button7Image = null;
        this.splashImage = null;
        this.background1Image = null;
        this.bar4Image = null;
        this.bar1Image = null;
        this.bar5Image = null;
        // Must be cleared before startGameLoader: both loaders fill backgroundImage but skip it
        // when set, so background3.png is loaded only if this is null.
        this.backgroundImage = null;
        this.wheel3Image = null;

        // Requires the menu images to be loaded; with bulletImages null this throws
        // NullPointerException.
        for (int i = 0; i < this.bulletImages.length; ++i) {
            this.bulletImages[i] = null;
        }

        this.bulletImages = null;
        this.wheel2Image = null;
        this.wheel1Image = null;
        this.arrow4Image = null;
        this.arrow1Image = null;
        this.arrow3Image = null;
        this.arrow2Image = null;
    }

    /**
     * Kicks off a background thread to load every game-screen image.
     * Progress is reported via {@link #loadProgress}; the loader sets
     * it to 100 when finished.
     */
    public final void startGameLoader() {
        this.loadProgress = 0;
        this.gameLoader = new GameImageLoader(this);
        this.gameLoader.start();
    }

    /**
     * Frees the images loaded by {@link GameImageLoader}.
     */
    public final void releaseGameImages() {
        this.background1Image = null;
        this.bar1Image = null;
        this.bar2Image = null;
        this.bar4Image = null;

        // Same for picImages: calling this before the game loader has run throws
        // NullPointerException.
        for (int i = 0; i < this.picImages.length; ++i) {
            this.picImages[i] = null;
        }

        this.picImages = null;
        this.customPicImage = null;
        this.picBgImage = null;
        this.backgroundImage = null;
        this.deadImage = null;
        this.wheel4Image = null;
        this.hint1Image = null;
        this.bullet11Image = null;
        this.fireAnim = null;
        this.numberSprites = null;
        this.gunSprite = null;
        this.buttonSprite = null;
        this.arrow4Image = null;
        this.arrow1Image = null;
    }
}
