/*
 * Drives the emulated game from the main menu into the exit prompt and checks both of its answers.
 * The left soft key returns to the menu with the same MIDlet running. The right soft key on the
 * prompt's second page destroys the MIDlet and ends the game thread.
 */
package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit (main-menu entry 5): the exit prompt (state 6); F1 returns to the menu, F2 twice quits. */
public class QuitTest {

    @Test
    public void exitPromptReturnsOrQuits() {
        Play.toMainMenu();
        // Left from entry 0 reaches entry 5, Quit.
        Play.keys(Play.LEFT, Play.FIRE);
        assertEquals(6, Play.state());
        Play.key(Play.SOFT_LEFT);
        assertEquals(2, Play.state());
        assertSame(cMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());

        // The first right soft key only turns the prompt to its second page.
        Play.keys(Play.FIRE, Play.SOFT_RIGHT);
        assertEquals(6, Play.state());
        assertEquals("the second page", 1, Play.intField(Play.game.battleScreen, "screenStep"));
        Play.key(Play.SOFT_RIGHT);
        assertNotSame("the MIDlet is destroyed", cMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());
        // The thread needs time to finish after the MIDlet goes.
        Play.sleep(500);
        assertFalse("the game thread ended", ((Thread) Play.field(Play.game, "gameThread")).isAlive());
    }
}
