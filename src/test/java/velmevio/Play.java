package velmevio;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet, velmevio.cMidlet, in MicroEmulator without a window and plays keys on its
 * canvas as a player would. Each test class runs in a JVM of its own (see pom.xml), so each starts
 * a fresh game with an empty record store.
 */
final class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameState game;

    /** Launches the MIDlet and waits for the logo and sound prompt (state 7). */
    static void start() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "velmevio.cMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.instance != null && GameStateManager.currentState == 7;
            }
        }, 30000);
        game = GameState.instance;
    }

    /** From launch: sound on (F1), the intro, then fire on the title: the main menu (state 2), unlocked. */
    static void toMainMenu() {
        start();
        waitFor(new Condition() {
            public boolean holds() {
                key(SOFT_LEFT);
                return ((Integer) field(game.battleScreen, "offsetX")).intValue() != 0;
            }
        }, 20000);
        waitForState(1, 20000);
        waitFor(new Condition() {
            public boolean holds() {
                key(FIRE);
                return state() == 2;
            }
        }, 20000);
        sleep(3000);
    }

    /** Presses and releases a key, leaving the game a few frames to answer each. */
    static void key(int code) {
        game.keyPressed(code);
        sleep(250);
        game.keyReleased(code);
        sleep(250);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Holds a key down for the given time. */
    static void hold(int code, long millis) {
        game.keyPressed(code);
        sleep(millis);
        game.keyReleased(code);
        sleep(250);
    }

    /** Reads a field the game keeps private (a menu cursor, a step counter). */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return GameStateManager.currentState;
    }

    static void waitForState(final int state, long millis) {
        waitFor(new Condition() {
            public boolean holds() {
                return state() == state;
            }
        }, millis);
    }

    interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds; fails the test when it does not within the time given. */
    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state());
            }
            sleep(100);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
