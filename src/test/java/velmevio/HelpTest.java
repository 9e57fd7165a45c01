package velmevio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help (main-menu entry 1): twelve pages turned with left and right; back returns to the entries. */
public class HelpTest {

    @Test
    public void helpPagesTurnAndBackReturns() {
        Play.toMainMenu();
        Play.keys(Play.RIGHT, Play.FIRE);
        assertEquals(1, Play.intField(Play.game.battleScreen, "subScreen"));
        Play.keys(Play.RIGHT, Play.RIGHT);
        assertEquals(2, Play.intField(Play.game.battleScreen, "cursorIndex"));
        Play.keys(Play.LEFT, Play.LEFT, Play.LEFT);
        assertEquals("the pages wrap", 11, Play.intField(Play.game.battleScreen, "cursorIndex"));
        // keys the help page ignores leave it where it was
        Play.keys(Play.FIRE, Play.UP, Play.DOWN);
        assertEquals(11, Play.intField(Play.game.battleScreen, "cursorIndex"));
        assertEquals(1, Play.intField(Play.game.battleScreen, "subScreen"));
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, Play.intField(Play.game.battleScreen, "subScreen"));
        assertEquals(1, Play.intField(Play.game.battleScreen, "menuIndex"));
        assertEquals(2, Play.state());
    }
}
