/*
 * Starts the MIDlet from the zedid.jad test resource and checks the user, country, service and off
 * values taken from it, then goes through language and splash to the main menu.
 */
package app.quiz;

import org.junit.Test;

import z.playw.template.Mid;

import static app.quiz.Host.*;
import static org.junit.Assert.*;

/** Job 14: a descriptor with zedid in the country-code form and without GMG-Mode or GMG-URL. */
public class DescriptorJobTest {

    @Test
    public void job14ZedidSetsUserAndLanguageAndGmgDefaultsToOff() {
        start(getClass().getResource("/zedid.jad").getFile(), 240, 320);
        assertEquals("0331234567", Mid.userId);
        assertEquals(1, Mid.countryIndex);
        assertFalse(Mid.gmgEnabled);
        assertEquals("", Mid.gmgUrl);
        assertEquals("2", Mid.serviceId);
        waitState("LANGUAGE");
        key(FIRE);
        key(FIRE);
        waitState("MAIN_MENU");
        // Five entries, where job03's default menu has six; the one missing is langStrings[8].
        assertEquals(5, menu().childCount());
        assertNull(menu().findChild(QuizCanvas.langStrings[8]));
    }
}
