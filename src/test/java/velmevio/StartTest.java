package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: launch, logo and sound prompt, title, main menu. */
public class StartTest {

    @Test
    public void launchReachesTheMainMenuWhoseEntriesMoveWithLeftAndRight() {
        Play.toMainMenu();
        assertEquals(2, Play.state());
        assertTrue(BattleScreen.soundOn);
        Play.key(Play.RIGHT);
        assertEquals(1, Play.field(Play.game.battleScreen, "menuIndex"));
    }
}
