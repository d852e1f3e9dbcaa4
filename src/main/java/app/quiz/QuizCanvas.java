/*
 * Runs a state-machine game screen on a MIDP Canvas. run drives a fixed-step loop that ticks once
 * per 80 ms of gathered wall time: each tick drains queued keys into handleKey, then advances
 * timers and animations for the current state, and each pass that ticked repaints through
 * paintFrame, which dispatches on the state byte. setState records previousState and calls
 * enterState, which rebuilds the menu tree or resets counters for the new state; the loading state
 * later reads previousState to choose where to go. All layout uses a virtual 1000 by 1000 space
 * scaled to Mid.screenWidth and Mid.screenHeight. Round rules live in a RouletteGame session
 * created from the main menu, and every visible string comes from the langStrings array loaded per
 * language.
 */
package app.quiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.template.Mid;

/**
 * Implements Runnable so that run can serve as the loop thread's body; the loop ends when running
 * is cleared by the exit confirmation or by openUrl.
 */
public final class QuizCanvas extends Canvas implements Runnable {
    /**
     * State codes are only ever compared for equality, never ordered, so the gaps between the
     * groups (front screens, board setup, round, overlays) carry no logic.
     */
    private static final byte STATE_INTRO = 0;
    private static final byte STATE_LANGUAGE = 1;
    private static final byte STATE_NOTICE = 2;
    private static final byte STATE_SPLASH = 3;
    private static final byte STATE_MAIN_MENU = 4;
    private static final byte STATE_HELP = 5;
    private static final byte STATE_ABOUT = 6;
    private static final byte STATE_MORE_GAMES = 7;
    private static final byte STATE_WHEEL_SETUP = 20;
    private static final byte STATE_BOARD = 21;
    private static final byte STATE_EDIT_LABEL = 22;
    private static final byte STATE_READY = 30;
    private static final byte STATE_AIM = 31;
    private static final byte STATE_COUNTDOWN = 32;
    private static final byte STATE_FIRE = 33;
    private static final byte STATE_RESULT = 34;
    private static final byte STATE_GAME_OVER = 35;
    private static final byte STATE_BOARD_WARNING = 36;
    private static final byte STATE_LOADING = 100;
    private static final byte STATE_PAUSE = 101;
    private static final byte STATE_PAUSE_HELP = 102;
    private static final byte STATE_EXIT_CONFIRM = 103;
    private static final byte STATE_QUIT_CONFIRM = 104;
    /**
     * Starting at -1 makes the constructor's first setState store -1 as previousState, a value
     * that matches no case in the loading switch in tick.
     */
    private byte state = -1;
    private byte previousState = -1;
    /**
     * 0 while the gun animation plays, 1 while the fire animation or a frame wait runs; tick and
     * paintFire both branch on it, and tick sets it back to 0 before leaving for the result.
     */
    private int firePhase;
    /**
     * Saved by openPauseMenu and written back into state by returnFromPause without calling
     * enterState, so a resumed aim, countdown or fire keeps its counters and animation positions.
     */
    private byte pausedState;
    /**
     * Current menu level; enterState clears it before each state, so handleKey only routes keys to
     * a menu in the language, main menu and pause states, the three that build one.
     */
    private MenuNode menu;
    private RouletteGame session;
    public TextInputScreen inputBox;
    /**
     * Value returned by session.takeNext when the countdown ends; paintResult shows a plain
     * message for 0, picImages[value - 2] for 2 to 5, and the custom picture for anything else.
     */
    private byte drawnValue;
    /**
     * Both are in the angle units MathUtil uses; each wheel-setup tick adds the speed to the angle
     * and then lowers the speed by wheelFriction, clamping at zero.
     */
    private int wheelAngle;
    private int wheelSpeed;
    /**
     * Taken together with the 0.18 start speed set by startWheelSpin, the speed falls 0.18, 0.152,
     * 0.124 and so on, and is clamped to zero on the seventh tick, so one spin lasts about 560 ms
     * of tick time.
     */
    private final int wheelFriction = MathUtil.fromString("0.028");
    /**
     * Filled by loadLanguage and indexed by fixed positions throughout painting and menu building,
     * so it must be loaded before any state past the intro is entered; paintFrame also loads it on
     * the size-mismatch path.
     */
    public static String[] langStrings;
    private ImageCache assets = ImageCache.getInstance();
    /**
     * Shared by several states for different ends: the spinner cycles it 0 to 11, help, about and
     * board arrows step it 0 to 10, aim counts it down from 20, and phase 1 of fire counts ticks
     * with it; enterState zeroes it for aim, fire and countdown.
     */
    private int frameCounter;
    /**
     * Scroll position of the help or about text in virtual units, kept inside [scrollMin,
     * scrollMax] by scrollUp and scrollDown; initTextScroll sets both bounds for the text being
     * shown.
     */
    private int scrollOffset;
    private int scrollMin;
    private int scrollMax;
    private boolean scrollable = false;
    /**
     * Text box in virtual units; initTextScroll uses the width to wrap and the height to find the
     * scroll range, and paintDialog clips to the whole box.
     */
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    /**
     * Shifted left by 8 virtual units on each paint of a long selected board label and set back to
     * 0 once the whole label has passed.
     */
    public int marqueeOffset = 0;
    /**
     * Advances by 80 per tick rather than by real time, so the intro changes logo once it reaches
     * 3000 (the 38th tick) and leaves when it passes 6000 (the 76th tick).
     */
    public static long totalTime = 0;
    /**
     * Key decoder shared statically: keyPressed and keyReleased feed it on the event thread, and
     * processKeys drains it on the loop thread once per tick.
     */
    public static MultiTapInput input = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    /**
     * Loop flag for run; cleared by onExitRequest on the exit confirmation and by openUrl, which
     * ends the loop after its current pass.
     */
    public static boolean running = false;
    /**
     * Set only when at least one tick ran in a loop pass, so a frame is painted only after the
     * state may have changed.
     */
    public static boolean needsRepaint = false;
    /**
     * Sum of unclamped elapsed milliseconds, unlike accumulator, which is fed the clamped value.
     */
    public static long realTime = 0;
    public static long lastTime;
    /**
     * Milliseconds gathered but not yet used by 80 ms ticks; it always keeps the remainder below
     * 80 after the inner loop.
     */
    public static int accumulator;
    /**
     * Last Graphics passed to paint, handed straight to paintFrame.
     */
    private Graphics graphics = null;

    /**
     * Switches to full screen before anything is drawn, enters the intro (which only clears the
     * menu) and then loads the images the intro paints.
     */
    public QuizCanvas() {
        applyFullScreen(true);
        setState(STATE_INTRO);
        assets.loadStartAssets();
    }

    private void applyFullScreen(boolean enable) {
        super.setFullScreenMode(enable);
    }

    /**
     * The only place previousState is written; returnFromPause, closeTextScreen and the pause-help
     * option assign state directly so that previousState keeps its earlier value.
     */
    private void setState(byte state) {
        this.previousState = this.state;
        this.state = state;
        enterState(state);
    }

    /**
     * Always clears menu first and then builds whatever the new state needs; it paints nothing,
     * since the next loop pass that ticked repaints.
     */
    private void enterState(byte state) {
        this.menu = null;
        switch (state) {
            case STATE_LANGUAGE: {
                this.menu = new MenuNode(null, null, Mid.languageNames);

                int count = this.menu.childCount();
                // Rows are spread over 668 virtual units: four languages give 167 units between
                // rows, starting at 166; Mid.languageNames must not be empty or the division
                // fails.
                int spacing = 668 / count;
                // paintLanguageList reads the top from menu.y and the spacing from menu.x.
                this.menu.setPosition(spacing, 166);
                return;
            }

            case STATE_NOTICE:
            case STATE_SPLASH:
                return;

            case STATE_MAIN_MENU: {
                String[] items;
                // The extra item langStrings[8] appears third only when Mid.gmgEnabled is set;
                // items are found by their label text, which is why onMainMenuSelect also compares
                // labels rather than positions.
                if(Mid.gmgEnabled) {
                    items = new String[]{QuizCanvas.langStrings[1], QuizCanvas.langStrings[2], QuizCanvas.langStrings[8], QuizCanvas.langStrings[6], QuizCanvas.langStrings[7], QuizCanvas.langStrings[9]};
                    this.menu = new MenuNode("MainMenu", null, items);
                }
                else {
                    items = new String[]{QuizCanvas.langStrings[1], QuizCanvas.langStrings[2], QuizCanvas.langStrings[6], QuizCanvas.langStrings[7], QuizCanvas.langStrings[9]};
                    this.menu = new MenuNode("MainMenu", null, items);
                }

                // The options item gets one child, langStrings[3], whose children are the language
                // names; activateMenuItem opens a node as a submenu whenever it has children.
                MenuNode options = this.menu.findChild(QuizCanvas.langStrings[2]);
                options.setChildren(new String[]{QuizCanvas.langStrings[3]});
                MenuNode languages = options.findChild(QuizCanvas.langStrings[3]);
                languages.setChildren(Mid.languageNames);
                // Each level gets its own layout because paintMenuItems reads position and spacing
                // from whichever node is shown.
                this.layoutMenu(this.menu);
                this.layoutMenu(options);
                this.layoutMenu(languages);
                return;
            }

            case STATE_HELP:
            case STATE_PAUSE_HELP: {
                // Computes scroll bounds for this exact string, so paintDialog must be given the
                // same entry for the state (langStrings[24] for both help states).
                initTextScroll(langStrings[24]);
                this.scrollOffset = 0;
                return;
            }

            case STATE_ABOUT: {
                initTextScroll(langStrings[23]);
                this.scrollOffset = 0;
                return;
            }

            case STATE_MORE_GAMES:
            case STATE_WHEEL_SETUP:
                return;

            case STATE_BOARD: {
                this.session.selectFirst();
                return;
            }

            case STATE_EDIT_LABEL: {
                // The label currently stored for the session's selected value becomes the starting
                // text of the input box.
                String label = this.session.getLabel(this.session.selectedValue);
                this.openInputBox(label);
                return;
            }

            case STATE_READY:
                return;

            case STATE_AIM:
            case STATE_FIRE: {
                this.frameCounter = 0;
                // A round left in the fire state (restart or quit from the pause menu) starts the
                // next shot from the gun phase.
                this.firePhase = 0;
                this.assets.fireAnim.rewind(false);
                return;
            }

            case STATE_COUNTDOWN: {
                this.frameCounter = 0;
                // Rewinding the number sprites here is what lets tick detect the end of the
                // countdown through advance.
                this.assets.numberSprites.rewind(true);
                return;
            }

            case STATE_BOARD_WARNING:
                return;

            case STATE_PAUSE: {
                String[] items = new String[]{QuizCanvas.langStrings[10], QuizCanvas.langStrings[11], QuizCanvas.langStrings[6], QuizCanvas.langStrings[12]};
                this.menu = new MenuNode("PauseMenu", null, items);
                int count = this.menu.childCount();
                // Centres the rows over the background image drawn at 180: with a background 600
                // virtual units high and four items, top = 180 + (600 - 360) / 2 = 300, and the
                // 90-unit row spacing is stored in menu.x.
                int top = 180 + (QuizCanvas.toVirtualY(this.assets.background1Image.getHeight()) - 90 * count) / 2;
                this.menu.setPosition(90, top);
                return;
            }

            case STATE_EXIT_CONFIRM:
            case STATE_QUIT_CONFIRM:
                return;

            default:
                return;
        }
    }

    /**
     * Stores row spacing 85 in x and the first row in y. Example on a 320-pixel-high screen with
     * bar3 32 pixels and the background 200 pixels high: barHeight 100, top = 450 - 312 = 138, and
     * five items give 138 + (625 - 425) / 2 + 42 = 280.
     */
    private void layoutMenu(MenuNode node) {
        int barHeight = QuizCanvas.toVirtualY(this.assets.bar3Image.getHeight());
        int backgroundHeight = this.assets.background1Image.getHeight();
        // Same top as paintMainMenu computes for the background image, so the rows are centred
        // over that image and pushed 42 units down.
        int top = 0 + (1000 - barHeight) / 2 - QuizCanvas.toVirtualY(backgroundHeight / 2);
        int count = node.childCount();
        node.setPosition(85, top + (QuizCanvas.toVirtualY(backgroundHeight) - 85 * count) / 2 + 42);
    }

    /**
     * Replaces any earlier input screen; onInputDone below handles the result and returns to the
     * board.
     */
    private void openInputBox(String initial) {
        this.inputBox = null;
        this.inputBox = new TextInputScreen(Mid.display, this, initial);
    }

    /**
     * On confirm the text is trimmed, runs of spaces are collapsed, newlines become spaces, and
     * the label is stored and saved; either way setState(STATE_BOARD) re-runs enterState, which
     * selects the first item again.
     */
    public final void onInputDone(boolean confirmed) {
        if(confirmed) {
            String trimmed = this.inputBox.text.trim();
            String collapsed = QuizCanvas.collapseSpaces(trimmed);
            String label = collapsed.replace('\n', ' ');
            this.session.setLabel(label);
            this.session.save();
        }

        this.setState(QuizCanvas.STATE_BOARD);
    }

    /**
     * Removes one space from each adjacent pair and steps i back so the same position is checked
     * again, so runs of any length shrink to one: "a   b" becomes "a  b" and then "a b". Strings
     * shorter than two characters skip the loop.
     */
    private static String collapseSpaces(String s) {
        int i;
        for(i = 0; i < s.length() - 1; ++i) {
            if(s.charAt(i) == ' ' && s.charAt(i + 1) == ' ') {
                s = s.substring(0, i) + s.substring(i + 1);
                --i;
            }
        }

        return s;
    }

    // Layout works in a virtual 1000x1000 space scaled to the screen size.
    private static int toVirtualX(int screenX) {
        // Integer division truncates: on a 240-pixel-wide screen, x 100 maps to 416, and
        // toScreenX(416) gives 99, so a round trip can lose a pixel.
        return screenX * 1000 / Mid.screenWidth;
    }

    private static int toVirtualY(int screenY) {
        return screenY * 1000 / Mid.screenHeight;
    }

    /**
     * Multiplies before dividing to keep precision: on a 240-pixel-wide screen, virtual 500 maps
     * to pixel 120.
     */
    public static int toScreenX(int virtualX) {
        return virtualX * Mid.screenWidth / 1000;
    }

    public static int toScreenY(int virtualY) {
        return virtualY * Mid.screenHeight / 1000;
    }

    /**
     * Picks the logo by tick time rather than wall time; anchor 3 is HCENTER | VCENTER, so the
     * image is centred on the middle of the screen.
     */
    private void paintIntro(Graphics g) {
        QuizCanvas.fillScreen(g, 0);
        Image logo;
        if(QuizCanvas.totalTime < 3000) {
            logo = this.assets.playerImage;
        }
        else {
            logo = this.assets.zedImage;
        }

        QuizCanvas.drawImageAt(g, logo, 500, 500, 3);
    }

    /**
     * Row spacing comes from menu.x and the first row from menu.y as set in enterState; the
     * highlight bar is drawn before the text so the text stays on top.
     */
    private void paintLanguageList(Graphics g) {
        QuizCanvas.fillScreen(g, 0);
        int count = this.menu.childCount();
        int top = this.menu.y;
        int spacing = this.menu.x;
        int i;
        for(i = 0; i < count; ++i) {
            if(i == this.menu.index) {
                this.assets.font.measureText(this.menu.getChild(i).name.toCharArray());
                QuizCanvas.drawImageAt(g, this.assets.bar2Image, 500, top + i * spacing, 3);
            }

            QuizCanvas.drawText(g, this.assets.font, this.menu.getChild(i).name, 500, top + i * spacing, 3);
        }

        // Mask 16 draws only button4 in the bottom-left corner; see paintSoftKeys for each bit.
        this.paintSoftKeys(g, 16);
    }

    private void paintNotice(Graphics g) {
        QuizCanvas.fillScreen(g, 0);
        QuizCanvas.drawText(g, this.assets.font, QuizCanvas.langStrings[22], 500, 50, 17);
        QuizCanvas.drawWrappedText(g, this.assets.font, QuizCanvas.langStrings[15], 50, 250, 900, 650, 17);
        // 17 << 16 is 65536 + 1048576, which draws button6 at the bottom left and button7 at the
        // bottom right.
        this.paintSoftKeys(g, 17 << 16);
    }

    /**
     * Advances frameCounter in paint rather than tick, cycling it 0 to 11; frameCounter / 3 gives
     * 0 to 3, choosing which of the four squares at x 425, 465, 505 and 545 is drawn green.
     */
    private void paintSpinner(Graphics g) {
        QuizCanvas.fillScreen(g, 0);
        ++this.frameCounter;
        this.frameCounter %= 12;
        g.setColor(0xDDDDDDDD);
        int i;
        for(i = 0; i < 4; ++i) {
            QuizCanvas.fillRectVirtual(g, 425 + 40 * i, 485, 30, 30);
        }

        g.setColor(0x33FF33);
        i = 425 + 40 * (this.frameCounter / 3);
        QuizCanvas.fillRectVirtual(g, i, 485, 30, 30);
    }

    private void paintMessage(Graphics g, String s) {
        QuizCanvas.drawImageAt(g, this.assets.bar4Image, 500, 245, 3);
        QuizCanvas.drawText(g, this.assets.font, s, 10, 245, 6);
    }

    /**
     * White background with the centred splash image and a black strip at the bottom; the prompt
     * text shows only while frameCounter is 5 to 11, so it blinks, visible for 7 of every 12
     * paints.
     */
    private void paintSplash(Graphics g) {
        g.setColor(0xFFFFFFFF);
        QuizCanvas.fillRectVirtual(g, 0, 0, 1000, 1000);
        QuizCanvas.drawImageAt(g, this.assets.splashImage, 500, 500, 3);
        g.setColor(0);
        BitmapFont font = this.assets.font;
        // Height of one text line in virtual units: a 12-pixel line plus a 4-pixel baseline on a
        // 320-pixel-high screen gives 50, so the strip spans 930 to 1000.
        int lineHeight = QuizCanvas.toVirtualY(font.lineHeight + font.baseline);
        QuizCanvas.fillRectVirtual(g, 0, 990 - lineHeight - 10, 1000, lineHeight + 20);
        if(this.frameCounter > 4) {
            QuizCanvas.drawWrappedText(g, this.assets.font, QuizCanvas.langStrings[44], 0, 990 - lineHeight, 1000, lineHeight, 3);
        }

        ++this.frameCounter;
        this.frameCounter %= 12;
    }

    /**
     * Draws the background with its top at the value layoutMenu also uses, so items and image line
     * up.
     */
    private void paintMainMenu(Graphics g) {
        int barHeight = QuizCanvas.toVirtualY(this.assets.bar3Image.getHeight());
        int backgroundHeight = this.assets.background1Image.getHeight();
        int top = 0 + (1000 - barHeight) / 2 - QuizCanvas.toVirtualY(backgroundHeight / 2);
        this.clearScreen(g);
        QuizCanvas.drawImageAt(g, this.assets.background1Image, 500, top, 17);
        this.paintMenuItems(g);
        int keys;
        // Only the root node carries the name "MainMenu": it shows button4 alone (16), while
        // submenus add button2 (17 << 4 = 272 = 256 + 16).
        if(this.menu != null && this.menu.name.equals("MainMenu")) {
            keys = 16;
        }
        else {
            keys = 17 << 4;
        }

        this.paintSoftKeys(g, keys);
    }

    private void paintPauseMenu(Graphics g) {
        this.clearScreen(g);
        QuizCanvas.drawImageAt(g, this.assets.background1Image, 500, 180, 17);
        this.paintMenuItems(g);
        this.paintSoftKeys(g, 17 << 4);
    }

    private void paintMoreGames(Graphics g) {
        String text = QuizCanvas.langStrings[51];
        QuizCanvas.fillScreen(g, 0);
        QuizCanvas.drawWrappedText(g, this.assets.font, text, 10, 166, 980, 666, 3);
        this.paintSoftKeys(g, 17 << 4);
    }

    /**
     * Wraps in screen pixels because the font works in pixels. Example on a 320-pixel-high screen:
     * 20 lines of 16 pixels give 320 pixels, 1000 virtual, so scrollMax is 400 and scrolling is
     * on; text under 600 units leaves scrollMax negative and scrollable false.
     */
    private void initTextScroll(String text) {
        this.textX = 10;
        this.textY = 200;
        this.textWidth = 980;
        this.textHeight = 600;
        short[][] lines = this.assets.font.wrapText(text.toCharArray(), QuizCanvas.toScreenX(this.textWidth));
        this.scrollMin = 0;
        int height = QuizCanvas.toVirtualY((this.assets.font.baseline + this.assets.font.lineHeight) * lines.length);
        this.scrollMax = height - this.textHeight;
        this.scrollable = height > this.textHeight;
    }

    /**
     * Draws the text at textY - scrollOffset with a 300000-unit height so wrapping never cuts it
     * short, relying on the clip to hide lines scrolled out of the box; mask 256 shows only
     * button2.
     */
    private void paintDialog(Graphics g, String title, String text) {
        QuizCanvas.resetClip(g);
        this.clearScreen(g);
        QuizCanvas.drawImageAt(g, this.assets.bar4Image, 500, 60, 3);
        QuizCanvas.drawText(g, this.assets.font, title, 500, 60, 3);
        QuizCanvas.setClipRect(g, this.textX, this.textY, this.textWidth, this.textHeight);
        QuizCanvas.drawWrappedText(g, this.assets.font, text, this.textX, this.textY - this.scrollOffset, this.textWidth, 300000, 17);
        QuizCanvas.resetClip(g);
        this.paintSoftKeys(g, 256);
        // The up arrow shows only when scrolled away from the top and the down arrow only before
        // the bottom; both bob by frameCounter % 10.
        if(this.scrollable) {
            if(this.scrollOffset != this.scrollMin) {
                QuizCanvas.drawImageAt(g, this.assets.arrow4Image, 500, this.textY - 20 - this.frameCounter % 10, 33);
            }

            if(this.scrollOffset != this.scrollMax) {
                QuizCanvas.drawImageAt(g, this.assets.arrow1Image, 500, this.textY + this.textHeight + 20 + this.frameCounter % 10, 17);
            }
        }
    }

    /**
     * Exit and quit confirmation share this screen and the text langStrings[45]; cancelExit and
     * onExitRequest tell them apart by state.
     */
    private void paintConfirm(Graphics g) {
        QuizCanvas.resetClip(g);
        this.clearScreen(g);
        QuizCanvas.drawWrappedText(g, this.assets.font, QuizCanvas.langStrings[45], 50, 250, 900, 650, 17);
        this.paintSoftKeys(g, 17 << 4);
    }

    /**
     * Reads row spacing from menu.x and the first row from menu.y; an item with a description is
     * shown as "name: description", and the selected row gets bar2 over bar1.
     */
    private void paintMenuItems(Graphics g) {
        int count = this.menu.childCount();
        int spacing = this.menu.x;
        int top = this.menu.y;
        for(int i = 0; i < count; ++i) {
            QuizCanvas.drawImageAt(g, this.assets.bar1Image, 500, top + i * spacing, 3);
            String label = this.menu.getChild(i).name;
            if(this.menu.getChild(i).description != null) {
                label = label + ": " + this.menu.getChild(i).description;
            }

            if(i == this.menu.index) {
                QuizCanvas.drawImageAt(g, this.assets.bar2Image, 500, top + i * spacing, 3);
            }

            QuizCanvas.drawText(g, this.assets.font, label, 500, top + i * spacing, 3);
        }
    }

    /**
     * Shows the board size both as a number and as a ring of markers spun by wheelAngle; the side
     * arrows move inwards by frameCounter % 10, and mask 272 shows button4 and button2.
     */
    private void paintWheelSetup(Graphics g) {
        this.clearScreen(g);
        this.paintMessage(g, QuizCanvas.langStrings[13]);
        QuizCanvas.drawText(g, this.assets.font, "" + this.session.getBoardSize(), 80, 333, 3);
        this.paintRing(g, 500, 600, this.session.getBoardSize(), this.wheelAngle);
        QuizCanvas.drawImageAt(g, this.assets.arrow2Image, 20 + this.frameCounter % 10, 600, 6);
        QuizCanvas.drawImageAt(g, this.assets.arrow3Image, 980 - this.frameCounter % 10, 600, 10);
        this.paintSoftKeys(g, 272);
    }

    /**
     * Radius is in screen pixels, since the offsets are added after converting the centre: 22 by
     * default, 34 for 10 markers, 48 for 14 and 60 for 18. Marker i sits at userAngle + i * 2 *
     * MathUtil.PI / count, so 10 markers are a tenth of a turn apart.
     */
    private void paintRing(Graphics g, int cx, int cy, int count, int userAngle) {
        int radius = 22;
        if(count == 10) {
            radius = 34;
        }

        if(count == 14) {
            radius = 48;
        }

        if(count == 18) {
            radius = 60;
        }

        QuizCanvas.drawImageAt(g, this.assets.wheel2Image, cx, cy, 3);
        for(int i = 0; i < count; ++i) {
            int dx = QuizCanvas.transformX(radius, userAngle + i * MathUtil.PI * 2 / count);
            int dy = QuizCanvas.transformY(radius, userAngle + i * MathUtil.PI * 2 / count);
            g.drawImage(this.assets.wheel1Image, QuizCanvas.toScreenX(cx) + dx, QuizCanvas.toScreenY(cy) + dy, 3);
        }
    }

    /**
     * Lays the slots out centred on x 500: with 6 slots each 50 units wide, x = 500 - 150 + 50 i
     * gives 350 to 600. Every slot shows the empty image, and slot values of 0 or more overlay
     * bulletImages[slot].
     */
    private void paintBoard(Graphics g) {
        this.clearScreen(g);
        int slots = this.session.getSlotCount();
        for(int i = 0; i < slots; ++i) {
            int slotWidth = QuizCanvas.toVirtualX(this.assets.bulletImages[0].getWidth());
            int x = 500 - slotWidth * (slots / 2) + slotWidth * i;
            int slot = this.session.getSlot(i);
            if(i == this.session.cursor) {
                QuizCanvas.drawImageAt(g, this.assets.arrow1Image, x, 417 - this.frameCounter % 10, 33);
            }

            QuizCanvas.drawImageAt(g, this.assets.bulletImages[0], x, 417, 17);
            if(slot >= 0) {
                QuizCanvas.drawImageAt(g, this.assets.bulletImages[slot], x, 417, 17);
            }
        }

        // Rows are doubled in height on screens wider than 240 pixels in portrait orientation.
        int rowHeight = QuizCanvas.toVirtualY(this.assets.font.lineHeight + this.assets.font.baseline);
        if(Mid.screenWidth > 240 && Mid.screenHeight > Mid.screenWidth) {
            rowHeight *= 2;
        }

        int rowY = 654;
        // Number of value rows that fit in 266 units; rows with a 50-unit height give 5.
        int rows = 266 / rowHeight;
        byte selected = this.session.selectedValue;
        for(int row = 0; row < rows; ++row) {
            // Centres the selection in the list and wraps into 0 to 10 once, so the values form a
            // ring of 11: with 5 rows and value 0 selected the rows show 9, 10, 0, 1, 2.
            int index = selected - rows / 2 + row;
            if(index < 0) {
                index += 11;
            }
            else if(index > 10) {
                index -= 11;
            }

            if(index == selected) {
                QuizCanvas.drawImageAt(g, this.assets.wheel3Image, 500, rowY + rowHeight / 2, 3);
            }

            String label = this.session.getLabel(index);
            // Shows index + 1, so the visible numbers run from 1 to 11.
            QuizCanvas.drawWrappedText(g, this.assets.font, index + 1 + "", 100, rowY, 100, rowHeight, 3);
            if(index == selected) {
                int labelWidth = QuizCanvas.toVirtualX(this.assets.font.measureText(label.toCharArray()));
                if(labelWidth > 700) {
                    // Long labels scroll as a marquee inside the row.
                    QuizCanvas.setClipRect(g, 200, rowY, 700, rowHeight);
                    // A second copy is drawn labelWidth + 150 to the right so the text wraps
                    // around with a 150-unit gap. With a 900-unit label the offset goes 0, -8 and
                    // so on, and resets to 0 on the 113th paint, when it reaches -904.
                    QuizCanvas.drawWrappedText(g, this.assets.font, label, 200 + this.marqueeOffset + labelWidth + 150, rowY, 999999, rowHeight, 6);
                    QuizCanvas.drawWrappedText(g, this.assets.font, label, 200 + this.marqueeOffset, rowY, 999999, rowHeight, 6);
                    this.marqueeOffset -= 8;
                    if(this.marqueeOffset < -labelWidth) {
                        this.marqueeOffset = 0;
                    }

                    QuizCanvas.resetClip(g);
                }
                else {
                    QuizCanvas.drawWrappedText(g, this.assets.font, label, 200, rowY, 999999, rowHeight, 6);
                }
            }
            else {
                QuizCanvas.setClipRect(g, 200, rowY, 700, rowHeight);
                QuizCanvas.drawWrappedText(g, this.assets.font, label, 200, rowY, 999999, rowHeight, 6);
                QuizCanvas.resetClip(g);
            }

            rowY += rowHeight;
        }

        this.paintMessage(g, QuizCanvas.langStrings[14]);
        int keys;
        // A custom selection adds button3 in the centre: 4368 = 4096 + 256 + 16; otherwise 272
        // shows button4 and button2.
        if(this.session.isCustomSelection()) {
            keys = 4368;
        }
        else {
            keys = 17 << 4;
        }

        this.paintSoftKeys(g, keys);
    }

    /**
     * Paints the full board first and lays a panel over the middle third, in screen pixels; the
     * panel's edges are converted back to virtual units for the text.
     */
    private void paintBoardWarning(Graphics g) {
        this.paintBoard(g);
        int width = Mid.screenWidth;
        int height = Mid.screenHeight / 3;
        int top = Mid.screenHeight / 2 - height / 2;
        QuizCanvas.paintPanel(g, 0, top, width, height);
        QuizCanvas.drawWrappedText(g, this.assets.font, QuizCanvas.langStrings[46], 10, QuizCanvas.toVirtualY(top + 2), 980, QuizCanvas.toVirtualY(height - 4), 3);
        this.paintSoftKeys(g, 16);
    }

    /**
     * Mask 17 shows button4 and button1; in this state paintSoftKeys moves button1 to the
     * bottom-right corner so the two do not overlap.
     */
    private void paintReady(Graphics g) {
        QuizCanvas.fillScreen(g, 0);
        QuizCanvas.drawText(g, this.assets.font, QuizCanvas.langStrings[34], 500, 125, 3);
        QuizCanvas.drawImageAt(g, this.assets.deadImage, 500, 500, 3);
        this.paintSoftKeys(g, 17);
    }

    /**
     * frameCounter is above zero for 20 ticks after spinCylinder, and during that time animation 2
     * plays; otherwise the still gun frame 0 is drawn.
     */
    private void paintAim(Graphics g) {
        this.clearScreen(g);
        this.paintSoftKeys(g, 1);
        if(this.frameCounter > 0) {
            this.assets.gunSprite.paintAnimation(g, 2, 700, 120, 0, true);
        }
        else {
            this.assets.gunSprite.paintItem(g, 0, 700, 120, 0);
        }

        this.assets.buttonSprite.paintAnimation(g, 0, 200, 400, 0, true);
        QuizCanvas.drawImageAt(g, this.assets.hint1Image, 0, 10, 20);
        QuizCanvas.drawImageAt(g, this.assets.wheel4Image, 990, 990, 40);
        this.paintStatusBar(g);
    }

    private void paintCountdown(Graphics g) {
        this.clearScreen(g);
        this.paintSoftKeys(g, 1);
        this.assets.gunSprite.paintItem(g, 0, 700, 120, 0);
        this.assets.numberSprites.draw(g, 500, 500, 3);
        QuizCanvas.resetClip(g);
        QuizCanvas.drawImageAt(g, this.assets.hint1Image, 500, 990, 33);
        this.paintStatusBar(g);
    }

    /**
     * In phase 0 the gun plays animation 1 when session.lastTaken is non-zero and animation 3
     * otherwise; in phase 1 the gun is still and fireAnim is drawn only for a non-zero lastTaken.
     */
    private void paintFire(Graphics g) {
        this.clearScreen(g);
        QuizCanvas.resetClip(g);
        this.paintSoftKeys(g, 1);
        if(this.firePhase == 0) {
            if(this.session.lastTaken != 0) {
                this.assets.gunSprite.paintAnimation(g, 1, 700, 120, 0, false);
                return;
            }

            this.assets.gunSprite.paintAnimation(g, 3, 700, 120, 0, false);
            return;
        }

        if(this.firePhase == 1) {
            this.assets.gunSprite.paintItem(g, 0, 700, 120, 0);
            if(this.session.lastTaken != 0) {
                this.assets.fireAnim.draw(g, 700, 140, 33);
            }
        }
    }

    /**
     * Works in screen pixels. Fills a buffer with colour 0xCC0B0B29 and draws it with alpha
     * processing on; if drawRGB throws, an opaque fill with the same RGB is used. White one-pixel
     * lines then mark the top and bottom edges.
     */
    private static void paintPanel(Graphics g, int x, int y, int width, int height) {
        QuizCanvas.resetClip(g);
        int[] pixels = new int[width * height];
        for(int i = 0; i < pixels.length; ++i) {
            pixels[i] = 0xCC0B0B29;
        }

        try {
            // A new width * height buffer is built on every call, since the panel size follows the
            // screen.
            g.drawRGB(pixels, 0, width, x, y, width, height, true);
        }
        catch(Exception e) {
            g.setColor(0x0B0B29);
            g.fillRect(x, y, width, height);
        }

        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, 1);
        g.fillRect(x, y + height, width, 1);
    }

    /**
     * The panel covers the lower half from the middle of the screen with a height of two fifths of
     * it; a drawn value of 0 shows only langStrings[42], while other values also show a picture
     * and the session's label for the value.
     */
    private void paintResult(Graphics g) {
        this.clearScreen(g);
        QuizCanvas.resetClip(g);
        this.paintSoftKeys(g, 16);
        this.assets.gunSprite.paintItem(g, 0, 700, 120, 0);
        int width = Mid.screenWidth;
        int height = 2 * Mid.screenHeight / 5;
        int top = Mid.screenHeight / 2;
        QuizCanvas.paintPanel(g, 0, top, width, height);
        QuizCanvas.resetClip(g);
        if(this.drawnValue == 0) {
            QuizCanvas.drawWrappedText(g, this.assets.font, QuizCanvas.langStrings[42], 10, QuizCanvas.toVirtualY(top), 980, QuizCanvas.toVirtualY(height), 3);
            return;
        }

        QuizCanvas.drawImageAt(g, this.assets.picBgImage, 500, 250, 3);
        Image picture;
        // Values 2 to 5 map to picImages[0] to [3], so 3 shows picImages[1]; 1 and values above 5
        // use the custom picture.
        if(this.drawnValue >= 2 && this.drawnValue <= 5) {
            picture = this.assets.picImages[this.drawnValue - 2];
        }
        else {
            picture = this.assets.customPicImage;
        }

        QuizCanvas.drawImageAt(g, picture, 500, 250, 3);
        QuizCanvas.drawWrappedText(g, this.assets.font, this.session.getLabel(this.drawnValue), 10, QuizCanvas.toVirtualY(top), 980, QuizCanvas.toVirtualY(height), 3);
    }

    /**
     * session.empty chooses between two end messages, langStrings[37] and [38].
     */
    private void paintGameOver(Graphics g) {
        QuizCanvas.fillScreen(g, 0);
        if(this.session.empty) {
            QuizCanvas.drawWrappedText(g, this.assets.font, QuizCanvas.langStrings[37], 20, 100, 960, 500, 3);
        }
        else {
            QuizCanvas.drawWrappedText(g, this.assets.font, QuizCanvas.langStrings[38], 20, 100, 960, 500, 3);
        }

        QuizCanvas.drawText(g, this.assets.font, QuizCanvas.langStrings[39], 500, 600, 17);
        this.paintSoftKeys(g, 17 << 4);
    }

    /**
     * Shows countLoaded() over loadedCount, for example "2/6", next to an icon anchored to its
     * left.
     */
    private void paintStatusBar(Graphics g) {
        QuizCanvas.drawImageAt(g, this.assets.bullet11Image, 490, 995, 40);
        String status = this.session.countLoaded() + "/" + this.session.loadedCount;
        QuizCanvas.drawText(g, this.assets.font, status, 510, 995, 36);
    }

    /**
     * Resets the clip, fills the whole virtual space with black and centres the background image,
     * so images smaller than the screen sit on black.
     */
    private void clearScreen(Graphics g) {
        QuizCanvas.resetClip(g);
        g.setColor(0);
        QuizCanvas.fillRectVirtual(g, 0, 0, 1000, 1000);
        QuizCanvas.drawImageAt(g, this.assets.backgroundImage, 500, 500, 3);
    }

    /**
     * Always resets the clip and draws bar3 first. Bits: 1 is button1 (bottom right in the ready
     * state, bottom left otherwise), 16 button4 bottom left, 4096 button3 bottom centre, 256
     * button2 bottom right, 65536 button6 bottom left, 1048576 button7 bottom right; later images
     * in the same corner cover earlier ones.
     */
    private void paintSoftKeys(Graphics g, int keyMask) {
        QuizCanvas.resetClip(g);
        QuizCanvas.drawImageAt(g, this.assets.bar3Image, 500, 1000, 33);
        if((keyMask & 1) > 0) {
            if(this.state == STATE_READY) {
                QuizCanvas.drawImageAt(g, this.assets.button1Image, 990, 990, 40);
            }
            else {
                QuizCanvas.drawImageAt(g, this.assets.button1Image, 10, 990, 36);
            }
        }

        if((keyMask & 16) > 0) {
            QuizCanvas.drawImageAt(g, this.assets.button4Image, 10, 990, 36);
        }

        if((keyMask & 4096) > 0) {
            QuizCanvas.drawImageAt(g, this.assets.button3Image, 500, 990, 33);
        }

        if((keyMask & 256) > 0) {
            QuizCanvas.drawImageAt(g, this.assets.button2Image, 990, 990, 40);
        }

        if((keyMask & 65536) > 0) {
            QuizCanvas.drawImageAt(g, this.assets.button6Image, 10, 990, 36);
        }

        if((keyMask & 1048576) > 0) {
            QuizCanvas.drawImageAt(g, this.assets.button7Image, 990, 990, 40);
        }
    }

    /**
     * Keeps the Graphics and delegates to paintFrame.
     */
    public final void paint(Graphics g) {
        this.graphics = g;
        this.paintFrame(this.graphics);
    }

    private void paintFrame(Graphics g) {
        // When the canvas width differs from Mid.screenWidth the virtual mapping does not match
        // the canvas, so only the message langStrings[47] is drawn; tick returns early in the same
        // case, so the game holds still until the sizes match.
        if(this.getWidth() != Mid.screenWidth) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, 1000, 1000);
            if(QuizCanvas.langStrings == null) {
                // With no language chosen yet (-1), index 0 is loaded for this message and -1 is
                // put back so that the language choice still happens later.
                if(Mid.countryIndex == -1) {
                    Mid.countryIndex = 0;
                    QuizCanvas.loadLanguage(Mid.countryIndex, false);
                    Mid.countryIndex = -1;
                }
                else {
                    QuizCanvas.loadLanguage(Mid.countryIndex, false);
                }
            }

            this.assets.font.drawWrapped(g, QuizCanvas.langStrings[47], 10, 0, this.getWidth() - 20, this.getHeight(), 3);
            return;
        }

        switch(this.state) {
            case STATE_INTRO: {
                this.paintIntro(g);
                return;
            }

            case STATE_LANGUAGE: {
                this.paintLanguageList(g);
                return;
            }

            case STATE_NOTICE: {
                this.paintNotice(g);
                return;
            }

            case STATE_SPLASH: {
                this.paintSplash(g);
                return;
            }

            case STATE_MAIN_MENU: {
                this.paintMainMenu(g);
                return;
            }

            case STATE_HELP:
            case STATE_PAUSE_HELP: {
                this.paintDialog(g, QuizCanvas.langStrings[6], QuizCanvas.langStrings[24]);
                return;
            }

            case STATE_ABOUT: {
                this.paintDialog(g, QuizCanvas.langStrings[7], QuizCanvas.langStrings[23]);
                return;
            }

            case STATE_MORE_GAMES: {
                this.paintMoreGames(g);
                return;
            }

            case STATE_WHEEL_SETUP: {
                this.paintWheelSetup(g);
                return;
            }

            case STATE_BOARD: {
                this.paintBoard(g);
                return;
            }

            case STATE_READY: {
                this.paintReady(g);
                return;
            }

            case STATE_AIM: {
                this.paintAim(g);
                return;
            }

            case STATE_COUNTDOWN: {
                this.paintCountdown(g);
                return;
            }

            case STATE_FIRE: {
                this.paintFire(g);
                return;
            }

            case STATE_RESULT: {
                this.paintResult(g);
                return;
            }

            case STATE_GAME_OVER: {
                this.paintGameOver(g);
                break;
            }

            case STATE_BOARD_WARNING: {
                this.paintBoardWarning(g);
                return;
            }

            case STATE_LOADING: {
                this.paintSpinner(g);
                return;
            }

            case STATE_PAUSE: {
                this.paintPauseMenu(g);
                return;
            }

            case STATE_EXIT_CONFIRM:
            case STATE_QUIT_CONFIRM: {
                this.paintConfirm(g);
                return;
            }

            default:
                break;
        }
    }

    public final void hideNotify() {
        // Pending keys are dropped so that presses made while hidden are not replayed. Only the
        // aim, countdown and fire states pause.
        QuizCanvas.input.clearPending();
        switch(this.state) {
            case STATE_AIM:
            case STATE_COUNTDOWN:
            case STATE_FIRE: {
                this.openPauseMenu();
                break;
            }

            default:
                break;
        }
    }

    public final void showNotify() {
    }

    /**
     * Each call stands for 80 ms of game time; keys are handled first so a state change made by a
     * key is followed by that state's timer step in the same tick.
     */
    private void tick() {
        if(this.getWidth() != Mid.screenWidth) {
            return;
        }

        QuizCanvas.totalTime += 80;
        this.processKeys();
        switch(this.state) {
            case STATE_INTRO: {
                // Leaves the intro after the 76th tick: the start images are released, the menu
                // loader starts, and the loading state later goes to the language list because
                // previousState is the intro.
                if(QuizCanvas.totalTime > 6000) {
                    this.assets.releaseStartImages();
                    this.assets.startMenuLoader();
                    this.setState(STATE_LOADING);
                }

                return;
            }

            case STATE_HELP:
            case STATE_ABOUT:
            case STATE_BOARD:
            case STATE_PAUSE_HELP: {
                // Steps 0, 2, 4, 6, 8, 10 and then back to 0, so frameCounter % 10 bobs the arrows
                // 0 to 8 units.
                this.frameCounter += 2;
                if(this.frameCounter > 10) {
                    this.frameCounter = 0;
                }

                return;
            }

            case STATE_WHEEL_SETUP: {
                // The angle keeps turning by the current speed, and friction brings the spin to
                // rest; the angle is never wrapped.
                this.wheelAngle += this.wheelSpeed;
                this.wheelSpeed -= this.wheelFriction;
                if(this.wheelSpeed <= 0) {
                    this.wheelSpeed = 0;
                }

                this.frameCounter += 2;
                if(this.frameCounter > 10) {
                    this.frameCounter = 0;
                }

                return;
            }

            case STATE_AIM: {
                // Counts down the 20 set by spinCylinder and holds at 0, which paintAim reads to
                // stop the gun animation.
                --this.frameCounter;
                if(this.frameCounter < 0) {
                    this.frameCounter = 0;
                }

                return;
            }

            case STATE_COUNTDOWN: {
                // advance reports true once the number animation ends. Only then is the next value
                // drawn from the session.
                if(this.assets.numberSprites.advance(false, true)) {
                    this.drawnValue = this.session.takeNext();
                    this.setState(STATE_FIRE);
                }

                return;
            }

            case STATE_FIRE: {
                if(this.firePhase == 0) {
                    // Phase 0 waits for the gun sprite to finish and then restarts it for phase 1.
                    // firePhase is reset to 0 when the fire state ends and on entering it.
                    if(!this.assets.gunSprite.isVisible(1)) {
                        this.assets.gunSprite.reset();
                        ++this.firePhase;
                    }

                    return;
                }

                if(this.firePhase == 1) {
                    // With a non-zero lastTaken the phase ends when fireAnim.advance reports its
                    // end; otherwise frameCounter++ > 10 first holds when the counter is 11, on
                    // the 12th tick after entering the fire state.
                    boolean done = this.session.lastTaken != 0 ? this.assets.fireAnim.advance(false, false) : this.frameCounter++ > 10;
                    if(done) {
                        this.frameCounter = 0;
                        this.firePhase = 0;
                        this.assets.fireAnim.rewind(false);
                        this.setState(STATE_RESULT);
                    }
                }

                return;
            }

            case STATE_LOADING: {
                // loadProgress is set back to 0 so that a later loading state does not see the old
                // 100 and leave at once.
                if(this.assets.loadProgress == 100) {
                    this.assets.loadProgress = 0;
                    // previousState is the state that called setState(STATE_LOADING), and it picks
                    // the destination. Intro goes to the language list. The board goes to the
                    // ready screen (confirmBoard). Ready, game over and quit-confirm go to the
                    // main menu. Any other origin stays on the spinner, so a new caller of
                    // STATE_LOADING needs a case here.
                    switch(this.previousState) {
                        case STATE_INTRO: {
                            this.setState(STATE_LANGUAGE);
                            return;
                        }

                        case STATE_BOARD: {
                            this.setState(STATE_READY);
                            return;
                        }

                        case STATE_READY:
                        case STATE_GAME_OVER:
                        case STATE_QUIT_CONFIRM: {
                            this.setState(STATE_MAIN_MENU);
                            return;
                        }

                        default:
                            return;
                    }
                }

                return;
            }

            default:
                return;
        }
    }

    /**
     * Fixed-step loop: elapsed milliseconds are gathered, used up in 80 ms ticks, and followed by
     * one repaint if any tick ran. After the loop ends, pending keys are cleared and menu images
     * released; a RuntimeException is printed and ends the thread.
     */
    public final void run() {
        try {
            input.clearPending();
            QuizCanvas.lastTime = System.currentTimeMillis();
            accumulator = 0;
            QuizCanvas.running = true;
            while(QuizCanvas.running) {
                QuizCanvas.needsRepaint = false;
                // getElapsedTime caps each pass at 160 ms, so with a remainder below 80 at most
                // two ticks run per pass, and time lost beyond that is dropped.
                QuizCanvas.accumulator += QuizCanvas.getElapsedTime();
                // Also checks running so an exit made during a tick stops the batch.
                while(QuizCanvas.accumulator >= 80 && QuizCanvas.running) {
                    QuizCanvas.needsRepaint = true;
                    this.tick();
                    QuizCanvas.accumulator -= 80;
                }

                if(QuizCanvas.needsRepaint) {
                    this.repaint();
                    this.serviceRepaints();
                }

                try {
                    Thread.sleep(5);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            input.clearPending();
            this.assets.releaseMenuImages();
        }
        catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Choices are told apart by label text, so the order of checks matters only for labels that
     * could collide.
     */
    private void onMainMenuSelect(MenuNode selected) {
        if(selected.name.equals(QuizCanvas.langStrings[1])) {
            this.session = new RouletteGame(this);
            this.setState(STATE_WHEEL_SETUP);
            return;
        }

        // A leaf whose parent is the language submenu; menu is that submenu here, so menu.index is
        // the chosen language.
        if(selected.parent != null && selected.parent.name.equals(QuizCanvas.langStrings[3])) {
            QuizCanvas.loadLanguage(this.menu.index, true);
            this.setState(STATE_MAIN_MENU);
            // setState rebuilt the menu with the new strings; descending into child 1 reopens
            // options, which is index 1 in both main menu layouts.
            this.selectSubmenu(1);
            return;
        }

        if(selected.name.equals(QuizCanvas.langStrings[8])) {
            this.setState(STATE_MORE_GAMES);
            return;
        }

        if(selected.name.equals(QuizCanvas.langStrings[6])) {
            this.setState(STATE_HELP);
            return;
        }

        if(selected.name.equals(QuizCanvas.langStrings[7])) {
            this.setState(STATE_ABOUT);
            return;
        }

        if(selected.name.equals(QuizCanvas.langStrings[9])) {
            this.setState(STATE_EXIT_CONFIRM);
            return;
        }
    }

    /**
     * Assigns state directly without enterState, so the paused round's counters, animations and
     * previousState stay as they were.
     */
    private void returnFromPause() {
        this.menu = null;
        this.state = this.pausedState;
    }

    /**
     * Option [11] restarts through setState(STATE_READY), which leaves the fire phase reset by
     * enterState on the next aim or fire.
     */
    private void onPauseMenuSelect(MenuNode selected) {
        if(selected.name.equals(QuizCanvas.langStrings[10])) {
            this.returnFromPause();
            return;
        }

        if(selected.name.equals(QuizCanvas.langStrings[11])) {
            this.setState(STATE_READY);
            return;
        }

        if(selected.name.equals(QuizCanvas.langStrings[6])) {
            // The state is assigned directly rather than through setState, so previousState is not
            // overwritten. closeTextScreen uses the same pattern to come back to STATE_PAUSE.
            this.state = STATE_PAUSE_HELP;
            this.enterState(STATE_PAUSE_HELP);
            return;
        }

        if(selected.name.equals(QuizCanvas.langStrings[12])) {
            this.setState(STATE_QUIT_CONFIRM);
            return;
        }
    }

    /**
     * Restarts the spin from angle 0 at the given speed; tick slows it down.
     */
    private void startWheelSpin(int newSpeed) {
        this.wheelAngle = 0;
        this.wheelSpeed = newSpeed;
    }

    /**
     * Must save state before setState, since setState overwrites it with STATE_PAUSE.
     */
    private void openPauseMenu() {
        this.pausedState = this.state;
        this.setState(STATE_PAUSE);
    }

    private void chooseLanguage() {
        QuizCanvas.loadLanguage(this.menu.index, true);
        this.setState(STATE_SPLASH);
    }

    private void goBack() {
        this.setState(STATE_SPLASH);
    }

    private void goHome() {
        this.setState(STATE_SPLASH);
    }

    private void exitToMenu() {
        // The splash image is dropped on leaving, and paintSplash draws it. STATE_SPLASH must not
        // be shown again unless the image is reloaded.
        this.assets.splashImage = null;
        this.setState(STATE_MAIN_MENU);
    }

    /**
     * Descends one level; menuBack climbs back through parent.
     */
    private void selectSubmenu(int index) {
        this.menu = this.menu.getChild(index);
    }

    /**
     * A node with children opens as a submenu; a leaf is handed to the main-menu or pause handler
     * according to the state.
     */
    private void activateMenuItem() {
        MenuNode selected = this.menu.getChild(this.menu.index);
        if(selected.childCount() > 0) {
            this.selectSubmenu(this.menu.index);
            return;
        }

        if(this.state == STATE_MAIN_MENU) {
            this.onMainMenuSelect(selected);
            return;
        }

        if(this.state == STATE_PAUSE) {
            this.onPauseMenuSelect(selected);
        }
    }

    /**
     * Climbs one level when possible; in the pause state it also resumes the round, since pause
     * items have no submenus.
     */
    private void menuBack() {
        if(this.menu.parent != null) {
            this.menu = this.menu.parent;
        }

        if(this.state == STATE_PAUSE) {
            this.returnFromPause();
        }
    }

    private void tryOpenUrl() {
        try {
            QuizCanvas.openUrl();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void showMainMenu() {
        this.setState(STATE_MAIN_MENU);
    }

    /**
     * Pause help goes back to the pause menu by assigning state directly, keeping previousState;
     * every other text screen goes to the main menu.
     */
    private void closeTextScreen() {
        if(this.state == STATE_PAUSE_HELP) {
            this.state = STATE_PAUSE;
            this.enterState(this.state);
            return;
        }

        this.setState(STATE_MAIN_MENU);
    }

    private void showBoard() {
        this.setState(STATE_BOARD);
    }

    /**
     * Drops the session so a new game builds a fresh RouletteGame.
     */
    private void closeSession() {
        this.session = null;
        this.setState(STATE_MAIN_MENU);
    }

    /**
     * With no filled values the warning is shown instead; otherwise menu images are released and
     * the game loader started, and loading later moves to the ready state because previousState is
     * the board.
     */
    private void confirmBoard() {
        byte next;
        if(this.session.countFilled() <= 0) {
            next = STATE_BOARD_WARNING;
        }
        else {
            this.assets.releaseMenuImages();
            this.assets.startGameLoader();
            next = STATE_LOADING;
        }

        this.setState(next);
    }

    private void showWheelSetup() {
        this.setState(STATE_WHEEL_SETUP);
    }

    private void editCustomLabel() {
        if(this.session.isCustomSelection()) {
            this.setState(STATE_EDIT_LABEL);
        }
    }

    private void backToBoard() {
        this.setState(STATE_BOARD);
    }

    /**
     * Steps 40 virtual units per key press and clamps to the bounds set by initTextScroll; with
     * scrolling off the offset stays at 0.
     */
    private void scrollUp() {
        if(!this.scrollable) {
            return;
        }

        this.scrollOffset -= 40;
        if(this.scrollOffset < this.scrollMin) {
            this.scrollOffset = this.scrollMin;
        }
    }

    private void scrollDown() {
        if(!this.scrollable) {
            return;
        }

        this.scrollOffset += 40;
        if(this.scrollOffset > this.scrollMax) {
            this.scrollOffset = this.scrollMax;
        }
    }

    /**
     * Saves the session before dealing, then enters aim, where enterState resets the fire phase.
     */
    private void dealChambers() {
        this.session.save();
        this.session.deal();
        this.setState(STATE_AIM);
    }

    private void readyBackToMenu() {
        this.assets.releaseGameImages();
        this.assets.startMenuLoader();
        this.setState(STATE_LOADING);
    }

    /**
     * The exit confirmation stops the loop and quits; the quit confirmation swaps game images for
     * menu images, and loading then goes to the main menu because previousState is the quit
     * confirmation.
     */
    private void onExitRequest() {
        if(this.state == STATE_EXIT_CONFIRM) {
            QuizCanvas.running = false;
            Mid.instance.quit();
            return;
        }

        if(this.state == STATE_QUIT_CONFIRM) {
            this.assets.releaseGameImages();
            this.assets.startMenuLoader();
            this.setState(STATE_LOADING);
        }
    }

    /**
     * Cancelling goes back to where the confirmation came from: the main menu for exit, the pause
     * menu for quit.
     */
    private void cancelExit() {
        byte next;
        if(this.state == STATE_EXIT_CONFIRM) {
            next = STATE_MAIN_MENU;
        }
        else {
            if(this.state != STATE_QUIT_CONFIRM) {
                return;
            }

            next = STATE_PAUSE;
        }

        this.setState(next);
    }

    /**
     * The 20 set here drives the aim animation for 20 ticks while tick counts it down.
     */
    private void spinCylinder() {
        this.frameCounter = 20;
        this.session.randomizePosition();
    }

    private void startCountdown() {
        this.setState(STATE_COUNTDOWN);
    }

    /**
     * session.finished decides between the game-over screen and another aim.
     */
    private void nextPull() {
        byte next = this.session.finished ? STATE_GAME_OVER : STATE_AIM;
        this.setState(next);
    }

    /**
     * Resets and loads the session before returning to the ready screen.
     */
    private void startRound() {
        this.session.reset();
        this.session.load();
        this.setState(STATE_READY);
    }

    private void gameOverBackToMenu() {
        this.assets.releaseGameImages();
        this.assets.startMenuLoader();
        this.setState(STATE_LOADING);
    }

    /**
     * Key values are the small codes from MultiTapInput, compared alongside Canvas KEY_NUM
     * constants; each state reacts only to the values listed in its case.
     */
    private void handleKey(char key) {
        int action = 0;
        // The menu sees every key first; the cases below treat action 1 as select and 2 as back.
        if(this.menu != null) {
            action = this.menu.handleKey(key);
        }

        switch(this.state) {
            case STATE_LANGUAGE: {
                if(action == 1) {
                    this.chooseLanguage();
                    return;
                }

                return;
            }

            case STATE_NOTICE: {
                if(key == 0) {
                    this.goBack();
                }

                if(key == 1) {
                    this.goHome();
                    return;
                }

                return;
            }

            case STATE_SPLASH: {
                // The number keys are accepted next to the matching small key values.
                if(key != 2 && key != KEY_NUM5) {
                    return;
                }

                this.exitToMenu();
                return;
            }

            case STATE_MAIN_MENU:
            case STATE_PAUSE: {
                if(action == 1) {
                    this.activateMenuItem();
                    return;
                }

                if(action == 2) {
                    this.menuBack();
                    return;
                }

                return;
            }

            case STATE_HELP:
            case STATE_ABOUT:
            case STATE_PAUSE_HELP: {
                // Up (5, or the 2 key) scrolls up, down (6, or the 8 key) scrolls down, and 1 leaves.
                if(key != 5 && key != KEY_NUM2) {
                    if(key == 6 || key == KEY_NUM8) {
                        this.scrollDown();
                        return;
                    }
                    if(key != 1) {
                        return;
                    }

                    this.closeTextScreen();
                    return;
                }

                this.scrollUp();
                return;
            }

            case STATE_MORE_GAMES: {
                if(key == 0) {
                    this.tryOpenUrl();
                    return;
                }

                if(key == 1) {
                    this.showMainMenu();
                    return;
                }

                return;
            }

            case STATE_WHEEL_SETUP: {
                // The session sees every key first to change the board size; the left and right
                // keys then also restart the wheel spin.
                this.session.navigateLevel(key);
                if(key == 3 || key == KEY_NUM4 || key == 4 || key == KEY_NUM6) {
                    this.startWheelSpin(MathUtil.fromString("0.18"));
                }

                if(key == 0 || key == 2 || key == KEY_NUM5) {
                    this.showBoard();
                    return;
                }

                if(key == 1) {
                    this.closeSession();
                    return;
                }

                return;
            }

            case STATE_BOARD: {
                // The session handles the key first, so cursor moves take effect before confirm,
                // back or edit are checked.
                this.session.handleKey(key);
                if(key == 0) {
                    this.confirmBoard();
                    return;
                }

                if(key == 1) {
                    this.showWheelSetup();
                    return;
                }

                if(key != 2 && key != KEY_NUM5) {
                    return;
                }

                this.editCustomLabel();
                return;
            }

            case STATE_READY: {
                if(key == 0) {
                    this.dealChambers();
                    return;
                }

                if(key == 1) {
                    this.readyBackToMenu();
                    return;
                }

                return;
            }

            case STATE_AIM: {
                if(key == 0) {
                    this.openPauseMenu();
                    return;
                }

                if(key == 1) {
                    this.spinCylinder();
                    return;
                }

                if(key != 2 && key != KEY_NUM5) {
                    return;
                }

                this.startCountdown();
                return;
            }

            case STATE_COUNTDOWN:
            case STATE_FIRE: {
                if(key == 0) {
                    this.openPauseMenu();
                    return;
                }

                return;
            }

            case STATE_RESULT: {
                if(key == 0) {
                    this.nextPull();
                    return;
                }

                return;
            }

            case STATE_GAME_OVER: {
                if(key == 0) {
                    this.startRound();
                    return;
                }

                if(key == 1) {
                    this.gameOverBackToMenu();
                }

                return;
            }

            case STATE_BOARD_WARNING: {
                if(key != 0 && key != 2 && key != KEY_NUM5) {
                    return;
                }

                this.backToBoard();
                return;
            }

            case STATE_EXIT_CONFIRM:
            case STATE_QUIT_CONFIRM: {
                if(key == 0) {
                    this.onExitRequest();
                    return;
                }

                if(key == 1) {
                    this.cancelExit();
                    return;
                }

                return;
            }

            default: {
                return;
            }
        }
    }

    /**
     * Runs on the event thread; the key is only queued here and acted on by processKeys during the
     * next tick.
     */
    public final void keyPressed(int keyCode) {
        QuizCanvas.input.pressKey(keyCode);
    }

    /**
     * Passes the release to the decoder as well, which queues it in the same way.
     */
    public final void keyReleased(int keyCode) {
        QuizCanvas.input.pressDigitKey(keyCode);
    }

    /**
     * Drains every queued key in one tick, so several presses between ticks are all handled in
     * order.
     */
    private void processKeys() {
        if(QuizCanvas.input == null) {
            return;
        }

        while(QuizCanvas.input.hasPending) {
            char key = QuizCanvas.input.nextKey();
            // Mode 0 keys go to handleKey, mode 1 keys are taken without any action, and lastMode
            // is set to -100 after both; other modes leave it unchanged.
            switch(QuizCanvas.input.lastMode) {
                case 0: {
                    this.handleKey(key);
                    QuizCanvas.input.lastMode = -100;
                    break;
                }

                case 1: {
                    QuizCanvas.input.lastMode = -100;
                    break;
                }

                default:
                    break;
            }
        }
    }

    private static long getElapsedTime() {
        long now = System.currentTimeMillis();
        long elapsed = now - QuizCanvas.lastTime;
        QuizCanvas.lastTime = now;
        QuizCanvas.realTime += elapsed;
        // A gap over four seconds, such as the device suspending the MIDlet, is treated like the
        // canvas being hidden. hideNotify opens the pause menu if a round is in its aim, countdown
        // or fire state.
        if(elapsed > 4000) {
            Mid.gameCanvas.hideNotify();
            Mid.gameCanvas.showNotify();
        }

        // Caps the value so a long gap yields two ticks at most: a 500 ms gap returns 160.
        return elapsed < 160 ? elapsed : 160;
    }

    /**
     * Returns target unchanged when it or find is empty; otherwise replaces matches left to right
     * without overlap, searching the rest of the string after each match.
     */
    private static String replaceAll(String target, String find, String replace) {
        if(target.length() == 0) {
            return target;
        }

        int findLength = find.length();
        if(findLength == 0) {
            return target;
        }

        StringBuffer buffer = new StringBuffer();
        int index;
        while((index = target.indexOf(find)) != -1) {
            if(index != 0) {
                // The text before the match is kept. For example, "a^b^" becomes "a\nb\n".
                buffer.append(target.substring(0, index) + replace);
            }
            else {
                buffer.append(replace);
            }

            target = target.substring(index + findLength);
        }

        buffer.append(target);
        return buffer.toString();
    }

    /**
     * Empty parts become null, including leading and trailing ones: "a,,b," gives {"a", null, "b",
     * null}; a string without the delimiter gives one element, and an empty string gives {null}.
     */
    public static String[] splitString(String source, char delimiter) {
        Vector parts = new Vector();
        int start = 0;
        int index = source.indexOf(delimiter);
        while(index >= 0) {
            String part = source.substring(start, index);
            if(part.equals("")) {
                part = null;
            }

            parts.addElement(part);
            start = index + 1;
            index = source.indexOf(delimiter, start);
        }

        String last = source.substring(start, source.length());
        if(last.equals("")) {
            last = null;
        }

        parts.addElement(last);
        String[] result = new String[parts.size()];
        for(int i = 0; i < result.length; ++i) {
            result[i] = (String)parts.elementAt(i);
        }

        return result;
    }

    /**
     * Converts width and height with the same scale as the position, so the clip covers the same
     * share of any screen.
     */
    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(QuizCanvas.toScreenX(x), QuizCanvas.toScreenY(y), QuizCanvas.toScreenX(width), QuizCanvas.toScreenY(height));
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
    }

    private static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, QuizCanvas.toScreenX(x), QuizCanvas.toScreenY(y), anchor);
    }

    /**
     * Shows a clipW by clipH pixel window of img starting at image point (clipX, clipY), placed at
     * a virtual position. Anchor 0 puts the window's top-left at that point; other anchors align
     * the window itself, by shifting both the clip and the draw point.
     */
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        int screenX = QuizCanvas.toScreenX(x);
        int screenY = QuizCanvas.toScreenY(y);
        int drawX;
        int drawY;
        if(anchor == 0) {
            g.setClip(screenX, screenY, clipW, clipH);
            drawX = screenX - clipX;
            drawY = screenY - clipY;
        }
        else {
            // The window is capped to the image, then cut where the offset leaves less image: a
            // 100-pixel-wide image with clipX 60 and clipW 50 shows 40 columns.
            int maxWidth = clipW > img.getWidth() ? img.getWidth() : clipW;
            int maxHeight = clipH > img.getHeight() ? img.getHeight() : clipH;
            int clipLeft = screenX;
            int clipTop = screenY;
            int visibleWidth = maxWidth;
            int visibleHeight = maxHeight;
            drawX = screenX - clipX;
            drawY = screenY - clipY;
            if(clipX > 0) {
                int remaining = img.getWidth() - clipX;
                visibleWidth = remaining > maxWidth ? maxWidth : remaining;
            }

            if(clipY > 0) {
                int remaining = img.getHeight() - clipY;
                visibleHeight = remaining > maxHeight ? maxHeight : remaining;
            }

            // In that example with HCENTER, clipLeft is screenX - 20 and drawX is screenX - 30;
            // centring the 100-pixel image puts its left edge at screenX - 80, so image column 60
            // falls exactly on clipLeft.
            if((anchor & Graphics.RIGHT) != 0) {
                clipLeft -= visibleWidth;
                drawX += img.getWidth() - visibleWidth;
            }
            else if((anchor & Graphics.HCENTER) != 0) {
                clipLeft -= visibleWidth >> 1;
                drawX += (img.getWidth() >> 1) - (visibleWidth >> 1);
            }

            if((anchor & Graphics.BOTTOM) != 0) {
                clipTop -= visibleHeight;
                drawY += img.getHeight() - visibleHeight;
            }
            else if((anchor & Graphics.VCENTER) != 0) {
                clipTop -= visibleHeight >> 1;
                drawY += (img.getHeight() >> 1) - (visibleHeight >> 1);
            }

            g.setClip(clipLeft, clipTop, visibleWidth, visibleHeight);
        }

        g.drawImage(img, drawX, drawY, anchor);
    }

    /**
     * All four values are virtual, so a width of 1000 covers the full screen width.
     */
    private static void fillRectVirtual(Graphics g, int x, int y, int width, int height) {
        g.fillRect(QuizCanvas.toScreenX(x), QuizCanvas.toScreenY(y), QuizCanvas.toScreenX(width), QuizCanvas.toScreenY(height));
    }

    /**
     * Converts only the position; the anchor and chars go to the font as given, and the font's
     * return value is passed back.
     */
    private static int drawText(Graphics g, BitmapFont font, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int screenX = QuizCanvas.toScreenX(x);
        int screenY = QuizCanvas.toScreenY(y);
        return font.drawLine(g, chars, screenX, screenY, anchor);
    }

    /**
     * Converts position, width and height to pixels and returns the wrapped lines the font
     * reports.
     */
    private static short[][] drawWrappedText(Graphics g, BitmapFont font, String text, int x, int y, int width, int height, int anchor) {
        char[] chars = text.toCharArray();
        int screenX = QuizCanvas.toScreenX(x);
        int screenY = QuizCanvas.toScreenY(y);
        int screenWidth = QuizCanvas.toScreenX(width);
        return font.drawWrapped(g, chars, screenX, screenY, screenWidth, QuizCanvas.toScreenY(height), anchor);
    }

    /**
     * Works in pixels and resets the clip first, so it always covers the whole screen.
     */
    private static void fillScreen(Graphics g, int color) {
        QuizCanvas.resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
    }

    /**
     * Scales radius by the cosine of angle through MathUtil and converts back to an int offset in
     * pixels; transformY does the same with sine.
     */
    private static int transformX(int radius, int angle) {
        return MathUtil.toInt(MathUtil.mul(MathUtil.fromInt(radius), MathUtil.cos(angle)));
    }

    private static int transformY(int radius, int angle) {
        return MathUtil.toInt(MathUtil.mul(MathUtil.fromInt(radius), MathUtil.sin(angle)));
    }

    /**
     * With persist set the index is stored and saved through Mid first, so a startup load without
     * persist reads the saved Mid.countryIndex.
     */
    private static void loadLanguage(int languageIndex, boolean persist) {
        if(persist) {
            Mid.countryIndex = languageIndex;
            Mid.saveSettings();
        }

        System.out.println("loadLangDataA:" + Mid.countryIndex);
        // The file name joins "lang", the language code for the index and ".dat"; loadStrings
        // returns null if the file cannot be read or decoded.
        QuizCanvas.langStrings = QuizCanvas.loadStrings("lang" + Mid.languageCodes[Mid.countryIndex] + ".dat");
        if(Mid.gmgUrl != null && Mid.gmgUrl.length() >= 14) {
            // Everything from "$MGINFOURL" onward is replaced by the URL, split after 14
            // characters and upper-cased. This requires langStrings[50] to contain that token; a
            // URL shorter than 14 characters is left out.
            int index = QuizCanvas.langStrings[50].indexOf("$MGINFOURL");
            // A 20-character URL is split into its first 14 and last 6 characters, both
            // upper-cased and set off by spaces.
            QuizCanvas.langStrings[50] = QuizCanvas.langStrings[50].substring(0, index) + " " + Mid.gmgUrl.substring(0, 14).toUpperCase() + " " + Mid.gmgUrl.substring(14).toUpperCase();
        }
    }

    /**
     * Splits the file at byte 10, keeping that byte, and decodes each line as UTF-8; bytes after
     * the last newline are not stored, so the file must end with a newline for its last string to
     * be kept.
     */
    private static String[] loadStrings(String fileName) {
        try {
            byte[] data = ResourceReader.getInstance().readBytes(fileName);
            Vector lines = new Vector();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int read;
            while((read = in.read()) != -1) {
                line.write(read);
                if(read == 10) {
                    lines.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }

            String[] strings = new String[lines.size()];
            for(int i = 0; i < lines.size(); ++i) {
                strings[i] = (String)lines.elementAt(i);
                // Only a "\r\n" ending is removed; lines ending in a newline alone keep it.
                if(strings[i].endsWith("\r\n")) {
                    strings[i] = strings[i].substring(0, strings[i].length() - 2);
                }

                // '^' marks a line break inside a string.
                strings[i] = QuizCanvas.replaceAll(strings[i], "^", "\n");
            }

            return strings;
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Pointer events are ignored; all input arrives through keys.
     */
    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Asks the platform to open Mid.currentUrl and then stops the loop; if platformRequest throws,
     * running stays set and tryOpenUrl prints the exception.
     */
    private static void openUrl() throws Exception {
        Mid.instance.platformRequest(Mid.currentUrl);
        QuizCanvas.running = false;
    }
}
