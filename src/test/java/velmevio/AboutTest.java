/*
 * Drives the game from the main menu into About through the Play key and field helpers, checks
 * that the credits scroll value grows over a second, that fire and left leave the screen open, and
 * that back returns to the entries with the scroll reset and the cursor left on entry 4.
 */
package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** About (main-menu entry 4): the credits scroll; back returns to the entries. */
public class AboutTest {

    @Test
    public void creditsScrollAndBackReturns() {
        Play.toMainMenu();
        Play.keys(Play.LEFT, Play.LEFT, Play.FIRE);
        assertEquals(4, Play.intField(Play.game.battleScreen, "subScreen"));
        int scrolled = Play.intField(Play.game.battleScreen, "creditsScroll");
        // The one-second pause gives the scroll time to advance past the value read before it.
        Play.sleep(1000);
        assertTrue("the credits scroll", Play.intField(Play.game.battleScreen, "creditsScroll") > scrolled);
        Play.keys(Play.FIRE, Play.LEFT);
        assertEquals("keys other than back are ignored", 4, Play.intField(Play.game.battleScreen, "subScreen"));
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, Play.intField(Play.game.battleScreen, "subScreen"));
        // The scroll is back at zero after leaving.
        assertEquals(0, Play.intField(Play.game.battleScreen, "creditsScroll"));
        assertEquals(4, Play.intField(Play.game.battleScreen, "menuIndex"));
    }
}
