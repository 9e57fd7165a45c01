package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue on the main menu: offered only with a save; it loads the save after a restart. */
public class ContinueTest {

    @Test
    public void continueAfterARestartLoadsTheSavedTutorial() {
        Play.toMainMenu();
        // no save yet: the cursor stays on New, left and right do not reach Continue
        Play.key(Play.FIRE);
        assertEquals(1, Play.intField(Play.game.battleScreen, "confirmStep"));
        Play.keys(Play.LEFT, Play.RIGHT, Play.LEFT);
        assertEquals(1, Play.intField(Play.game.battleScreen, "cursorIndex"));
        Play.keys(Play.SOFT_RIGHT, Play.FIRE, Play.FIRE, Play.LEFT, Play.FIRE);
        Play.waitForState(3, 20000);

        Play.toMainMenu();
        assertTrue("a save exists", (Boolean) Play.field(Play.game.battleScreen, "hasSave"));
        Play.key(Play.FIRE);
        assertEquals("the cursor starts on Continue", 0, Play.intField(Play.game.battleScreen, "cursorIndex"));
        Play.key(Play.FIRE);
        Play.waitForState(3, 20000);
        assertEquals(38, Play.game.saveManager.progress.stage);
        assertTrue(Play.game.player.player.alive);
    }
}
