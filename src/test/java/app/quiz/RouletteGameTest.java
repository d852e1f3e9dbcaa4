/*
 * Drives RouletteGame directly with Mid.mapKey's game keys: 3 and 4 move the cursor, 5 and 6 step
 * the slot value, and navigateLevel takes 3 or 4. Before each test the saved game is deleted and
 * langStrings is filled with "text 0" to "text 51". So each game starts at six chambers, and
 * default labels reveal their index.
 */
package app.quiz;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Dealing, taking, level and cursor wrap, and the saved game. */
public class RouletteGameTest {
    private RouletteGame game;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Before
    public void newGame() throws Exception {
        QuizCanvas.langStrings = new String[52];
        for (int i = 0; i < 52; i++) {
            QuizCanvas.langStrings[i] = "text " + i;
        }
        try {
            RecordStore.deleteRecordStore("app_roulette_game_rs");
        } catch (Exception e) {
            // none saved yet
        }
        game = new RouletteGame(Host.canvas());
    }

    private void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            game.handleKey((char) key);
        }
    }

    @Test
    public void dealPlacesPatternValuesAndTurnsRandomIntoTwoToTen() {
        // Slot 0 gets 3 and slot 1 gets 1, so dealing loads two of the six chambers. The 1 comes
        // out somewhere from 2 to 10, while the 3 stays.
        press(6, 3);
        press(4, 1);
        press(6, 1);
        game.deal();
        assertEquals(2, game.loadedCount);
        int loaded = 0;
        boolean three = false;
        for (int i = 0; i < 6; i++) {
            int value = game.takeNext();
            if (value != 0) {
                assertTrue(value >= 2 && value <= 10);
                three |= value == 3;
                loaded++;
            }
        }
        assertTrue(three);
        assertEquals(2, loaded);
    }

    @Test
    public void takeNextWrapsAndFinishesWhenEmpty() {
        // With one chamber holding 2, six takes after randomizePosition meet it exactly once.
        // finished and empty turn true only from then on.
        press(6, 2);
        game.deal();
        game.randomizePosition();
        int loaded = 0;
        for (int i = 0; i < 6; i++) {
            if (game.takeNext() != 0) {
                loaded++;
                assertEquals(2, game.lastTaken);
            }
            assertEquals(loaded == 1, game.finished);
            assertEquals(loaded == 1, game.empty);
        }
        assertEquals(1, loaded);
    }

    @Test
    public void levelAndCursorAndValueWrap() {
        // Step 3 from level 0 wraps to the last level (18 chambers, 9 slots), and step 4 wraps to
        // 6. With 3 slots the cursor wraps from 0 to 2 and back, and the value from 0 to 10 and
        // back.
        game.navigateLevel((char) 3);
        assertEquals(18, game.getBoardSize());
        assertEquals(9, game.getSlotCount());
        game.navigateLevel((char) 4);
        assertEquals(6, game.getBoardSize());
        press(3, 1);
        assertEquals(2, game.cursor);
        press(4, 1);
        assertEquals(0, game.cursor);
        press(5, 1);
        assertEquals(10, game.getSlot(0));
        press(6, 1);
        assertEquals(0, game.getSlot(0));
    }

    @Test
    public void saveLoadRoundTripAndUnsetLabelTakesTheDefault() {
        game.navigateLevel((char) 4);
        game.navigateLevel((char) 4);
        press(6, 7);
        game.setLabel("mine");
        game.save();
        // Changed after saving, langStrings[33] still shows for value 8 on load, so unset labels
        // come from the current strings. Value 2 likewise takes langStrings[27].
        QuizCanvas.langStrings[33] = "new default";
        RouletteGame loaded = new RouletteGame(Host.canvas());
        assertEquals(14, loaded.getBoardSize());
        assertEquals(7, loaded.getSlot(0));
        assertEquals("mine", loaded.getLabel(7));
        assertEquals("new default", loaded.getLabel(8));
        assertEquals("text 27", loaded.getLabel(2));
    }
}
