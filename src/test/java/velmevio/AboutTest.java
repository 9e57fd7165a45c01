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
        assertEquals(4, Play.intField(Play.game.battleScreen, "exitCode"));
        int scrolled = Play.intField(Play.game.battleScreen, "idleCounter");
        Play.sleep(1000);
        assertTrue("the credits scroll", Play.intField(Play.game.battleScreen, "idleCounter") > scrolled);
        Play.keys(Play.FIRE, Play.LEFT);
        assertEquals("keys other than back are ignored", 4, Play.intField(Play.game.battleScreen, "exitCode"));
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, Play.intField(Play.game.battleScreen, "exitCode"));
        assertEquals(0, Play.intField(Play.game.battleScreen, "idleCounter"));
        assertEquals(4, Play.intField(Play.game.battleScreen, "chargeLevel"));
    }
}
