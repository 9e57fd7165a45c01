package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game from the main menu: the warning, then the tutorial stage with the hero on it, saved. */
public class NewGameTest {

    @Test
    public void newGameResetsTheSaveAndStartsTheTutorial() {
        Play.start();
        Play.chooseSound(Play.SOFT_LEFT);
        Play.waitForState(1, 20000);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                Play.key(Play.FIRE);
                return Play.state() == 2;
            }
        }, 20000);
        // locked while the menu opens: a key does not move the entries
        assertEquals(-1, Play.intField(Play.game.battleScreen, "subScreen"));
        Play.game.keyPressed(Play.RIGHT);
        Play.game.keyReleased(Play.RIGHT);
        Play.waitForMenu();
        assertEquals(0, Play.intField(Play.game.battleScreen, "menuIndex"));

        Play.keys(Play.FIRE, Play.FIRE);
        assertEquals("the warning", 2, Play.intField(Play.game.battleScreen, "confirmStep"));
        Play.keys(Play.LEFT, Play.FIRE);
        Play.waitForState(3, 20000);
        assertEquals(38, Play.game.saveManager.progress.stage);
        assertNotNull(Play.game.player.player);
        assertTrue("the hero is on the stage", Play.game.player.player.alive);
        assertEquals(2000, Play.game.player.player.maxHealth);

        // the saved game is found by the menu
        assertTrue(Play.game.saveManager.loadProgress());
        assertEquals(38, Play.game.saveManager.progress.stage);
    }
}
