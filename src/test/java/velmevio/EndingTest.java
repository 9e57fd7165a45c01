package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The last node's stage (19) cleared: the ending pages (dat.pak entry 0), then the main menu; the
 * second test plays a new game on from there (one game for both).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

    @Test
    public void a_clearingTheLastStageShowsTheEndingPagesAndReturnsToTheMainMenu() {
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

    @Test
    public void b_aNewGameAfterTheEndingFindsNoNodeCleared() {
        Play.waitForMenu();
        Play.newGame();
        Stage.clearTutorial();
        Play.toStage();
        Stage.leaveToWorldMap();
        assertFalse("node 0 was never cleared", Play.game.saveManager.progress.clearedStages[0]);
        assertEquals(0, Play.game.saveManager.progress.stage);
    }
}
