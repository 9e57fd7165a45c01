package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero's death on map 0's spike trap: with a revive (the feather on the way) the revive
 * prompt, fire and he plays on; without one the death scene, fire, the main menu, and the save.
 */
public class DeathTest {

    @Test
    public void aDeathWithAReviveLeftRevivesTheNextEndsTheGameWithTheProgressSaved() {
        Play.toMainMenu();
        Play.newGame();
        Stage.clearTutorial();
        final Character hero = Stage.hero();
        final FlagSet progress = Play.game.saveManager.progress;
        assertEquals(0, progress.revives);
        // the feather two steps ahead gives a revive; its hint closes with fire. He strikes the quick
        // crawler when it comes near, never the slow one (with both dead the stage ends)
        Stage.walkUntil(Play.RIGHT, new Play.Condition() {
            public boolean holds() {
                Character quick = Stage.unit(74);
                if (Play.game.opcode == 20 || Stage.battle().hintActive) {
                    Play.key(Play.FIRE);
                } else if (quick != null && quick.health > 0 && Stage.distance(quick) < 40) {
                    Stage.strike(quick);
                }
                return progress.revives == 1;
            }
        }, 20000);

        // on to the right end, past the wolf and the crawler, onto the spikes
        Stage.walkUntil(Play.RIGHT, new Play.Condition() {
            public boolean holds() {
                if (Stage.battle().hintActive) {
                    Play.key(Play.FIRE);
                }
                return Stage.battle().mode == 5;
            }
        }, 30000);
        assertEquals("the prompt counts the revives left", 0, progress.revives);
        assertEquals(hero.maxHealth, hero.health);
        Play.key(Play.FIRE);
        assertEquals(0, Stage.battle().mode);
        assertTrue("for a while nothing hurts him", hero.invincible);

        // he stays there: once he can be hurt again the spikes kill him, and no revive is left
        Stage.walkUntil(0, new Play.Condition() {
            public boolean holds() {
                return Stage.battle().mode == 1;
            }
        }, 30000);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                Play.key(Play.FIRE);
                return Play.state() == 2;
            }
        }, 20000);

        // saved: after a restart, Continue opens the world map on node 0
        Play.toMainMenu();
        Play.keys(Play.FIRE, Play.FIRE);
        Play.waitForState(4, 20000);
        assertEquals(0, Play.game.saveManager.progress.stage);
    }
}
