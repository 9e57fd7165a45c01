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
        toTheFight();
        final Character hero = Stage.hero();
        final LevelState state = Stage.heroState();
        final int ground = hero.position.y;

        // 6 walks right
        int x = hero.position.x;
        Play.hold(54, 400);
        assertTrue(hero.position.x > x);
        // 2 jumps, 2 again in the air jumps once more, and he lands
        Play.key(50);
        assertTrue(hero.position.y < ground);
        assertEquals(4, hero.stateCell.state);
        Play.key(50);
        assertTrue("the second jump", state.doubleJumped);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return hero.position.y == ground && hero.stateCell.state == 1;
            }
        }, 5000);
        // 44: a double 4 dashes, farther than a step
        x = hero.position.x;
        Play.keys(52, 52);
        assertTrue(x - hero.position.x > 40);

        // 0, #, *: the gun, the hand, the blade
        Play.key(48);
        assertEquals(1, state.weapon);
        Play.key(35);
        assertEquals(2, state.weapon);
        Play.key(42);
        assertEquals(0, state.weapon);
        // 7: the blade's skill on 7 (skill 0, level 3: 10 MP, 40 frames to wait, dat.pak entry 4)
        int mp = state.mp;
        Play.key(55);
        assertEquals(mp - 10, state.mp);
        assertTrue(state.skillCooldowns[0] > 0);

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
                seen[0] = Math.max(seen[0], Stage.battle().combo);
                if (wolf.health < wolf.maxHealth && hero.health < hero.maxHealth) {
                    seen[1] = 1;
                }
                return !wolf.alive;
            }
        }, 60000);
        assertTrue("the combo counted the hits", seen[0] > 0);
        assertEquals("both were hurt", 1, seen[1]);
        assertNull(Stage.unit(4));
        assertTrue("the kill gave exp", state.expPoints > 0);
    }

    /** From launch: a new game, through the tutorial's talk to where the hero plays (script opcode 28). */
    private static void toTheFight() {
        Play.toMainMenu();
        Play.newGame();
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                Play.key(Play.FIRE);
                return Play.game.opcode == 28;
            }
        }, 20000);
    }

    @Test
    public void aGunShotEndsAtTheWolfItHits() {
        toTheFight();
        final Character wolf = Stage.unit(4);
        Play.key(48);
        Stage.walkUntil(Play.RIGHT, new Play.Condition() {
            public boolean holds() {
                return Stage.distance(wolf) < 100;
            }
        }, 20000);
        int hp = wolf.health;
        Play.game.keyPressed(Play.FIRE);
        Character shot = null;
        int farthest = 0;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                && (shot == null || shot.alive); Play.sleep(5)) {
            shot = shot == null ? Stage.unit(51) : shot;
            farthest = shot == null ? 0 : Math.max(farthest, shot.position.x);
        }
        Play.game.keyReleased(Play.FIRE);
        assertTrue("the shot hit the wolf", wolf.health < hp);
        assertTrue("the shot ended at him, " + farthest + " against his " + wolf.position.x, farthest < wolf.position.x);
    }

    @Test
    public void theHandsSlashEndsAtTheViewsEdgeAndItsBlowSparksOnTheWolf() {
        toTheFight();
        final Character wolf = Stage.unit(4);
        final Player2 map = Play.game.mapController.map;
        // #, the hand; with the view scrolled, 8: its flying slash (skill 28) reaches the view's right edge
        Play.key(35);
        Stage.walkUntil(Play.RIGHT, new Play.Condition() {
            public boolean holds() {
                return map.firstColumn > 2;
            }
        }, 20000);
        Play.game.keyPressed(56);
        int reach = 0;
        for (int i = 0; i < 50; i++, Play.sleep(20)) {
            Character slash = Stage.unit(59);
            if (slash != null) {
                Rect box = ((Shot) slash.data).hitBox;
                reach = Math.max(reach, box.x + box.width - (map.firstColumn * map.tileWidth + map.scrollX - map.viewLeft));
            }
        }
        Play.game.keyReleased(56);
        assertTrue("the slash reaches " + reach + " in the view, to its edge and no farther", reach > 200 && reach < 300);

        // 7, its blow (skill 21), on the wolf: the sparks fly where he is hit
        Stage.walkUntil(Play.RIGHT, new Play.Condition() {
            public boolean holds() {
                return Stage.distance(wolf) < 40;
            }
        }, 20000);
        final int hp = wolf.health;
        final int[] off = new int[1];
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                Play.game.keyPressed(55);
                for (int i = 0; i < 25; i++, Play.sleep(20)) {
                    for (int k = 0; k < 64; k++) {
                        Session spark = Stage.battle().sessions[k];
                        if (spark.active && spark.kind == 2) {
                            off[0] = Math.max(off[0], Math.abs(spark.position.x - wolf.position.x));
                        }
                    }
                }
                Play.game.keyReleased(55);
                return wolf.health < hp;
            }
        }, 10000);
        assertTrue("its sparks fly " + off[0] + " off him", off[0] < 48);
    }
}
