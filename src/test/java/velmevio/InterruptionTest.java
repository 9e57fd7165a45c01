/*
 * Checks that pausing the MIDlet halts a stage until fire is pressed. A new game is started and
 * its first talk line closed, then the MIDlet is paused. The test checks the game's private hidden
 * flag, the host's display image and music channel 0, and records the frame count. After startApp,
 * keys other than fire must leave that frame count unchanged. Fire must then clear hidden, advance
 * frames and restart the music, with the state still 3.
 */
package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.MutableImage;

/** A pause of the MIDlet (MicroEmulator's minimise, a call) stops the game on its "press OK" screen; fire resumes it. */
public class InterruptionTest {

    @Test
    public void pauseStopsTheStageUntilFireResumesItWithItsMusic() throws Exception {
        Play.toMainMenu();
        Play.newGame();
        Play.key(Play.FIRE);
        // The pause goes through MicroEmulator's MIDlet access, the same route a minimise or call
        // takes, not through a game method.
        MIDletBridge.getMIDletAccess(cMidlet.getInstance()).pauseApp();
        Play.sleep(300);
        assertTrue("the press-OK screen", (Boolean) Play.field(Play.game, "hidden"));
        assertTrue("the host's display shows the black press-OK screen", showsThePressOkScreen());
        assertFalse(Play.game.sound.channels[0].active);
        // The frame count is taken after the pause, so any later increase before fire would mean
        // the loop ran while stopped.
        long frame = Play.game.stateManager.getTime();
        MIDletBridge.getMIDletAccess(cMidlet.getInstance()).startApp();
        Play.keys(Play.RIGHT, Play.SOFT_RIGHT);
        Play.sleep(500);
        assertEquals("the game stays stopped", frame, Play.game.stateManager.getTime());
        assertTrue("the press-OK screen stays until fire", showsThePressOkScreen());
        assertEquals(3, Play.state());

        Play.key(Play.FIRE);
        assertFalse((Boolean) Play.field(Play.game, "hidden"));
        assertTrue("frames run again", Play.game.stateManager.getTime() > frame);
        assertEquals(3, Play.state());
        assertTrue("its music plays again", Play.game.sound.channels[0].active);
    }

    // what the host shows: black but for the white line drawn from y 160 (its glyphs, smoothed, depend on the font)
    private static boolean showsThePressOkScreen() {
        EmulatorContext host = (EmulatorContext) Play.field(MIDletBridge.getMicroEmulator(), "emulatorContext");
        MutableImage display = host.getDisplayComponent().getDisplayImage();
        int width = display.getWidth();
        int[] pixels = new int[width * display.getHeight()];
        display.getRGB(pixels, 0, width, 0, 0, width, display.getHeight());
        int white = 0;
        for (int i = 0; i < pixels.length; i++) {
            int y = i / width;
            // Any lit pixel outside rows 130 to 190 fails the check at once. For example, a lit
            // pixel at y 200 returns false.
            if ((pixels[i] & 0xFFFFFF) != 0 && (y < 130 || y > 190)) {
                return false;
            }
            // A pixel counts as white only when red, green and blue are each at least 128, so dim
            // smoothed glyph edges are skipped.
            if ((pixels[i] & 0x808080) == 0x808080) {
                white++;
            }
        }
        // An all-black screen counts 0 and fails; more than 8 bright pixels are taken as the drawn
        // line.
        return white > 8;
    }
}
