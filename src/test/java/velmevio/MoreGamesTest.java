/*
 * Opens main-menu entry 2 and checks subScreen 2, then that the right soft key returns to
 * subScreen 0 with the MIDlet still current. Fire and the left soft key then end the MIDlet, so
 * the bridge no longer reports it as current.
 */
package velmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** More games (main-menu entry 2): F2 returns to the entries, F1 makes the platform request and quits. */
public class MoreGamesTest {

    @Test
    public void rightSoftKeyReturnsAndLeftSoftKeyQuits() {
        Play.toMainMenu();
        Play.keys(Play.RIGHT, Play.RIGHT, Play.FIRE);
        assertEquals(2, Play.intField(Play.game.battleScreen, "subScreen"));
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, Play.intField(Play.game.battleScreen, "subScreen"));
        assertSame(cMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());

        Play.keys(Play.FIRE, Play.SOFT_LEFT);
        assertNotSame("the MIDlet is destroyed", cMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());
    }
}
