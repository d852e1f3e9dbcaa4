/*
 * Plays each job through Host: keys go in through the canvas, and waitState polls the canvas's
 * private state against the named STATE_ constant. The checks read menus, session fields, record
 * stores and single pixels of painted frames. Tests run in name order, and each restarts the host.
 */
package app.quiz;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.template.Mid;

import static app.quiz.Host.*;
import static org.junit.Assert.*;

/**
 * One test for each job of the MIDlet, played through the canvas in the headless host. The first
 * runs on the JVM's first start, so it sees the intro.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    static int pixel(Image image, int x, int y) {
        // With width, height and scan length 1, getRGB fills the one-element array with the ARGB
        // value at x, y.
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    /** Deletes the saved game, so a new game starts from the defaults. */
    static void freshGame() throws Exception {
        try {
            // Deleting a store that does not exist throws, and the exception is swallowed, so the
            // call works with or without a saved game.
            RecordStore.deleteRecordStore("app_roulette_game_rs");
        } catch (Exception e) {
            // none saved yet
        }
    }

    /** From the main menu: a new game of the given level with the given slot values, to READY. */
    static void ready(int level, int... values) throws Exception {
        freshGame();
        // FIRE opens setup at the first level, each RIGHT moves one level on, and FIRE goes to the
        // board. For each value, DOWN raises the slot under the cursor from 0 and RIGHT moves to
        // the next slot. For example, ready(0, 2, 1) sets slot 0 to 2 and slot 1 to 1.
        key(FIRE);
        keys(RIGHT, level);
        key(FIRE);
        for (int value : values) {
            keys(DOWN, value);
            key(RIGHT);
        }
        key(F1);
        waitState("READY");
    }

    @Test
    public void job01StartShowsLogosSpinnerThenLanguages() {
        start();
        assertEquals(constant("INTRO"), state());
        int first = pixel(paint(), 120, 160);
        // Once totalTime passes 3200 ms the intro has moved on, so the centre pixel differs from
        // the first frame's.
        while (QuizCanvas.totalTime < 3200) {
            sleep(20);
        }
        assertNotEquals(first, pixel(paint(), 120, 160));
        waitState("LANGUAGE");
        // The language menu comes only after more than 6000 ms of intro, and it lists every
        // language name.
        assertTrue(QuizCanvas.totalTime > 6000);
        assertEquals(Mid.languageNames.length, menu().childCount());
        assertEquals(Mid.languageNames[4], menu().getChild(4).name);
        paint();
    }

    @Test
    public void job02FirstLanguageChoiceSavesItAndSplashOpensMenu() {
        start();
        waitState("LANGUAGE");
        key(DOWN);
        key(FIRE);
        waitState("SPLASH");
        assertEquals("Nouvelle partie", QuizCanvas.langStrings[1]);
        // Clearing countryIndex before loadSettings shows that the 1 comes from the stored
        // settings, not from memory.
        Mid.countryIndex = -1;
        Mid.loadSettings();
        assertEquals(1, Mid.countryIndex);
        paint();
        // DOWN leaves the splash in place, while the '5' key moves on.
        key(DOWN);
        assertEquals(constant("SPLASH"), state());
        key('5');
        waitState("MAIN_MENU");
    }

    @Test
    public void job03MainMenuWrapsSelectsAndGoesBack() {
        mainMenu();
        // The langStrings indices of the main menu entries, from top to bottom.
        int[] items = {1, 2, 8, 6, 7, 9};
        assertEquals(items.length, menu().childCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(QuizCanvas.langStrings[items[i]], menu().getChild(i).name);
        }
        assertTrue(menu().y + 5 * menu().x < 1000);
        paint();
        // UP from entry 0 wraps to index 5, and two DOWNs then wrap through 0 to 1.
        key(UP);
        assertEquals(5, menu().index);
        keys(DOWN, 2);
        assertEquals(1, menu().index);
        // FIRE on entry 1 opens the submenu named langStrings[2], and F2 returns to the root,
        // named MainMenu.
        key(FIRE);
        assertEquals(QuizCanvas.langStrings[2], menu().name);
        key(F2);
        assertEquals("MainMenu", menu().name);
    }

    @Test
    public void job04OptionsLanguageSwitchesTextsAndStaysInOptions() {
        mainMenu();
        key(DOWN);
        key(FIRE);
        key(FIRE);
        keys(DOWN, 2);
        key(F1);
        sleep(250);
        assertEquals("Neues Spiel", QuizCanvas.langStrings[1]);
        assertEquals(QuizCanvas.langStrings[2], menu().name);
        // The parent's first entry also shows the new text, so the menus are rebuilt while the
        // options submenu stays open.
        assertEquals("Neues Spiel", menu().parent.getChild(0).name);
        Mid.countryIndex = -1;
        Mid.loadSettings();
        assertEquals(2, Mid.countryIndex);
    }

    @Test
    public void job05HelpScrollsWithArrowsAndAboutOpens() {
        mainMenu();
        // Entry 3 opens HELP. The pixel pairs on rows 50 and 268 compare x 5 with x 120, and which
        // row matches flips between the top and the end of the text.
        keys(DOWN, 3);
        key(FIRE);
        waitState("HELP");
        Image top = paint();
        assertEquals(pixel(top, 5, 50), pixel(top, 120, 50));
        assertNotEquals(pixel(top, 5, 268), pixel(top, 120, 268));
        // Sixty presses each way are more than enough: DOWN stops at scrollMax and UP stops at 0.
        keys(DOWN, 60);
        assertEquals(get(canvas(), "scrollMax"), get(canvas(), "scrollOffset"));
        Image end = paint();
        assertNotEquals(pixel(end, 5, 50), pixel(end, 120, 50));
        assertEquals(pixel(end, 5, 268), pixel(end, 120, 268));
        keys(UP, 60);
        assertEquals(0, get(canvas(), "scrollOffset"));
        key(F2);
        waitState("MAIN_MENU");
        keys(DOWN, 4);
        key(FIRE);
        waitState("ABOUT");
        paint();
        key(F2);
        waitState("MAIN_MENU");
    }

    @Test
    public void job06MoreGamesHandsTheUrlToTheHostAndEnds() {
        mainMenu();
        keys(DOWN, 2);
        key(FIRE);
        waitState("MORE_GAMES");
        paint();
        key(F2);
        waitState("MAIN_MENU");
        // On the second visit F1 confirms, which hands the URL to Mid and clears its instance.
        keys(DOWN, 2);
        key(FIRE);
        key(F1);
        sleep(500);
        assertEquals("http://localhost:8080/games", Mid.currentUrl);
        assertNull(Mid.instance);
    }

    @Test
    public void job07ExitAsksThenEnds() {
        mainMenu();
        // UP wraps to the last entry, which asks to exit. F2 declines, while F1 stops the game
        // loop.
        key(UP);
        key(FIRE);
        waitState("EXIT_CONFIRM");
        paint();
        key(F2);
        waitState("MAIN_MENU");
        key(UP);
        key(FIRE);
        key(F1);
        sleep(500);
        assertFalse(QuizCanvas.running);
        assertNull(Mid.instance);
    }

    @Test
    public void job08CylinderSizesSpinAndLeadOn() throws Exception {
        mainMenu();
        freshGame();
        key(FIRE);
        waitState("WHEEL_SETUP");
        // RIGHT steps through the board sizes from the default 6 and wraps back to 6 after 18.
        int[] sizes = {10, 14, 18, 6};
        for (int size : sizes) {
            key(RIGHT);
            assertEquals(size, session().getBoardSize());
        }
        // A size change sets the wheel spinning, and 800 ms is long enough for wheelSpeed to drop
        // to 0.
        assertTrue((Integer) get(canvas(), "wheelSpeed") > 0);
        paint();
        sleep(800);
        assertEquals(0, get(canvas(), "wheelSpeed"));
        // LEFT from the first level wraps to the last, 18.
        key(LEFT);
        assertEquals(18, session().getBoardSize());
        key(F2);
        waitState("MAIN_MENU");
        key(FIRE);
        key(F1);
        waitState("BOARD");
    }

    @Test
    public void job09ChambersSetSlotsWarnThenLoad() throws Exception {
        mainMenu();
        freshGame();
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        waitState("BOARD");
        // Level 1 gives five slots, so LEFT from cursor 0 wraps to 4.
        assertEquals(5, session().getSlotCount());
        key(LEFT);
        assertEquals(4, session().cursor);
        key(RIGHT);
        // UP from 0 wraps the slot value to 10, and DOWN wraps it back to 0.
        key(UP);
        assertEquals(10, session().getSlot(0));
        key(DOWN);
        // F1 with every slot at 0 shows BOARD_WARNING, which FIRE dismisses.
        key(F1);
        waitState("BOARD_WARNING");
        paint();
        key(FIRE);
        waitState("BOARD");
        keys(DOWN, 2);
        assertEquals(2, session().getSlot(0));
        assertEquals(2, session().selectedValue);
        paint();
        // F2 goes back to setup, where FIRE and F1 lead through the board to READY.
        key(F2);
        waitState("WHEEL_SETUP");
        key(FIRE);
        key(F1);
        waitState("READY");
        paint();
    }

    @Test
    public void job10CustomLabelIsTrimmedCollapsedAndSaved() throws Exception {
        mainMenu();
        freshGame();
        // At level 0, slot 0 goes to 2, the cursor moves to slot 1, seven DOWNs set it to 7, and
        // FIRE opens the label editor for 7.
        key(FIRE);
        key(FIRE);
        keys(DOWN, 2);
        key(RIGHT);
        keys(DOWN, 7);
        key(FIRE);
        waitState("EDIT_LABEL");
        TextInputScreen box = canvas().inputBox;
        ((TextBox) get(box, "textBox")).setString("  my   own  label ");
        box.commandAction((Command) get(box, "okCommand"), null);
        waitState("BOARD");
        // After editing, the board returns at cursor 0, so RIGHT is needed to reach the slot
        // holding 7.
        assertEquals(0, session().cursor);
        assertEquals(2, session().selectedValue);
        key(RIGHT);
        assertEquals(7, session().selectedValue);
        assertEquals("my own label", session().getLabel(7));
        // A new RouletteGame loads the same label, so the label was saved on OK.
        assertEquals("my own label", new RouletteGame(canvas()).getLabel(7));
        key(FIRE);
        box = canvas().inputBox;
        ((TextBox) get(box, "textBox")).setString("other");
        box.commandAction((Command) get(box, "cancelCommand"), null);
        waitState("BOARD");
        assertEquals("my own label", session().getLabel(7));
    }

    @Test
    public void job11RoundPullsUntilGameOverThenPlaysAgain() throws Exception {
        mainMenu();
        // Level 0 with slots of 2 and 1 loads two chambers.
        ready(0, 2, 1);
        paint();
        key(F1);
        waitState("AIM");
        assertEquals(2, session().loadedCount);
        key(F2);
        paint();
        // Each FIRE runs COUNTDOWN, FIRE and RESULT. A drawnValue of 0 leaves the loaded count as
        // it was, while any other value takes one; F1 goes on until GAME_OVER.
        while (state() != constant("GAME_OVER")) {
            int left = session().countLoaded();
            key(FIRE);
            waitState("COUNTDOWN");
            Image countdown = paint();
            assertNotEquals(pixel(countdown, 230, 300), pixel(countdown, 160, 300));
            waitState("FIRE");
            paint();
            waitState("RESULT");
            paint();
            byte drawn = (Byte) get(canvas(), "drawnValue");
            assertEquals(drawn == 0 ? left : left - 1, session().countLoaded());
            key(F1);
        }
        assertEquals(0, session().countLoaded());
        paint();
        // F1 after GAME_OVER plays again at READY with the slots kept.
        key(F1);
        waitState("READY");
        assertEquals(2, session().getSlot(0));
        key(F2);
        waitState("MAIN_MENU");
    }

    @Test
    public void job12PauseResumesRestartsHelpsAndQuits() throws Exception {
        mainMenu();
        ready(0, 2);
        // F1 in READY enters AIM, and F1 in AIM pauses, giving a four-entry menu whose first entry
        // resumes.
        key(F1);
        waitState("AIM");
        key(F1);
        waitState("PAUSE");
        assertEquals(4, menu().childCount());
        assertTrue(menu().y + 3 * menu().x < 1000);
        paint();
        key(FIRE);
        waitState("AIM");
        key(FIRE);
        key(F1);
        waitState("PAUSE");
        // Pausing during the countdown stores COUNTDOWN in pausedState, and F2 resumes straight
        // into it; hideNotify alone also pauses.
        assertEquals(constant("COUNTDOWN"), ((Number) get(canvas(), "pausedState")).intValue());
        key(F2);
        waitState("COUNTDOWN");
        canvas().hideNotify();
        waitState("PAUSE");
        key(F2);
        // After F2 resumes, moving lastTime back 5000 ms leaves the game in PAUSE again.
        QuizCanvas.lastTime -= 5000;
        waitState("PAUSE");
        // Pause entry 1 restarts the round at READY, and entry 2 opens PAUSE_HELP.
        key(DOWN);
        key(FIRE);
        waitState("READY");
        key(F1);
        key(F1);
        keys(DOWN, 2);
        key(FIRE);
        waitState("PAUSE_HELP");
        key(F2);
        waitState("PAUSE");
        // F2 declines QUIT_CONFIRM; later, F1 ends the game at the main menu.
        keys(DOWN, 3);
        key(FIRE);
        waitState("QUIT_CONFIRM");
        key(F2);
        waitState("PAUSE");
        keys(UP, 1);
        key(FIRE);
        key(F1);
        waitState("MAIN_MENU");
    }

    @Test
    public void job13SettingsAndGameAreSavedEncoded() throws Exception {
        mainMenu();
        ready(2, 3);
        key(F1);
        waitState("AIM");
        // countryIndex is cleared before the reload, so the 0 must come from the stored settings.
        Mid.countryIndex = -1;
        Mid.loadSettings();
        assertEquals(0, Mid.countryIndex);
        RouletteGame saved = new RouletteGame(canvas());
        assertEquals(14, saved.getBoardSize());
        assertEquals(3, saved.getSlot(0));
        RecordStore rs = RecordStore.openRecordStore("app_roulette_game_rs", false);
        byte[] raw = rs.enumerateRecords(null, null, false).nextRecord();
        rs.closeRecordStore();
        // The first 11 bytes decrypt to zeros while the raw bytes do not, so the record is stored
        // encrypted.
        byte[] filled = new byte[11];
        assertArrayEquals(filled, Arrays.copyOf(Mid.decrypt(raw), 11));
        assertFalse(Arrays.equals(filled, Arrays.copyOf(raw, 11)));
    }
}
