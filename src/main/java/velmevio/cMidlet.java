package velmevio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point. It owns the single GameState canvas, exposes
 * itself through {@link #getInstance()} and shows the canvas on creation.
 * {@link #pauseApp()} hides the canvas (the game stops until fire) and {@link #quit()}
 * notifies destruction.
 */
public class cMidlet extends MIDlet {

    private GameState canvas;
    private static cMidlet instance = null;

    public static cMidlet getInstance() {
        return instance;
    }

    public cMidlet() {
        instance = this;
        this.canvas = new GameState();
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void startApp() {
        if (this.canvas.stateManager.active) this.canvas.startThread();
        else this.canvas.stateManager.resume();
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.exitRequested = true;
    }

    /** Destroy the app and notify the launcher (quit the MIDlet). */
    public final void quit() {
        try {
            this.destroyApp(false);
            this.notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    protected void pauseApp() {
        this.canvas.hideNotify();
    }

}
