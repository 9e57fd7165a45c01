package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The last node's stage (19) cleared: the ending pages (dat.pak entry 0), then the main menu. */
public class EndingTest {

    @Test
    public void clearingTheLastStageShowsTheEndingPagesAndReturnsToTheMainMenu() {
        Play.toMainMenu();
        Play.newGame();
        Stage.clearTutorial();
        // stands for the way over the world map to the last node, whose stage the same map serves
        Play.game.saveManager.progress.stage = 19;
        Stage.fightToResults();
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                Play.key(Play.FIRE);
                return Stage.battle().mode == 3;
            }
        }, 20000);
        Play.keys(Play.SOFT_RIGHT, Play.FIRE);

        // the pages of dat.pak entry 0, shown one after the other and then the closing words
        assertEquals(4, Stage.battle().mode);
        String[] pages = (String[]) Play.field(Play.game.battleScreen, "messages");
        assertTrue(pages[0], pages[0].startsWith("魔王倒下了"));
        assertEquals(3, Play.state());
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.game.mode == 7;
            }
        }, 150000);
        Play.key(Play.FIRE);
        Play.waitForState(2, 20000);
    }
}
