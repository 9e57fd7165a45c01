package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A pause of the MIDlet (MicroEmulator's minimise, a call) stops the game on its "press OK" screen; fire resumes it. */
public class InterruptionTest {

    @Test
    public void pauseStopsTheStageUntilFireResumesItWithItsMusic() throws Exception {
        Play.toMainMenu();
        Play.newGame();
        Play.key(Play.FIRE);
        MIDletBridge.getMIDletAccess(cMidlet.getInstance()).pauseApp();
        Play.sleep(300);
        assertTrue("the press-OK screen", (Boolean) Play.field(Play.game, "hidden"));
        assertFalse(Play.game.sound.channels[0].active);
        long frame = Play.game.stateManager.getTime();
        MIDletBridge.getMIDletAccess(cMidlet.getInstance()).startApp();
        Play.keys(Play.RIGHT, Play.SOFT_RIGHT);
        Play.sleep(500);
        assertEquals("the game stays stopped", frame, Play.game.stateManager.getTime());
        assertEquals(3, Play.state());

        Play.key(Play.FIRE);
        assertFalse((Boolean) Play.field(Play.game, "hidden"));
        assertTrue("frames run again", Play.game.stateManager.getTime() > frame);
        assertEquals(3, Play.state());
        assertTrue("its music plays again", Play.game.sound.channels[0].active);
    }
}
