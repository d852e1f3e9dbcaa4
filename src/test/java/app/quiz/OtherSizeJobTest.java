package app.quiz;

import org.junit.Test;

import z.playw.template.Mid;

import static app.quiz.Host.*;
import static org.junit.Assert.*;

/** Job 15: on a screen of another size only the "not supported" text shows and the game waits. */
public class OtherSizeJobTest {

    @Test
    public void job15OtherScreenSizeShowsOnlyTheNotice() {
        start(System.getProperty("jad"), 176, 208);
        sleep(1000);
        assertEquals(0, QuizCanvas.totalTime);
        assertEquals(constant("INTRO"), state());
        paint();
        assertEquals("This screen size is not supported.", QuizCanvas.langStrings[47]);
        assertEquals(-1, Mid.countryIndex);
    }
}
