/*
 * Opens settings from the main menu and steps the sound level through its range, including the
 * wrap below 0. It then lowers the game speed and checks that each change reaches the player
 * volume, the sound flag and the frame time. A second launch must find the same values.
 */
package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Settings (main-menu entry 3): sound level and game speed change, take effect and are found after a restart. */
public class SettingsTest {

    @Test
    public void soundLevelAndSpeedAreAppliedAndFoundAfterARestart() {
        Play.toMainMenu();
        // Three presses of right reach entry 3, whose subscreen is settings.
        Play.keys(Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE);
        assertEquals(3, Play.intField(Play.game.battleScreen, "subScreen"));
        // From the launch default of 3, right raises the level to 4.
        Play.key(Play.RIGHT);
        assertEquals(4, Play.game.saveManager.settings.volume);
        assertEquals("the volume of level 4", 80, Play.game.sound.channels[0].player.volume);
        Play.keys(Play.LEFT, Play.LEFT, Play.LEFT, Play.LEFT);
        assertEquals(0, Play.game.saveManager.settings.volume);
        assertFalse("level 0 turns the sound off", BattleScreen.soundOn);
        assertFalse(Play.game.sound.channels[0].active);
        // Left below 0 wraps to the top level, 5, and the sound comes back on.
        Play.key(Play.LEFT);
        assertEquals("the level wraps", 5, Play.game.saveManager.settings.volume);
        assertTrue(BattleScreen.soundOn);

        // Down selects the speed row, and two presses of left leave level 2: 200 minus 20 per
        // level gives 160 ms.
        Play.keys(Play.DOWN, Play.LEFT, Play.LEFT);
        assertEquals(2, Play.game.saveManager.settings.speedLevel);
        assertEquals("frame time of speed 2", 160, Play.game.stateManager.frameMillis);
        // Back returns to the main menu.
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, Play.intField(Play.game.battleScreen, "subScreen"));

        // A restart must read back the stored values.
        Play.toMainMenu();
        assertEquals(5, Play.game.saveManager.settings.volume);
        assertEquals(2, Play.game.saveManager.settings.speedLevel);
        assertEquals(160, Play.game.stateManager.frameMillis);
    }
}
