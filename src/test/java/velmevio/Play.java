package velmevio;

import java.io.File;
import java.io.IOException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet, velmevio.cMidlet, in MicroEmulator without a window and plays keys on its
 * canvas as a player would. Each test class runs in a JVM of its own (see pom.xml). The record
 * store lives in files under a home of this JVM's own, so it starts empty and a restart of the
 * MIDlet (a second MicroEmulator in the same JVM) finds what the first one saved.
 */
final class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameState game;

    static {
        try {
            final File home = File.createTempFile("velmevio", "home");
            home.delete();
            home.mkdirs();
            // MicroEmulator keeps file record stores under user.home/.microemulator
            System.setProperty("user.home", home.getPath());
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    delete(home);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the MIDlet (ending one still running first) and waits for the logo and sound prompt (state 7). */
    static void start() {
        final GameState previous = GameState.instance;
        if (previous != null) {
            final cMidlet midlet = cMidlet.getInstance();
            final Thread loop = (Thread) field(previous, "gameThread");
            // the platform pauses the MIDlet and ends it: its game loop stops, then notifies the
            // destruction (paused first, no frame waits on a paint of the display that goes away).
            // The host's teardown then runs once, on the game thread: run from here as well, the
            // two would close the media players at once, from a list MicroEmulator does not lock
            MIDletBridge.getMIDletAccess(midlet).pauseApp();
            sleep(500);
            midlet.destroyApp(true);
            waitFor(new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() != midlet && !loop.isAlive();
                }
            }, 30000);
            // a relaunch on the phone starts a fresh VM: the game's statics as they were first
            // (the old canvas hidden by the launcher clears one of them)
            setStatic(GameState.class, "timerRunning", Boolean.TRUE);
            setStatic(BattleScreen.class, "soundOn", Boolean.FALSE);
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "velmevio.cMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.instance != previous && GameStateManager.currentState == 7;
            }
        }, 30000);
        game = GameState.instance;
    }

    /** From launch: sound on (F1), the intro, then fire on the title: the main menu (state 2), unlocked. */
    static void toMainMenu() {
        start();
        chooseSound(SOFT_LEFT);
        waitForState(1, 20000);
        waitFor(new Condition() {
            public boolean holds() {
                key(FIRE);
                return state() == 2;
            }
        }, 20000);
        waitForMenu();
    }

    /** On the sound prompt, presses the key (F1 sound on, F2 off) until the prompt takes it. */
    static void chooseSound(final int code) {
        waitFor(new Condition() {
            public boolean holds() {
                key(code);
                return intField(game.battleScreen, "screenStep") != 0;
            }
        }, 20000);
    }

    /** Waits until the main menu's opening animation ends and it takes keys. */
    static void waitForMenu() {
        waitFor(new Condition() {
            public boolean holds() {
                return state() == 2 && intField(game.battleScreen, "subScreen") == 0;
            }
        }, 10000);
    }

    /** From the main menu: start, New, yes on the warning: the tutorial stage (state 3). */
    static void newGame() {
        keys(FIRE);
        if (intField(game.battleScreen, "confirmStep") == 1 && intField(game.battleScreen, "cursorIndex") == 0) {
            keys(RIGHT);
        }
        keys(FIRE, LEFT, FIRE);
        waitForState(3, 20000);
    }

    /** From the world map (state 4) or a stage: fire enters the node's stage; waits until it plays (state 3). */
    static void toStage() {
        waitFor(new Condition() {
            public boolean holds() {
                return state() == 3 || state() == 4;
            }
        }, 20000);
        if (state() == 4) {
            sleep(1000);
            key(FIRE);
        }
        waitForState(3, 20000);
        sleep(1000);
        closeTalk();
    }

    /** From a cleared stage: fire through the results tally, back on the weapon-exp screen: the world map (state 4). */
    static void finishStage() {
        waitFor(new Condition() {
            public boolean holds() {
                if (state() == 3 && game.battleScreen.battleState.mode == 3) {
                    key(SOFT_RIGHT);
                }
                key(FIRE);
                return state() == 4;
            }
        }, 30000);
    }

    /** Fire until the stage's talk line (script opcode 20) is closed and the script goes on. */
    static void closeTalk() {
        waitFor(new Condition() {
            public boolean holds() {
                if (game.opcode != 20) {
                    return true;
                }
                key(FIRE);
                return game.opcode != 20;
            }
        }, 10000);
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

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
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

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
