package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (state 5, right soft key on a stage) after the tutorial: hero stats, skills,
 * elves, items and achievements, leaving the stage, and the save a restart finds. The jobs run in
 * order on one game (the tutorial is played once).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {

    static PlayerState menu;

    @BeforeClass
    public static void playTheTutorial() {
        Play.toMainMenu();
        Play.newGame();
        Stage.clearTutorial();
        Play.toStage();
        menu = Play.game.battleScreen2.state;
    }

    static LevelState record;

    /** The hero's record: on a stage, the hero's; off it (the world map), the one he last had. */
    static LevelState hero() {
        if (Play.game.player.player != null) {
            record = (LevelState) Play.game.player.player.data;
        }
        return record;
    }

    static void openTab(int tab) {
        Play.key(Play.SOFT_RIGHT);
        assertEquals(5, Play.state());
        while (menu.tab != tab) {
            Play.key(Play.RIGHT);
        }
        assertEquals(0, menu.depth);
    }

    static void closeMenu() {
        while (Play.state() == 5) {
            Play.key(Play.SOFT_RIGHT);
        }
        assertEquals(3, Play.state());
        long frame = Play.game.stateManager.getTime();
        Play.sleep(400);
        assertTrue("the stage goes on", Play.game.stateManager.getTime() > frame);
    }

    /** Digits of the menus' number font (white, 6 px each) drawn right before x on row y. */
    static int digitsLeftOf(int x, int y) {
        int[] row = Play.game.getBackImageData(0, y, 240, 1);
        int width = 0;
        while ((row[x - 1 - width] & 0xFFFFFF) == 0xFAFAFA) {
            width++;
        }
        return width / 6;
    }

    /** Whether row i of a menu list (items, achievements) is written in white (not grey): found / reached. */
    static boolean rowIsWhite(int i) {
        int[] rows = Play.game.getBackImageData(90, 123 + i * 18, 90, 14);
        for (int pixel : rows) {
            if ((pixel & 0xC0C0C0) == 0xC0C0C0) {
                return true;
            }
        }
        return false;
    }

    static int digits(int n) {
        return String.valueOf(n).length();
    }

    @Test
    public void a_heroStatsShowTheHerosValues() {
        openTab(1);
        Play.key(Play.FIRE);
        assertEquals("the tab is a view", 0, menu.depth);
        Play.sleep(300);
        assertEquals("HP", digits(Play.game.player.player.health), digitsLeftOf(129, 125));
        assertEquals("max HP", digits(Play.game.player.player.maxHealth), digitsLeftOf(179, 125));
        assertEquals("MP", digits(hero().mp), digitsLeftOf(129, 137));
        assertEquals("max MP", digits(hero().maxMp), digitsLeftOf(179, 137));
        assertEquals("unspent exp", digits(hero().expPoints), digitsLeftOf(179, 149));
        for (int w = 0; w < 3; w++) {
            assertEquals("weapon exp", digits(hero().weapons[w].exp), digitsLeftOf(148, 169 + w * 27));
        }
        closeMenu();
    }

    @Test
    public void b_skillLearnedWithAPointIsBoundToAHotSlotThatTheStageUses() {
        // a weapon level gives the weapon a skill point
        int points = hero().weaponSkillPoints[0];
        Play.game.player.addSkillExp(Play.game.player.getExpNeeded((short) 0), 0);
        assertEquals(points + 1, hero().weaponSkillPoints[0]);
        openTab(2);
        Play.keys(Play.FIRE, Play.DOWN, Play.FIRE);
        assertEquals("the learn prompt of skill 1", 3, menu.depth);
        int level = hero().skillLevels[1];
        Play.keys(Play.FIRE, Play.FIRE);
        assertEquals(level + 1, hero().skillLevels[1]);
        assertEquals(points, hero().weaponSkillPoints[0]);
        if (points == 0) {
            // no point left: it is not learned again
            Play.keys(Play.FIRE, Play.FIRE, Play.FIRE);
            assertEquals("no skill point", 2, menu.message);
            assertEquals(level + 1, hero().skillLevels[1]);
            Play.keys(Play.FIRE, Play.SOFT_RIGHT);
        } else {
            Play.key(Play.FIRE);
        }
        assertEquals(2, menu.depth);
        // 8 binds skill 1 to weapon 0's second hot slot
        Play.key(56);
        assertEquals(1, hero().skillSlots[0][1]);
        closeMenu();

        // 8 runs it once the hero is free to act (not knocked back by the wolf)
        final int mp = hero().mp;
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                Play.key(56);
                return hero().skillCooldowns[1] > 0 || hero().mp < mp;
            }
        }, 5000);
    }

    @Test
    public void c_elfSummonedAndTrainedWithElfStones() {
        // elf 1 found (item 53) and two elf stones, which no code of the game hands out
        Play.game.saveManager.progress.unlocked[1] = true;
        Play.game.saveManager.progress.pendingPoints = 2;
        openTab(0);
        Play.keys(Play.FIRE, Play.RIGHT, Play.FIRE);
        assertEquals(2, menu.depth);
        Play.key(Play.FIRE);
        assertEquals("summoned", 3, menu.message);
        assertEquals(1, Play.game.saveManager.progress.selectedHero);
        assertTrue(Play.game.player.isElfSummoned(1));
        assertEquals(1, Play.game.saveManager.progress.pendingPoints);

        Play.keys(Play.FIRE, Play.FIRE, Play.RIGHT, Play.FIRE);
        int level = Play.game.saveManager.progress.heroLevels[1];
        assertTrue("trained, or failed by chance", menu.message == 4 && level == 1 || menu.message == 5 && level == 0);
        assertEquals(0, Play.game.saveManager.progress.pendingPoints);
        Play.keys(Play.FIRE, Play.FIRE, Play.FIRE);
        assertEquals("no stones left", 1, menu.message);
        assertEquals(level, Play.game.saveManager.progress.heroLevels[1]);

        // at level 5 training stops
        Play.game.saveManager.progress.heroLevels[1] = 5;
        Play.game.saveManager.progress.pendingPoints = 1;
        Play.keys(Play.FIRE, Play.FIRE, Play.FIRE);
        assertEquals(5, Play.game.saveManager.progress.heroLevels[1]);
        assertEquals(1, Play.game.saveManager.progress.pendingPoints);
        closeMenu();
    }

    @Test
    public void d_itemsFoundAndAchievementsReachedAreMarked() {
        // the stage is fought to its end: the first enemy killed reaches achievement 1
        Stage.fightToResults();
        assertTrue("an achievement reached in play", Play.game.achievements.progress.completed[0]);
        Play.finishStage();
        Play.toStage();
        assertTrue("the stage's potion picked up in play", Play.game.saveManager.progress.learned[11]);
        openTab(3);
        Play.key(Play.FIRE);
        assertEquals("the item list", 2, menu.depth);
        for (int i = 0; i < 11; i++) {
            Play.key(Play.DOWN);
        }
        Play.sleep(300);
        int first = menu.scrollTop[0];
        for (int i = 0; i < 5; i++) {
            assertEquals("item " + (first + i + 1), Play.game.saveManager.progress.learned[first + i], rowIsWhite(i));
        }
        Play.keys(Play.SOFT_RIGHT, Play.DOWN, Play.FIRE);
        assertEquals("the achievement list", 2, menu.depth);
        assertEquals(1, menu.cursor[3]);
        Play.sleep(300);
        for (int i = 0; i < 5; i++) {
            assertEquals("achievement " + (i + 1), Play.game.achievements.progress.completed[i], rowIsWhite(i));
        }
        closeMenu();
    }

    @Test
    public void e_leavingTheStageReturnsToTheWorldMapWithoutItsExp() {
        int before = Play.game.lastExpPoints;
        hero().expPoints += 50;
        Stage.leaveToWorldMap();
        assertEquals("the stage's exp is lost", before, hero().expPoints);
    }

    @Test
    public void f_aRestartFindsTheSavedGame() {
        byte[] skillLevels = hero().skillLevels.clone();
        byte[] elves = Play.game.saveManager.progress.heroLevels.clone();
        int volume = Play.game.saveManager.settings.volume;
        int stage = Play.game.saveManager.progress.stage;

        Play.toMainMenu();
        Play.keys(Play.FIRE, Play.FIRE);
        Play.waitForState(4, 20000);
        assertEquals(stage, Play.game.saveManager.progress.stage);
        assertEquals(elves[1], Play.game.saveManager.progress.heroLevels[1]);
        assertEquals(volume, Play.game.saveManager.settings.volume);
        Play.toStage();
        assertEquals(skillLevels[1], hero().skillLevels[1]);
        assertEquals(1, hero().skillSlots[0][1]);
        assertNotEquals(38, Play.game.saveManager.progress.stage);
    }
}
