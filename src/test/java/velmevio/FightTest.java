package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fight, in the tutorial (all three weapons, a skill on each of 7/8/9): the hero's moves, his
 * weapons and skills, a pickup, and a wolf (type 4) that comes, bites, is hit and dies.
 */
public class FightTest {

    @Test
    public void theHeroMovesJumpsDashesSwitchesWeaponsUsesSkillsPicksUpAndKillsTheWolf() {
        Play.toMainMenu();
        Play.newGame();
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                Play.key(Play.FIRE);
                return Play.game.opcode == 28;
            }
        }, 20000);
        final Character hero = Stage.hero();
        final LevelState state = Stage.heroState();
        final int ground = hero.moveState.y;

        // 6 walks right
        int x = hero.moveState.x;
        Play.hold(54, 400);
        assertTrue(hero.moveState.x > x);
        // 2 jumps, 2 again in the air jumps once more, and he lands
        Play.key(50);
        assertTrue(hero.moveState.y < ground);
        assertEquals(4, hero.animator.x);
        Play.key(50);
        assertTrue("the second jump", state.jumping);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return hero.moveState.y == ground && hero.animator.x == 1;
            }
        }, 5000);
        // 44: a double 4 dashes, farther than a step
        x = hero.moveState.x;
        Play.keys(52, 52);
        assertTrue(x - hero.moveState.x > 40);

        // 0, #, *: the gun, the hand, the blade
        Play.key(48);
        assertEquals(1, state.speedY);
        Play.key(35);
        assertEquals(2, state.speedY);
        Play.key(42);
        assertEquals(0, state.speedY);
        // 7: the blade's skill on 7 (skill 0, level 3: 10 MP, 40 frames to wait, dat.pak entry 4)
        int mp = state.speedZ;
        Play.key(55);
        assertEquals(mp - 10, state.speedZ);
        assertTrue(state.hitTimers[0] > 0);

        // to the right: the potion on the way (item 12) is picked up, and its points counted
        Stage.walkUntil(Play.RIGHT, new Play.Condition() {
            public boolean holds() {
                return Play.game.saveManager.progress.learned[11];
            }
        }, 10000);
        assertTrue(Play.game.saveManager.progress.score > 0);

        // the wolf comes, bites and is cut down: its HP falls, the combo counts, exp rises
        final Character wolf = Stage.unit(4);
        final int[] seen = new int[2];
        Stage.fightUntil(new Play.Condition() {
            public boolean holds() {
                seen[0] = Math.max(seen[0], Stage.battle().wave);
                if (wolf.attackPower < wolf.hp && hero.attackPower < hero.hp) {
                    seen[1] = 1;
                }
                return !wolf.isVisible;
            }
        }, 60000);
        assertTrue("the combo counted the hits", seen[0] > 0);
        assertEquals("both were hurt", 1, seen[1]);
        assertNull(Stage.unit(4));
        assertTrue("the kill gave exp", state.scrollX > 0);
    }
}
