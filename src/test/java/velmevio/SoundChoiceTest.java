/*
 * Starts the game at the sound prompt and checks each soft key. The left one keeps sound on,
 * starts the jingle's player, and leaves level 3 with the title music playing. The right one
 * clears the flag, starts no player and stores level 0.
 */
package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound prompt at launch (state 7): F1 plays the jingle and keeps the sound on, F2 turns it off. */
public class SoundChoiceTest {

    @Test
    public void leftSoftKeyPlaysTheJingleAndTheTitleMusic() {
        Play.start();
        Play.chooseSound(Play.SOFT_LEFT);
        assertTrue(BattleScreen.soundOn);
        assertNotNull("the jingle's player", Play.field(Play.game.battleScreen, "musicPlayer"));
        // Waits for the title (state 1), then lets the music start.
        Play.waitForState(1, 20000);
        Play.sleep(500);
        assertEquals(3, Play.game.saveManager.settings.volume);
        assertTrue("title music", Play.game.sound.channels[0].active);
    }

    @Test
    public void rightSoftKeyTurnsTheSoundOffInTheSettings() {
        Play.start();
        Play.chooseSound(Play.SOFT_RIGHT);
        assertFalse(BattleScreen.soundOn);
        assertNull(Play.field(Play.game.battleScreen, "musicPlayer"));
        Play.waitForState(1, 20000);
        Play.sleep(500);
        assertEquals(0, Play.game.saveManager.settings.volume);
        assertFalse("title music", Play.game.sound.channels[0].active);
    }
}
