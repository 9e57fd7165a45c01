/*
 * Runs the game canvas. The constructor builds every subsystem and then binds them, and run()
 * drives the frame loop by ticking stateManager and sleeping out the rest of the frame. Drawing
 * goes to a 240x320 back buffer that paint() copies to the screen, with a black prompt overlay
 * while the canvas is hidden after hideNotify. Key events go to stateManager, except that while
 * hidden only key code -5 does anything. The class also supplies lazily created subsystems,
 * integer math, a Mersenne Twister generator, rectangle tests and a millisecond timer check.
 */
package velmevio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas — coordinates rendering, input, timing, and all subsystems.
 */
public final class GameState extends Canvas implements Runnable {

    // ── Timing & rendering state ─────────────────────────────────────────
    static boolean musicEnabled = true;
    static boolean debugFlag = false;
    static boolean paused = false;
    private boolean drawPending = false;
    private boolean repaintDone = false;
    static boolean timingEnabled = true;
    static boolean fastMode = false;
    private Graphics screenGraphics;
    public Graphics backGraphics;
    private Image backBuffer;
    public boolean exitRequested;
    private Thread gameThread;
    /**
     * The single live canvas; every subsystem constructor shown copies its game reference from
     * here.
     */
    public static GameState instance;

    // ── Game / battle state ──────────────────────────────────────────────
    short gameState = 0;
    boolean inputLock;
    boolean needsRedraw;
    boolean sleeping;
    boolean active = true;
    int frameTick;
    long lastFrameTime;
    int frameCounter;
    String message;
    Character focusActor;
    Timer waitTimer = new Timer();
    int timer;
    int opcode;
    int transitionStep;
    int mode;
    String soundName;
    int stageIndex;
    BoxedInt counter = new BoxedInt(0);
    boolean dirty;
    boolean pauseRequested;
    boolean fadeOut;
    boolean dialogOpen;
    boolean busy;
    boolean frozen;
    boolean stageClear;
    boolean alertActive;
    int rowOffset = 4;
    boolean textDone;
    boolean hudHidden;
    boolean stageWon;
    boolean continueMode;
    long stageStartTime;
    boolean[] stageEntered = new boolean[100];
    boolean showObjects;
    boolean plainFade;
    boolean transitionFinished;
    int lastExpPoints;
    boolean running;
    byte menuIndex;
    byte menuPage;
    byte selection;
    boolean[] keyStates = new boolean[16];

    // ── Subsystem references ──────────────────────────────────────────
    public ScreenPainter screen;
    public GameStateManager stateManager;
    public GameSaveManager saveManager;
    public SineTable sine;
    public ResourceLoader loader;
    public StageController stage;
    public OpcodeDispatcher dispatcher;
    public SoundManager sound;
    public SpriteManager sprites;
    public SkillEffects skills;
    public CreatureBehavior creatures;
    public SpriteBehaviors spriteBehaviors;
    public EmoticonController emoticons;
    public BattleScreen2 battleScreen2;
    public BattleScreen battleScreen;
    public PlayerController player;
    public SoundHandler soundHandler;
    public MapLoader mapLoader;
    public MapController mapController;
    public Dialog dialog;
    private TextPanel textPanel;
    public ShotConfigurator shots;
    public BattleHandler battleHandler;
    public EntityStateMachine entityMachine;
    public UnitController unitController;
    public CameraPanner cameraPanner;
    public AchievementManager achievements;
    private ScriptRunner scriptRunner;
    private GameTimer gameTimer;

    /**
     * Cleared by hideNotify and set again by the resuming key. While it is false, run() keeps
     * looping and sleeping but skips stateManager ticks.
     */
    private static boolean timerRunning = true;


    /**
     * Reused by getBackImageData and reallocated only when a larger region is requested.
     */
    public int[] pixelBuffer = null;
    /**
     * Time of the previous loop pass. Zero means there has been no pass yet, so the first sleep
     * uses the 1 ms default.
     */
    private static long lastTickMillis = 0L;
    static int lastKeyCode;
    /**
     * True from hideNotify until key -5 is pressed. Both paint and keyPressed branch on it.
     */
    private boolean hidden = false;


// ── Initialization ─────────────────────────────────────────────────────────

    public GameState() {
        // Must come first, because the subsystem constructors below read GameState.instance.
        GameState.instance = this;

        // Create all subsystems
        this.screen = new ScreenPainter();
        this.stateManager = new GameStateManager();
        this.saveManager = new GameSaveManager();
        this.sine = new SineTable();
        this.loader = new ResourceLoader();
        this.stage = new StageController();
        this.dispatcher = new OpcodeDispatcher();
        this.sound = new SoundManager();
        this.sprites = new SpriteManager();
        this.skills = new SkillEffects();
        this.spriteBehaviors = new SpriteBehaviors();
        this.emoticons = new EmoticonController();
        this.battleScreen2 = new BattleScreen2();
        this.battleScreen = new BattleScreen();
        this.player = new PlayerController();
        this.soundHandler = new SoundHandler();
        this.mapLoader = new MapLoader();
        this.mapController = new MapController();
        this.dialog = new Dialog();
        this.shots = new ShotConfigurator();
        this.battleHandler = new BattleHandler();
        this.entityMachine = new EntityStateMachine();
        this.unitController = new UnitController();
        this.cameraPanner = new CameraPanner();
        this.achievements = new AchievementManager();

        // Load font resource
        MatrixFont.getInstance().loadFont("aa");

        // Wire up cross-references between all subsystems
        this.stateManager.bindDependencies();
        this.saveManager.init();
        this.stage.bindSubsystems();
        this.dispatcher.bindHandlers();
        this.sound.bindResources();
        this.sprites.bindResources();
        this.skills.bindFields();
        this.spriteBehaviors.bindSubsystems();
        this.emoticons.bindDependencies();
        this.battleScreen2.bindFields();
        this.battleScreen.bindServices();
        this.player.bindGameRefs();
        this.soundHandler.bindServices();
        this.mapLoader.bindResources();
        this.mapController.bindServices();
        this.dialog.bindDependencies();
        this.shots.bindResources();
        this.battleHandler.bindServices();
        this.entityMachine.bindDependencies();
        this.unitController.bindDependencies();
        this.achievements.bindServices();

        // Open a player for the first sound channel only
        for (int i = 0; i < 48; i++) {
            // The body can act only at i == 0, and then only if track 0 is a wave track. The other
            // 47 passes do nothing.
            if (i == 0 && SoundManager.isWaveTrack(i)) {
                this.sound.openPlayer(this.sound.channels[i].player, i, "audio/x-wav", this.sound.channels[i].player.volume);
            }
        }

        // Full screen & back buffer
        this.setFullScreenMode(true);
        // Fixed 240x320 size; paint and the hidden overlay use the same dimensions.
        this.backBuffer = Image.createImage(240, 320);
        this.backGraphics = this.backBuffer.getGraphics();
        this.backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // Init state manager
        this.stateManager.reset();

        // Init sound
        this.sound.clearChannels();
    }

    public final CreatureBehavior getCreatureBehavior() {
        // Created and bound on first use. Dispatcher handlers are then bound again now that
        // creatures is set.
        if (this.creatures == null) {
            this.creatures = new CreatureBehavior();
            this.creatures.bindServices();
            this.dispatcher.bindHandlers();
        }
        return this.creatures;
    }

    public final void releaseCreatureBehavior() {
        this.creatures = null;
    }

    public final TextPanel getTextPanel() {
        if (this.textPanel == null) {
            this.textPanel = new TextPanel();
            this.textPanel.bindDependencies();
        }
        return this.textPanel;
    }

    public final void releaseTextPanel() {
        if (this.textPanel != null) {
            this.textPanel = null;
        }
    }

    public final GameTimer getGameTimer() {
        if (this.gameTimer == null) {
            this.gameTimer = new GameTimer();
            this.gameTimer.bind();
        }
        return this.gameTimer;
    }

    public final void releaseGameTimer() {
        if (this.gameTimer != null) {
            this.gameTimer = null;
        }
    }

    public final ScriptRunner getScriptRunner() {
        if (this.scriptRunner == null) {
            this.scriptRunner = new ScriptRunner();
            this.scriptRunner.bindSubsystems();
        }
        return this.scriptRunner;
    }

    public final void releaseScriptRunner() {
        if (this.scriptRunner != null) {
            // Commands are cleared before the reference is dropped, so the next getScriptRunner
            // builds and binds a fresh runner.
            this.scriptRunner.clearCommands();
            this.scriptRunner = null;
        }
    }

// ── Drawing ─────────────────────────────────────────────────────────────────

    protected final void paint(Graphics g) {
        this.screenGraphics = g;
        // The back buffer is drawn first so the hidden overlay, when shown, fully covers it.
        this.screenGraphics.drawImage(this.backBuffer, 0, 0, 0);
        if (hidden) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.setClip(0, 0, 240, 320);
            this.screenGraphics.fillRect(0, 0, 240, 320);
            this.screenGraphics.setColor(255, 255, 255);
            // The resume prompt is anchored at its top centre at (120,160), the middle of the
            // screen.
            this.screenGraphics.drawString("按确认键继续游戏", 120, 160, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected final void flushBackBuffer() {
        // repaint only queues a paint; serviceRepaints waits until paint has run.
        this.repaint();
        this.serviceRepaints();
    }

    public final int[] getBackImageData(int x, int y, int width, int height) {
        try {
            // The buffer grows but never shrinks. A 10x10 request after a 20x20 one reuses the
            // 400-entry array, so callers must read only width*height entries and not keep the
            // array across calls.
            if (this.pixelBuffer == null || this.pixelBuffer.length < width * height) {
                this.pixelBuffer = null;
                this.pixelBuffer = new int[width * height];
            }
            // The scan length equals width, so pixel (col,row) of the region sits at
            // row*width+col.
            this.backBuffer.getRGB(this.pixelBuffer, 0, width, x, y, width, height);
            return this.pixelBuffer;
        } catch (Exception e) {
            log("CGameBase(getBackImgData) -- image getting error.");
            return null;
        }
    }

// ── Game loop ───────────────────────────────────────────────────────────────

    public final void run() {
        exitRequested = false;
        while (!exitRequested) {
            System.out.println("g_nGameState=======" + GameStateManager.currentState);

            if (timerRunning && this.stateManager.active) {
                // If tick() returns false, updateTimer runs in the same pass.
                if (!this.stateManager.tick()) {
                    this.stateManager.updateTimer();
                }
            }

            // Sleep only for what is left of the frame interval
            long now = System.currentTimeMillis();
            long sleepTime = 1L;
            // Example: with frameMillis 80 and 30 ms since the last pass, sleepTime is 50. On the
            // first pass, or once a full frame has passed, it stays 1.
            if (lastTickMillis != 0L && now - lastTickMillis < this.stateManager.frameMillis) {
                sleepTime = this.stateManager.frameMillis - (now - lastTickMillis);
            }
            lastTickMillis = now;

            try {
                // State 7 ignores the computed time and sleeps 72 ms. Every other state adds 50
                // ms, so the example above sleeps 100 ms.
                if (GameStateManager.currentState == 7) {
                    Thread.sleep(72L);
                } else {
                    Thread.sleep(sleepTime + 50L);
                }
            } catch (Exception ignored) {
            }
        }
        ((MIDlet) cMidlet.getInstance()).notifyDestroyed();
    }

// ── Input ───────────────────────────────────────────────────────────────────

    protected final void keyPressed(int keyCode) {
        // The code is recorded before the hidden check, so it is kept even for swallowed keys.
        GameState.lastKeyCode = keyCode;
        if (this.hidden) {
            // While hidden, every other key is dropped and stateManager sees none of them.
            if (keyCode == -5) {
                this.stateManager.resume();
                GameState.timerRunning = true;
                // Track 0 restarts only when BattleScreen.soundOn is set and the current state is
                // not 7.
                if (BattleScreen.soundOn && GameStateManager.currentState != 7) {
                    this.sound.playTrack(0, true, 0);
                }
                this.hidden = false;
            }
        } else {
            this.stateManager.keyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        this.stateManager.keyReleased(keyCode);
    }

// ── Lifecycle ───────────────────────────────────────────────────────────────

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        // Pauses the state manager, silences the channels and stops loop ticks, then repaints so
        // paint shows the overlay at once.
        this.stateManager.pause();
        this.sound.resetChannels();
        GameState.timerRunning = false;
        this.hidden = true;
        this.repaint();
    }

    /**
     * Creates and starts the game thread.
     */
    public final Thread startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
        return this.gameThread;
    }

    // ── Integer math ────────────────────────────────────────────────────────────────


    public static int abs(int n) {
        // Integer.MIN_VALUE has no positive counterpart and is returned unchanged.
        return n >= 0 ? n : -n;
    }

    /**
     * Newton iteration from r = 1. For n = 16, r goes 8, 5, 4, then stays at 4.
     */
    public static int sqrt(int n) {
        int r = 1;
        for (int i = 0; i < 20; i++) {
            r = (r + n / r) >> 1;
            // For n = 0 the first pass gives (1 + 0) >> 1 = 0. The break returns 0 before the next
            // pass would divide by zero.
            if (r == 0) break;
        }
        return r;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static void quit() {
        cMidlet.getInstance().quit();
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static int min(int a, int b) {
        return a > b ? b : a;
    }

    // ── Mersenne Twister PRNG ──────────────────────────────────────────────────

    private int[] mt = new int[624];
    private int mti;
    private int[] mag01 = new int[2];

    /**
     * mti = 625 marks an unseeded generator, so the next nextInt seeds with 4357 before its first
     * twist.
     */
    public final void resetSeed() {
        this.mag01[0] = 0;
        this.mag01[1] = -1727483681;
        this.mti = 625;
    }

    public final void seed(long s) {
        long seedVal = s;
        for (int i = 0; i < 624; i++) {
            // Each word takes the top 16 bits of one LCG step in its upper half and the top 16
            // bits of the next step in its lower half. Filling 624 words takes 1248 steps.
            this.mt[i] = (int) (seedVal & -65536L);
            seedVal = 69069L * seedVal + 1L;
            int[] words = this.mt;
            words[i] = words[i] | (int) ((seedVal & -65536L) >> 16);
            seedVal = 69069L * seedVal + 1L;
        }
        // mti = 624 forces a full regeneration on the next nextInt.
        this.mti = 624;
    }

    public final int nextInt() {
        int x;
        if (this.mti >= 624) {
            if (this.mti == 625) {
                seed(4357L);
            }
            // Indices 0..226 pair with the word 397 ahead. Indices 227..622 use i - 227, the same
            // word as (i + 397) mod 624. The last word pairs with mt[0] and mt[396].
            for (int i = 0; i < 227; i++) {
                x = (this.mt[i] & -2147483648) | (this.mt[i + 1] & Integer.MAX_VALUE);
                this.mt[i] = this.mt[i + 397] ^ (x >> 1) ^ this.mag01[x & 1];
            }
            for (int i2 = 227; i2 < 623; i2++) {
                x = (this.mt[i2] & -2147483648) | (this.mt[i2 + 1] & Integer.MAX_VALUE);
                this.mt[i2] = this.mt[i2 - 227] ^ (x >> 1) ^ this.mag01[x & 1];
            }
            x = (this.mt[623] & -2147483648) | (this.mt[0] & Integer.MAX_VALUE);
            this.mt[623] = this.mt[396] ^ (x >> 1) ^ this.mag01[x & 1];
            this.mti = 0;
        }
        // Each call uses one word and then tempers it, so a twist happens once every 624 calls.
        int x2 = this.mt[this.mti];
        this.mti++;
        int x3 = x2 ^ (x2 >> 11);
        int x4 = x3 ^ ((x3 << 7) & 0x9d2c5680);
        int x5 = x4 ^ ((x4 << 15) & 0xefc60000);
        return x5 ^ (x5 >> 18);
    }

    public final int randomRange(int min, int max) {
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        // Example: randomRange(7, 3) swaps the bounds and returns 3 + nextInt() % 5.
        return min + (nextInt() % ((max - min) + 1));
    }

    public final int randomBelow(int bound) {
        // A zero bound returns 0 instead of dividing by zero.
        if (bound == 0) {
            return 0;
        }
        return nextInt() % bound;
    }

    // ── Point / Rect helpers ────────────────────────────────────────────────────

    public static void setPoint(Point point, int x, int y) {
        point.x = x;
        point.y = y;
    }

    public static void setRect(Rect rect, int x, int y, int width, int height) {
        rect.x = x;
        rect.y = y;
        rect.width = width;
        rect.height = height;
    }

    public final boolean intersect(Rect out, Rect first, Rect second) {
        // Touching edges count as no overlap: first.x 0 with width 10 against second.x 10 returns
        // false, and out is left untouched.
        if (first.x >= second.x + second.width || second.x >= first.x + first.width || first.y >= second.y + second.height || second.y >= first.y + first.height) {
            return false;
        }
        // Example: (0,0,10,10) and (5,5,10,10) write out as (5,5,5,5).
        out.x = max(first.x, second.x);
        out.width = min(first.x + first.width, second.x + second.width) - out.x;
        out.y = max(first.y, second.y);
        out.height = min(first.y + first.height, second.y + second.height) - out.y;
        return true;
    }

    public static boolean containsPoint(Rect rect, Point point) {
        // Half-open test: the left and top edges are inside, the right and bottom edges are
        // outside.
        if (rect.x > point.x || rect.x + rect.width <= point.x || rect.y > point.y || rect.y + rect.height <= point.y) {
            return false;
        }
        return true;
    }

    public static boolean containsRect(Rect outer, Rect inner) {
        // Inclusive test: an inner rect equal to the outer one counts as contained.
        if (inner.x < outer.x || inner.y < outer.y || inner.x + inner.width > outer.x + outer.width || inner.y + inner.height > outer.y + outer.height) {
            return false;
        }
        return true;
    }

    // ── Timer helpers ───────────────────────────────────────────────────────────

    /**
     * Reset a timer record to zeros.
     */
    public static void resetTimer(Timer timer) {
        timer.duration = 0;
        timer.startMillis = 0L;
        timer.lastMillis = 0L;
    }

    /**
     * Check whether a timer has elapsed.
     * Returns true and resets if the time has passed.
     */
    public final boolean checkTimer(Timer timer, int duration) {
        // A different duration re-arms the timer: start and last are set to now and false is
        // returned. Later calls with the same duration measure the elapsed time.
        if (timer.duration != duration) {
            timer.duration = duration;
            timer.startMillis = System.currentTimeMillis();
            timer.lastMillis = timer.startMillis;
        } else {
            timer.lastMillis = System.currentTimeMillis();
            // The test is strictly greater: with 500, true comes on the first call more than 500
            // ms after arming. The reset then makes the next call re-arm. A duration of 0 on a
            // reset timer matches at once and returns true, because startMillis is 0.
            if (timer.lastMillis - timer.startMillis > timer.duration) {
                resetTimer(timer);
                return true;
            }
        }
        return false;
    }

    public static void log(String str) {
        System.out.println("加载SPR文件~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + str);
    }


}
