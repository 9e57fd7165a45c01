package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A stage script's talk: the box under the letterboxed view, fire reveals and closes, * skips. */
public class TalkTest {

    @Test
    public void theTalkBoxShowsItsLineFireClosesItAndStarSkipsToTheFight() {
        Play.toMainMenu();
        Play.newGame();
        Stage.waitForTalk();
        String first = Play.game.message;
        assertTrue(first, first.startsWith("练习模式"));
        // the line is typed out; fire shows the rest at once, or closes a line already shown
        if (!Play.game.textDone) {
            Play.key(Play.FIRE);
            assertTrue(Play.game.textDone);
            assertEquals(first, Play.game.message);
        }
        // the game thread redraws the back buffer while it is read here: of ten looks, one meets a
        // whole frame
        int red = 0;
        for (int look = 0; look < 10 && red <= 8; look++) {
            Play.sleep(100);
            red = redPixelsBelowTheView();
        }
        assertTrue("the speaker's name is on the screen, the line under it", red > 8);

        Play.key(Play.FIRE);
        Stage.waitForTalk();
        assertFalse("fire closed the first line: the next one talks", first.equals(Play.game.message));
        // once the line is shown, * runs the script on to its next pause: past the talk, the wolf
        // comes and the fight begins
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.game.textDone;
            }
        }, 10000);
        Play.key(42);
        Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.game.opcode == 28;
            }
        }, 10000);
        assertNotNull(Stage.unit(4));
    }

    // the speaker's name, in red, on the talk box's first row, between the letterboxed view (it ends
    // at y 221) and the line under it: its "<" and ">" are drawn by any font the phone has
    private static int redPixelsBelowTheView() {
        Image screen = (Image) Play.field(Play.game, "backBuffer");
        int[] pixels = new int[130 * 28];
        screen.getRGB(pixels, 0, 130, 10, 228, 130, 28);
        int red = 0;
        for (int pixel : pixels) {
            if ((pixel & 0x800000) != 0 && (pixel & 0x00C0C0) == 0) {
                red++;
            }
        }
        return red;
    }
}
