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
        Play.sleep(500);
        assertTrue("the speaker's name and the line are on the screen", whitePixelsBelowTheView() > 20);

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

    // bright (white, smoothed) text in the talk box, between the letterboxed view (it ends at y 221)
    // and the HUD strip
    private static int whitePixelsBelowTheView() {
        Image screen = (Image) Play.field(Play.game, "backBuffer");
        int[] pixels = new int[130 * 60];
        screen.getRGB(pixels, 0, 130, 10, 240, 130, 60);
        int white = 0;
        for (int pixel : pixels) {
            if ((pixel & 0xC0C0C0) == 0xC0C0C0) {
                white++;
            }
        }
        return white;
    }
}
