package velmevio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The in-game menu (state 5) in the tutorial: only the System tab answers; its help and settings
 * rows work as from the main menu, and leaving ends the game to the main menu.
 */
public class TutorialMenuTest {

    @Test
    public void onlyTheSystemTabAnswersAndLeavingEndsTheGame() {
        Play.toMainMenu();
        Play.newGame();
        Play.key(Play.SOFT_RIGHT);
        assertEquals(5, Play.state());
        PlayerState menu = Play.game.battleScreen2.state;
        assertEquals("the menu opens on the System tab", 4, menu.tab);
        // another tab shows its message and fire leaves the menu as it was
        Play.keys(Play.LEFT, Play.FIRE);
        assertEquals(3, menu.tab);
        assertEquals(0, menu.depth);

        // System tab, row 2: settings, as from the main menu
        Play.keys(Play.RIGHT, Play.DOWN, Play.DOWN, Play.FIRE);
        assertEquals(4, menu.tab);
        assertEquals(2, menu.depth);
        if (Play.intField(Play.game.battleScreen, "cursorIndex") == 0) {
            Play.key(Play.DOWN);
        }
        int speed = Play.game.saveManager.settings.speedLevel;
        Play.key(Play.LEFT);
        assertEquals((speed + 4) % 5, Play.game.saveManager.settings.speedLevel);
        assertEquals(200 - 20 * Play.game.saveManager.settings.speedLevel, Play.game.stateManager.frameMillis);
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, menu.depth);

        // row 1: help pages
        Play.keys(Play.UP, Play.FIRE);
        int page = Play.intField(Play.game.battleScreen, "cursorIndex");
        Play.keys(Play.RIGHT, Play.RIGHT);
        assertEquals((page + 2) % 12, Play.intField(Play.game.battleScreen, "cursorIndex"));
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, menu.depth);

        // back at the top closes the menu: the stage resumes
        Play.key(Play.SOFT_RIGHT);
        assertEquals(3, Play.state());

        // row 0: leave the tutorial, yes: the main menu
        Play.keys(Play.SOFT_RIGHT, Play.UP, Play.FIRE, Play.FIRE);
        Play.waitForState(2, 20000);
        Play.waitForMenu();
    }
}
