package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first stage (map 0, played on from the tutorial) cleared: results, weapon experience, the
 * world map with the next node open; then the world map walked and a stage entered, and the
 * cleared node entered again. Each test goes on from where the one before leaves the game (one
 * game for all).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageClearTest {

    @Test
    public void a_clearingAStageTalliesItsResultsSpendsExpAndOpensTheNextNode() {
        Play.toMainMenu();
        Play.newGame();
        Stage.clearTutorial();
        Stage.fightToResults();
        final Player2 battle = Stage.battle();

        // the tally: each key shows the next row, fire on the last records the score
        int row = battle.resultStep;
        Play.key(Play.UP);
        assertTrue(battle.resultStep > row);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                Play.key(Play.DOWN);
                return battle.resultStep >= 7;
            }
        }, 20000);
        Play.key(Play.FIRE);
        assertEquals(3, battle.mode);
        assertTrue(Play.game.saveManager.progress.stageScores[0] > 0);

        // weapon experience: down to the gun, fire moves exp from the pool to it
        LevelState hero = Stage.heroState();
        int pool = hero.expPoints;
        assertTrue("the kills gave exp", pool > 0);
        Play.keys(Play.DOWN, Play.FIRE);
        assertEquals(1, battle.skillCursor);
        assertTrue(hero.expPoints < pool);
        assertEquals(pool - hero.expPoints, hero.weapons[1].exp);

        // back: saved, the world map, node 0 cleared and node 1 the current one
        Play.keys(Play.SOFT_RIGHT, Play.FIRE);
        Play.waitForState(4, 20000);
        // the map marks node 0 cleared, opens node 1 and moves on to it
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.game.saveManager.progress.stage == 1 && depth() == 0;
            }
        }, 10000);
        assertTrue(Play.game.saveManager.progress.clearedStages[0]);
        assertTrue(Play.game.saveManager.progress.revealedNodes[1]);
    }

    @Test
    public void b_theWorldMapMovesBetweenOpenNodesAndFireEntersOne() {
        FlagSet progress = Play.game.saveManager.progress;
        Play.key(Play.LEFT);
        assertEquals("back to the cleared node", 0, progress.stage);
        Play.key(Play.RIGHT);
        assertEquals(1, progress.stage);
        Play.key(Play.RIGHT);
        assertEquals("node 2 is not open while node 1 is not cleared", 1, progress.stage);
        // a node gated by a key not found stays closed, and the map goes on: down from node 26 to
        // node 25 (key 6)
        progress.stage = 26;
        Play.key(Play.DOWN);
        assertEquals("node 25 is not open while its key is not found", 26, progress.stage);
        assertTrue("the game loop runs on", ((Thread) Play.field(Play.game, "gameThread")).isAlive());
        progress.stage = 1;

        // back asks about the main menu; back again closes the question
        Play.key(Play.SOFT_RIGHT);
        assertEquals(6, depth());
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, depth());

        Play.key(Play.FIRE);
        Play.waitForState(3, 20000);
        Stage.waitForTalk();
        assertTrue(Play.game.message, Play.game.message.startsWith("第2关"));
    }

    @Test
    public void c_aClearedNodeEnteredAgainLeavesTheHeroStandingToPlay() {
        Play.closeTalk();
        Stage.leaveToWorldMap();
        Play.key(Play.LEFT);
        assertEquals(0, Play.game.saveManager.progress.stage);
        // a cleared stage runs no script: the hero stays where he is put, at the map's left end
        Play.toStage();
        Play.sleep(3000);
        assertTrue("alive after a while with no key pressed", Stage.hero().health > 0);
        assertEquals(0, Stage.battle().mode);
    }

    // the world map's step: 0 browsing, 6 the question about the main menu
    private static int depth() {
        return ((Number) Play.field(Play.field(Play.game.battleScreen, "mapState"), "depth")).intValue();
    }
}
