/*
 * Sets up the starting state for the battle screen. The only method is the constructor, which
 * fills fixed layout tables, text arrays and a 38-node map graph. It creates the helper objects it
 * owns, Player2, MoveTarget, StateCodec and Path, and takes the shared GameState instance last. Most
 * other fields keep Java defaults (null, zero, false) after construction, so code that reads them
 * must handle those defaults. Only levelTable, pageTexts, menuLabels, frameIndex, messages and title
 * keep the constructed data; the other tables built here exist only as locals of the constructor.
 */
package velmevio;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Final, so it cannot be subclassed, and all of its setup happens in the single no-argument
 * constructor.
 */
public final class BattleScreen {
    /**
     * Read from GameState.instance as the constructor's last step, so it holds whatever that static
     * referred to at that moment and does not follow later changes to it.
     * Shared game state holding the screen id, the step machine, timers and counters that several
     * phases of update read and change.
     */
    private GameState canvas;
    private BattleScreen2 sprites;
    private ResourceLoader effects;
    private ScriptRunner animation;
    private ScreenPainter graphics;
    private GameSaveManager world;
    private SoundManager hud;
    private SpriteManager spriteUtil;
    private GameTimer audio;
    private TextPanel animator;
    private Dialog bitmapBank;
    private OpcodeDispatcher dialogBox;
    private AchievementManager hud2;
    private MapLoader shop;
    private GameStateManager clock;
    private Image background;
    private Image[] frameImages;
    private Image[] animFrames;
    private Image[] iconImages;
    private Image background2;
    private Image arrowIcon;
    private Image cursorImage;
    private Image[] effectFrames;
    /**
     * Fixed at 240 by 320; every map node coordinate built below (x from 10 to 218, y from 22 to
     * 204) falls inside this area.
     * Default screen size of 240 by 320; update uses the literals 120 and 160, which are half of
     * these, as the screen centre.
     * Logical screen size used by the exit and confirm screens; other branches hard-code 240 and
     * 320 instead, so changing these two alone does not resize the whole screen.
     * The screen size is fixed; halving it with >>1 gives the center point (120, 160) that the
     * intro layout is positioned from.
     */
    private int screenWidth = 240;
    private int screenHeight = 320;
    /**
     * Both offsets start at zero and the constructor does not change them.
     * Read by event types 6 and 7 in place of the arg parameter, so callers must set it before
     * dispatching those types.
     * Set to 1 when the stage-0 wait in drawIntro ends and back to 0 when the stage-1 sequence
     * finishes; drawIntro writes it but never reads it.
     */
    private int offsetX = 0;
    /**
     * Frame counter for drawIntro. Both stages increment it, and stage 0 zeroes it before stage 1
     * begins its timed phases.
     */
    private int offsetY = 0;
    /**
     * Ends up as {0, 1, 2}: the constructor assigns slots 1 and 2, and slot 0 keeps Java's zero
     * default.
     * Three independent indices into animFrames, one per animated icon, each cycling 0, 1, 2.
     */
    private int[] frameIndex;
    /**
     * When false, intro stage 0 returns early each frame after counting; when true, it also draws
     * frameImages[0] at the bottom edge.
     */
    private boolean loaded;
    /**
     * Static, so one flag is shared by every BattleScreen and keeps its value when a new instance
     * is built; the constructor does not reset it.
     * Static flag, so it keeps its value across instances. Screen 7 sets it to true only after
     * calling playMidi and to false when it zeroes volume. Screen 6 reads it to decide whether
     * to restart track 0.
     * Static, so one value is shared by all instances; dispatchEvent never reads it.
     * Static, so one value is shared by every instance; intro stage 0 clears it on every frame
     * while loaded is false.
     * Shared by all instances; onKeyPressed sets it true whenever the sound level becomes nonzero
     * and false when it wraps back to zero.
     */
    static boolean paused = false;
    /**
     * Created on demand by playMidi. It is closed and set to null when the intro ends, so the next
     * playMidi builds a new player.
     */
    private Player musicPlayer;
    /**
     * Created with five null slots; nothing in the constructor fills them, so readers must expect
     * null entries.
     * Five texts read by loadDialogTexts; drawDialogPage shows one per transition state (1, 2, 3,
     * 4, and 6 or 7 share the last).
     */
    private String[] messages;
    /**
     * Public and created fresh for each instance, so other classes read and change it directly
     * rather than through methods.
     * Per-battle state read and written across this class: popup pool, wave counters, fade flags,
     * marker animation and effect sprites.
     * Read by the drawing code for refreshNeeded, flashing, level, introDelay and the start and end
     * times; drawBattle also clears refreshNeeded.
     * Per-stage state: the status-message slots, turn and action counters, slot flags, the
     * weapon-menu index and the current stage index.
     */
    public Player2 battleState;
    private String title;
    /**
     * Only screen 0 touches this, dropping it from 2 to 1 after a nonzero key.
     * Only the value 2 matters here: event 0 then draws title in red over the white screen.
     */
    private short mode;
    private MoveTarget cursor;
    private StateCodec layout;
    /**
     * Reset to 0 by screen 1 when it moves the clock to state 2.
     */
    private int frameTick;
    private int holdTimer;
    /**
     * Grows by one per phase-2 tick only while exitCode is -1, and stops at 7.
     * Sets the height of the solid black bars, in steps of 10 pixels, at the top and bottom of
     * event type 2; 0 gives no solid bar, only the tinted bands.
     */
    private int flashCount;
    /**
     * Public position fields, left at zero by the constructor for other classes to set.
     * Counts phase-2 ticks with no upper bound.
     * Only its value modulo 3 is read; it chooses how far the menu arrows sit from the centre.
     * Only its value modulo 3 is used, to pick the horizontal spacing of the settings-menu arrows.
     */
    public int cursorX;
    /**
     * Counts phase-2 ticks like cursorX but is held at 4.
     * Values 1, 2 and 3 place the highlighted menu item 10 px left, 10 px right, or centred with a
     * grey tint; any other value draws it centred and plain.
     * Picks the settings-menu arrow image: values 1 to 3 use the small 14x7 arrow, any other value
     * the tall 13x18 one.
     * Set back to 0 by every up, down, left or right press in onKeyPressed.
     */
    public int centerY;
    /**
     * Public; the constructor sets it to false explicitly, which matches Java's default.
     */
    public boolean dirty;
    /**
     * Holds the advanceTimer accumulator behind frameCount; it goes through a BoxedInt so the
     * callee can update it, and must be written back after each call.
     */
    private int bonusPoints;
    /**
     * Depth inside the current screen-2 submenu. In the top list, 0 is the entry list, 1 is a first
     * confirm step and 2 is a second confirm step. Submenu 4 also uses the values 3, 4 and 5.
     * Chooses the variant of the bar menu: 1 draws a row picked by cursorIndex, 2 draws the
     * reset-save confirm dialog, and anything else draws a row picked by chargeLevel.
     */
    private int comboCount2;
    private int rotateAngle;
    /**
     * Highlighted entry of the screen-2 top list. It moves among 6 entries through cycle, and
     * entries 0 and 5 have special confirm handling.
     */
    private int chargeLevel;
    /**
     * Two-choice cursor (0 or 1) in the confirm steps and submenu 5; a six-entry cursor in submenu
     * 4 step 2.
     * Used in two ways: as the yes/no choice in the confirm dialog, where 0 means the left button,
     * and as a menu row offset, where the sprite row is (cursorIndex + 7) * 14.
     * Page index into menuLabels and pageTexts on the intro page, and the selected row in the
     * settings menu.
     * Cursor shared by both key handlers: onKeyPressed wraps it with a count of 2 and
     * onKeyReleased with a count of 12, and onKeyPressed reads values 0, 1, 3 and 4 to choose
     * which setting left or right changes.
     */
    private int cursorIndex;
    private int selectedIndex;
    /**
     * When true, the first confirm step starts on cursor 0 and the left and right keys may flip the
     * cursor. When false, the cursor is fixed at 1.
     */
    private boolean gameOver;
    /**
     * Stays null after construction because no enemy data is created here.
     */
    private Label[] enemies;
    /**
     * Intro page bodies; a '|' character inside a text starts a new line.
     */
    private String[] pageTexts;
    private String[] menuLabels;
    private int pageIndex;
    private int scrollOffset;
    private int pageCount;
    private int scaleL;
    /**
     * Its type is read in event types 1 and 2; type 1 shows the blinking hint, and type 3 is
     * moved on to flags 4 when event type 2 draws.
     */
    private StateCodec defaultSettings;
    private MoveTarget backupSave;
    /**
     * Cycles through 0 to 31 on each world-map tick and then wraps.
     */
    private short capacityInc;
    /**
     * Map-screen state. depth 0 browses stages, 6 shows the leave prompt with seed, and 5
     * is entered with r3 32.
     */
    private Path lockState;
    /**
     * Receives the 38-row table built at the end of the constructor; every row has nine shorts.
     * One row per stage, indexed by world.progress.stage. Columns 2 to 5 hold neighbouring stage
     * indexes, where a negative value means no neighbour. Column 8 is a type, and type 2 requires
     * the unlocked entry named in column 7.
     * One row per map node, indexed by progress.stage: [0] and [1] are the node's centre, [2] to
     * [5] are linked node indices, [7] is a key id and [8] picks the lockState.list entry, where the
     * value 2 marks a node gated by an unlocked key; the loops assume at least 38 rows.
     * Indexed first by world.progress.stage; drawBattle reads column 7, where a value of 2 forces
     * the top map layer to be drawn.
     * One row per map node: columns 0 and 1 are added to the node's x and y, columns 2 to 5 are
     * read as destination nodes, column 7 indexes unlocked, and column 8 picks the
     * lockState.list entry used for the node.
     */
    private short[][] levelTable;

    /**
     * Fills every table in a fixed order and reads GameState.instance last; none of the image fields is
     * assigned here.
     */
    public BattleScreen() {
        // Java zero-fills new int arrays, so assigning only slots 1 and 2 gives {0, 1, 2}.
        int[] initialOrder = new int[3];
        initialOrder[1] = 1;
        initialOrder[2] = 2;
        frameIndex = initialOrder;
        loaded = true;
        // Two strings held in a local variable; no field refers to them, so they last only for
        // this constructor call.
        String[] quitPrompt = {"\u8981\u7ed3\u675f", "\u6e38\u620f\u5417\uff1f"};
        messages = new String[5];
        battleState = new Player2();
        // Stored as-is in title; the text contains '//' sequences between its parts.
        title = "[\uc774\uc6a9\uc548\ub0b4]//\uc774 \uac8c\uc784\uc740 \uac8c\uc784 \uc774\uc6a9\uc2dc \ubcc4\ub3c4 \ube44\uc6a9\uc774 \ubc1c\uc0dd\ud558\uc9c0 \uc54a\ub294 \ub2e8\ub3c5\ud615 \uac8c\uc784\uc785\ub2c8\ub2e4. \uac8c\uc784\uc911 \uc720\ub8cc\uc544\uc774\ud15c \uad6c\uc785 \ubc0f \ub124\ud2b8\uc6cd \uc774\uc6a9\uc2dc \ud1b5\ud654\ub8cc \ubc0f \ucd94\uac00 \uc815\ubcf4\uc774\uc6a9\ub8cc\uac00 \ubc1c\uc0dd\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.//\uc544\ubb34\ud0a4\ub098 \ub204\ub974\uc138\uc694.";
        mode = 0;
        cursor = new MoveTarget();
        layout = new StateCodec();
        holdTimer = 0;
        dirty = false;
        // Seven strings in a local variable only, like quitPrompt above.
        String[] rankingPrompt = {"\ub7ad\ud0b9\ub4f1\ub85d", "\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
                "\uc811\uc18d \uc2dc \ud1b5\ud654\ub8cc\uac00", "\ubd80\uacfc \ub429\ub2c8\ub2e4.",
                "\uc5f0\uacb0 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?", "1. \uc811\uc18d    2. \ucde8\uc18c",
                "\uc811\uc18d\uc911..."};
        // Nine rows of four shorts, kept only in this local. In every row the first value is 1 and
        // the last is 13, while the second value rises from 69 in row 0 to 290 in row 8.
        short[][] menuItemRects = {{1, 69, 62, 13}, {1, 98, 60, 13}, {1, 125, 60, 13}, {1, 154, 60, 13}, {1, 182, 61, 13},
                {1, 210, 60, 13}, {1, 238, 60, 13}, {1, 263, 60, 13}, {1, 290, 60, 13}};
        // Three rows of six shorts. Unassigned slots stay zero, so row 0 reads {-40, -20, 0, 0,
        // 80, 19}, and slot 2 is zero in all three rows.
        short[][] panelOffsets = new short[3][];
        short[] panelRow0 = new short[6];
        panelRow0[0] = -40;
        panelRow0[1] = -20;
        panelRow0[4] = 80;
        panelRow0[5] = 19;
        panelOffsets[0] = panelRow0;
        short[] panelRow1 = new short[6];
        // Row 1 differs from row 0 by also setting slot 3, to 21; row 2 sets slot 3 to 44.
        panelRow1[0] = -39;
        panelRow1[1] = -23;
        panelRow1[3] = 21;
        panelRow1[4] = 78;
        panelRow1[5] = 22;
        panelOffsets[1] = panelRow1;
        short[] panelRow2 = new short[6];
        panelRow2[0] = -38;
        panelRow2[1] = -23;
        panelRow2[3] = 44;
        panelRow2[4] = 77;
        panelRow2[5] = 22;
        panelOffsets[2] = panelRow2;
        new Session();
        new Session();
        // Twelve entries, each containing '|' characters between its pieces of text.
        pageTexts = new String[]{" \u534e\u4e3d\u7684\u4e00\u767e\u8fde\u51fb,| \u6700\u5f3a\u89d2\u8272\u7c7b\u6e38\u620f\u3002| \u9690\u85cf\u7684\u6e38\u620f\u6a21\u5f0f,| \u7cbe\u5f69\u7684\u6545\u4e8b\u60c5\u8282\u3002",
                " \u9664\u6389\u5173\u5361\u4e0a\u7684\u6240\u6709| \u654c\u4eba\u624d\u53ef\u4ee5\u8fdb\u5165\u4e0b| \u4e00\u4e2a\u5173\u5361\u3002",
                "\u79fb\u52a8\uff1a\u5de6/4\u53f3/6|\u8df3\u8dc3\uff1a1(\u5de6\u8df3)|   2(\u4e0a\u8df3)|   3(\u53f3\u8df3)|\u53d8\u66f4\u6b66\u5668\uff1a*,0,#|\u8fd4\u56de\u83dc\u5355\uff1a\u53f3\u8f6f\u952e",
                "\u8fde\u8df3\uff1a\u8fde\u51fb\u8df3\u8dc3\u952e|\u5feb\u901f\u79fb\u52a8\uff1a\u5de6\u5de6/44|     \u53f3\u53f3/66|(\u5728\u6e38\u620f\u5185\u901a|\u8fc7\u7269\u54c1\u4e60\u5f97)",
                " \u7075\u5203\uff1a\u8fd1\u6218\u653b\u51fb| \u9b54\u67aa\uff1a\u8fdc\u7a0b\u653b\u51fb| \u9b3c\u624b\uff1a\u8fd1\u6218\u653b\u51fb|    \u53ef\u63a8\u62c9\u7269\u4f53",
                " \u901a\u8fc7\u7ecf\u9a8c\u503c\u63d0\u5347\u6b66| \u5668\u719f\u7ec3\u5ea6,\u7b49\u7ea7\u8d8a| \u9ad8,\u653b\u51fb\u529b\u8d8a\u5f3a",
                " \u901a\u8fc7\u8fde\u51fb\u53ef\u4ee5\u83b7\u5f97| \u5206\u6570\u548c\u7ecf\u9a8c\u503c\uff0c\u53d8| \u6362\u6b66\u5668\u6280\u80fd\u521b\u9020\u81ea| \u5df1\u7684\u8fde\u51fb\u5427\u3002",
                " \u6e38\u620f\u4e2d\u83b7\u5f97\u7684\u7269\u54c1| \u4f1a\u6253\u5f00\u5bf9\u5e94\u6210\u5c31,| \u5171\u4e00\u767e\u79cd,\u52aa\u529b\u53bb| \u627e\u5427\uff01",
                " \u795e\u6bbf\u53ef\u4ee5\u53cd\u590d\u901a\u5173| \u4ece\u800c\u83b7\u5f97\u60f3\u8981\u7684\u7269| \u54c1\u3002",
                " \u901a\u8fc7\u94a5\u5319\u6253\u5f00\u9690\u85cf| \u7684\u795e\u6bbf,\u91cc\u9762\u7684\u602a| \u7269\u66f4\u5f3a,\u4f46\u7ecf\u9a8c\u4e5f| \u66f4\u591a\u3002",
                " \u751f\u547d\u503c\u3001\u9b54\u6cd5\u503c\u53ef| \u4ee5\u901a\u8fc7\u7269\u54c1\u6062\u590d,| \u4e5f\u53ef\u901a\u8fc7\u8fde\u51fb\u6062\u590d",
                " \u53ef\u4ee5\u7528\u7cbe\u7075\u77f3\u57f9\u517b| \u7cbe\u7075,\u57f9\u517b\u6210\u529f\u7387| \u4f1a\u968f\u7740\u7cbe\u7075\u7b49\u7ea7\u7684| \u5347\u9ad8\u800c\u4e0b\u964d\u3002"};
        // Also twelve entries, the same count as pageTexts.
        menuLabels = new String[]{"\u6e38\u620f\u7279\u70b9", "\u8fc7\u5173\u6761\u4ef6", "\u64cd\u4f5c\u65b9\u6cd5",
                "\u8fdb\u9636\u64cd\u4f5c", "\u6b66\u5668", "\u6b66\u5668\u719f\u7ec3\u5ea6", "\u8fde\u51fb",
                "\u6210\u5c31", "\u795e\u6bbf", "\u9690\u85cf\u7684\u795e\u6bbf", "\u6062\u590d", "\u7cbe\u7075"};
        // Nine rows of six ints, kept only in this local and built the same way as panelOffsets.
        // Slot 3 is never assigned in any row and stays zero, and slot 2 is zero in rows 0, 1, 4
        // and 7.
        int[][] helpFrames = new int[9][];
        int[] helpFrame0 = new int[6];
        // Row 0 ends as {-88, -110, 0, 0, 176, 220}; here slots 4 and 5 are exactly minus twice
        // slots 0 and 1 (-88 × -2 = 176, -110 × -2 = 220).
        helpFrame0[0] = -88;
        helpFrame0[1] = -110;
        helpFrame0[4] = 176;
        helpFrame0[5] = 220;
        helpFrames[0] = helpFrame0;
        int[] helpFrame1 = new int[6];
        helpFrame1[0] = -80;
        helpFrame1[1] = 30;
        helpFrame1[4] = 101;
        helpFrame1[5] = 71;
        helpFrames[1] = helpFrame1;
        int[] helpFrame2 = new int[6];
        helpFrame2[0] = -74;
        helpFrame2[1] = -110;
        helpFrame2[2] = 393;
        helpFrame2[4] = 77;
        helpFrame2[5] = 146;
        helpFrames[2] = helpFrame2;
        int[] helpFrame3 = new int[6];
        helpFrame3[0] = -74;
        helpFrame3[1] = -110;
        helpFrame3[2] = 158;
        helpFrame3[4] = 76;
        helpFrame3[5] = 146;
        helpFrames[3] = helpFrame3;
        int[] helpFrame4 = new int[6];
        helpFrame4[0] = -74;
        helpFrame4[1] = -110;
        helpFrame4[4] = 78;
        helpFrame4[5] = 146;
        helpFrames[4] = helpFrame4;
        int[] helpFrame5 = new int[6];
        helpFrame5[0] = -74;
        helpFrame5[1] = -110;
        helpFrame5[2] = 239;
        helpFrame5[4] = 78;
        helpFrame5[5] = 146;
        helpFrames[5] = helpFrame5;
        int[] helpFrame6 = new int[6];
        helpFrame6[0] = -74;
        helpFrame6[1] = -110;
        helpFrame6[2] = 314;
        helpFrame6[4] = 74;
        helpFrame6[5] = 146;
        helpFrames[6] = helpFrame6;
        int[] helpFrame7 = new int[6];
        helpFrame7[0] = -72;
        helpFrame7[1] = -66;
        helpFrame7[4] = 65;
        helpFrame7[5] = 101;
        helpFrames[7] = helpFrame7;
        int[] helpFrame8 = new int[6];
        helpFrame8[0] = -70;
        helpFrame8[1] = -64;
        helpFrame8[2] = 131;
        helpFrame8[4] = 65;
        helpFrame8[5] = 101;
        helpFrames[8] = helpFrame8;
        scaleL = 0;
        // A separate StateCodec and MoveTarget from layout and cursor, each newly created per instance.
        defaultSettings = new StateCodec();
        backupSave = new MoveTarget();
        // One Path per BattleScreen, created here.
        lockState = new Path();
        // Map nodes: x, y, four linked node indices (-1 for none), then further attributes.
        short[][] nodes = new short[38][];
        // Node 0 assigns only slots 0 to 5, so its slots 6, 7 and 8 read zero.
        short[] node0 = new short[9];
        node0[0] = 129;
        node0[1] = 115;
        node0[2] = -1;
        node0[3] = 1;
        node0[4] = -1;
        node0[5] = -1;
        nodes[0] = node0;
        short[] node1 = new short[9];
        node1[0] = 160;
        node1[1] = 106;
        node1[2] = -1;
        node1[3] = 2;
        node1[4] = -1;
        // Slot 6 is nonzero only in nodes 1, 2, 4 and 5 (values 1, 2, 1, 2); every other node
        // leaves it at zero.
        node1[6] = 1;
        nodes[1] = node1;
        short[] node2 = new short[9];
        node2[0] = 182;
        node2[1] = 129;
        node2[2] = -1;
        node2[3] = 3;
        node2[4] = -1;
        node2[5] = 1;
        node2[6] = 2;
        nodes[2] = node2;
        short[] node3 = new short[9];
        // Slot 7 never decreases as the node index rises: it is 0 for nodes 0 to 2, 1 for nodes 3
        // to 6, 2 for nodes 7 to 9, and so on up to 10 for nodes 34 to 37.
        node3[0] = 218;
        node3[1] = 119;
        node3[2] = 4;
        node3[3] = 5;
        node3[4] = 5;
        node3[5] = 2;
        node3[7] = 1;
        nodes[3] = node3;
        // Written as a literal but in the same nine-slot layout. Slots 2, 3 and 5 are -1, and only
        // slot 4 links back to node 3, which names node 4 in its slot 2.
        nodes[4] = new short[]{216, 91, -1, -1, 3, -1, 1, 1, 2};
        short[] node5 = new short[9];
        node5[0] = 203;
        node5[1] = 156;
        node5[2] = 3;
        node5[3] = 6;
        node5[4] = 6;
        node5[5] = 3;
        node5[6] = 2;
        node5[7] = 1;
        nodes[5] = node5;
        // A neighbour may fill two link slots: node 6 lists node 5 in slots 2 and 3 and node 7 in
        // slots 4 and 5. A change to one neighbour must therefore update both slots.
        short[] node6 = new short[9];
        node6[0] = 207;
        node6[1] = 193;
        node6[2] = 5;
        node6[3] = 5;
        node6[4] = 7;
        node6[5] = 7;
        node6[7] = 1;
        node6[8] = 1;
        nodes[6] = node6;
        short[] node7 = new short[9];
        node7[0] = 176;
        node7[1] = 180;
        node7[2] = 8;
        node7[3] = 6;
        node7[4] = 6;
        node7[5] = 8;
        node7[7] = 2;
        nodes[7] = node7;
        short[] node8 = new short[9];
        node8[0] = 157;
        node8[1] = 172;
        node8[2] = 9;
        node8[3] = 7;
        node8[4] = 7;
        node8[5] = 9;
        node8[7] = 2;
        nodes[8] = node8;
        short[] node9 = new short[9];
        node9[0] = 148;
        node9[1] = 151;
        node9[2] = 10;
        node9[3] = 8;
        node9[4] = 8;
        node9[5] = 10;
        node9[7] = 2;
        nodes[9] = node9;
        short[] node10 = new short[9];
        node10[0] = 133;
        node10[1] = 133;
        node10[2] = -1;
        node10[3] = 9;
        node10[4] = -1;
        node10[5] = 11;
        node10[7] = 3;
        nodes[10] = node10;
        short[] node11 = new short[9];
        node11[0] = 115;
        node11[1] = 155;
        node11[2] = 10;
        node11[3] = 10;
        node11[4] = 12;
        node11[5] = 12;
        node11[7] = 3;
        node11[8] = 1;
        nodes[11] = node11;
        short[] node12 = new short[9];
        node12[0] = 111;
        node12[1] = 177;
        node12[2] = 11;
        node12[3] = -1;
        node12[4] = 14;
        node12[5] = 13;
        node12[7] = 3;
        nodes[12] = node12;
        // Node 13 has a single link (slot 3 to node 12) and slot 8 set to 2. Nodes 18, 25 and 36
        // follow the same single-link pattern with slot 8 equal to 2, as does node 4.
        short[] node13 = new short[9];
        node13[0] = 88;
        node13[1] = 179;
        node13[2] = -1;
        node13[3] = 12;
        node13[4] = -1;
        node13[5] = -1;
        node13[7] = 3;
        node13[8] = 2;
        nodes[13] = node13;
        short[] node14 = new short[9];
        node14[0] = 97;
        node14[1] = 201;
        node14[2] = 12;
        node14[3] = 12;
        node14[4] = -1;
        node14[5] = 15;
        node14[7] = 3;
        nodes[14] = node14;
        short[] node15 = new short[9];
        node15[0] = 76;
        node15[1] = 200;
        node15[2] = 16;
        node15[3] = 14;
        node15[4] = -1;
        node15[5] = 16;
        node15[7] = 4;
        nodes[15] = node15;
        short[] node16 = new short[9];
        node16[0] = 73;
        node16[1] = 179;
        node16[2] = 17;
        node16[3] = 15;
        node16[4] = 15;
        node16[5] = 17;
        node16[7] = 4;
        nodes[16] = node16;
        short[] node17 = new short[9];
        node17[0] = 54;
        node17[1] = 161;
        node17[2] = -1;
        node17[3] = 16;
        node17[4] = 19;
        node17[5] = 18;
        node17[7] = 4;
        nodes[17] = node17;
        short[] node18 = new short[9];
        node18[0] = 21;
        node18[1] = 167;
        node18[2] = -1;
        node18[3] = 17;
        node18[4] = -1;
        node18[5] = -1;
        node18[7] = 4;
        node18[8] = 2;
        nodes[18] = node18;
        short[] node19 = new short[9];
        node19[0] = 38;
        node19[1] = 183;
        node19[2] = 17;
        node19[3] = 17;
        node19[4] = 20;
        node19[5] = 20;
        node19[7] = 4;
        node19[8] = 1;
        nodes[19] = node19;
        short[] node20 = new short[9];
        node20[0] = 34;
        node20[1] = 204;
        node20[2] = 19;
        node20[3] = 19;
        node20[4] = -1;
        node20[5] = 21;
        node20[7] = 4;
        nodes[20] = node20;
        short[] node21 = new short[9];
        node21[0] = 10;
        node21[1] = 130;
        node21[2] = 22;
        node21[3] = -1;
        node21[4] = 20;
        node21[5] = -1;
        node21[7] = 5;
        // Node 21 is the leftmost node (x = 10). It links to node 22 in slot 2 and to node 20 in
        // slot 4, and node 20 names 21 in its slot 5.
        nodes[21] = node21;
        short[] node22 = new short[9];
        node22[0] = 49;
        node22[1] = 54;
        node22[2] = 23;
        node22[3] = 23;
        node22[4] = 21;
        node22[5] = 21;
        node22[7] = 6;
        nodes[22] = node22;
        short[] node23 = new short[9];
        node23[0] = 76;
        node23[1] = 45;
        node23[2] = -1;
        node23[3] = 24;
        node23[4] = -1;
        node23[5] = 22;
        node23[7] = 6;
        nodes[23] = node23;
        short[] node24 = new short[9];
        node24[0] = 97;
        node24[1] = 52;
        node24[2] = -1;
        node24[3] = 26;
        node24[4] = -1;
        node24[5] = 23;
        node24[7] = 6;
        nodes[24] = node24;
        short[] node25 = new short[9];
        node25[0] = 115;
        node25[1] = 62;
        node25[2] = 26;
        node25[3] = -1;
        node25[4] = -1;
        node25[5] = -1;
        node25[7] = 6;
        node25[8] = 2;
        nodes[25] = node25;
        short[] node26 = new short[9];
        node26[0] = 111;
        node26[1] = 39;
        node26[2] = -1;
        node26[3] = 27;
        node26[4] = 25;
        node26[5] = 24;
        node26[7] = 7;
        nodes[26] = node26;
        short[] node27 = new short[9];
        node27[0] = 133;
        node27[1] = 38;
        node27[2] = 28;
        node27[3] = 28;
        node27[4] = 26;
        node27[5] = 26;
        node27[7] = 7;
        nodes[27] = node27;
        short[] node28 = new short[9];
        node28[0] = 136;
        node28[1] = 22;
        node28[2] = -1;
        node28[3] = 29;
        node28[4] = -1;
        node28[5] = 27;
        node28[7] = 7;
        node28[8] = 1;
        nodes[28] = node28;
        short[] node29 = new short[9];
        node29[0] = 156;
        node29[1] = 42;
        node29[2] = 28;
        node29[3] = 30;
        node29[4] = 30;
        node29[5] = 28;
        node29[7] = 8;
        nodes[29] = node29;
        short[] node30 = new short[9];
        node30[0] = 178;
        node30[1] = 47;
        node30[2] = 29;
        node30[3] = 31;
        node30[4] = 31;
        node30[5] = 29;
        node30[7] = 8;
        nodes[30] = node30;
        short[] node31 = new short[9];
        node31[0] = 193;
        node31[1] = 62;
        node31[2] = 30;
        node31[3] = 30;
        node31[4] = 32;
        node31[5] = 32;
        node31[7] = 8;
        nodes[31] = node31;
        short[] node32 = new short[9];
        node32[0] = 161;
        node32[1] = 67;
        node32[2] = -1;
        node32[3] = 31;
        node32[4] = -1;
        node32[5] = 33;
        node32[7] = 9;
        nodes[32] = node32;
        short[] node33 = new short[9];
        node33[0] = 136;
        node33[1] = 72;
        node33[2] = -1;
        node33[3] = 32;
        node33[4] = 34;
        node33[5] = -1;
        node33[7] = 9;
        nodes[33] = node33;
        short[] node34 = new short[9];
        node34[0] = 147;
        node34[1] = 87;
        node34[2] = 33;
        node34[3] = 35;
        node34[4] = 35;
        node34[5] = 33;
        node34[7] = 10;
        nodes[34] = node34;
        short[] node35 = new short[9];
        node35[0] = 140;
        node35[1] = 101;
        node35[2] = 34;
        node35[3] = 34;
        node35[4] = 36;
        node35[5] = 37;
        node35[7] = 10;
        nodes[35] = node35;
        short[] node36 = new short[9];
        node36[0] = 114;
        node36[1] = 102;
        node36[2] = -1;
        node36[3] = 35;
        node36[4] = -1;
        node36[5] = -1;
        node36[7] = 10;
        node36[8] = 2;
        nodes[36] = node36;
        // Node 37 links only to node 35, in slots 3 and 4. Node 35 reaches it through slot 5 and
        // reaches node 36 through slot 4.
        short[] node37 = new short[9];
        node37[0] = 125;
        node37[1] = 91;
        node37[2] = -1;
        node37[3] = 35;
        node37[4] = 35;
        node37[5] = -1;
        node37[7] = 10;
        nodes[37] = node37;
        // The field is assigned only after all 38 rows are filled, so within this constructor it
        // never refers to a partly built table.
        levelTable = nodes;
        // Done last, after every table and helper object exists; if GameState.instance is null at this
        // point, canvas stays null.
        canvas = GameState.instance;
    }

/*
 * Sets up and tears down numbered screen states for the game by driving shared services fetched
 * from the GameState object. bindServices copies those service references into fields, and enterState
 * and exitState then use them to load or release sprites, preload bitmap entries, reset settings
 * and record tables, and save progress. Screen images are loaded lazily in states 2 and 7 and kept
 * in fields until the matching exitState call drops them. Each exit fetches the text panel it
 * steps from the GameState object, so the order of exits does not matter.
 */

    private SkillEffects cursor2 = null;
    private PlayerController battle = null;

    private UnitController effectDispatcher = null;

    private MapController camera = null;
    private ShotConfigurator shotCfg = null;
    private StageController battleRenderer = null;

    /**
     * Advanced in event type 2 whenever GameSaveManager.advanceTimer fires with period 30, and wrapped at
     * 1,000,000.
     */
    private int frameCount;
    /**
     * Selects which submenu of screen 2 handles keys. 0 is the top list. It is copied from
     * chargeLevel when an entry is confirmed, and set back to 0 by back keys inside submenus 4 and
     * 5.
     * -1 means the bar is still growing; phase 2 sets it to 0 once flashCount reaches 7.
     * Chooses the sub-screen of event type 2: 0 is the bar menu, 1 the intro page, 2 the image
     * screen, 3 settings and 4 the about page.
     * Set to 0 by the key codes -8 and -7 in both key handlers.
     */
    private int exitCode;

    /**
     * Drives the blink of the hint image in event type 1, and wraps at 1,000,000 so it can never
     * overflow.
     */
    private int frame;

    /**
     * Every other method dereferences these fields, which start null, so this must run before the
     * first enterState or exitState call.
     */
    public final void bindServices() {
        sprites = canvas.battleScreen2;
        graphics = canvas.screen;
        world = canvas.saveManager;
        clock = canvas.stateManager;
        hud = canvas.sound;
        spriteUtil = canvas.sprites;
        effectDispatcher = canvas.unitController;
        hud2 = canvas.achievements;
        battle = canvas.player;
        cursor2 = canvas.skills;
        camera = canvas.mapController;
        battleRenderer = canvas.stage;
        bitmapBank = canvas.dialog;
        shotCfg = canvas.shots;
        shop = canvas.mapLoader;
        dialogBox = canvas.dispatcher;
        effects = canvas.loader;
    }

    /**
     * Each case loads or resets what one state needs; unknown states and state 6 do nothing.
     */
    public final void enterState(int state)
    {
        switch (state) {
            case 0:
                world.width = 240;
                world.height = 320;

                // With the fixed 240 by 320 size this gives halfWidth 120 and halfHeight 160.
                world.x = world.width / 2;
                world.y = world.height / 2;

                hud.channels[0].frameIndex = -1;

                // The record table is reset in several passes: all 512 tile flags are cleared,
                // then count becomes 512 and the second index pass leaves all 320 indices at -1.
                RecordTable recordtable = bitmapBank.records;
                recordtable.count = 0;

                for (int i = 0; i < 512; i++)
                {
                    recordtable.tiles[i].visible = false;
                }
                int j = 0;

                for (int j1 = 320; j < j1; j++)
                {
                    recordtable.tileIndex[j] = 0;
                }

                bitmapBank.records.count = 512;

                for (int k = 0; k < 320; k++)
                {
                    bitmapBank.records.tileIndex[k] = -1;
                }

                // no stored settings yet: write the defaults
                if (!world.loadSettings())
                {
                    world.settings.enabled = true;
                    world.settings.volume = 3;
                    world.settings.mode = 1;
                    // This stores a speed of 4, which the applyMoveSpeed call below then applies
                    // on the first run.
                    world.settings.speedLevel = 3 + 1;

                    world.settings.optionFlag = 0;

                    world.saveSettings();
                }

                SpriteManager.resetState(layout);

                // This runs after the defaults are possibly written, so it always sees a stored or
                // default speed.
                applyMoveSpeed(world.settings.speedLevel);

                battleRenderer.loadUnitTypes();
                effectDispatcher.loadActionDefs();
                hud2.loadEntries();

                mode = 3;

                // Cases 0, 1, 2 and the exit from 3 all clear both cached and overlay.
                graphics.buffer = null;
                canvas.pixelBuffer = null;
                break;

            case 1:
                frame = 0;

                spriteUtil.loadSprite("title", 0, backupSave);

                SpriteManager.resetState(defaultSettings);
                defaultSettings.type = 0;
                defaultSettings.level = 0;

                frameTick = 0;

                // Playback of track 0 here depends only on the static paused flag.
                if (paused)
                {
                    hud.playTrack(0, true, 5);
                }

                bitmapBank.getImage(290, false);

                graphics.buffer = null;
                canvas.pixelBuffer = null;
                break;

            case 2:
                exitCode = -1;
                cursorIndex = 0;
                bonusPoints = 0;
                frameCount = 0;

                chargeLevel = 0;
                comboCount2 = 0;
                bitmapBank.getImage(226, false);
                bitmapBank.getImage(227, false);

                // gameOver simply mirrors whether loadProgress returned true.
                boolean flag = world.loadProgress();

                if (flag) {
                    gameOver = true;
                } else {
                    gameOver = false;
                }

                defaultSettings.type = 3;
                defaultSettings.level = 0;

                // centerY is written only here in this class and is readable publicly.
                centerY = 4;

                spriteUtil.loadSprite(
                        "game_hotmenu", 0, sprites.state.mainAction);

                // The level nodes loaded here are released in exitState(2).
                loadLevelNodes();
                loadWorldMap();

                applyMoveSpeed(world.settings.speedLevel);
                bitmapBank.getImage(290, false);

                graphics.buffer = null;
                canvas.pixelBuffer = null;

                // The guard tests only arrowIcon, so images are reloaded only after exitState(2)
                // nulls it or an earlier load failed before arrowIcon was set.
                if (arrowIcon == null) {
                    try {
                        cursorImage = Image.createImage("/r/img2/more.png");
                        arrowIcon = Image.createImage("/r/logo/exit.png");

                        effectFrames = new Image[4];

                        for (int i = 0; i < effectFrames.length; i++) {
                            // For i = 2 the path built is "/r/logo/02.png"; the loop loads 00 to
                            // 03.
                            effectFrames[i] = Image.createImage(
                                    new StringBuffer("/r/logo/0")
                                            .append(i)
                                            .append(".png").toString());
                        }
                    } catch (IOException ioexception) {
                        // The failure is only printed; any image not yet loaded stays null, and if
                        // arrowIcon was already assigned the guard skips a retry.
                        ioexception.printStackTrace();
                    }
                }
                break;

            case 3:
                startLevel();
                break;

            case 4:
                loadWorldMap();
                break;

            case 5:
                sprites.reset();
                break;

            case 6:
                break;

            case 7:
            {
                try {
                    // background is loaded first, so a later failure in this block leaves background set and
                    // the rest is not retried until exitState(7) clears it.
                    if (background == null) {
                        background = Image.createImage("/r/img2/225.png");

                        frameImages = new Image[2];

                        for (int i = 0; i < frameImages.length; i++) {
                            // Loads "/r/logo/s0.png" and "/r/logo/s1.png".
                            frameImages[i] = Image.createImage(
                                    new StringBuffer("/r/logo/s")
                                            .append(i)
                                            .append(".png").toString());
                        }

                        animFrames = new Image[3];

                        for (int i = 0; i < animFrames.length; i++) {
                            // The offset of 5 makes these "/r/logo/5.png" to "/r/logo/7.png".
                            animFrames[i] = Image.createImage(
                                    new StringBuffer("/r/logo/")
                                            .append(i + 5)
                                            .append(".png").toString());
                        }

                        iconImages = new Image[5];
                        for (int i = 0; i < iconImages.length; i++) {
                            // These cover "/r/logo/0.png" to "/r/logo/4.png".
                            iconImages[i] = Image.createImage(
                                    new StringBuffer("/r/logo/")
                                            .append(i)
                                            .append(".png").toString());
                        }
                        background2 = Image.createImage("/r/logo/bg.png");
                    }
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each case undoes what the matching enterState case loaded, often stepping the text panel
     * between phases and ending with canvas.finishLoading.
     */
    public final void exitState(int state)
    {
        switch (state) {
            case 0:
            {
                spriteUtil.unloadSprite(cursor);

                bitmapBank.releaseAll();
                // A fixed speed of 3 is applied here regardless of the stored setting, which state
                // 2 reapplies on entry.
                applyMoveSpeed(3);
                break;
            }

            case 1:
            {
                bitmapBank.releaseAll();
                break;
            }

            case 2:
            {
                // The text panel is fetched here, since no exit from states 3 or 4 may have made
                // one yet (Continue straight after launch).
                canvas.getTextPanel().drawLabels();

                bitmapBank.releaseAll();

                spriteUtil.unloadSprite(sprites.state.mainAction);

                releaseLevelNodes();

                // Only arrowIcon and effectFrames are cleared here, which makes the next
                // enterState(2) load its images again.
                if (arrowIcon != null) {
                    arrowIcon = null;
                    effectFrames = null;
                }
                break;
            }

            case 3:
            {
                // A fresh text panel is made for this exit and stays in animator for later exits.
                animator = canvas.getTextPanel();

                animator.loadLabels();

                animator.drawLabels();

                spriteUtil.unloadSprite(sprites.state.mainAction);
                spriteUtil.unloadSprite(sprites.state.currentAction);
                spriteUtil.unloadSprite(battleState.currentTarget);

                // Each of the 8 slots is deactivated, but its sprite is unloaded only if marked
                // loaded, and the flag is cleared first so a repeated exit never unloads it twice.
                for (int j = 0; j < 8; j++) {
                    battleState.targets[j].locked = false;
                    if (battleState.targetFlags[j]) {
                        battleState.targetFlags[j] = false;
                        spriteUtil.unloadSprite(battleState.targets[j]);
                    }
                }

                cursor2.clearIcons();
                camera.commit();

                // Units are redrawn and cleared after release and before the bitmap images are
                // released and the canvas flushed.
                release();

                battleRenderer.redrawAll();

                battleRenderer.clearAllUnits();

                bitmapBank.releaseAll();

                canvas.flushBackBuffer();

                animator.drawLabels();

                UnitController unitcontroller = effectDispatcher;

                // Drops images from the 58 action definitions, the 50 achievement entries and the
                // 5 by 6 skill icon grid so their memory can be reclaimed.
                for (int k = 0; k < 58; k++) {
                    unitcontroller.actionDefs[k].image = null;
                }

                AchievementManager achievementmanager = hud2;
                for (int l = 0; l < 50; l++) {
                    achievementmanager.entries[l].image = null;
                }

                PlayerController playercontroller = battle;

                for (int i1 = 0; i1 < 5; i1++) {
                    for (int i2 = 0; i2 < 6; i2++) {
                        playercontroller.skillGroups[i1].icons[i2] = null;
                    }
                }

                canvas.releaseTextPanel();

                graphics.buffer = null;
                canvas.pixelBuffer = null;
                break;
            }

            case 4:
            {
                animator = this.canvas.getTextPanel();

                animator.loadLabels();

                animator.drawLabels();

                // Progress is saved before any sprites or images are released.
                world.saveProgress();

                animator.drawLabels();

                for (int i = 0; i < 5; i++) {
                    // Only the first 5 sprites in lockState.list are unloaded.
                    spriteUtil.unloadSprite(lockState.list[i]);
                }

                animator.drawLabels();

                bitmapBank.releaseAll();

                animator.drawLabels();

                animator.drawLabels();

                canvas.releaseTextPanel();
                break;
            }

            case 5:
                sprites.refresh();
                break;

            case 6:
                break;

            case 7:
                // The check on background means these fields are only cleared when state 7 had loaded
                // them.
                if (background != null) {
                    frameImages = null;
                    background = null;
                    animFrames = null;
                    iconImages = null;
                    background2 = null;
                }
                break;

            default:
                break;
        }
    }

/*
 * Holds the state of a set of menu, battle, result, map and prompt screens, and turns key events
 * into changes to that state and to the shared collaborators. handleInput takes a screen index and
 * a mutable BoxedInt key. Each branch reads key.value, moves the local cursors and sub-state
 * fields or the shared records (world.progress, battleState, lockState), and usually sets
 * key.value to 0 so the key counts as consumed. Screen changes go through clock.setState,
 * changeState or swapState. The branches that make them return true, so the caller can stop using
 * the current screen's state.
 */
   /**
    * Scroll offset for the about credits; it grows by 2 per draw and goes back to 0 once it
    * passes 30000.
    */
   private int idleCounter;

   // Routes a key event to the handler of the given screen; true means the screen was switched.
   public final boolean handleInput(int screen, BoxedInt key) {
      switch(screen) {
      // Screen 0 forwards any nonzero key to world.handleSelection and then consumes it. It never
      // switches screens.
      case 0:
         // A zero key means nothing is pending. It is not forwarded, so handleSelection only ever
         // sees real keys here and in screens 1 and 2.
         if (key.value == 0) {
            return false;
         }

         world.handleVolumeKey(key);
         if (mode == 2) {
            mode = 1;
         }

         key.value = 0;
         return false;
      case 1:
         if (key.value == 0) {
            return false;
         }

         world.handleVolumeKey(key);
         switch(key.value) {
         case -5:
            // Only when defaultSettings.type is 1 does this code reset frameTick and level and
            // move the clock to state 2. Otherwise the key is consumed with no other effect.
            if (defaultSettings.type == 1) {
               frameTick = 0;
               defaultSettings.type = 1;
               defaultSettings.level = 0;
               clock.setState(2);
               return true;
            }
            break;
         default:
            break;
         }

         key.value = 0;
         return false;
      case 2:
         if (key.value == 0) {
            return false;
         }

         // Code -10 toggles canvas.visibleFlag before the key is forwarded. Screens 3 and 4 handle it
         // the same way.
         if (key.value == -10) {
            canvas.visibleFlag = !canvas.visibleFlag;
         }

         world.handleVolumeKey(key);
         switch(exitCode) {
         case 0:
            switch(key.value) {
            // Back codes step comboCount2 down but never below 0. Landing on step 1 re-derives the
            // cursor: 1 when gameOver is false, 0 when it is true. For example, going from step 2
            // to step 1 with gameOver false gives cursorIndex 1.
            case -8:
            case -7:
               if (comboCount2 > 0) {
                  --comboCount2;
               }

               if (comboCount2 == 1) {
                  comboCount2 = 1;
                  if (!gameOver) {
                     cursorIndex = 1;
                  } else {
                     cursorIndex = 0;
                  }
               } else {
                  cursorIndex = 0;
               }
               break;
            case -5:
            case 53:
               // Entry 0 runs a three-step confirm. At step 0, a press opens step 1. At step 1,
               // cursor 1 opens step 2, and any other cursor continues through clock state 3 or 4.
               // At step 2, cursor 1 goes back to step 1, and cursor 0 wipes progress for a new
               // game.
               if (chargeLevel == 0) {
                  if (comboCount2 == 0) {
                     comboCount2 = 1;
                     centerY = 0;
                     if (!gameOver) {
                        cursorIndex = 1;
                     } else {
                        cursorIndex = 0;
                     }
                     break;
                  }

                  if (comboCount2 == 1) {
                     if (cursorIndex == 1) {
                        comboCount2 = 2;
                     } else if (world.progress.stage == 38) {
                        clock.setState(3);
                        return true;
                     } else {
                        clock.setState(4);
                        return true;
                     }

                     cursorIndex = 1;
                     break;
                  }

                  if (cursorIndex == 1) {
                     comboCount2 = 1;
                     break;
                  }

                  // start a new game from scratch
                  canvas.continueMode = true;
                  // Progress is reset and its fields are set before initProgress and saveProgress
                  // run. The achievement arrays (50 flags, 50 counters, 3 rewards, 5 notices) are
                  // also cleared first, so the saved state has no leftovers from the previous
                  // game.
                  world.progress.reset();
                  world.progress.stage = 38;
                  world.progress.index = 0;
                  Buffer2 stats = hud2.progress;

                  for(int i = 0; i < 50; ++i) {
                     stats.completed[i] = false;
                  }

                  for(int i = 0; i < 50; ++i) {
                     stats.counters[i] = 0;
                  }

                  for(int i = 0; i < 3; ++i) {
                     stats.enemyCounters[i] = 0;
                  }

                  for(int i = 0; i < 5; ++i) {
                     stats.parts[i] = 0;
                  }

                  stats.playTime = 0;
                  world.progress.entryMode = 1;
                  world.progress.lastEvent = -1;
                  world.initProgress();
                  world.saveProgress();
                  // A fresh text panel replaces the old one before the state switch, and
                  // releaseTextPanel runs only after clock.setState(3) has taken effect.
                  animator = canvas.getTextPanel();
                  animator.loadLabels();
                  clock.setState(3);
                  canvas.releaseTextPanel();
                  return true;
               }

               // Entry 5 skips the submenu mechanism and changes the clock straight to state 6.
               if (chargeLevel == 5) {
                  clock.changeState(6);
                  return true;
               }

               // Entries 1 to 4 become the active submenu. Entry 2 also puts hud channel 0 into
               // state 44 and disables it. Entries 1, 3 and 4 start with cursorIndex 0.
               exitCode = chargeLevel;
               if (exitCode == 2) {
                  MenuItem first = hud.channels[0];
                  first.frameIndex = 44;
                  hud.channels[0].active = false;
               } else if (exitCode == 4 || exitCode == 3 || exitCode == 1) {
                  cursorIndex = 0;
               }
               break;
            case -4:
            case 54:
               // At step 0, this moves chargeLevel among 6 entries and resets centerY. At step 1,
               // it flips the two-choice cursor only when gameOver is true. At step 2, it always
               // flips it, since 1 - cursorIndex maps 0 to 1 and 1 to 0.
               if (comboCount2 == 0) {
                  chargeLevel = GameSaveManager.cycle(chargeLevel, 6, true);
                  centerY = 0;
               } else if (comboCount2 == 1) {
                  if (gameOver) {
                     cursorIndex = 1 - cursorIndex;
                     centerY = 0;
                  }
               } else if (comboCount2 == 2) {
                  cursorIndex = 1 - cursorIndex;
               }
               break;
            case -3:
            case 52:
               if (comboCount2 == 0) {
                  chargeLevel = GameSaveManager.cycle(chargeLevel, 6, false);
                  centerY = 0;
               } else if (comboCount2 == 1) {
                  if (gameOver) {
                     cursorIndex = 1 - cursorIndex;
                     centerY = 0;
                  }
               } else if (comboCount2 == 2) {
                  cursorIndex = 1 - cursorIndex;
               }
               break;
            default:
               break;
            }

            key.value = 0;
            return false;
         case 1:
            // Submenus 1 and 3 are handled by separate methods whose return value is passed
            // straight back. Submenu 2 exits using GameState.lastKeyCode, whatever the key argument
            // holds.
            return onKeyReleased(key);
         case 2:
            exitGame(GameState.lastKeyCode);
            return true;
         case 3:
            return onKeyPressed(key);
         case 4:
            if (key.value == 0) {
               return false;
            }

            // Submenu 4: at step 0, back returns to the top list. Step 1 ignores keys. Step 2
            // moves cursorIndex among 6 entries and confirm opens step 5. Steps 3 and 4 return to
            // the top list on back or confirm. Step 5 returns to step 2 on back or confirm.
            if (comboCount2 == 0) {
               switch(key.value) {
               case -8:
               case -7:
                  exitCode = 0;
                  idleCounter = 0;
                  break;
               default:
                  break;
               }
            } else if (comboCount2 != 1) {
               if (comboCount2 == 2) {
                  switch(key.value) {
                  case -8:
                  case -7:
                     comboCount2 = 0;
                     exitCode = 0;
                     break;
                  case -5:
                  case 53:
                     comboCount2 = 5;
                     break;
                  case -2:
                  case 56:
                     cursorIndex = GameSaveManager.cycle(cursorIndex, 6, true);
                     break;
                  case -1:
                  case 50:
                     cursorIndex = GameSaveManager.cycle(cursorIndex, 6, false);
                     break;
                  default:
                     break;
                  }
               } else if (comboCount2 != 3 && comboCount2 != 4) {
                  if (comboCount2 == 5) {
                     switch(key.value) {
                     case -8:
                     case -7:
                     case -5:
                     case 53:
                        comboCount2 = 2;
                        break;
                     default:
                        break;
                     }
                  }
               } else {
                  switch(key.value) {
                  case -8:
                  case -7:
                  case -5:
                  case 53:
                     comboCount2 = 0;
                     exitCode = 0;
                     break;
                  default:
                     break;
                  }
               }
            }

            key.value = 0;
            return false;
         case 5:
            // Submenu 5 has no zero-key check, so a zero key falls to the default case and is
            // cleared. On confirm, cursor 0 exits the application and cursor 1 swaps the clock
            // state, and both return true.
            switch(key.value) {
            case -8:
            case -7:
               exitCode = 0;
               break;
            case -5:
            case 53:
               if (cursorIndex == 0) {
                  GameState.quit();
                  return true;
               }

               clock.swapState();
               return true;
            case -4:
            case 54:
               cursorIndex = GameSaveManager.cycle(cursorIndex, 2, true);
               break;
            case -3:
            case 52:
               cursorIndex = GameSaveManager.cycle(cursorIndex, 2, false);
               break;
            default:
               break;
            }

            key.value = 0;
            return false;
         default:
            key.value = 0;
            return false;
         }
      case 3:
         // Screen 3 forwards every key, including 0, and then branches on battleState.mode.
         // Phases 0 to 5 each have their own rules below.
         world.handleVolumeKey(key);
         if (battleState.mode == 0) {
            // In phase 0 the back codes open clock state 5, unless canvas.inputLock is set. In
            // that case they fall into the normal handling like any other key.
            if (key.value != -8 && key.value != -7 || canvas.inputLock) {
               if (key.value == -10) {
                  canvas.visibleFlag = !canvas.visibleFlag;
               } else if (battleState.minigameActive) {
                  // A confirm counts only once talkTimer is at least 3. The first press reveals
                  // the whole line. A press with the cursor already at the line's end closes the
                  // dialog, resets the timer and cursor, advances audio and calls releaseGameTimer, in
                  // that order.
                  if (battleState.minigameStep >= 3 && (key.value == 53 || key.value == -5)) {
                     String line = battleState.minigameTexts[battleState.minigameId].text;
                     if (battleState.textProgress.value >= line.length()) {
                        battleState.minigameActive = false;
                        battleState.minigameStep = 0;
                        battleState.textProgress.value = 0;
                        audio.advance();
                        canvas.releaseGameTimer();
                     } else {
                        // show the rest of the line at once
                        battleState.textProgress.value = line.length();
                     }
                  }
               } else if (canvas.opcode != 0) {
                  // During a clock transition the key is returned without being cleared, so it
                  // stays pending for a later call.
                  if (clock.inputReady) {
                     return false;
                  }

                  // The event type decides what confirm and code 42 do. Code 42 runs the script
                  // until its next pause. With awaitingConfirm set, confirm rewinds the text
                  // cursor and resumes the script at the current sceneIndex. Without it, confirm
                  // reveals the full currentText. Types 28, 49 and 54, like the no-event case, go
                  // to battle.onInput.
                  switch(canvas.opcode) {
                  case 20:
                  case 50:
                     if (canvas.textDone) {
                        if (key.value == 42) {
                           if (animation != null) {
                              animation.runUntilPause();
                           }
                        } else if (key.value == -5 || key.value == 53) {
                           canvas.counter.value = 0;
                           canvas.textDone = false;
                           if (animation != null) {
                              animation.run(world.progress.index, -1, false);
                           }
                        }
                     } else {
                        String text = canvas.message;
                        canvas.counter.value = text.length();
                     }
                     break;
                  case 21:
                     if (key.value == 42) {
                        if (animation != null) {
                           animation.runUntilPause();
                        }
                     } else if ((key.value == -5 || key.value == 53) && animation != null) {
                        animation.run(world.progress.index, -1, false);
                     }
                     break;
                  case 25:
                     if (key.value == 42) {
                        if (animation != null) {
                           animation.runUntilPause();
                        }
                     } else if (key.value == -5 || key.value == 53) {
                        if (canvas.textDone) {
                           canvas.counter.value = 0;
                           canvas.textDone = false;
                           // Type 25 also records dialogStep 1 before resuming the script.
                           canvas.mode = 1;
                           if (animation != null) {
                              animation.run(world.progress.index, -1, false);
                           }
                        } else {
                           String text = canvas.message;
                           canvas.counter.value = text.length();
                        }
                     }
                     break;
                  case 27:
                     if (key.value == 42 && animation != null) {
                        animation.runUntilPause();
                     }
                     break;
                  case 28:
                  case 49:
                  case 54:
                     battle.isBusy();
                     battle.onInput(key);
                     break;
                  default:
                     break;
                  }
               } else {
                  battle.isBusy();
                  battle.onInput(key);
               }
            } else {
               clock.changeState(5);
               return true;
            }
         } else if (battleState.mode == 1) {
            // Reviving needs zoomDelay and zoomCount at 0, resultStage 1 and a confirm. It
            // restores speedZ to scrollY and sets attackPower to 80 percent of hp with integer
            // division, so hp 250 gives 200 and hp 99 gives 79. Progress is updated, then saved,
            // before the clock moves to state 2.
            if (battleState.zoomDelay == 0 && battleState.zoomCount == 0 && battleState.resultStage == 1 && (key.value == -5 || key.value == 53)) {
               LevelState owner = (LevelState)battle.player.owner;
               owner.speedZ = owner.scrollY;
               battle.player.attackPower = (short)(battle.player.hp * 80 / 100);
               world.saveLevel();
               world.saveProgress();
               clock.setState(2);
               return true;
            }
         } else if (battleState.mode == 2) {
            // Before resultStep reaches 7, every call advances one step and resets resultDelay to
            // 10, whatever the key. From step 7 on, only confirm proceeds.
            if (battleState.level >= 7) {
               if (key.value == -5 || key.value == 53) {
                  int total = 0;
                  int[] parts = new int[5];
                  LevelState owner = (LevelState)battle.player.owner;
                  // The score adds five parts: (difficulty+1)*1000, the elapsed seconds, 1000
                  // minus the seconds (floored at 0), bonusScore and maxCombo. For
                  // difficulty 1, 120 seconds, bonus 300 and 20 percent recovery, the total is
                  // 2000+120+880+300+20 = 3320.
                  int seconds = (int)((battleState.endTime - battleState.startTime) / 1000L);
                  parts[0] = (canvas.stageIndex + 1) * 1000;
                  parts[1] = seconds;
                  parts[2] = 1000 - seconds;
                  if (parts[2] <= 0) {
                     parts[2] = 0;
                  }

                  parts[3] = world.progress.score;
                  parts[4] = battleState.maxCombo;

                  for(int i = 0; i < 5; ++i) {
                     total += parts[i];
                  }

                  // maxCombo percent of hp is added to attackPower and capped at hp. With hp 200,
                  // attackPower 100 and 20 percent, the result is 140. The next lines apply the
                  // same rule to speedZ against scrollY.
                  battle.player.attackPower += battle.player.hp * parts[4] / 100;
                  if (battle.player.attackPower > battle.player.hp) {
                     battle.player.attackPower = battle.player.hp;
                  }

                  owner.speedZ += owner.scrollY * parts[4] / 100;
                  if (owner.speedZ > owner.scrollY) {
                     owner.speedZ = owner.scrollY;
                  }

                  world.progress.stageScores[world.progress.stage] = total;
                  // Only the listed stages report events to hud2. Stages 4, 17 and 27 pass the
                  // elapsed seconds, and the rest pass 0.
                  switch(world.progress.stage) {
                  case 3:
                     hud2.onEvent(26, 0);
                     break;
                  case 4:
                     hud2.onEvent(29, seconds);
                     hud2.onEvent(16, 0);
                     break;
                  case 13:
                     hud2.onEvent(28, 0);
                     hud2.onEvent(18, 0);
                     break;
                  case 15:
                     hud2.onEvent(27, 0);
                     break;
                  case 17:
                     hud2.onEvent(30, seconds);
                     break;
                  case 18:
                     hud2.onEvent(20, 0);
                     break;
                  case 25:
                     hud2.onEvent(22, 0);
                     break;
                  case 27:
                     hud2.onEvent(31, seconds);
                     break;
                  case 32:
                     hud2.onEvent(45, 0);
                     break;
                  case 36:
                     hud2.onEvent(24, 0);
                     break;
                  default:
                     break;
                  }

                  // The move to phase 3 restarts the result counters. firstClear is raised only
                  // when the stage is not yet in clearedStages, and all 16 event flags are cleared
                  // for the next stage.
                  battleState.mode = 3;
                  battleState.introDelay = 10;
                  battleState.level = 0;
                  if (!world.progress.clearedStages[world.progress.stage]) {
                     canvas.stageWon = true;
                  }

                  for(int i = 0; i < 16; ++i) {
                     canvas.keyStates[i] = false;
                  }
               }
            } else {
               battleState.introDelay = 10;
               battleState.level++;
            }
         } else if (battleState.mode == 3) {
            // Phase 3 moves skillCursor among 4 entries, and back jumps straight to entry 3.
            // Confirm on entry 3 leaves the phase; confirm on entries 0 to 2 spends points.
            if (key.value != -5 && key.value != 53) {
               if (key.value != -1 && key.value != 50) {
                  if (key.value != -2 && key.value != 56) {
                     if (key.value == -8 || key.value == -7) {
                        battleState.skillCursor = 3;
                     }
                  } else {
                     battleState.skillCursor = GameSaveManager.cycle(battleState.skillCursor, 4, true);
                  }
               } else {
                  battleState.skillCursor = GameSaveManager.cycle(battleState.skillCursor, 4, false);
               }
            } else {
               if (battleState.skillCursor == 3) {
                  battleState.skillCursor = 0;
                  // This saves before updating, the reverse of the revive path. musicEnabled
                  // chooses which stage opens the phase-4 dialog: 19 when it is true, 37 when it
                  // is false. Every other stage moves to clock state 4 with a fresh text panel.
                  world.saveProgress();
                  world.saveLevel();
                  if (GameState.musicEnabled) {
                     if (world.progress.stage == 19) {
                        battleState.mode = 4;
                        canvas.textDone = true;
                        canvas.counter.value = 0;
                        canvas.mode = 0;
                        loadDialogTexts();
                     } else {
                        animator = canvas.getTextPanel();
                        animator.loadLabels();
                        clock.setState(4);
                        canvas.releaseTextPanel();
                     }
                  } else if (world.progress.stage == 37) {
                     battleState.mode = 4;
                     canvas.textDone = true;
                     canvas.counter.value = 0;
                     canvas.mode = 0;
                     loadDialogTexts();
                  } else {
                     animator = canvas.getTextPanel();
                     animator.loadLabels();
                     clock.setState(4);
                     canvas.releaseTextPanel();
                  }
                  return true;
               }

               // spend pooled points on the selected skill, a tenth of its requirement at a time
               LevelState owner = (LevelState)battle.player.owner;
               // Each confirm moves a tenth of the requirement from the pool. With needed 250 the
               // step is 25, so a pool of 100 drops to 75. A pool of 25 or less is added whole and
               // zeroed, which for exactly 25 has the same effect as a step.
               short needed = battle.getExpNeeded((short)battleState.skillCursor);
               if (owner.scrollX > needed / 10) {
                  battle.addSkillExp((short)(needed / 10), (short)battleState.skillCursor);
                  owner.scrollX -= needed / 10;
               } else if (owner.scrollX > 0) {
                  battle.addSkillExp(owner.scrollX, (byte)battleState.skillCursor);
                  owner.scrollX = 0;
               }
            }
         } else {
            // Phase 4 returns true on every key without clearing it. Only when dialogStep has
            // reached 7 does it clear the 5 messages and move to clock state 2.
            if (battleState.mode == 4) {
               if (canvas.mode == 7) {
                  animator = canvas.getTextPanel();
                  animator.loadLabels();

                  for(int i = 0; i < 5; ++i) {
                     messages[i] = null;
                  }

                  clock.setState(2);
                  canvas.releaseTextPanel();
               }

               return true;
            }

            // Confirm in phase 5 returns to phase 0.
            if (battleState.mode == 5 && (key.value == 53 || key.value == -5)) {
               battleState.mode = 0;
            }
         }

         key.value = 0;
         return false;
      case 4:
         world.handleVolumeKey(key);
         // Screen 4 never clears the key and returns false, except when the leave prompt switches
         // the clock. Mode 0 browses stages, back opens the prompt (mode 6), and confirm sets
         // difficulty 0 and starts mode 5 with timer 32.
         switch(lockState.depth) {
         case 0:
            switch(key.value) {
            case -10:
               canvas.visibleFlag = !canvas.visibleFlag;
               break;
            case -8:
            case -7:
               lockState.depth = 6;
               break;
            case -5:
            case 53:
               canvas.stageIndex = 0;
               lockState.r3 = 32;
               lockState.depth = 5;
               break;
            case -4:
            case 54: {
               short next;
               // Each direction reads one neighbour column of the current stage's row: 3, 5, 4 or
               // 2. The stage moves only if the neighbour exists, its type is not 2 or its unlock
               // flag is set, it is unlocked, and either it or the current stage is cleared. For
               // example, if row 4, column 3 holds 7, row 7 is checked next.
               if ((next = levelTable[world.progress.stage][3]) >= 0
                     && (levelTable[next][8] != 2 || world.progress.unlocked[levelTable[next][7]])
                     && (world.progress.clearedStages[world.progress.stage] || world.progress.clearedStages[next]) && world.progress.revealedNodes[next]) {
                  world.progress.stage = (short)next;
               }
               break;
            }
            case -3:
            case 52: {
               short next;
               if ((next = levelTable[world.progress.stage][5]) >= 0
                     && (levelTable[next][8] != 2 || world.progress.unlocked[levelTable[next][7]])
                     && (world.progress.clearedStages[world.progress.stage] || world.progress.clearedStages[next]) && world.progress.revealedNodes[next]) {
                  world.progress.stage = (short)next;
               }
               break;
            }
            case -2:
            case 56: {
               short next;
               if ((next = levelTable[world.progress.stage][4]) >= 0
                     && (levelTable[next][8] != 2 || world.progress.unlocked[levelTable[next][7]])
                     && (world.progress.clearedStages[world.progress.stage] || world.progress.clearedStages[next]) && world.progress.revealedNodes[next]) {
                  world.progress.stage = (short)next;
               }
               break;
            }
            case -1:
            case 50: {
               short next;
               if ((next = levelTable[world.progress.stage][2]) >= 0
                     && (levelTable[next][8] != 2 || world.progress.unlocked[levelTable[next][7]])
                     && (world.progress.clearedStages[world.progress.stage] || world.progress.clearedStages[next]) && world.progress.revealedNodes[next]) {
                  world.progress.stage = (short)next;
               }
               break;
            }
            default:
               break;
            }
            break;
         case 6:
            switch(key.value) {
            case -8:
            case -7:
               lockState.depth = 0;
               break;
            case -5:
            case 53:
               // Cursor 0 leaves the map to clock state 2; any other cursor closes the prompt.
               if (lockState.seed == 0) {
                  clock.setState(2);
                  return true;
               }

               lockState.depth = 0;
               break;
            case -4:
            case 54:
               lockState.seed = GameSaveManager.cycle(lockState.seed, 2, true);
               break;
            case -3:
            case 52:
               lockState.seed = GameSaveManager.cycle(lockState.seed, 2, false);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         return false;
      case 5:
         // Screen 5 is handled entirely by sprites.
         return sprites.handleKey(key);
      case 6: {
         // Screens 6 and 7 ignore the key argument and read GameState.lastKeyCode, with offsetX as the
         // step. Screen 6 always returns true.
         int lastKey = GameState.lastKeyCode;
         switch(offsetX) {
         case 0:
            switch(lastKey) {
            case -7:
               offsetX = 1;
               break;
            case -6:
               // Track 0 is restarted before the state swap only when screen 7 chose the playMidi
               // branch.
               if (paused) {
                  hud.playTrack(0, true, 0);
               }

               clock.swapState();
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(lastKey) {
            case -7:
               // At step 1, code -7 exits. Code -6 makes a platform request and then destroys the
               // MIDlet whether or not the request threw.
               GameState.quit();
               break;
            case -6:
               try {
                  ((MIDlet)cMidlet.getInstance()).platformRequest("http://portal.example/more");
               } catch (Exception e) {
               }

               ((MIDlet)cMidlet.getInstance()).notifyDestroyed();
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         return true;
      }
      case 7: {
         int lastKey = GameState.lastKeyCode;
         switch(offsetX) {
         case 0:
            switch(lastKey) {
            // Both choices advance offsetX to 1. Code -7 clears paused and sets soundLevel to 0,
            // while code -6 plays MIDI and sets paused. Any other key or step only returns true.
            case -7:
               offsetX = 1;
               paused = false;
               world.settings.volume = 0;
               return true;
            case -6:
               playMidi();
               offsetX = 1;
               paused = true;
               return true;
            default:
               return true;
            }
         default:
            break;
         }
         return true;
      }
      default:
         // Unknown screen indexes return false and leave the key untouched.
         return false;
      }
   }

/*
 * Runs one screen of the game, covering the battle field and the world map between battles:
 * handleEvent reacts to input codes and update(t) advances one tick of the phase picked by t.
 * Phase 0 hands control to another state, 1 and 2 animate the banner and bump counters, 3 runs the
 * battle in one of several modes, 4 drives the world map path and 5 updates the overlay. The
 * phases share GameState, BattleState, the saved progress and the path objects, so each tick
 * changes fields that later ticks and other objects read back.
 */
//игровой экран
    /**
     * Rises by one per phase-2 tick and is held at 10.
     */
    private int flashLevel;

    /**
     * Always returns false, so the caller never sees an event as consumed; only event 3 has an
     * effect.
     */
    public final boolean handleEvent(int e, BoxedInt retunevent) {
        switch (e) {
            case 0: {
                return false;
            }
            case 1: {
                return false;
            }
            case 2: {
                return false;
            }
            case 3: {
                if (this.canvas.opcode == 0 || this.canvas.opcode == 28 || this.canvas.opcode == 54 || this.canvas.opcode == 49 || this.canvas.opcode == 37) {
                    this.battle.isBusy();
                    // On screens 0, 28, 54, 49 and 37, event 3 starts action 9 on the hero with no
                    // target arguments.
                    this.shotCfg.createAction(null, this.battle.player, 9, null);
                }
                return false;
            }
            case 4: {
                return false;
            }
            case 5: {
                return false;
            }
        }
        return false;
    }

    /**
     * Advances one tick of the phase chosen by t; the breaks inside the switch act as returns
     * because nothing follows the switch.
     */
    public final void update(int t) {
        switch (t) {
            case 0: {
                // Moves to state 7 unless screenType is 2.
                if (this.mode != 2) {
                    this.clock.setState(7);
                }
                return;
            }
            case 1: {
                // Frame 0 plays the banner pose until advancePose reports it done, then moves to
                // frame 1 with tick reset; every later tick only advances frames.
                if (this.defaultSettings.type == 0) {
                    if (this.spriteUtil.advancePose(this.backupSave, this.defaultSettings)) {
                        this.defaultSettings.type++;
                        this.defaultSettings.level = 0;
                        break;
                    }
                } else {
                    this.spriteUtil.advanceFrame(this.backupSave, this.defaultSettings);
                }
                return;
            }
            case 2: {
                // Each tick raises the flash toward 10 and, while the bar is growing, raises the
                // bar and poses the banner, so both fill over a fixed number of ticks.
                this.flashLevel++;
                if (this.flashLevel > 10) {
                    this.flashLevel = 10;
                }
                if (this.exitCode == -1) {
                    this.flashCount++;
                    if (this.flashCount > 7) {
                        this.flashCount = 7;
                        this.exitCode = 0;
                    }
                    this.spriteUtil.advancePose(this.backupSave, this.defaultSettings);
                }
                this.cursorX++;
                this.centerY++;
                if (this.centerY > 4) {
                    this.centerY = 4;
                }
                return;
            }
            case 3: {
                // Mode 0 is normal play, 1 is the zoom onto the result, 2 is the stepped intro and
                // 4 is the timed message sequence; other modes do nothing here.
                if (this.battleState.mode == 0) {
                    // While the hint box shows, only the hint box advances and all step, unit
                    // and combo logic waits, but the stage-clear check below still runs.
                    if (this.battleState.minigameActive) {
                        canvas.getGameTimer().advance();
                    } else {
                        // Step machine: 0 goes straight to 2; 1 waits until stepTimer passes 5
                        // (six ticks from 0) and then goes to 2; 3 counts countdown below zero,
                        // then ends at -1 and recentres the map on the hero; 4 goes straight to
                        // -1.
                        if (this.canvas.mode == 0) {
                            this.canvas.timeout = 0;
                            this.canvas.mode = 2;
                        } else if (this.canvas.mode == 1) {
                            this.canvas.timeout++;
                            if (this.canvas.timeout > 5) {
                                this.canvas.timeout = 5;
                                this.canvas.mode = 2;
                            }
                        } else if (this.canvas.mode == 3) {
                            this.canvas.timer--;
                            if (this.canvas.timer < 0) {
                                this.canvas.timer = 0;
                                this.canvas.mode = -1;
                                this.camera.setTarget(this.battle.player.moveState.x, this.battle.player.moveState.y);
                            }
                        } else if (this.canvas.mode == 4) {
                            this.canvas.mode = -1;
                        }
                        // Outside screen 0, node 21 fires effect 3 with value 16 on every tick.
                        if (this.canvas.opcode != 0 && this.world.progress.stage == 21) {
                            this.graphics.tryLock(3, 16);
                        }
                        // Only steps 2 and -1 let play continue; any other step returns here and
                        // skips the stage-clear check for this tick.
                        if (this.canvas.mode != 2 && this.canvas.mode != -1) {
                            return;
                        }
                        // автопрокрутка карты на узлах 32 и 33
                        if (!this.canvas.frozen && (this.world.progress.stage == 32 || this.world.progress.stage == 33)) {
                            // The hero and the scroll target both move 3 pixels right per tick.
                            // The hero is then kept between column firstCol+1 and column
                            // firstCol+colCount and below the top visible row plus cameraY. For
                            // example, with firstCol 0, tileWidth 16 and originX 0, x stays
                            // between 16 and colCount*16.
                            this.battle.player.moveState.x += 3;
                            this.camera.moveToward(this.camera.map.mpMax + 3, this.camera.map.hpMax, 16);
                            if (this.battle.player.moveState.x < (this.camera.map.atk + 1) * this.camera.map.sx + this.camera.map.scrollX) {
                                this.battle.player.moveState.x = (this.camera.map.atk + 1) * this.camera.map.sx + this.camera.map.scrollX;
                            } else if (this.battle.player.moveState.x > (this.camera.map.atk + this.camera.map.id) * this.camera.map.sx + this.camera.map.scrollX) {
                                this.battle.player.moveState.x = (this.camera.map.atk + this.camera.map.id) * this.camera.map.sx + this.camera.map.scrollX;
                            }
                            if (this.battle.player.moveState.y < this.camera.map.def * this.camera.map.sy + this.camera.map.scrollY + this.camera.map.mp) {
                                this.battle.player.moveState.y = this.camera.map.def * this.camera.map.sy + this.camera.map.scrollY + this.camera.map.mp;
                            }
                            // The stage clamp runs after the column and row limits, so it has the
                            // last word on the hero position.
                            this.battleRenderer.clampToMap(this.battle.player);
                        }
                        // Units and effects only advance when no script is running or the script
                        // has finished.
                        if (this.animation == null || this.animation.tick()) {
                            if (!this.battleState.heroActing) {
                                this.battleRenderer.processUnitTurns();
                                // Walks all 64 effect slots, so battleState.sessions must hold at least
                                // 64 entries. Kinds 0 and 1 only count ticks. Other kinds animate
                                // with effectSprites[kind] and switch off when advanceFrame
                                // reports the end. A queued nextFrame is copied into frame and
                                // reset to -1.
                                for (int i = 0; i < 64; i++) {
                                    if (this.battleState.sessions[i].ready) {
                                        Session effect = this.battleState.sessions[i];
                                        switch (effect.timer) {
                                            case 0:
                                            case 1: {
                                                effect.phase++;
                                                break;
                                            }
                                            default: {
                                                if (this.spriteUtil.advanceFrame(this.battleState.targets[effect.timer], effect.state)) {
                                                    effect.ready = false;
                                                }
                                                if (effect.state.flags >= 0) {
                                                    effect.state.type = effect.state.flags;
                                                    effect.state.flags = -1;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // While the hero acts, a fade is queued and the hero's action
                                // performed; a queued frame is applied to the hero's sprite before
                                // unloadSprite is called on its anim.
                                this.queueFade(this.graphics.toRgb565(0, 0, 0));
                                this.battleRenderer.performAction(this.battle.player);
                                if (this.battle.player.statC.flags >= 0) {
                                    SpriteManager.setFrame(this.battleRenderer.unitTable.spriteSets[this.battle.player.y], this.battle.player.statC, this.battle.player.statC.flags);
                                    SpriteManager.resetState(this.battle.player.statC);
                                }
                            }
                        }
                        // A combo ends once hasElapsed reports 2000 since comboStart. Beating the
                        // saved best combo stores it, starts the bonus display (timer 270, frame
                        // 0, fade 0) and adds 15 score; otherwise the fade is set to 4. maxCombo
                        // keeps the battle's best, and combo restarts at 0. While the combo runs,
                        // comboFade climbs to 3.
                        if (this.battleState.comboActive) {
                            if (this.canvas.checkTimer(this.battleState.timer, 2000)) {
                                this.battleState.comboFade = 4;
                                this.battleState.comboActive = false;
                                if (this.battleState.wave > this.world.progress.bestCombo) {
                                    this.battleState.comboFade = 0;
                                    this.battleState.bonusFrame = 0;
                                    this.battleState.bonusTimer = 270;
                                    this.world.progress.bestCombo = this.battleState.wave;
                                    this.addScore(15);
                                }
                                if (this.battleState.wave > this.battleState.maxCombo) {
                                    this.battleState.maxCombo = this.battleState.wave;
                                }
                                this.battleState.wave = 0;
                            } else {
                                this.battleState.comboFade++;
                                if (this.battleState.comboFade > 3) {
                                    this.battleState.comboFade = 3;
                                }
                            }
                        }
                        // bonusFrame counts while bonusTimer is positive; bonusTimer itself is not
                        // lowered in this method.
                        if (this.battleState.bonusTimer > 0) {
                            this.battleState.bonusFrame++;
                        }
                        // A pending achievement stays shown for 31 ticks: pendingIndex counts past
                        // 30, then resets and clears the flag.
                        if (this.hud2.pending) {
                            this.hud2.pendingIndex++;
                            if (this.hud2.pendingIndex > 30) {
                                this.hud2.pendingIndex = 0;
                                this.hud2.pending = false;
                            }
                        }
                    }
                    // Recomputed every tick: the stage is clear when there are no enemies and the
                    // game is not frozen, or when this node is already marked cleared.
                    if (!this.canvas.frozen && this.battleRenderer.countCombatants() == 0) {
                        this.canvas.stageClear = true;
                    } else if (this.world.progress.clearedStages[this.world.progress.stage]) {
                        this.canvas.stageClear = true;
                    } else {
                        this.canvas.stageClear = false;
                    }
                    // When the stage is clear, the clear banner animates each tick.
                    if (this.canvas.stageClear) {
                        this.spriteUtil.advanceFrame(this.sprites.state.mainAction, this.sprites.state.mainStat);
                        break;
                    }
                } else if (this.battleState.mode == 1) {
                    // Step 0 cuts zoomCount by 3 per tick until it goes negative, then sets up 4
                    // interpolation steps with a 4-tick delay.
                    if (this.battleState.zoomStep == 0) {
                        this.battleState.zoomCount -= 3;
                        if (this.battleState.zoomCount >= 0) {
                            break;
                        }
                        this.battleState.zoomDelay = 4;
                        this.battleState.zoomCount = 4;
                        this.battleState.zoomStep++;
                    } else {
                        // The screen centre in map coordinates is the camera plus half the screen
                        // size.
                        int _x = this.camera.map.hp + 120;
                        int _y = this.camera.map.mp + 160;
                        // After the delay has run out once, it stays at 0, so each later tick
                        // lowers zoomCount by one.
                        this.battleState.zoomDelay--;
                        if (this.battleState.zoomDelay >= 0) {
                            break;
                        }
                        this.battleState.zoomDelay = 0;
                        this.battleState.zoomCount--;
                        if (this.battleState.zoomCount >= 0) {
                            // Focus moves from the target back to the screen centre in quarters.
                            // For example, with the centre at 120 and targetX at 200, focus is
                            // 180, 160, 140 and then 120 as zoomCount goes 3, 2, 1, 0.
                            this.battleState.posX = (short) (_x + (this.battleState.markerX - _x) * this.battleState.zoomCount / 4);
                            this.battleState.posY = (short) (_y + (this.battleState.markerY - _y) * this.battleState.zoomCount / 4);
                            break;
                        }
                        this.battleState.zoomCount = 0;
                        // Once the count is spent, resultStage steps from 0 to 1 when the first
                        // result animation finishes, while resultAnims[2] keeps posing.
                        if (this.spriteUtil.advanceFrame(this.battleState.currentTarget, this.battleState.codecs[0]) && this.battleState.resultStage == 0) {
                            this.battleState.resultStage++;
                        }
                        this.spriteUtil.advancePose(this.battleState.currentTarget, this.battleState.codecs[2]);
                    }
                } else if (this.battleState.mode == 2) {
                    // Each intro step lasts 11 ticks (the delay resets to 10 and runs below 0),
                    // and the steps stop at 7.
                    if (this.battleState.level < 7) {
                        this.battleState.introDelay--;
                        if (this.battleState.introDelay < 0) {
                            this.battleState.introDelay = 10;
                            this.battleState.level++;
                        }
                    }
                } else if (this.battleState.mode == 4) {
                    // Step 0 waits 16 ticks; steps 1 to 3 each show one message for its length
                    // plus 20 ticks, so a 10-character message takes 30; step 4 fades the counter
                    // up to 32 and back to 0; step 5 waits 16 ticks; step 6 runs past 620 and
                    // moves to step 7, which does nothing here.
                    if (this.canvas.mode == 0) {
                        if (this.canvas.counter.value < 16) {
                            this.canvas.counter.value++;
                            return;
                        }
                        this.canvas.counter.value = 0;
                        this.canvas.mode++;
                    } else if (this.canvas.mode == 1) {
                        // messages must hold at least three entries, because steps 1 to 3 read
                        // indices 0 to 2.
                        String m = this.messages[0];
                        this.canvas.counter.value++;
                        if (this.canvas.counter.value >= m.length() + 20) {
                            this.canvas.counter.value = 0;
                            this.canvas.mode++;
                        }
                    } else if (this.canvas.mode == 2) {
                        String m = this.messages[1];
                        this.canvas.counter.value++;
                        if (this.canvas.counter.value >= m.length() + 20) {
                            this.canvas.counter.value = 0;
                            this.canvas.mode++;
                        }
                    } else if (this.canvas.mode == 3) {
                        String m = this.messages[2];
                        this.canvas.counter.value++;
                        if (this.canvas.counter.value >= m.length() + 20) {
                            this.canvas.counter.value = 0;
                            this.canvas.mode++;
                        }
                    } else if (this.canvas.mode == 4) {
                        // The rise only happens if rising was set before step 4; otherwise the
                        // counter falls from its current value straight away.
                        if (this.canvas.active) {
                            this.canvas.counter.value++;
                            if (this.canvas.counter.value > 32) {
                                this.canvas.active = false;
                                this.canvas.counter.value = 32;
                            }
                        } else {
                            this.canvas.counter.value--;
                            if (this.canvas.counter.value < 0) {
                                this.canvas.counter.value = 0;
                                this.canvas.mode++;
                            }
                        }
                    } else if (this.canvas.mode == 5) {
                        this.canvas.counter.value++;
                        if (this.canvas.counter.value > 15) {
                            this.canvas.counter.value = 0;
                            this.canvas.mode++;
                        }
                    } else if (this.canvas.mode == 6) {
                        this.canvas.counter.value++;
                        // The counter is not reset on leaving step 6.
                        if (this.canvas.counter.value > 620) {
                            this.canvas.mode++;
                        }
                    }
                }
                return;
            }
            case 4: {
                // The world map is centred on the current node: each offset is the screen centre
                // minus the node position, kept within half the amount by which image 214 is
                // larger than the screen.
                short cx = this.levelTable[this.world.progress.stage][0];
                short cy = this.levelTable[this.world.progress.stage][1];

                ImageSprite size = this.bitmapBank.getImage(214, true);
                // Shifting binds looser than subtraction, so this is (width-240)/2; a
                // 400-pixel-wide image gives 80, and a node at x 300 gives an offset of -180,
                // which is clamped to -80.
                short limitX = (short) (size.width - 240 >> 1);
                short limitY = (short) (size.height - 320 >> 1);

                // An image no larger than the screen gives a limit of 0, which pins the offset to
                // 0.
                if (limitX < 0) {
                    limitX = 0;
                }
                if (limitY < 0) {
                    limitY = 0;
                }
                this.lockState.w = (short) (120 - cx);
                this.lockState.hgt = (short) (160 - cy);
                if (this.lockState.w < -limitX) {
                    this.lockState.w = (short) -(limitX);
                }
                if (this.lockState.w > limitX) {
                    this.lockState.w = limitX;
                }
                if (this.lockState.hgt < -limitY) {
                    this.lockState.hgt = (short) -(limitY);
                }
                if (this.lockState.hgt > limitY) {
                    this.lockState.hgt = limitY;
                }
                // Depths 0, 1 and 3 only update the world; 2 reveals nodes, 4 fades out after a
                // stage and 5 fades into state 3.
                switch (this.lockState.depth) {
                    case 0: {
                        this.updateWorld();
                        break;
                    }
                    case 1: {
                        this.updateWorld();
                        break;
                    }
                    case 2: {
                        this.updateWorld();
                        byte id = this.lockState.r1;
                        boolean ready = false;
                        // The reveal runs on every other tick, and each pass opens at most one
                        // node, so ready stays false until no unrevealed node matches pendingKey.
                        this.lockState.r2++;
                        if (this.lockState.r2 > 1) {
                            this.lockState.r2 = 0;
                            ready = true;
                            // открываем по одному узлу, связанному с ключом
                            for (int i = 0; i < 38; i++) {
                                if (this.levelTable[i][7] == id) {
                                    if (this.world.progress.revealedNodes[i] == false) {
                                        this.world.progress.revealedNodes[i] = true;
                                        SpriteManager.setFrame(this.lockState.list[this.levelTable[i][8]], this.lockState.points[i], 2);
                                        ready = false;
                                        break;
                                    }
                                }
                            }
                            // With nothing left to reveal, the current node moves forward. The
                            // scan starts at the current node and, for each cleared node, looks at
                            // links [2] to [5] that point further on. An ungated target, or a
                            // gated one whose key is unlocked, becomes the new node, so the last
                            // qualifying link wins.
                            if (ready) {
                                for (int i = this.world.progress.stage; i < 38; i++) {
                                    if (this.world.progress.clearedStages[i]) {
                                        for (int l = 2; l <= 5; l++) {
                                            short j = this.levelTable[i][l];
                                            if (j <= i) {
                                                continue;
                                            }
                                            if (this.levelTable[j][8] != 2) {
                                                this.world.progress.stage = j;
                                            } else if (this.world.progress.unlocked[this.levelTable[j][7]]) {
                                                this.world.progress.stage = j;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Ending the reveal clears the key, returns to depth 0 and checks for an
                        // encounter at the new node.
                        if (ready) {
                            this.lockState.r1 = -1;
                            this.lockState.depth = 0;
                            this.checkEncounter();
                        }
                        break;
                    }
                    case 3: {
                        this.updateWorld();
                        break;
                    }
                    case 4: {
                        // The fade rises by 5 per tick and finishes when it passes 32, which takes
                        // 7 ticks from 0.
                        this.lockState.r3 += 5;
                        if (this.lockState.r3 > 32) {
                            // After a won stage, the node is marked cleared and its point set to
                            // frame 3, and the map returns to depth 0 with no encounter check;
                            // otherwise the encounter check runs.
                            if (this.world.progress.stage < 39) {
                                if (this.canvas.stageWon) {
                                    short i = this.world.progress.stage;
                                    // Node 19 stays uncleared when musicEnabled is set.
                                    if (GameState.musicEnabled && i == 19) {
                                        this.world.progress.clearedStages[i] = false;
                                    } else {
                                        this.world.progress.clearedStages[i] = true;
                                    }
                                    SpriteManager.setFrame(this.lockState.list[this.levelTable[i][8]], this.lockState.points[i], 3);
                                    this.canvas.stageWon = false;
                                    this.lockState.depth = 0;
                                    break;
                                }
                            }
                            this.lockState.depth = 0;
                            this.checkEncounter();
                        }
                        break;
                    }
                    case 5: {
                        // The fade falls by 5 per tick; once it drops below zero, a fresh text
                        // panel is built, its labels loaded, state 3 entered and the transition
                        // ended.
                        this.lockState.r3 -= 5;
                        if (this.lockState.r3 < 0) {
                            this.animator = this.canvas.getTextPanel();
                            this.animator.loadLabels();
                            this.clock.setState(3);
                            this.canvas.releaseTextPanel();
                        }
                        break;
                    }
                }
                // blinkTimer gives the map a repeating 32-tick cycle.
                this.capacityInc++;
                if (this.capacityInc >= 32) {
                    this.capacityInc = 0;
                }
                return;
            }
            case 5: {
                // Phase 5 hands the whole tick to the overlay.
                this.sprites.update();
                break;
            }
        }
    }

/*
 * Paints every screen of the game from one entry point, dispatchEvent, which switches on a screen
 * type and draws that screen. Drawing is shared out among helpers. Renderer (graphics) does fills,
 * tints and colour conversion. Chance (world) does aligned sprites, wrapped text and digits.
 * FontLoader (bitmapBank) hands out numbered bitmaps. The canvas's graphics draws raw images.
 * Everything lives in fields that other code sets before each call: menu selectors, cursor values,
 * the Player2 battleState that picks the battle sub-screen and overlay step, and the Game canvas
 * that holds the current script event and its text. Besides drawing, a call writes back only a few
 * things: frame counters, defaultSettings.pendingState, canvas.textDone, the clamped typewriter
 * count, and the one-shot battleState flags fadePending and iconId.
 */
/**
 * Holds no logic outside dispatchEvent; the fields below carry the state from one call to the
 * next, so the order in which outside code sets them decides what the next call draws.
 */

    /**
     * 按类型绘制画面
     * @param event 画面类型
     * @param arg 参数
     */
    public final void dispatchEvent(int event, int arg) {
        // Each case copies this into a local thisB before drawing. Cases 0 to 3 use the arg
        // parameter as the elapsed value for frame stepping. Cases 6 and 7 ignore arg and read
        // offsetX. Types outside 0 to 7 draw nothing.
        switch (event) {
            case 0:
                {
                    BattleScreen thisB = this;
                    // Event type 0 is a plain white screen that shows the title text only when
                    // mode is 2.
                    thisB.graphics.clearWhite();
                    if (thisB.mode == 2) {
                        // Wraps title around x=120 (mid-screen on a 240-wide display), starting at
                        // y=90, in pure red converted to the renderer's colour format.
                        thisB.world.drawWrappedText(thisB.title, 120, 90, 18, 25, null, thisB.graphics.toRgb565(255, 0, 0), 0, 0, 4, false);
                    }
                    return;
                }
            case 1:
                {
                    int value = arg;
                    BattleScreen thisB = this;
                    // Event type 1 draws the map cell first so the blinking hint lands on top of
                    // it.
                    thisB.drawMapCell();
                    // frame % 8 < 5 shows the hint on 5 of every 8 frames, for example on frames 0
                    // to 4, then hides it on frames 5 to 7.
                    if (thisB.defaultSettings.type == 1 && thisB.frame % 8 < 5) {
                        ImageSprite hintImage = thisB.bitmapBank.getImage(290, true);
                        // Bitmap 290 is drawn at full size, centred horizontally on world.centerX,
                        // at y=307 near the bottom of a 320-high screen.
                        thisB.world.drawSpriteAnchored(thisB.world.x, 307, hintImage.width, hintImage.height, hintImage, 0, 0, 0, 0, 0, 7);
                    }
                    // The counter is boxed so Chance.stepCounter can change it. It is handed
                    // period 100 and the elapsed value, and frame advances only on the calls where
                    // it returns true.
                    BoxedInt counter = new BoxedInt(thisB.frameTick);
                    if (GameSaveManager.advanceTimer(counter, 100, value)) {
                        thisB.frame = (thisB.frame + 1) % 1000000;
                    }
                    // Writes the boxed count back; without this the accumulated time would be lost
                    // and frame would step at the wrong rate.
                    thisB.frameTick = counter.value;
                    return;
                }
            case 2:
                {
                    int value = arg;
                    BattleScreen thisB = this;
                    // Event type 2 first clears to black, then draws the map cell, the edge bars
                    // and the sub-screen chosen by exitCode, in that order, so later layers cover
                    // earlier ones.
                    thisB.graphics.clearBlack();
                    if (thisB.defaultSettings.type == 3) {
                        // Draws move defaultSettings from state 3 to pendingState 4; this happens
                        // on every draw made while state is 3.
                        thisB.defaultSettings.flags = 4;
                    }
                    thisB.drawMapCell();
                    // 上下边缘
                    thisB.graphics.fillRect(0, 0, 240, thisB.flashCount * 10, 0);
                    // The two tinted 10 px bands below the top bar use tint values 16 and then 28.
                    // With flashCount 3 the solid bar covers y 0–30, then y 30–40 and 40–50 get
                    // the bands.
                    thisB.graphics.fillTinted(0, thisB.flashCount * 10, 240, 10, 0, 16, 16);
                    thisB.graphics.fillTinted(0, (thisB.flashCount + 1) * 10, 240, 10, 0, 28, 16);
                    // The bottom bands are placed in reverse order. With flashCount 3, y 270–280
                    // gets 28, y 280–290 gets 16, and the solid bar fills y 290–320.
                    thisB.graphics.fillTinted(0, 320 - thisB.flashCount * 10 - 20, 240, 10, 0, 28, 16);
                    thisB.graphics.fillTinted(0, 320 - thisB.flashCount * 10 - 10, 240, 10, 0, 16, 16);
                    thisB.graphics.fillRect(0, 320 - thisB.flashCount * 10, 240, thisB.flashCount * 10, 0);
                    switch (thisB.exitCode) {
                        case 0:
                            {
                                // arrowOffset stays 0 when cursorX is negative, because Java's %
                                // then gives a negative remainder that matches none of the cases.
                                int arrowOffset = 0;
                                // Bitmap 226 is a sprite sheet. Menu rows are taken 14 px apart at
                                // source x 0, and the arrow pieces come from source x 16, y 147
                                // and from source x 0, y 141.
                                ImageSprite menuImage = thisB.bitmapBank.getImage(226, true);
                                // The three offsets make the arrows step outward and back. With
                                // centerX 120 and cursorX 1, arrowOffset is 17, so the left arrow
                                // sits at 120-25-17 = 78 and the right one at 162.
                                switch (thisB.cursorX % 3) {
                                    case 0:
                                        arrowOffset = 12;
                                        break;
                                    case 1:
                                        arrowOffset = 17;
                                        break;
                                    case 2:
                                        arrowOffset = 13;
                                        break;
                                    default:
                                        break;
                                }
                                // comboCount2 1 draws the row picked by cursorIndex. Each centerY
                                // branch ends with break, so the shared 13x18 arrows after this
                                // if/else are drawn only on the unshifted path.
                                if (thisB.comboCount2 == 1) {
                                    if (thisB.centerY == 1) {
                                        // For cursorIndex 1 the source row is (1 + 7) * 14 = 112.
                                        // The 60x14 strip is drawn 10 px left of centre with a
                                        // grey tint.
                                        thisB.world.drawSpriteAnchored(thisB.world.x - 10, 270, 60, 14, menuImage, 0, (thisB.cursorIndex + 7) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        thisB.world.drawSpriteAnchored(thisB.world.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        // The right arrow differs from the left only by the 2048
                                        // argument and alignment 3 instead of 5.
                                        thisB.world.drawSpriteAnchored(thisB.world.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (thisB.centerY == 2) {
                                        thisB.world.drawSpriteAnchored(thisB.world.x + 10, 270, 60, 14, menuImage, 0, (thisB.cursorIndex + 7) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        thisB.world.drawSpriteAnchored(thisB.world.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawSpriteAnchored(thisB.world.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (thisB.centerY == 3) {
                                        thisB.world.drawSpriteAnchored(thisB.world.x, 270, 60, 14, menuImage, 0, (thisB.cursorIndex + 7) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        thisB.world.drawSpriteAnchored(thisB.world.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawSpriteAnchored(thisB.world.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    // If centerY is outside 1 to 3, the row is drawn centred with
                                    // no tint, and control falls through to the larger arrows
                                    // below.
                                    thisB.world.drawSpriteAnchored(thisB.world.x, 270, 60, 14, menuImage, 0, (thisB.cursorIndex + 7) * 14, 0, 0, 0, 4);
                                } else {
                                    if (thisB.comboCount2 == 2) {
                                        // 确认初始化存档的对话框
                                        thisB.graphics.drawRect(thisB.world.x - 68, thisB.world.y - 73, 136, 164, thisB.graphics.toRgb565(89, 46, 30));
                                        thisB.graphics.drawRect(thisB.world.x - 67, thisB.world.y - 72, 134, 162, thisB.graphics.toRgb565(89, 46, 30));
                                        thisB.graphics.drawRect(thisB.world.x - 66, thisB.world.y - 71, 132, 160, thisB.graphics.toRgb565(89, 46, 30));
                                        thisB.graphics.fillRect(thisB.world.x - 66, thisB.world.y - 71, 133, 161, thisB.graphics.toRgb565(203, 160, 98));
                                        thisB.graphics.drawRect(thisB.world.x - 64, thisB.world.y - 69, 128, 136, thisB.graphics.toRgb565(89, 46, 30));
                                        thisB.graphics.fillRect(thisB.world.x - 63, thisB.world.y - 68, 127, 135, thisB.graphics.toRgb565(255, 216, 139));
                                        thisB.world.drawString(thisB.world.x, thisB.world.y - 31, "保存的游戏", thisB.graphics.toRgb565(89, 46, 30), 0, 1, false);
                                        thisB.world.drawString(thisB.world.x, thisB.world.y - 31 + 20, "会被初始化，", thisB.graphics.toRgb565(89, 46, 30), 0, 1, false);
                                        thisB.world.drawString(thisB.world.x, thisB.world.y - 31 + 40, "继续进行吗？", thisB.graphics.toRgb565(89, 46, 30), 0, 1, false);
                                        // The highlight box follows cursorIndex: 0 picks the left
                                        // button and any other value the right. With centerX 120
                                        // the left box starts at x 58 and the right one at x 132,
                                        // both at y centerY+70.
                                        if (thisB.cursorIndex == 0) {
                                            thisB.graphics.drawRect((thisB.world.x - 55 + 7) - 7, thisB.world.y + 62 + 8, 42, 19, thisB.graphics.toRgb565(89, 46, 30));
                                            thisB.graphics.fillRect((thisB.world.x - 54 + 7) - 7, thisB.world.y + 63 + 8, 41, 18, thisB.graphics.toRgb565(254, 249, 157));
                                        } else {
                                            thisB.graphics.drawRect((thisB.world.x + 19) - 7, thisB.world.y + 62 + 8, 42, 19, thisB.graphics.toRgb565(89, 46, 30));
                                            thisB.graphics.fillRect((thisB.world.x + 20) - 7, thisB.world.y + 63 + 8, 41, 18, thisB.graphics.toRgb565(254, 249, 157));
                                        }
                                        // The last argument is true only for the selected button,
                                        // so "是" and "否" are drawn differently depending on
                                        // cursorIndex.
                                        thisB.world.drawString((thisB.world.x - 27) - 7, thisB.world.y + 65 + 8, "是", thisB.graphics.toRgb565(89, 46, 30), 0, 1, thisB.cursorIndex == 0);
                                        thisB.world.drawString((thisB.world.x + 40) - 7, thisB.world.y + 65 + 8, "否", thisB.graphics.toRgb565(89, 46, 30), 0, 1, thisB.cursorIndex != 0);
                                        break;
                                    }
                                    // Picks the row from chargeLevel. Item 2 draws arrowIcon as a
                                    // separate image instead of a sheet row, and items above 2
                                    // shift up one row to fill the gap. For example item 3 reads
                                    // source y 28.
                                    int menuItem = thisB.chargeLevel;
                                    System.out.println(new StringBuffer("nMainBar===================").append(menuItem).toString());
                                    // Item 5 is mapped to 7, so its row is (7 - 1) * 14 = 84.
                                    if (menuItem == 5) {
                                        menuItem = 7;
                                    }
                                    if (thisB.centerY == 1) {
                                        if (menuItem == 2) {
                                            // arrowIcon is drawn 35 px left of the row's centre at
                                            // y=263, 7 px above the 270 row line, matching the
                                            // sheet rows' position.
                                            thisB.canvas.backGraphics.drawImage(thisB.arrowIcon, (thisB.world.x - 10) - 35, 263, 0);
                                        } else if (menuItem > 2) {
                                            thisB.world.drawSpriteAnchored(thisB.world.x - 10, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        } else {
                                            thisB.world.drawSpriteAnchored(thisB.world.x - 10, 270, 60, 14, menuImage, 0, menuItem * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        }
                                        thisB.world.drawSpriteAnchored(thisB.world.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawSpriteAnchored(thisB.world.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (thisB.centerY == 2) {
                                        if (menuItem == 2) {
                                            thisB.canvas.backGraphics.drawImage(thisB.arrowIcon, (thisB.world.x + 10) - 35, 263, 0);
                                        } else if (menuItem > 2) {
                                            thisB.world.drawSpriteAnchored(thisB.world.x + 10, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        } else {
                                            thisB.world.drawSpriteAnchored(thisB.world.x + 10, 270, 60, 14, menuImage, 0, menuItem * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        }
                                        thisB.world.drawSpriteAnchored(thisB.world.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawSpriteAnchored(thisB.world.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (thisB.centerY == 3) {
                                        if (menuItem == 2) {
                                            thisB.canvas.backGraphics.drawImage(thisB.arrowIcon, thisB.world.x - 35, 263, 0);
                                        } else if (menuItem > 2) {
                                            thisB.world.drawSpriteAnchored(thisB.world.x, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        } else {
                                            thisB.world.drawSpriteAnchored(thisB.world.x, 270, 60, 14, menuImage, 0, menuItem * 14, thisB.graphics.toRgb565(128, 128, 128), 32, 256, 4);
                                        }
                                        thisB.world.drawSpriteAnchored(thisB.world.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        thisB.world.drawSpriteAnchored(thisB.world.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    // Unshifted path: item 2 puts arrowIcon at centerX-32 rather
                                    // than -35, and items read from the sheet get no tint.
                                    if (menuItem == 2) {
                                        thisB.canvas.backGraphics.drawImage(thisB.arrowIcon, thisB.world.x - 32, 263, 0);
                                    } else if (menuItem > 2) {
                                        thisB.world.drawSpriteAnchored(thisB.world.x, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, 0, 0, 0, 4);
                                    } else {
                                        thisB.world.drawSpriteAnchored(thisB.world.x, 270, 60, 14, menuImage, 0, menuItem * 14, 0, 0, 0, 4);
                                    }
                                }
                                // These 13x18 arrows come from source y 141 and are drawn only
                                // when no centerY branch has already left via break.
                                thisB.world.drawSpriteAnchored(thisB.world.x - 25 - arrowOffset, 270, 13, 18, menuImage, 0, 141, 0, 0, 0, 5);
                                thisB.world.drawSpriteAnchored(thisB.world.x + 25 + arrowOffset, 270, 13, 18, menuImage, 0, 141, 0, 0, 2048, 3);
                                break;
                            }
                        case 1:
                            // Sub-screens 1, 3 and 4 hand off to their own drawing methods; the
                            // flags passed here are false then true.
                            thisB.drawIntroPage(false, true);
                            break;
                        case 2:
                            thisB.canvas.backGraphics.setColor(0);
                            thisB.canvas.backGraphics.fillRect(0, 0, thisB.screenWidth, thisB.screenHeight);
                            // Sub-screen 2 blanks the screen to black and centres cursorImage at
                            // the screen's midpoint (120,160 at the default size). It then places
                            // effectFrames[1] and effectFrames[0] at the bottom-left and
                            // bottom-right corner points.
                            thisB.canvas.backGraphics.drawImage(thisB.cursorImage, thisB.screenWidth >> 1, thisB.screenHeight >> 1, 3);
                            thisB.canvas.backGraphics.drawImage(thisB.effectFrames[1], 0, thisB.screenHeight, 36);
                            thisB.canvas.backGraphics.drawImage(thisB.effectFrames[0], thisB.screenWidth, thisB.screenHeight, 40);
                            break;
                        case 3:
                            thisB.drawSettingsMenu(false, true);
                            break;
                        case 4:
                            thisB.drawAboutScreen();
                            break;
                        default:
                            break;
                    }
                    // Same boxed stepping as event type 1, but with period 30 and feeding
                    // frameCount through bonusPoints.
                    BoxedInt counter = new BoxedInt(thisB.bonusPoints);
                    if (GameSaveManager.advanceTimer(counter, 30, value)) {
                        thisB.frameCount = (thisB.frameCount + 1) % 1000000;
                    }
                    thisB.bonusPoints = counter.value;
                    return;
                }
            case 3:
                {
                    BattleScreen thisB = this;
                    // Screen 0 is the battle view. A pending fade is drawn in place of the battle
                    // for one call only, because the flag is cleared straight after.
                    if (thisB.battleState.mode == 0) {
                        if (thisB.battleState.fadePending) {
                            thisB.drawFade();
                            thisB.battleState.fadePending = false;
                            break;
                        }
                        thisB.drawBattle();
                        // While a dialog is active, the dialog is drawn over the battle and script
                        // overlays, counters, icons, HUD and status messages are all skipped.
                        if (thisB.battleState.minigameActive) {
                            thisB.audio.draw();
                            break;
                        }
                        // Script overlays are drawn only when canvas.phase is -1 or 2. In any
                        // other phase the method returns after the battle view, with no counter,
                        // icon, HUD or messages.
                        if (thisB.canvas.mode == -1 || thisB.canvas.mode == 2) {
                            switch (thisB.canvas.opcode) {
                                case 20:
                                // Events 20 and 50 show a speech line with the speaker's name and
                                // a marker near the speaker's sprite.
                                case 50:
                                    {
                                        String text = thisB.canvas.message;
                                        // The mirror flag is the roster entry's own flag when the
                                        // speaker faces one way, and its inverse otherwise.
                                        // getBounds then measures frame 0 of the current action in
                                        // that orientation.
                                        boolean mirrored = thisB.canvas.focusActor.isAlive ? thisB.battleRenderer.unitTable.spriteSets[thisB.canvas.focusActor.y].visible : !thisB.battleRenderer.unitTable.spriteSets[thisB.canvas.focusActor.y].visible;
                                        Rect bounds = thisB.spriteUtil.getPoseBox(thisB.battleRenderer.unitTable.spriteSets[thisB.canvas.focusActor.y], thisB.canvas.focusActor.statC.type, 0, mirrored);
                                        // Converts the speaker's world position to screen space by
                                        // removing the camera's tile and scroll offsets and adding
                                        // the view origin. For example x 300, tileWidth 16, column
                                        // 10, scrollX 4 and originX 0 give 136.
                                        int baseX = thisB.canvas.focusActor.moveState.x - thisB.camera.map.sx * thisB.camera.map.atk - thisB.camera.map.scrollX + thisB.camera.map.hp;
                                        int baseY = thisB.canvas.focusActor.moveState.y - thisB.camera.map.sy * thisB.camera.map.def - thisB.camera.map.scrollY + thisB.camera.map.mp;
                                        int markerY = baseY + bounds.height - 20;
                                        // Moves the marker a quarter of the sprite width toward
                                        // the facing side. A 40 px wide frame shifts it 10 px
                                        // right when facing is true, or 10 px left otherwise.
                                        int markerX = baseX + (thisB.canvas.focusActor.isAlive ? bounds.width >> 2 : -(bounds.width >> 2));
                                        if (thisB.canvas.focusActor.y == 29) {
                                            markerX -= 30;
                                        }
                                        // Clamps markerX to 0–240 so the marker stays on the
                                        // screen. This runs after the type 29 shift, so that shift
                                        // is clamped too.
                                        if (markerX < 0) {
                                            markerX = 0;
                                        } else if (markerX > 240) {
                                            markerX = 240;
                                        }
                                        // Types 31 and 32 move the marker 20 px lower, type 29
                                        // moves it 40 px lower, and all other types keep markerY.
                                        if (thisB.canvas.focusActor.y != 32 && thisB.canvas.focusActor.y != 31) {
                                            if (thisB.canvas.focusActor.y == 29) {
                                                markerY += 40;
                                            }
                                        } else {
                                            markerY += 20;
                                        }
                                        // 说话者名字
                                        String nameLabel;
                                        // The name comes from fixed labels for speaker type 0 on
                                        // level 38, for types 35 and 36, and for event 50. Every
                                        // other case asks battleRenderer for the speaker's name
                                        // and wraps it in "< " and " >".
                                        if (thisB.canvas.focusActor.y == 0 && thisB.world.progress.stage == 38) {
                                            nameLabel = "< 少年魔王 >";
                                        } else if (thisB.canvas.focusActor.y != 36 && thisB.canvas.focusActor.y != 35) {
                                            if (thisB.canvas.opcode == 50) {
                                                nameLabel = "< 斯伯德 >";
                                            } else {
                                                nameLabel = new StringBuffer("< ").append(thisB.battleRenderer.getUnitName(thisB.canvas.focusActor)).append(" >").toString();
                                            }
                                        } else {
                                            nameLabel = "< 穆里斯 >";
                                        }
                                        // The name goes at x=10 on the text row, originY + rowSize
                                        // * row. The speech text starts 20 px lower, which gives
                                        // the name one line of its own.
                                        thisB.world.drawString(10, thisB.camera.map.mp + thisB.camera.map.xp * thisB.camera.map.sy, nameLabel, thisB.graphics.toRgb565(255, 20, 20), 0, 0, false);
                                        // drawWrappedText reveals the text step by step through
                                        // canvas.typewriter. Its return value is stored in
                                        // canvas.textDone, which the script and case 61 read
                                        // later.
                                        thisB.canvas.textDone = thisB.world.drawWrappedText(text, 10, thisB.camera.map.mp + thisB.camera.map.xp * thisB.camera.map.sy + 20, 18, 22, thisB.canvas.counter, thisB.graphics.toRgb565(255, 255, 255), 0, 0, 0, false);
                                        thisB.spriteUtil.drawPoseDefault(thisB.sprites.state.mainAction, 25, 0, markerX, markerY, !thisB.canvas.focusActor.isAlive, 0, 0, 0, 0);
                                        thisB.drawSelectionCursor();
                                        break;
                                    }
                                case 25:
                                    {
                                        String text = thisB.canvas.message;
                                        // Clamps the reveal count to the text length, so the count
                                        // can never point past the end of the string.
                                        if (thisB.canvas.counter.value > text.length()) {
                                            thisB.canvas.counter.value = text.length();
                                        }
                                        thisB.graphics.clearBlack();
                                        // Steps 0, 1 and 2 draw only a tinted panel of growing
                                        // size: 40x28 in the middle, then a full-width 8 px strip,
                                        // then 55 px. The text appears only in the default case,
                                        // which covers step 3 and above and also negative steps,
                                        // inside an 80 px panel.
                                        switch (thisB.battleState.frame) {
                                            case 0:
                                                thisB.graphics.fillTinted(100, 146, 40, 28, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                break;
                                            case 1:
                                                thisB.graphics.fillTinted(thisB.camera.map.hp, 156, 240, 8, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                break;
                                            case 2:
                                                thisB.graphics.fillTinted(thisB.camera.map.hp, 133, 240, 55, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                break;
                                            default:
                                                System.out.println(new StringBuffer("pText+++++++++++++++++++++++++++").append(text).toString());
                                                thisB.graphics.fillTinted(thisB.camera.map.hp, 125, 240, 80, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                thisB.canvas.textDone = thisB.world.drawWrappedText(text, thisB.camera.map.hp + 10, 131, 18, 22, thisB.canvas.counter, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 0, false);
                                                break;
                                        }
                                        thisB.drawSelectionCursor();
                                        break;
                                    }
                                case 33:
                                    {
                                        System.out.println("88888888888888888888888888888888888888888888888888");
                                        ImageSprite image = thisB.bitmapBank.getImage(225, true);
                                        thisB.graphics.clearBlack();
                                        // Event 33 fades in bitmap 225 at the centre. The
                                        // typewriter count is passed as the tint amount, so the
                                        // picture's look depends on how far the reveal has gone.
                                        thisB.world.drawSpriteAnchored(120, 160, image.width, image.height, image, 0, 0, thisB.graphics.toRgb565(0, 0, 0), thisB.canvas.counter.value, 32, 4);
                                        break;
                                    }
                                case 37:
                                    {
                                        System.out.println("777777777777777777777777777777777777777777777");
                                        // Event 37 blanks a 50x20 box before writing displayValue
                                        // in green, so the previous number does not show through.
                                        thisB.graphics.fillRect(thisB.camera.map.hp + 120, thisB.camera.map.mp + 50, 50, 20, 0);
                                        String text = new StringBuffer().append(thisB.canvas.timer).toString();
                                        thisB.graphics.drawText(thisB.camera.map.hp + 120, thisB.camera.map.mp + 50, text, thisB.graphics.toRgb565(0, 255, 0));
                                        break;
                                    }
                                case 39:
                                    System.out.println("66666666666666666666666666666666666666666666666666");
                                    // Event 39 tints the whole screen black by an amount taken
                                    // from the typewriter count.
                                    thisB.graphics.fillTinted(0, 0, 240, 320, thisB.graphics.toRgb565(0, 0, 0), thisB.canvas.counter.value, 16);
                                    break;
                                case 56:
                                    {
                                        System.out.println("555555555555555555555555555555555555555555555555");
                                        int textX = 120;
                                        // The band line is (rowSize - 5) * 16 px below originY.
                                        // For example rowSize 15 puts it at originY + 160.
                                        int lineY = thisB.camera.map.mp + ((thisB.camera.map.xp - 5) << 4);
                                        String text = thisB.canvas.message;
                                        // Steps 3/26, 4/25 and 5 draw a band 2, 18 and then 30 px
                                        // tall around lineY. Steps 6 to 24 instead set a
                                        // horizontal offset for the text, which is drawn in a 36
                                        // px band.
                                        switch (thisB.battleState.frame) {
                                            case 3:
                                            case 26:
                                                thisB.graphics.fillRect(0, lineY, 240, 1, 0);
                                                thisB.graphics.fillTinted(0, lineY + 1, 240, 2, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                thisB.graphics.fillRect(0, lineY + 3, 240, 1, 0);
                                                break;
                                            case 4:
                                            case 25:
                                                thisB.graphics.fillRect(0, lineY - 9, 240, 1, 0);
                                                thisB.graphics.fillTinted(0, (lineY - 9) + 1, 240, 18, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                thisB.graphics.fillRect(0, (lineY - 9) + 19, 240, 1, 0);
                                                break;
                                            case 5:
                                                thisB.graphics.fillRect(0, lineY - 15, 240, 1, 0);
                                                thisB.graphics.fillTinted(0, (lineY - 15) + 1, 240, 30, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                                thisB.graphics.fillRect(0, (lineY - 15) + 30, 240, 1, 0);
                                                break;
                                            case 6:
                                                // The text lands at textX + 40. Step 6 gives 120 +
                                                // 150 + 40 = 310, past the 240 px width. Step 24
                                                // gives 120 - 150 + 40 = 10. Step 22 keeps the
                                                // default and gives 160.
                                                textX += 150;
                                                break;
                                            case 7:
                                                textX += 80;
                                                break;
                                            case 8:
                                                textX += 50;
                                                break;
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 17:
                                            case 18:
                                            case 19:
                                                textX += 52;
                                                break;
                                            case 20:
                                                textX += 54;
                                                break;
                                            case 21:
                                                textX += 52;
                                                break;
                                            case 23:
                                                textX -= 50;
                                                break;
                                            case 24:
                                                textX -= 150;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Only steps 6 to 24 draw the 36 px band and the text. The
                                        // text is drawn in full, with no typewriter, and the
                                        // result is stored in canvas.textDone.
                                        if (thisB.battleState.frame >= 6 && thisB.battleState.frame <= 24) {
                                            thisB.graphics.fillRect(0, lineY - 18, 240, 1, 0);
                                            thisB.graphics.fillTinted(0, (lineY - 18) + 1, 240, 36, thisB.graphics.toRgb565(0, 52, 113), 16, 268435472);
                                            thisB.graphics.fillRect(0, (lineY - 18) + 36, 240, 1, 0);
                                            System.out.println(new StringBuffer("pText=============================").append(text).toString());
                                            thisB.canvas.textDone = thisB.world.drawWrappedText(text, textX + 40, lineY - 15, 18, 22, null, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 2, false);
                                        }
                                        break;
                                    }
                                case 58:
                                    thisB.graphics.clearBlack();
                                    // Event 58 draws the line on black. Its fifth argument is 32 -
                                    // step, so the value falls as step rises; step 32 makes it 0.
                                    thisB.world.drawString(120, 130, "新的魔王诞生了", thisB.graphics.toRgb565(255, 255, 255), 32 - thisB.battleState.frame, 1, false);
                                    break;
                                case 59:
                                    System.out.println("444444444444444444444444444444444444444444444444444444");
                                    thisB.graphics.fillTinted(0, 0, 240, 320, thisB.graphics.toRgb565(0, 0, 0), thisB.canvas.counter.value, 16);
                                    break;
                                case 60:
                                    {
                                        System.out.println("3333333333333333333333333333333333333333333333333333333");
                                        String text = thisB.canvas.message;
                                        // Event 60 draws the text over whatever is already there,
                                        // with no clear, starting at 120,130.
                                        thisB.canvas.textDone = thisB.world.drawWrappedText(text, 120, 130, 18, 22, thisB.canvas.counter, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 0, false);
                                        break;
                                    }
                                case 61:
                                    {
                                        String text = thisB.canvas.message;
                                        ImageSprite image = thisB.bitmapBank.getImage(225, true);
                                        thisB.graphics.clearBlack();
                                        // After the text has finished revealing, event 61 draws
                                        // bitmap 225 with no tint. Before that it uses the same
                                        // count-driven fade as event 33, and the text is drawn in
                                        // both cases.
                                        if (thisB.canvas.textDone) {
                                            thisB.world.drawSpriteAnchored(120, 160, image.width, image.height, image, 0, 0, 0, 0, 0, 4);
                                            thisB.world.drawWrappedText(text, 120, 130, 18, 22, thisB.canvas.counter, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 0, false);
                                            break;
                                        }
                                        thisB.world.drawSpriteAnchored(120, 160, image.width, image.height, image, 0, 0, thisB.graphics.toRgb565(0, 0, 0), thisB.canvas.counter.value, 32, 4);
                                        thisB.world.drawWrappedText(text, 120, 130, 18, 22, thisB.canvas.counter, thisB.graphics.toRgb565(255, 255, 255), 0, 16, 0, false);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            thisB.bitmapBank.getImage(231, true);
                            // The digit strip is bitmap 232. Each glyph cell is taken as a tenth
                            // of its width, as the drawDigitsOutlined calls below show.
                            ImageSprite digits = thisB.bitmapBank.getImage(232, true);
                            // 带框的数字
                            if (thisB.battleState.comboActive) {
                                switch (thisB.battleState.comboFade) {
                                    case 0:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getImage(231, true);
                                            thisB.world.drawSpriteBlendedAnchored(209, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 8, 32, 0);
                                            thisB.world.drawNumberBlended(thisB.battleState.wave, 216, 162, digits.width / 10 + 0 / 100, digits.height + 0 / 10, digits, null, 0, 2, 0, 8, 32);
                                            break;
                                        }
                                    case 1:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getImage(231, true);
                                            ImageSprite digitImage = thisB.bitmapBank.getImage(232, true);
                                            thisB.world.drawSpriteBlendedAnchored(173, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 16, 268435488, 0);
                                            thisB.world.drawNumberBlended(thisB.battleState.wave, 190, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, 0, 16, 268435488);
                                            break;
                                        }
                                    case 2:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getImage(231, true);
                                            ImageSprite digitImage = thisB.bitmapBank.getImage(232, true);
                                            thisB.world.drawSpriteBlendedAnchored(156, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 0, 0, 0);
                                            thisB.world.drawNumberBlended(thisB.battleState.wave, 172, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, 0, 0, 0);
                                            break;
                                        }
                                    case 3:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getImage(231, true);
                                            ImageSprite digitImage = thisB.bitmapBank.getImage(232, true);
                                            thisB.world.drawSpriteBlendedAnchored(156, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, thisB.graphics.toRgb565(255, 255, 255), 32, 16, 0);
                                            thisB.world.drawNumberBlended(thisB.battleState.wave, 172, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, thisB.graphics.toRgb565(255, 255, 255), 32, 16);
                                            break;
                                        }
                                    case 4:
                                        {
                                            ImageSprite frameImage = thisB.bitmapBank.getImage(231, true);
                                            ImageSprite digitImage = thisB.bitmapBank.getImage(232, true);
                                            thisB.world.drawSpriteBlendedAnchored(156, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 0, 0, 0);
                                            thisB.world.drawNumberBlended(thisB.battleState.wave, 172, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, 0, 0, 0);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            // An iconId of 0 or less draws no icon.
                            if (thisB.battleState.messageId > 0) {
                                ImageSprite icon = thisB.bitmapBank.getImage(thisB.battleState.messageId, true);
                                // The slot sets x = 180 - 15 * slot, so slot 4 sits at 120 and
                                // slot 9 at 45. Slots 0 and 1 use alignment 1 and the rest use 7.
                                switch (thisB.battleState.iconSlot) {
                                    case 0:
                                        thisB.world.drawSpriteBlendedAnchored(180, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 1);
                                        break;
                                    case 1:
                                        thisB.world.drawSpriteBlendedAnchored(165, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 1);
                                        break;
                                    case 2:
                                        thisB.world.drawSpriteBlendedAnchored(150, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 3:
                                        thisB.world.drawSpriteBlendedAnchored(135, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 4:
                                        thisB.world.drawSpriteBlendedAnchored(120, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 0, 0, 7);
                                        break;
                                    case 5:
                                        thisB.world.drawSpriteBlendedAnchored(105, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 0, 0, 7);
                                        break;
                                    case 6:
                                        thisB.world.drawSpriteBlendedAnchored(90, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 7:
                                        thisB.world.drawSpriteBlendedAnchored(75, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 8:
                                        thisB.world.drawSpriteBlendedAnchored(60, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 9:
                                        thisB.world.drawSpriteBlendedAnchored(45, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    default:
                                        // Any slot outside 0 to 9 clears iconId, so the icon stays
                                        // hidden until a new one is set.
                                        thisB.battleState.messageId = 0;
                                        break;
                                }
                            }
                            // The HUD and status messages are drawn last so they sit above every
                            // script overlay.
                            thisB.hud2.drawMessage();
                            thisB.drawStatusMessages();
                            break;
                        }
                    } else if (thisB.battleState.mode == 1) {
                        // Screen 1 has two modes. While a transition runs, the screen is black,
                        // the actor is drawn only when phase and alpha are both 0, and the target
                        // is drawn unless the level is 32 or 33. Otherwise it draws the battle
                        // darkened by alpha.
                        if (thisB.battleState.zoomStep != 0) {
                            thisB.graphics.fillRect(0, 0, 240, 320, thisB.graphics.toRgb565(0, 0, 0));
                            if (thisB.battleState.zoomDelay == 0 && thisB.battleState.zoomCount == 0) {
                                // pose 0 draws from animation row 0 and any other pose from row 1,
                                // using part 0's frame. Part 2 is drawn 35 px higher, at posY-20
                                // against posY+15.
                                if (thisB.battleState.resultStage == 0) {
                                    thisB.spriteUtil.drawPoseParts(thisB.battleState.currentTarget, 0, thisB.battleState.codecs[0].level, thisB.battleState.posX, thisB.battleState.posY + 15, false);
                                } else {
                                    thisB.spriteUtil.drawPoseParts(thisB.battleState.currentTarget, 1, thisB.battleState.codecs[0].level, thisB.battleState.posX, thisB.battleState.posY + 15, false);
                                }
                                thisB.spriteUtil.drawPoseParts(thisB.battleState.currentTarget, 2, thisB.battleState.codecs[2].level, thisB.battleState.posX, thisB.battleState.posY - 20, false);
                            }
                            if (thisB.world.progress.stage != 32 && thisB.world.progress.stage != 33) {
                                // The target's roster entry is drawn with its current action and
                                // frame, 40 px below posY, mirrored opposite to its facing flag.
                                thisB.spriteUtil.drawPoseParts(thisB.battleRenderer.unitTable.spriteSets[thisB.battleState.actor.y], thisB.battleState.actor.statC.type, thisB.battleState.actor.statC.level, thisB.battleState.posX, thisB.battleState.posY + 40, !thisB.battleState.actor.isAlive);
                            }
                            break;
                        }
                        thisB.drawBattle();
                        // The tint amount comes from battleState.alpha, so the battle view fades
                        // as alpha changes.
                        thisB.graphics.fillTinted(0, 0, 240, 320, 0, thisB.battleState.zoomCount, 16);
                    } else {
                        // Screens 2 to 5 each hand off to a single drawing method. Any other
                        // screen value draws nothing.
                        if (thisB.battleState.mode == 2) {
                            thisB.drawStatusPanel();
                            break;
                        }
                        if (thisB.battleState.mode == 3) {
                            thisB.drawSlotMenu();
                            break;
                        }
                        if (thisB.battleState.mode == 4) {
                            thisB.drawDialogPage();
                            break;
                        }
                        if (thisB.battleState.mode == 5) {
                            thisB.drawReviveDialog();
                        }
                    }
                    return;
                }
            case 4:
                // Types 4 and 5 hand off to drawMainView and to the Layout's own draw.
                drawWorldMap();
                return;
            case 5:
                sprites.draw();
                return;
            case 6:
                {
                    // 退出确认
                    int value = offsetX;
                    BattleScreen thisB = this;
                    thisB.canvas.backGraphics.setColor(0);
                    thisB.canvas.backGraphics.fillRect(0, 0, thisB.screenWidth, thisB.screenHeight);
                    switch (value) {
                        // Layout 0 writes the confirm text centred at the top-centre anchor point,
                        // with effectFrames 0 and 1 at the bottom corners. Layout 1 shows
                        // cursorImage with effectFrames 3 and 2, and has no text.
                        case 0:
                            thisB.canvas.backGraphics.setColor(255, 255, 255);
                            thisB.canvas.backGraphics.drawString("确认退出", thisB.screenWidth >> 1, thisB.screenHeight >> 1, 17);
                            thisB.canvas.backGraphics.drawImage(thisB.effectFrames[0], 0, thisB.screenHeight, 36);
                            thisB.canvas.backGraphics.drawImage(thisB.effectFrames[1], thisB.screenWidth, thisB.screenHeight, 40);
                            return;
                        case 1:
                            thisB.canvas.backGraphics.drawImage(thisB.cursorImage, thisB.screenWidth >> 1, thisB.screenHeight >> 1, 3);
                            thisB.canvas.backGraphics.drawImage(thisB.effectFrames[3], 0, thisB.screenHeight, 36);
                            thisB.canvas.backGraphics.drawImage(thisB.effectFrames[2], thisB.screenWidth, thisB.screenHeight, 40);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 7:
                // Type 7 also takes offsetX as the intro page selector and ignores arg.
                drawIntro(offsetX);
                break;
            default:
                break;
        }
    }

/*
 * Runs one battle screen on a fixed 240x320 canvas: the timed logo and intro sequence with a MIDI
 * jingle, level setup, pickup rewards, wave progress with milestone bonuses, and a fixed pool of
 * 64 popups drawn at map-relative positions. Almost all mutable state is shared through
 * battleState and world.progress, not kept in locals. startLevel creates battle.player, and
 * applyReward, addScore and beginDialogue then read battle.player.owner as a LevelState, so they
 * depend on it having run. Fades and flashes are only queued as a flag plus a color, and drawFade
 * turns the color into a screen clear.
 */
/**
 * Every collaborator field below is dereferenced with no null check, so all of them must be
 * assigned before any method here runs.
 */

    /**
     * Only key codes -6 and -7 act; every other key falls into the default branch and is ignored.
     */
    private void exitGame(int key) {
        switch (key) {
        default:
            break;
        // The empty catch means notifyDestroyed still runs if platformRequest throws.
        case -6:
            // Left soft key: open the portal page, then quit
            try {
                ((MIDlet) cMidlet.getInstance()).platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception exception) {
            }
            ((MIDlet) cMidlet.getInstance()).notifyDestroyed();
            break;

        // This key only clears exitCode; nothing in this branch changes the screen.
        case -7:
            exitCode = 0;
            break;
        }
    }

    /**
     * Draws one frame per call: it clears to black and draws background2, then draws the given
     * stage. Stage 1 is timed by offsetY and stage 0 shows the logo screen.
     */
    private void drawIntro(int stage) {

        canvas.backGraphics.setColor(0);
        canvas.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        canvas.backGraphics.drawImage(background2, 0, 0, 0);
        switch (stage) {
        case 1:
            // Stage 1 runs in blocks of 20 frames of offsetY: 0-19 static icons, 20-39 animated
            // icons, 40-59 other icons, and 60-79 teardown. From 80 on, only the cleared
            // background is drawn.
            if (offsetY < 20) {
                // Anchor 3 is HCENTER|VCENTER, so this icon is centered at (120-50, 160+11) = (70,
                // 171).
                canvas.backGraphics.drawImage(iconImages[0], (screenWidth >> 1) - 50, (screenHeight >> 1)
                        + 11, 3);
                canvas.backGraphics.drawImage(iconImages[1], (screenWidth >> 1) + 2, (screenHeight >> 1) + 8,
                        3);
                canvas.backGraphics.drawImage(iconImages[2], (screenWidth >> 1) + 55, (screenHeight >> 1) + 8,
                        3);
            } else if (offsetY < 40) {
                canvas.backGraphics.drawImage(animFrames[frameIndex[0]], (screenWidth >> 1) - 50,
                        (screenHeight >> 1) + 12, 3);
                canvas.backGraphics.drawImage(animFrames[frameIndex[1]], (screenWidth >> 1) + 2,
                        (screenHeight >> 1) + 12, 3);
                canvas.backGraphics.drawImage(animFrames[frameIndex[2]], (screenWidth >> 1) + 54,
                        (screenHeight >> 1) + 12, 3);
                // Each counter wraps after 2, so animFrames needs at least three entries. Example:
                // 0, 1, 2, 0, ... on successive frames.
                if (++frameIndex[0] > 2) {
                    frameIndex[0] = 0;
                }
                if (++frameIndex[1] > 2) {
                    frameIndex[1] = 0;
                }
                if (++frameIndex[2] > 2) {
                    frameIndex[2] = 0;
                }
            } else if (offsetY < 60) {
                canvas.backGraphics.drawImage(iconImages[3], (screenWidth >> 1) - 50, (screenHeight >> 1)
                        + 11, 3);
                canvas.backGraphics.drawImage(iconImages[0], (screenWidth >> 1) + 2, (screenHeight >> 1) + 11,
                        3);
                canvas.backGraphics.drawImage(iconImages[4], (screenWidth >> 1) + 54, (screenHeight >> 1) + 11,
                        3);
            } else if (offsetY < 80) {
                // Intro is over: stop the jingle and move on
                offsetX = 0;
                // Stopping, closing and nulling the player frees it and lets playMidi build a
                // fresh one. A failure is only printed, and clock.setState(1) still runs.
                try {
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs on every call while offsetY is between 60 and 79. Repeating it is
                // harmless for the music because musicPlayer is null after the first pass.
                clock.setState(1);
            }
            // Counting happens on every stage-1 call, including the teardown calls, so the phase
            // boundaries are exact frame counts.
            offsetY++;
            break;
        case 0:
            canvas.backGraphics.setColor(0);
            canvas.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 17 is HCENTER|TOP, placing the logo centered horizontally 25 px from the top.
            canvas.backGraphics.drawImage(background, screenWidth >> 1, 25, 17);
            if (loaded) {
                // Anchor 33 is HCENTER|BOTTOM, so this image sits against the bottom edge at y =
                // 320.
                canvas.backGraphics.drawImage(frameImages[0], screenWidth >> 1, screenHeight, 33);
            }
            // Centered at (120, 205).
            canvas.backGraphics.drawImage(frameImages[1], screenWidth >> 1, (screenHeight >> 1) + 45, 3);
            // While not loaded, each call resets paused and the settings selection. When offsetY
            // reaches 21 it is zeroed and then incremented, so stage 1 starts at offsetY 1, not 0.
            if (!(loaded)) {
                paused = false;
                world.settings.volume = 0;
                if (offsetY > 20) {
                    offsetX = 1;
                    paused = false;
                    offsetY = 0;
                }
                offsetY++;
                return;
            }
        }
    }

    /**
     * Exceptions are swallowed, so a missing resource or unsupported format simply leaves the game
     * silent. Prefetch happens only when the player is first created; start runs on every call.
     */
    private void playMidi() {
        try {
            if (musicPlayer == null) {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(
                        "/r/logo/G+.mid"), "audio/midi");
                musicPlayer.prefetch();
            }
            musicPlayer.start();
        } catch (Exception exception) {
        }
    }

    /**
     * Modes 0 and 1 both reset the sound priorities, and mode 1 zeroes defaultSettings.level
     * first. Other modes do nothing.
     */
    public final void handleKeyPressed(int mode) {
        switch (mode) {
        case 0:
            hud.resetPriorities();
            break;

        case 1:
            defaultSettings.level = 0;
            hud.resetPriorities();
            break;
        }
    }

    /**
     * Modes 0, 1 and 3 replay the track, and mode 1 also zeroes defaultSettings.level. Mode 2 and
     * unknown modes leave the sound alone.
     */
    public final void handleKeyReleased(int mode) {
        switch (mode) {
        case 0:
            hud.replayTrack();
            break;

        case 1:
            defaultSettings.level = 0;
            hud.replayTrack();
            break;

        case 2:
            break;

        case 3:
            hud.replayTrack();
            break;
        }
    }

    /**
     * Order matters: sprites and collaborators are reset first, then battle.player is created,
     * then its LevelState is configured per stage. Skills load last, and the timers and key flags
     * are cleared before the stage is entered.
     */
    private void startLevel() {
        animator = canvas.getTextPanel();
        animator.loadLabels();
        animator.drawLabels();
        // stageStartTime is taken before loading, while battleState.startTime is taken near the
        // end, so the two differ by the setup time.
        canvas.stageStartTime = clock.getTime();
        canvas.stageClear = false;
        canvas.stageEntered = new boolean[100];
        battleState.mode = 0;
        battleState.rewardCount = 0;
        battleState.hitCount = 0;
        battleState.maxCombo = 0;
        battleState.finished = false;
        canvas.inputLock = false;
        canvas.selection = -1;
        canvas.mode = -1;
        // Hot-menu slots 0 and 1 come from sprites.state, and slot 2 comes from battleState.
        spriteUtil.loadSprite("game_hotmenu", 0, sprites.state.mainAction);
        spriteUtil.loadSprite("game_hotmenu", 1, sprites.state.currentAction);
        spriteUtil.loadSprite("game_hotmenu", 2, battleState.currentTarget);
        effectDispatcher.loadActionDefs();
        hud2.loadEntries();
        battle.prepare();
        // Stages 32 and 33 take a separate path throughout: tile 49 is refreshed, hero sprite 3
        // goes into unitTable, and opcode 57 replaces the skill-grid setup.
        if (world.progress.stage == 32 || world.progress.stage == 33) {
            battleRenderer.refreshTile(49);
        }
        animator.drawLabels();
        // effectLoaded makes each of the 8 effect sprites load only once per battleState, so later
        // calls skip slots that are already loaded.
        for (int slot = 0; slot < 8; slot++) {
            if (battleState.targetFlags[slot] != true) {
                battleState.targetFlags[slot] = true;
                spriteUtil.loadSprite("effect", slot, battleState.targets[slot]);
            }
        }
        cursor2.loadIcons();
        camera.beginTurn((short) 0);
        // Stage 38 uses hero sprite indices 4-6 and other stages use 0-2. Example: hand 1 on stage
        // 38 loads hero sprite 5.
        if (world.progress.stage != 32 && world.progress.stage != 33) {
            if (world.progress.stage == 38) {
                for (int hero = 0; hero < 3; hero++) {
                    spriteUtil.loadSprite("hero", hero + 4, battle.handSprites[hero]);
                }
            } else {
                for (int hero = 0; hero < 3; hero++) {
                    spriteUtil.loadSprite("hero", hero, battle.handSprites[hero]);
                }
            }
        } else {
            spriteUtil.loadSprite("hero", 3, battleRenderer.unitTable.spriteSets[0]);
        }
        // The player unit must exist before its owner is cast to LevelState below.
        battle.player = battleRenderer.createUnit(0, 0, 0);
        // Only a continued run on stage 38 saves the config. Every other case loads it and clears
        // continueMode.
        if (canvas.continueMode && world.progress.stage == 38) {
            world.saveLevel();
        } else {
            world.loadLevel();
            canvas.continueMode = false;
        }
        LevelState levelstate;
        (levelstate = (LevelState) battle.player.owner).paused = false;
        if (world.progress.stage != 32 && world.progress.stage != 33) {
            // Stage 38 uses a fixed loadout. Current and maximum health (attackPower and hp) are
            // both 2000, and energy (speedZ) equals its cap (scrollY), matching the caps
            // applyReward enforces. Nine skills get tag 3 and fill the 3x3 keyGrid with rows
            // {0,2,5}, {14,13,12} and {21,28,25}.
            if (world.progress.stage == 38) {
                battle.player.attackPower = 2000;
                battle.player.hp = 2000;
                levelstate.speedZ = 2000;
                levelstate.scrollY = 2000;
                levelstate.tags[0] = 3;
                levelstate.tags[2] = 3;
                levelstate.tags[5] = 3;
                levelstate.keyGrid[0][0] = 0;
                levelstate.keyGrid[0][1] = 2;
                levelstate.keyGrid[0][2] = 5;
                levelstate.tags[14] = 3;
                levelstate.tags[13] = 3;
                levelstate.tags[12] = 3;
                levelstate.keyGrid[1][0] = 14;
                levelstate.keyGrid[1][1] = 13;
                levelstate.keyGrid[1][2] = 12;
                levelstate.tags[21] = 3;
                levelstate.tags[28] = 3;
                levelstate.tags[25] = 3;
                levelstate.keyGrid[2][0] = 21;
                levelstate.keyGrid[2][1] = 28;
                levelstate.keyGrid[2][2] = 25;
                // Negative keyGrid entries mark empty slots and are skipped. On stage 38 the
                // sprite index is offset by 30. Example: skill 13 loads heroskill 43 into
                // battle.effectSprites[13].
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        if (((LevelState) battle.player.owner).keyGrid[row][col] >= 0) {
                            spriteUtil.loadSprite(
                                    "heroskill",
                                    (((LevelState) battle.player.owner).keyGrid[row][col] + 30),
                                    battle.effectSprites[(((LevelState) battle.player.owner).keyGrid[row][col])]);
                        }
                    }
                }
                levelstate = (LevelState) battle.player.owner;
                // speedY selects the active slot and also indexes handSprites, so it must fall
                // within that array.
                battle.selectSlot((int) levelstate.speedY);
                dialogBox.executeOpcode(battle.player.height, battle.player.animator, 1);
                SpriteManager.copySprite(battle.handSprites[levelstate.speedY],
                        battleRenderer.unitTable.spriteSets[0]);
            } else {
                // Other stages load each skill sprite under its own id, with no offset.
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        if (((LevelState) battle.player.owner).keyGrid[row][col] >= 0) {
                            spriteUtil.loadSprite("heroskill",
                                    ((LevelState) battle.player.owner).keyGrid[row][col],
                                    battle.effectSprites[(((LevelState) battle.player.owner).keyGrid[row][col])]);
                        }
                    }
                }
                levelstate = (LevelState) battle.player.owner;
                battle.selectSlot((int) levelstate.speedY);
                dialogBox.executeOpcode(battle.player.height, battle.player.animator, 1);
                SpriteManager.copySprite(battle.handSprites[levelstate.speedY],
                        battleRenderer.unitTable.spriteSets[0]);
            }
        } else {
            // Stages 32 and 33 skip the skill grid entirely and run opcode 57 instead of 1.
            dialogBox.executeOpcode(battle.player.height, battle.player.animator, 57);
        }
        battle.loadSkills();
        // Records scrollX after the skills load, as the baseline canvas compares against later.
        canvas.lastScrollX = (levelstate = (LevelState) battle.player.owner).scrollX;
        battle.applyStat(battle.player.id, world.progress.entryPoint);
        battleState.startTime = clock.getTime();
        // Clears all 16 key flags so a key held during loading does not act on the first frame.
        for (int key = 0; key < 16; key++) {
            canvas.keyStates[key] = false;
        }
        enterStage(0);
        // Posts the stage id as a type-3 message once the stage is entered.
        pushMessage(3, world.progress.stage);
        animator.drawLabels();
        canvas.releaseTextPanel();
        // Drops the references in graphics.buffer and canvas.pixelBuffer after the final refresh.
        graphics.buffer = null;
        canvas.pixelBuffer = null;
    }

    /**
     * Reward ids are 1-based: collected[rewardId - 1] throws for id 0 or below. Ids below 58 also
     * add their action points, so id 58 is marked collected but scores nothing. Heal and energy
     * amounts are gathered by the switch and applied after it, with caps.
     */
    public final void applyReward(short rewardId) {
        int healAmount = 0;
        int energyAmount = 0;
        LevelState levelstate = (LevelState) battle.player.owner;
        pushMessage(2, rewardId);
        battleState.rewardCount++;
        if (rewardId < 58) {
            world.progress.score += effectDispatcher.actionDefs[rewardId].code;
        }
        world.progress.learned[rewardId - 1] = true;
        switch (rewardId) {
        case 1:
            // Timer indices follow the ids: 1-5 start timers 0-4, quest items 6-10 all start timer
            // 5, unlocks 52-56 start 6-10, 57 starts 11 and 58 starts 12.
            audio = canvas.getGameTimer();
            audio.start(0);
            break;
        case 2:
            audio = canvas.getGameTimer();
            audio.start(1);
            break;
        case 3:
            audio = canvas.getGameTimer();
            audio.start(2);
            // Raises maximum health (hp) by 100 and refills current health (attackPower) to it.
            // Example: hp 500 becomes 600, and attackPower becomes 600.
            battle.player.hp += 100;
            battle.player.attackPower = battle.player.hp;
            break;
        case 4:
            audio = canvas.getGameTimer();
            audio.start(3);
            // Raises the energy cap (scrollY) by 50 and refills energy (speedZ) to the new cap.
            levelstate.scrollY += 50;
            levelstate.speedZ = levelstate.scrollY;
            break;
        case 5:
            audio = canvas.getGameTimer();
            audio.start(4);
            // Adds 400 straight to scrollX, the same total addScore adds to, without the skill
            // bonus.
            levelstate.scrollX += 400;
            break;
        case 6:
            audio = canvas.getGameTimer();
            audio.start(5);
            hud2.onEvent(15, 0);
            // Quest items 6-10 each record their id and set questStep to 4, 13, 18, 25 or 36, with
            // events 15, 17, 19, 21 and 23 respectively.
            world.progress.questItem = (byte) rewardId;
            world.progress.questStep = 4;
            break;
        case 7:
            audio = canvas.getGameTimer();
            audio.start(5);
            hud2.onEvent(17, 0);
            world.progress.questItem = (byte) rewardId;
            world.progress.questStep = 13;
            break;
        case 8:
            audio = canvas.getGameTimer();
            audio.start(5);
            hud2.onEvent(19, 0);
            world.progress.questStep = 18;
            world.progress.questItem = (byte) rewardId;
            break;
        case 9:
            audio = canvas.getGameTimer();
            audio.start(5);
            hud2.onEvent(21, 0);
            world.progress.questItem = (byte) rewardId;
            world.progress.questStep = 25;
            break;
        case 10:
            audio = canvas.getGameTimer();
            audio.start(5);
            hud2.onEvent(23, 0);
            world.progress.questItem = (byte) rewardId;
            world.progress.questStep = 36;
            break;
        case 11:
            // Ids 11-17, 25 and 27 only heal, ids 18-20, 26 and 28-30 only restore energy, and ids
            // 21-24 do both.
            healAmount = 20;
            hud2.onEvent(47, 0);
            break;
        case 12:
            healAmount = 30;
            break;
        case 13:
            healAmount = 40;
            break;
        case 14:
            healAmount = 15;
            break;
        case 15:
            healAmount = 50;
            break;
        case 16:
            healAmount = 200;
            break;
        case 17:
            healAmount = 300;
            hud2.onEvent(12, 0);
            break;
        case 18:
            energyAmount = 20;
            break;
        case 19:
            energyAmount = 80;
            break;
        case 20:
            energyAmount = 140;
            break;
        case 21:
            healAmount = 80;
            energyAmount = 100;
            break;
        case 22:
            healAmount = 120;
            energyAmount = 120;
            break;
        case 23:
            healAmount = 30;
            energyAmount = 30;
            break;
        case 24:
            healAmount = 200;
            energyAmount = 200;
            hud2.onEvent(14, 0);
            break;
        case 25:
            healAmount = 100;
            break;
        case 26:
            energyAmount = 100;
            break;
        case 27:
            healAmount = 130;
            hud2.onEvent(46, 0);
            break;
        case 28:
            energyAmount = 130;
            break;
        case 29:
            energyAmount = 15;
            break;
        case 30:
            energyAmount = 25;
            break;
        case 31:
            // Ids 31-33 pass their own id as the argument of event 7.
            hud2.onEvent(7, 31);
            break;
        case 32:
            hud2.onEvent(7, 32);
            break;
        case 33:
            hud2.onEvent(7, 33);
            break;
        case 34:
            hud2.onEvent(35, 0);
            break;
        case 35:
            hud2.onEvent(36, 0);
            break;
        case 36:
            hud2.onEvent(37, 0);
            break;
        case 37:
            hud2.onEvent(38, 0);
            break;
        case 38:
            hud2.onEvent(8, 0);
            break;
        case 39:
            hud2.onEvent(11, 0);
            break;
        case 40:
            hud2.onEvent(9, 0);
            hud2.onEvent(3, 0);
            break;
        case 44:
            hud2.onEvent(41, 0);
            break;
        case 48:
            hud2.onEvent(42, 0);
            break;
        case 49:
            hud2.onEvent(10, 0);
            break;
        case 50:
            hud2.onEvent(40, 0);
            break;
        case 52:
            audio = canvas.getGameTimer();
            audio.start(6);
            // Ids 52-56 each unlock one entry, unlocked[0] through unlocked[4].
            world.progress.unlocked[0] = true;
            break;
        case 53:
            audio = canvas.getGameTimer();
            audio.start(7);
            world.progress.unlocked[1] = true;
            break;
        case 54:
            audio = canvas.getGameTimer();
            audio.start(8);
            world.progress.unlocked[2] = true;
            break;
        case 55:
            audio = canvas.getGameTimer();
            audio.start(9);
            world.progress.unlocked[3] = true;
            break;
        case 56:
            audio = canvas.getGameTimer();
            audio.start(10);
            world.progress.unlocked[4] = true;
            break;
        case 57:
            world.progress.bonusCount++;
            audio = canvas.getGameTimer();
            audio.start(11);
            break;
        case 58:
            audio = canvas.getGameTimer();
            audio.start(12);
            break;
        }
        // Current health is capped at hp after healing, but applyStat still gets the full amount.
        // Example: attackPower 450, hp 500 and id 16 give 650, capped to 500, and applyStat(0,
        // 200) is still called.
        battle.player.attackPower += healAmount;
        if (battle.player.attackPower > battle.player.hp) {
            battle.player.attackPower = battle.player.hp;
        }
        // Energy is capped by scrollY in the same way, and the uncapped energyAmount is still
        // reported.
        levelstate.speedZ += energyAmount;
        if (levelstate.speedZ > levelstate.scrollY) {
            levelstate.speedZ = levelstate.scrollY;
        }
        if (healAmount > 0) {
            battle.applyStat(0, healAmount);
        }
        if (energyAmount > 0) {
            battle.applyStat(1, energyAmount);
        }
    }

    /**
     * The combo timer is always reset first. The first call only marks waves as started; later calls
     * count the wave, fire events and award milestone bonuses.
     */
    public final void advanceWave(boolean bonus) {
        GameState.resetTimer(battleState.timer);
        // The bonus applies even on the first call. A milestone later in the same call replaces
        // messageId 273 with its own message.
        if (bonus) {
            battleState.messageId = 273;
            addScore(2);
        }
        // The first call just moves wave from its current value to the next (e.g. 0 to 1): no kill
        // reset, no events and no milestone check.
        if (!battleState.comboActive) {
            battleState.comboActive = true;
            battleState.wave++;
            battleState.comboFade = 0;
            return;
        }
        battleState.wave++;
        battleState.comboFade = 0;
        battleState.waveKills = 0;
        // Events 2 and 32-34 all receive the new wave number.
        hud2.onEvent(2, battleState.wave);
        hud2.onEvent(32, battleState.wave);
        hud2.onEvent(33, battleState.wave);
        hud2.onEvent(34, battleState.wave);
        // Milestones use exact equality and wave rises by one per call, so each fires once. Wave
        // 10 gives 5 points, 20 gives 15, 50 gives 40 plus one bonus, and 80 gives 70 plus two
        // bonuses.
        if (battleState.wave == 10) {
            addScore(5);
            battleState.messageId = 271;
            return;
        }
        if (battleState.wave == 20) {
            addScore(15);
            battleState.messageId = 269;
            return;
        }
        if (battleState.wave == 50) {
            addScore(40);
            battleState.messageId = 268;
            world.progress.bonusCount++;
            return;
        }
        if (battleState.wave == 80) {
            addScore(70);
            battleState.messageId = 272;
            world.progress.bonusCount += 2;
        }
    }

    public final void addScore(int amount) {
        LevelState levelstate = (LevelState) battle.player.owner;
        // Skill 2 adds a percentage bonus depending on its level
        if (battle.isSkillActive(2)) {
            // The bonus percentage comes from bonusByLevel at the player's level of skill 2, and
            // integer division truncates it. Example: amount 40 at 25% gives 40 + 1000/100 = 50,
            // but amount 2 gives 2 + 50/100 = 2.
            levelstate.scrollX += (amount + amount * ((battle.skillGroups[2].lineY[world.progress.heroLevels[2]]))
                    / 100);
        } else {
            levelstate.scrollX += amount;
        }
    }

    /**
     * Claims the first free slot of the 64-entry popup pool. If every slot is busy, the popup is
     * silently dropped. kind is stored in timer and chooses the drawing style; frozen is stored in
     * paused.
     */
    public final void spawnEffect(int kind, int bufX, int bufY, int score,
            boolean frozen) {
        for (int index = 0; index < 64; index++) {
            if (!(battleState.sessions[index]).ready) {
                Session session;
                (session = battleState.sessions[index]).reset();
                session.ready = true;
                session.timer = kind;
                session.score = score;
                session.buffer.x = bufX;
                session.buffer.y = bufY;
                session.paused = frozen;
                SpriteManager.resetState(session.state);
                session.state.flags = 0;
                return;
            }
        }
    }

    private void drawEffects() {

        // Scans all 64 slots every frame and draws only those marked ready.
        for (int index = 0; index < 64; index++) {
            if (battleState.sessions[index].ready) {
                int screenX;
                int screenY;
                // Kinds 0 and 1 draw the score as digits, using bitmap 233 for kind 1 and 234 for
                // kind 0. Kind 2 and higher draw effectSprites[kind] poses.
                switch ((battleState.sessions[index]).timer) {
                case 0:
                case 1:
                    // World position to screen position
                    screenX = ((battleState.sessions[index].buffer.x - (camera.map.atk *
                             camera.map.sx)) - (camera.map.scrollX)) + (camera.map.hp);
                    // Example: buffer.y 300, def 8, sy 16, scrollY 6 and mp
                    // 20 give 300 - 128 - 6 + 20 = 186.
                    screenY = ((battleState.sessions[index].buffer.y - (camera.map.def *
                              camera.map.sy)) - (camera.map.scrollY)) + (camera.map.mp);

                    ImageSprite bmpSprite;
                    if ((battleState.sessions[index]).timer == 1) {
                        bmpSprite = bitmapBank.getImage(233, true);
                    } else {
                        bmpSprite = bitmapBank.getImage(234, true);
                    }
                    // Nothing here advances phase. A slot is freed in the default branch once
                    // phase passes 8 (frozen) or 7 (not frozen), and nothing is drawn for it that
                    // frame.
                    if ((battleState.sessions[index]).paused) {
                        switch ((battleState.sessions[index]).phase) {
                        case 0:
                        case 1:
                            // Frozen phases 0-1 draw with a white color argument and extra
                            // arguments 32 and 16. Phases 2-7 drop these, and phase 8 draws 2 px
                            // higher with 1 instead of 3.
                            world.drawNumberScaled(battleState.sessions[index].score, screenX,
                                    screenY, 3, bmpSprite, null, 0, 7,
                                    graphics.toRgb565(255, 255, 255), 32, 16);
                            break;
                        case 2:
                            world.drawNumberScaled(battleState.sessions[index].score, screenX,
                                    screenY, 3, bmpSprite, null, 0, 7, 0, 0, 0);
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            world.drawNumberScaled(battleState.sessions[index].score, screenX,
                                    screenY, 3, bmpSprite, null, 0, 7, 0, 0, 0);
                            break;
                        case 8:
                            world.drawNumberScaled(battleState.sessions[index].score, screenX,
                                    screenY - 2, 1, bmpSprite, null, 0, 7, 0, 0,
                                    0);
                            break;
                        default:
                            battleState.sessions[index].ready = false;
                        }
                    } else {
                        // Unfrozen digit popups draw the same way in every phase from 0 to 7.
                        switch ((battleState.sessions[index]).phase) {
                        case 0:
                        case 1:
                            world.drawNumberScaled(battleState.sessions[index].score, screenX,
                                    screenY, 1, bmpSprite, null, 0, 7, 0, 16,
                                    268435488);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            world.drawNumberScaled(battleState.sessions[index].score, screenX,
                                    screenY, 1, bmpSprite, null, 0, 7, 0, 16,
                                    268435488);
                            break;
                        case 7:
                            world.drawNumberScaled(battleState.sessions[index].score, screenX,
                                    screenY, 1, bmpSprite, null, 0, 7, 0, 16,
                                    268435488);
                            break;
                        default:
                            battleState.sessions[index].ready = false;
                        }
                    }
                    break;
                case 2:
                    screenX = ((battleState.sessions[index].buffer.x - (camera.map.atk *
                             camera.map.sx)) - (camera.map.scrollX)) + (camera.map.hp);
                    screenY = ((battleState.sessions[index].buffer.y - (camera.map.def *
                              camera.map.sy)) - (camera.map.scrollY)) + (camera.map.mp);

                    // Kind 2 passes 2 to drawPoseMapped when frozen, while higher kinds pass 1.
                    // Unfrozen effects of either kind use drawPoseBlended.
                    if ((battleState.sessions[index]).paused) {
                        spriteUtil.drawPoseMapped(battleState.targets[(battleState.sessions[index].timer)],
                                (int) (battleState.sessions[index].state.type),
                                (int) (battleState.sessions[index].state.level),
                                screenX, screenY, 2, false, 0, 32, 64);
                    } else {
                        spriteUtil.drawPoseBlended(battleState.targets[(battleState.sessions[index].timer)],
                                battleState.sessions[index].state.type,
                                battleState.sessions[index].state.level, screenX, screenY,
                                false, 0, 32, 64);
                    }
                    break;
                default:
                    screenX = ((battleState.sessions[index].buffer.x - (camera.map.atk *
                             camera.map.sx)) - (camera.map.scrollX)) + (camera.map.hp);
                    screenY = ((battleState.sessions[index].buffer.y - (camera.map.def *
                              camera.map.sy)) - (camera.map.scrollY)) + (camera.map.mp);

                    if ((battleState.sessions[index]).paused) {
                        // kind indexes effectSprites directly here, so it must be within that
                        // array; startLevel loads 8 entries.
                        spriteUtil.drawPoseMapped(battleState.targets[(battleState.sessions[index].timer)],
                                battleState.sessions[index].state.type,
                                battleState.sessions[index].state.level, screenX, screenY,
                                1, false, 0, 32, 64);
                    } else {
                        spriteUtil.drawPoseBlended(battleState.targets[(battleState.sessions[index].timer)],
                                battleState.sessions[index].state.type,
                                battleState.sessions[index].state.level, screenX, screenY,
                                false, 0, 32, 64);
                    }
                }
            }
        }
    }

    /**
     * Fade and flash share one fadeColor, so when both are queued the color from the later call is
     * used.
     */
    public final void queueFade(int color) {
        battleState.fadePending = (true);
        battleState.fadeColor = (color);
    }

    public final void setScreenShake(int color) {
        battleState.refreshNeeded = (true);
        battleState.fadeColor = (color);
    }

    /**
     * 0 and RGB565 white get dedicated clears; any other color goes through clearScreen.
     */
    private void drawFade() {
        if (battleState.fadeColor == 0) {
            graphics.clearBlack();
        } else if (battleState.fadeColor == (graphics.toRgb565(255, 255, 255))) {
            graphics.clearWhite();
        } else {
            graphics.clearScreen(battleState.fadeColor);
        }
    }

    /**
     * Leaves quest and entry state, anchors a marker at the actor's on-screen position and
     * switches battleState to mode 1, the dialogue mode (startLevel sets mode 0).
     */
    public final void beginDialogue(Character actor) {
        hud2.onEvent(48, 0);
        world.progress.questStep = 0;
        canvas.inputLock = false;
        world.progress.entryPoint = -1;
        battleState.zoomDelay = 4;
        battleState.zoomCount = 4;
        battleState.actor = actor;
        world.progress.questStep = 0;
        // Uses the same world-to-screen conversion as drawEffects, and the y value also adds
        // actor.direction. Both values are narrowed to short.
        battleState.markerX = ((short) ((actor.moveState.x - ((camera.map.atk) *
                     (camera.map.sx))) - (camera.map.scrollX) + (camera.map.hp)));
        battleState.markerY = ((short) ((actor.moveState.y - ((camera.map.def) *
                 (camera.map.sy))) - (camera.map.scrollY) + (camera.map.mp) + (actor.direction)));
        // The start position is kept so the marker can be animated relative to where it began.
        battleState.posX = battleState.markerX;
        battleState.posY = battleState.markerY;
        battleState.mode = 1;
        // zoomCount ends up 32 after this assignment.
        battleState.zoomCount = 32;
        battleState.zoomStep = 0;
        // Three marker states are reset and given types 0, 1 and 2.
        for (int marker = 0; marker < 3; marker++) {
            SpriteManager.resetState(battleState.codecs[marker]);
            battleState.codecs[marker].type = (byte) marker;
        }
        applyMoveSpeed(world.settings.speedLevel);
    }

/*
 * Rolls random per-unit outcomes, draws each battle frame with its bottom HUD and map markers,
 * draws a results panel, and frees battle sprites. Every method works through shared objects held
 * in fields. canvas supplies random numbers, game state and visibility flags, and camera holds the
 * map and viewport. battle holds the player, whose owner is cast to LevelState, while sprites,
 * spriteUtil and graphics do the drawing. battleState.refreshNeeded links the steps of drawBattle:
 * while it is set, a fade replaces the map and the HUD is skipped, and drawBattle clears it before
 * returning.
 */
/**
 * Methods reach every other object only through these fields, so each field they use must be
 * assigned before the method runs.
 */

    /**
     * Picks a random outcome for the unit by its type and hands it, with the unit's
     * previous state, to the effect dispatcher.
     *
     * @param unit the unit the outcome is rolled for
     */
    public final void resolveAction(Character unit) {
        // roll feeds the per-type table below; each case tests it against thresholds in order, so
        // the first test that passes decides the outcome and later tests only see rolls that
        // failed the earlier ones.
        int roll = canvas.randomBelow(99);
        int rare;

        // very rare outcome, not on stage 38
        if ((rare = canvas.randomBelow(100000)) < 10 && world.progress.stage != 38) {
            // Outcome 57 takes the place of the type table; returning here means no second outcome
            // is shown in the same call.
            effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 57);
            return;
        }

        // Every branch passes the unit's prevState level and duration unchanged and varies only
        // the outcome code; a typeId outside 1 to 25 reaches default and shows nothing.
        switch (unit.width) {
            case 1:
                // Type 1: a roll below 30 shows outcome 18.
                if (roll < 30) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 18);
                else if (roll < 15) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 38);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 2:
                // Type 2: a roll below 30 picks one of three outcomes with randomRange(0, 2); a
                // pick of 0 gives 13, 1 gives 29 and any other value gives 30.
                if (roll < 30) {
                    // one of three outcomes at random
                    int pick;
                    if ((pick = canvas.randomRange(0, 2)) == 0) {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 13);
                    } else if (pick == 1) {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 29);
                    } else {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 30);
                    }
                } else if (roll < 15) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 38);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 3:
                // Type 3: a roll below 3 shows outcome 40.
                if (roll < 3) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 40);
                else if (roll < 15) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 38);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 4:
                // Type 4 uses the same three-way pick as type 2 but with a threshold of 20.
                if (roll < 20) {
                    int pick;
                    if ((pick = canvas.randomRange(0, 2)) == 0) {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 13);
                    } else if (pick == 1) {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 29);
                    } else {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 30);
                    }
                } else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 5:
                // Type 5: a roll below 25 shows outcome 23.
                if (roll < 25) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 23);
                else if (roll < 5) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 39);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 6:
                // Type 6 gives the same outcome 23 as type 5, at a threshold of 30.
                if (roll < 30) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 23);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 7:
                // Type 7 splits the roll into two bands: below 20 gives 32, and 20 to 26 gives 50;
                // a roll of 24, for example, fails the first test and passes the second.
                if (roll < 20) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 32);
                else if (roll < 27) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 8:
                // Type 8 is type 7 with both bands moved up by 20: below 40 gives 32, and 40 to 46
                // gives 50.
                if (roll < 40) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 32);
                else if (roll < 47) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 9:
                // Type 9: below 10 gives 25, and 10 to 39 gives 42.
                if (roll < 10) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 25);
                else if (roll < 40) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 42);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 10:
                // Type 10: below 20 gives 25, and 20 to 29 gives 43.
                if (roll < 20) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 25);
                else if (roll < 30) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 43);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 11:
                // Type 11: a roll below 10 shows outcome 44.
                if (roll < 10) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 44);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 12:
                // Type 12: below 30 gives 15, and 30 to 39 gives 37.
                if (roll < 30) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 15);
                else if (roll < 40) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 37);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 13:
                // Type 13 shares type 12's first band, but 30 to 39 gives 48.
                if (roll < 30) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 15);
                else if (roll < 40) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 48);
                else if (roll < 5) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 49);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 14:
                // Type 14: below 30 gives 19, and 30 to 39 gives 34.
                if (roll < 30) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 19);
                else if (roll < 40) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 34);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 15:
                // Type 15: a roll below 40 shows outcome 36.
                if (roll < 40) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 36);
                else if (roll < 5) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 47);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 16:
                // Type 16: below 30 gives 19 as in type 14, but its second band is wider, 30 to
                // 49, and gives 35.
                if (roll < 30) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 19);
                else if (roll < 50) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 35);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 17:
                // Types 17 and 25 have only the band below 7, which gives outcome 50.
                if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 18:
                // Type 18: below 20 gives 16 when randomRange(0, 1) returns 1 and 20 otherwise; 20
                // to 39 gives 31.
                if (roll < 20) {
                    // one of two outcomes at random
                    int pick;
                    if ((pick = canvas.randomRange(0, 1)) == 1) {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 16);
                    } else {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 20);
                    }
                } else if (roll < 40) {
                    effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 31);
                } else if (roll < 7) {
                    effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                }
                break;

            case 19:
                // Type 19 mirrors type 18 with 27 in place of 20 in the pick, and gives outcome 20
                // for rolls 20 to 29.
                if (roll < 20) {
                    int pick;
                    if ((pick = canvas.randomRange(0, 1)) == 1) {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 16);
                    } else {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 27);
                    }
                } else if (roll < 30) {
                    effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 20);
                } else if (roll < 10) {
                    effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 33);
                } else if (roll < 7) {
                    effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                }
                break;

            case 20:
                // Type 20: a roll below 30 shows outcome 11.
                if (roll < 30) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 11);
                else if (roll < 20) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 45);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 21:
                // Type 21: a roll below 40 shows outcome 45.
                if (roll < 40) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 45);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 22:
                // Type 22: below 10 gives 12, and 10 to 29 gives 46.
                if (roll < 10) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 12);
                else if (roll < 30) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 46);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 23:
                // Type 23: below 30 gives 12 when randomRange(0, 1) returns 1 and 46 otherwise,
                // the two outcomes that type 22 shows in separate bands.
                if (roll < 30) {
                    int pick;
                    if ((pick = canvas.randomRange(0, 1)) == 1) {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 12);
                    } else {
                        effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 46);
                    }
                } else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 24:
                // Type 24: a roll below 33 shows outcome 41.
                if (roll < 33) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 41);
                else if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            case 25:
                if (roll < 7) effectDispatcher.spawnPickup(unit.prevState.x, unit.prevState.y, 50);
                break;

            default:
                break;
        }
    }

    /**
     * Redraws the battle: map viewport, units and effects, then the bottom HUD
     * (item slots, two status bars, active props) and the map entity markers.
     */
    private void drawBattle() {
        // choose the viewport by the current game state
        if (canvas.mode != 0 && canvas.mode != 3 && canvas.mode != 2 && canvas.mode != 1) {
            // Only states 0 to 3 take the small viewport in the else branch; any other state,
            // including a negative one, takes the full viewport, and both branches then center on
            // the map focus.
            camera.computeViewport();
            camera.centerOn(camera.map.mpMax, camera.map.hpMax);
        } else {
            camera.computeSmallViewport();
            camera.centerOn(camera.map.mpMax, camera.map.hpMax);
        }

        // stages 37 and 38 are drawn on a cleared screen
        if (this.world.progress.stage != 37 && this.world.progress.stage != 38) {
            // While refreshNeeded is set, drawFade takes the place of the map; in this branch the
            // flag stays set, so the HUD below is skipped this frame and only the last line of the
            // method clears it.
            if (!battleState.refreshNeeded) {
                camera.render();
            } else {
                drawFade();
            }

            // Units are processed in a fixed order (enemies, general update, healers), and effects
            // are drawn after them.
            battleRenderer.drawBottomUnits();
            battleRenderer.updateUnits();
            battleRenderer.drawTopUnits();

            drawEffects();

            // the top map layer is drawn only at low settings levels or where the stage table asks for it
            if (!battleState.refreshNeeded &&
                    (this.world.settings.mode < 2 || levelTable[this.world.progress.stage][7] == 2)) {
                // Drawn after the units and effects, so this layer covers them; its screen origin
                // is camera.map.x and y minus the scroll offsets.
                shop.drawLayer1(
                        camera.map.hp - camera.map.scrollX,
                        camera.map.mp - camera.map.scrollY,
                        camera.map,
                        camera.map.atk, camera.map.def,
                        camera.map.spd, camera.map.agi);
            }

            // Highlights come after the top layer, and the screen fade is drawn last, only when
            // canvas.mode is zero or more.
            battleRenderer.updateHighlights();

            if (canvas.mode >= 0) drawScreenFade();
        } else {
            if (!battleState.refreshNeeded) {
                // Stages 37 and 38 clear to black first, draw the special units between the map
                // and the top layer, and always draw the top layer without the settings or
                // stage-table check.
                graphics.clearBlack();
                camera.render();

                battleRenderer.drawObjects();

                shop.drawLayer1(
                        camera.map.hp - camera.map.scrollX,
                        camera.map.mp - camera.map.scrollY,
                        camera.map,
                        camera.map.atk, camera.map.def,
                        camera.map.spd, camera.map.agi);
            } else {
                drawFade();
                // Unlike the other branch, this one clears the flag right after the fade, so the
                // HUD below can still be drawn in the same frame.
                battleState.refreshNeeded = false;
            }

            // The same unit and effect steps as in the other branch run here after the top layer,
            // so on these stages units and effects are drawn over it.
            battleRenderer.drawBottomUnits();
            battleRenderer.updateUnits();
            battleRenderer.drawTopUnits();
            drawEffects();

            battleRenderer.updateHighlights();

            if (canvas.mode >= 0) drawScreenFade();
        }

        // bottom HUD
        if (!canvas.visibleFlag && !battleState.refreshNeeded && !battleState.flashing) {
            // Row of the owner's keyGrid that chooses which three item keys the slots show.
            short itemOffset = ((LevelState) battle.player.owner).speedY;

            // HUD strip background
            graphics.fillRect(0, 301, 240, 1, 0);
            // The strip is three one-pixel rows (black, dark gray, black) from y 301, above a
            // 16-pixel dark gray band from y 304 to 319.
            graphics.fillRect(0, 302, 240, 1, graphics.toRgb565(66, 66, 66));
            graphics.fillRect(0, 303, 240, 1, 0);
            graphics.fillRect(0, 304, 240, 16, graphics.toRgb565(66, 66, 66));

            // three item slots from (145, 281), 32 px apart
            {
                short statusIdx = itemOffset;
                // Slot left edges are hudX plus slot times 32 (slot << 5), giving 145, 177 and
                // 209, with each icon 20 pixels square.
                int hudX = 145;
                int hudY = 281;
                for (int slot = 0; slot < 3; slot++) {
                    LevelState animState = (LevelState) battle.player.owner;
                    // slot frame
                    graphics.drawRect(hudX + (slot << 5) - 1, hudY - 1, 21, 21,
                            graphics.toRgb565(66, 66, 66));
                    // Each frame stacks outlines around the icon: a white border two pixels out,
                    // dark gray lines one pixel beyond it, and black lines on the right and bottom
                    // edges.
                    graphics.drawRect(hudX + (slot << 5) - 2, hudY - 2, 23, 23,
                            graphics.toRgb565(255, 255, 255));
                    graphics.drawRect(hudX + (slot << 5) - 2, hudY - 3, 23, 0,
                            graphics.toRgb565(66, 66, 66));
                    graphics.drawRect(hudX + (slot << 5) - 3, hudY - 2, 0, 23,
                            graphics.toRgb565(66, 66, 66));
                    graphics.drawRect(hudX + (slot << 5) - 3 + 20 + 5, hudY - 2, 0, 23,
                            graphics.toRgb565(66, 66, 66));
                    graphics.drawRect(hudX + (slot << 5) - 3, hudY - 3 + 20 + 5, 25, 0,
                            graphics.toRgb565(66, 66, 66));
                    graphics.drawRect(hudX + (slot << 5) - 3 + 20 + 6, hudY - 1, 0, 23, 0);
                    graphics.drawRect(hudX + (slot << 5) - 2, hudY - 3 + 20 + 6, 24, 0, 0);
                    // A negative keyGrid entry marks an empty slot; a non-negative one serves both
                    // as the unit sprite index and as the index into hitTimers.
                    if (animState.keyGrid[statusIdx][slot] >= 0) {
                        // A positive timer shades the icon with a band of height timer times 20
                        // divided by battle.getSkillCooldown of the same key; a timer of 15 against 60
                        // gives a 5-pixel band.
                        if (animState.hitTimers[animState.keyGrid[statusIdx][slot]] > 0) {
                            // cooling down: icon shaded in proportion to the remaining time
                            short iconH = (short) (animState.hitTimers[animState.keyGrid[statusIdx][slot]] * 20 /
                                    battle.getSkillCooldown(animState.keyGrid[statusIdx][slot]));
                            spriteUtil.drawPoseOrMarker(
                                    sprites.state.currentAction,
                                    animState.keyGrid[statusIdx][slot], 0,
                                    hudX + (slot << 5), hudY, false);
                            graphics.fillTinted(
                                    hudX + (slot << 5), hudY,
                                    20, iconH, 0, 0, 256);
                            // HUD frame 36 is drawn with iconFrame's current index over the shaded
                            // icon.
                            spriteUtil.drawPoseOrMarker(sprites.state.mainAction, 36,
                                    sprites.state.mainStat.type,
                                    hudX + (slot << 5) - 1, hudY - 1, false);
                        } else {
                            spriteUtil.drawPoseOrMarker(
                                    sprites.state.currentAction,
                                    animState.keyGrid[statusIdx][slot], 0,
                                    hudX + (slot << 5), hudY, false);
                            // A ready item gets its icon plus the key marker, sprite slot + 21
                            // (21, 22 or 23), placed 12 pixels into the slot.
                            spriteUtil.drawPoseOrMarker(sprites.state.mainAction,
                                    (short) (slot + 21), 0,
                                    hudX + (slot << 5) + 12, hudY + 12, false);
                        }
                    } else {
                        // empty slot
                        graphics.fillRect(hudX + (slot << 5), hudY, 20, 20, 0);
                        // An empty slot shows the same key marker over a black square.
                        spriteUtil.drawPoseOrMarker(sprites.state.mainAction,
                                (short) (slot + 21), 0,
                                hudX + (slot << 5) + 12, hudY + 12, false);
                    }
                }
            }

            // status bars
            {
                {
                    // attackPower is read against hp for the left bar, and the owner's speedZ
                    // against scrollY for the right bar.
                    LevelState ownerState = (LevelState) battle.player.owner;
                    short attack = battle.player.attackPower;
                    short speed = ownerState.speedZ;
                    short maxAttack = battle.player.hp;
                    short maxSpeed = ownerState.scrollY;
                    // Fill is value times 83 over the maximum, 83 being the bar width: an
                    // attackPower of 40 with hp 80 gives 41 pixels. Both fills use the values read
                    // before the clamps below, and the tests for attack > 0 and speed > 0 keep a
                    // zero or negative value from drawing a fill.
                    int redFill = attack * 83 / maxAttack;
                    int blueFill = speed * 83 / maxSpeed;

                    // The clamps write back to the player and owner, so a negative value that was
                    // drawn as an empty bar this frame is stored as 0 for later reads.
                    if (battle.player.attackPower < 0) battle.player.attackPower = 0;
                    if (ownerState.speedZ < 0) ownerState.speedZ = 0;

                    // left bar
                    spriteUtil.drawPoseOrMarker(sprites.state.mainAction, 61, 0, 8, 307, false);
                    // Left bar: a light track 83 by 6 at x 33, a red fill from the left, then
                    // one-pixel corner and shadow lines around it.
                    graphics.fillRect(33, 308, 83, 6, graphics.toRgb565(182, 182, 171));
                    if (attack > 0) {
                        graphics.fillRect(33, 308, redFill, 6, graphics.toRgb565(255, 0, 0));
                    }
                    graphics.fillRect(33, 308, 1, 1, graphics.toRgb565(66, 66, 66));
                    graphics.fillRect(33, 313, 1, 1, 0);
                    graphics.fillRect(115, 313, 2, 1, 0);
                    graphics.fillRect(115, 308, 1, 1, 0);
                    graphics.fillRect(116, 309, 1, 5, 0);
                    graphics.fillRect(34, 314, 82, 1, 0);

                    // right bar
                    spriteUtil.drawPoseOrMarker(sprites.state.mainAction, 62, 0, 125, 307, false);
                    // The right bar repeats the left layout 117 pixels further right, with a blue
                    // fill.
                    graphics.fillRect(150, 308, 83, 6, graphics.toRgb565(182, 182, 171));
                    if (speed > 0) {
                        graphics.fillRect(150, 308, blueFill, 6, graphics.toRgb565(0, 0, 255));
                    }
                    graphics.fillRect(150, 308, 1, 1, graphics.toRgb565(66, 66, 66));
                    graphics.fillRect(150, 313, 1, 1, 0);
                    graphics.fillRect(232, 313, 2, 1, 0);
                    graphics.fillRect(232, 308, 1, 1, 0);
                    graphics.fillRect(233, 309, 1, 5, 0);
                    graphics.fillRect(151, 314, 82, 1, 0);
                }

                // icons of the active props, right to left
                {
                    LevelState ownerState = (LevelState) battle.player.owner;

                    // Icons start 11 pixels inside the right edge of the 240-wide area and move 17
                    // left for each active prop, so inactive props leave no gap: with map.x 0 and
                    // props 2, 5 and 9 active, they land at 229, 212 and 195.
                    int x = camera.map.hp + 240 - 11;

                    for (int i = 0; i < 11; i++) {
                        // Reads props 0 to 10, so the owner's props array must hold at least 11
                        // entries.
                        if (!ownerState.props[i].active) continue;
                        // Prop i uses HUD sprite i + 26, which covers sprites 26 to 36.
                        spriteUtil.drawPoseOrMarker(sprites.state.mainAction, (short) (i + 26), 0,
                                x, 270, false);
                        x -= 17;
                    }
                }

                // map entity markers
                if (!canvas.visibleFlag) {
                    // Markers are drawn only when canvas.showObjects is set and the map has an
                    // entity list.
                    if (canvas.showObjects && camera.map.inventory != null) {
                        int n = camera.map.inventory.size;
                        for (int idx = 0; idx < n; idx++) {
                            // Each entity's width and height fields serve as its tile column and
                            // row in the tile lookups and the position below.
                            SpriteInfo itm = (SpriteInfo) camera.map.inventory.getItem(idx);

                            // entities on tiles with attribute 10000 get no marker
                            if (MapLoader.getTileAttribute(camera.map, itm.width, itm.height) == 10000)
                                continue;

                            // screen position from map coordinates
                            int px = itm.width * camera.map.sx - camera.map.atk * camera.map.sx
                                    - camera.map.scrollX + camera.map.hp;
                            // Tile row times tileSize, minus the scrolled rows, the offset and the
                            // map origin, then 30 pixels higher.
                            int py = itm.height * camera.map.sy - camera.map.def * camera.map.sy
                                    - camera.map.scrollY + camera.map.mp - 30;

                            // keep the marker on screen, except on stages 32 and 33
                            if (world.progress.stage != 32 && world.progress.stage != 33) {
                                // Clamping pins off-screen entities to the border, so an entity at
                                // px -50, py 300 is drawn at 0, 260; stages 32 and 33 skip the
                                // clamp, so their markers can be placed off screen.
                                if (px < 0)             px = 0;
                                if (px > 240)           px = 240;
                                if (py < 20)            py = 20;
                                if (py > 260)           py = 260;
                            }

                            // marker frame by screen half
                            if (px < 120) {
                                // Frame 60 on the left half (px below 120), 59 otherwise, stored
                                // in the shared markerState that both drawing branches read.
                                sprites.state.extraStat.type   = 60;
                            } else {
                                sprites.state.extraStat.type   = 59;
                            }

                            // tinted marker for flagged entities not on tiles with attribute 20000
                            if (canvas.stageEntered[itm.offsetY]
                                    && MapLoader.getTileAttribute(camera.map, itm.width, itm.height) != 20000) {
                                // canvas.stageEntered is indexed by the entity's offsetY; a flagged
                                // entity gets the tinted draw, which takes markerState's index and
                                // variant directly.
                                spriteUtil.drawPoseTinted(
                                        sprites.state.mainAction,
                                        sprites.state.extraStat.type,
                                        sprites.state.extraStat.level,
                                        px, py, false, 0, 16, 268435712);
                            } else {
                                // Passing the whole markerState means the frame chosen above is
                                // also used in this branch.
                                spriteUtil.drawFrameOrMarker(
                                        sprites.state.mainAction, sprites.state.extraStat,
                                        px, py, false);
                            }
                        }
                    }
                }
            }
        }

        // Clears the flag for frames where the stage 37 and 38 branch has not already done so,
        // which ends the fade frame.
        if (battleState.refreshNeeded) battleState.refreshNeeded = false;
    }

    /**
     * Draws the results panel: five score rows revealed by battleState.level,
     * two scaled stat values and the total.
     */
    private void drawStatusPanel() {
        // Owner state supplies scrollY for the second stat value.
        LevelState p = (LevelState) battle.player.owner;
        // Box used with every digit row except the total.
        Rect darkBox = spriteUtil.getDefaultBox(sprites.state.mainAction, 7, 0, 0);

        int[] fields = new int[5];
        // Elapsed whole seconds between startTime and nowTime: 125400 ms gives 125.
        int remainSecs = (int)((battleState.endTime - battleState.startTime) / 1000L);
        int total = 0;
        // Row values are the level score (levelIndex + 1) * 1000, so index 2 gives 3000; the
        // elapsed seconds; 1000 minus them, which is 875 for 125 seconds and negative past 1000;
        // the progress bonus; and maxCombo.
        fields[0] = (canvas.stageIndex + 1) * 1000;
        fields[1] = remainSecs;
        fields[2] = 1000 - remainSecs;
        fields[3] = world.progress.score;
        fields[4] = battleState.maxCombo;

        // frame: three outlines and the fill
        {
            int cx = 40;

            // Three nested brown outlines at x 40, 41 and 42 form a 3-pixel border around a tan
            // fill of 155 by 159.
            graphics.drawRect(cx, 75, 160, 164, graphics.toRgb565(89, 46, 30));
            graphics.drawRect(cx + 1, 76, 158, 162, graphics.toRgb565(89, 46, 30));
            graphics.drawRect(cx + 2, 77, 156, 160, graphics.toRgb565(89, 46, 30));
            graphics.fillRect(cx + 3, 78, 155, 159, graphics.toRgb565(203, 160, 98));

            // title box
            int centerX = cx + 56;
            // The title box starts at x 96 and is 48 wide, so it ends at 144 and is centered on x
            // 120.
            graphics.drawRect(centerX, 79, 48, 16, graphics.toRgb565(255, 216, 139));
            graphics.fillRect(centerX + 1, 80, 47, 15, graphics.toRgb565(207, 129, 90));
        }

        // score box and stat box
        int sx = 48;
        // The score box (y 97 to 184) holds the five rows, and the box below it (y 186 to 218)
        // holds the two stat values.
        graphics.drawRect(sx, 97, 144, 87, graphics.toRgb565(89, 46, 30));
        graphics.fillRect(sx + 1, 98, 143, 86, graphics.toRgb565(176, 131, 108));
        graphics.drawRect(sx, 186, 144, 32, graphics.toRgb565(255, 216, 139));
        graphics.fillRect(sx + 1, 187, 143, 31, graphics.toRgb565(207, 129, 90));

        // battleState.level works as a reveal step: rows appear through level 0 to 4, this value
        // at 5, the next at 6 and the total at 7. An hp of 80 with maxCombo 50 shows 80 * 50 / 100
        // = 40.
        if (battleState.level >= 5) {
            world.drawNumber(battle.player.hp * fields[4] / 100, 188, 190, bitmapBank.getImage(278, true), darkBox, 0, 2);
        }

        if (battleState.level >= 6) {
            // Same scaling as the line above, using the owner's scrollY instead of hp.
            world.drawNumber(p.scrollY * fields[4] / 100, 188, 206, bitmapBank.getImage(278, true), darkBox, 0, 2);
        }

        // total box
        graphics.fillRect(48, 221, 145, 14, graphics.toRgb565(255, 216, 139));

        spriteUtil.drawPoseOrMarker(sprites.state.mainAction, 47, 0, 132, 158, false);

        // five score rows; the current row shows its value divided by battleState.introDelay
        for (int i = 0; i < 5; i++) {
            // Rows are 17 pixels apart from y 100, each 51 by 14 at x 133; digits are drawn at x
            // 181, two pixels below the row top.
            graphics.fillRect(133, 100 + i * 17, 51, 14, graphics.toRgb565(236, 171, 107));
            // The row equal to level shows fields[i] / divisor, so 3000 with a divisor of 4 shows
            // 750; the divisor > 0 test avoids division by zero and leaves that row blank when
            // divisor is 0. Rows below level show their full value, and rows above it stay empty.
            if (battleState.level == i && battleState.introDelay > 0) {
                world.drawNumber(fields[i] / battleState.introDelay, 133 + 48, 102 + i * 17, bitmapBank.getImage(278, true), darkBox, 0, 2);
            } else if (battleState.level > i) {
                world.drawNumber(fields[i], 133 + 48, 102 + i * 17, bitmapBank.getImage(278, true), darkBox, 0, 2);
            }
            // the total sums all five rows, shown or not
            total += fields[i];
        }

        // The total uses font 252 and no box, unlike the rows.
        if (battleState.level >= 7) {
            world.drawNumber(total, 188, 223, bitmapBank.getImage(252, true), null, 0, 2);
        }
    }

    /**
     * Frees the sprites loaded for the battle.
     */
    public final void release() {
        // Returns without freeing anything, not even the hand and effect sprites, when there is no
        // player or owner.
        if (battle.player == null) {
            return;
        }
        LevelState p;
        if ((p = (LevelState) battle.player.owner) == null) {
            return;
        }

        // player layers
        PlayerController sb = battle;
        // Clears icon and overlay on the first 30 layers and then drops the array; layers must be
        // non-null with at least 30 entries, and because it is null afterwards, it has to be
        // reassigned before this loop can run again.
        for (int i = 0; i < 30; i++) {
            BattleActor[] levels;
            (levels = ((LevelState) sb.player.owner).layers)[i].icon = null;
            levels[i].overlay = null;
        }
        ((LevelState) sb.player.owner).layers = null;

        // Unloads the three hand sprites, indices 0 to 2.
        for (int i = 0; i < 3; i++) {
            spriteUtil.unloadSprite(battle.handSprites[i]);
        }

        // Entry 0 of the renderer's unit table is disabled between the two unload loops.
        battleRenderer.unitTable.spriteSets[0].locked = false;
        // Unloads the 30 effect sprites, indices 0 to 29.
        for (int i = 0; i < 30; i++) {
            spriteUtil.unloadSprite(battle.effectSprites[i]);
        }
    }

/*
 * Sets up a battle stage and draws its overlay screens: the weapon-experience menu, fade and
 * letterbox transitions, story pages, status messages, the revive prompt, the intro pages and the
 * settings menu. prepareBattle resets the counters in battleState, loads the map through
 * MapController and MapLoader, places the leader and then calls enterStage, which decides whether
 * a stage script runs and adds elapsed time to the play-time record. The draw methods take little
 * input through parameters and read shared state instead. canvas.mode and
 * canvas.counter pick what a transition or story page shows, and battleState holds the menu
 * index and the two status-message slots that pushMessage fills and drawStatusMessages ages.
 * loadDialogTexts must run before drawDialogPage, which reads messages[0] to messages[4].
 */

    /**
     * Starts stage index on the loaded map. It centres the camera on the leader, applies the speed
     * setting and empties both status-message slots. It then either runs the stage's script, on a
     * first visit to an uncleared map, or tells the camera to skip the event. Last, it adds the
     * time spent since canvas.stageStartTime to the play-time record.
     */
    private void enterStage(int index) {
        battleRenderer.refreshTile(70);
        camera.setTarget(battle.player.moveState.x, battle.player.moveState.y);
        battleRenderer.clampToMap(battle.player);
        applyMoveSpeed(world.settings.speedLevel);
        battleState.messageCount = 0;
        battleState.stageIndex = (short) index;
        battleState.ended = false;
        // A negative value marks a message slot as empty, so drawStatusMessages draws nothing
        // until pushMessage fills it.
        battleState.slotTypes[0] = -1;
        battleState.slotTypes[1] = -1;
        battleState.cleared = false;
        // A script runner is fetched and loaded only when entering stage 0 for the first time on
        // an uncleared map; later stages reuse the runner stored in animation.
        if (!world.progress.clearedStages[world.progress.stage] && index == 0 && !canvas.stageEntered[index]) {
            animation = canvas.getScriptRunner();
            animation.loadScript(world.progress.stage);
        }
        if (!world.progress.clearedStages[world.progress.stage] && !canvas.stageEntered[index]) {
            // If no runner was ever loaded, for example when the first entry was not at stage 0,
            // the script is silently skipped.
            if (animation != null) {
                animation.run(index, -1, false);
            }
        } else {
            camera.drawAnimations();
        }
        if (world.progress.stage == 14) {
            // Map 14 moves the leader to one tile right of and one tile above its home cell, then
            // refreshes the unit so its state matches the new cell.
            battleRenderer.placeUnit(battle.player, battle.player.prevState.x + 1, battle.player.prevState.y - 1);
            battle.refreshUnit(battle.player);
        }
        Buffer2 buffer = hud2.progress;
        buffer.playTime = (int)(buffer.playTime + (clock.getTime() - canvas.stageStartTime));
        hud2.onEvent(39, hud2.progress.playTime);
    }

    /**
     * Loads the current map for stage index and places the leader using index2, then hands over to
     * enterStage. The text panel's advance calls step a progress display between loading phases.
     * Placement must come before enterStage, which scrolls the camera to the leader's position.
     */
    public final void prepareBattle(int index, int index2) {
        animator = canvas.getTextPanel();
        animator.loadLabels();
        animator.drawLabels();
        BattleScreen screen1 = this;
        // Clears the used flag of eight slots; battleState.slots must hold at least eight entries.
        for (int i = 0; i < 8; i++) {
            screen1.battleState.targets[i].locked = false;
        }
        BattleScreen screen2 = this;
        battleState.turnCount = 0;
        screen2.battleState.actionCount = 0;
        screen2.battleState.cleared = false;
        screen2.battleState.selectedIndex = -1;
        // Resets the transition fields so the draw methods that switch on transitionState start
        // from no transition.
        canvas.mode = -1;
        canvas.transitionFinished = false;
        canvas.timer = 0;
        // This uses the stageIndex still stored from the previous enterStage call; the new index
        // is stored only inside enterStage below.
        canvas.stageEntered[battleState.stageIndex] = true;
        battleRenderer.removeUnit(battle.player);
        battleRenderer.redrawExcept(0);
        camera.clearObjects();
        shop.releaseMap(camera.map);
        bitmapBank.releaseAll();
        // The bitmap bank is reset before the map data loads, so sprites fetched later come from
        // the new map.
        shop.loadMap(world.progress.stage, index, camera.map);
        animator.drawLabels();
        camera.buildObjects();
        camera.drawEffects();
        camera.computeViewport();
        camera.highlightCell(battle.player, index2);
        enterStage(index);
        // Maps 32 and 33 dispatch the leader's event with 57 and load no class sprite; every other
        // map uses 1 and loads the sprite for the leader's class and palette.
        if (world.progress.stage != 32 && world.progress.stage != 33) {
            dialogBox.executeOpcode(battle.player.height, battle.player.animator, 1);
            SpriteManager.copySprite(battle.handSprites[((LevelState) battle.player.owner).speedY], battleRenderer.unitTable.spriteSets[0]);
        } else {
            dialogBox.executeOpcode(battle.player.height, battle.player.animator, 57);
        }
        animator.drawLabels();
        // Level-based stats are applied for the current mode, and then refreshUnit runs so the
        // unit reflects them.
        battle.applyLevel(battle.player.height, world.progress.stage);
        battle.refreshUnit(battle.player);
        canvas.releaseTextPanel();
        // Drops references used only while loading.
        graphics.buffer = null;
        canvas.pixelBuffer = null;
    }

    /**
     * Draws the weapon-experience menu, whose title reads "allocate experience points to raise
     * weapon proficiency", above the leader's unspent points. It shows three weapon rows spaced 27
     * px apart from y 148, and a back button that is highlighted when battleState.skillCursor is 3.
     * The leader's stats must be a LevelState.
     */
    private void drawSlotMenu() {
        Rect filter = spriteUtil.getDefaultBox(sprites.state.mainAction, 7, 0, 0);
        graphics.drawRect(40, 75, 160, 179, graphics.toRgb565(89, 46, 30));
        graphics.drawRect(41, 76, 158, 177, graphics.toRgb565(89, 46, 30));
        graphics.drawRect(42, 77, 156, 175, graphics.toRgb565(89, 46, 30));
        graphics.fillRect(43, 78, 155, 174, graphics.toRgb565(203, 160, 98));
        graphics.drawRect(96, 79, 48, 16, graphics.toRgb565(255, 216, 139));
        graphics.fillRect(97, 80, 47, 15, graphics.toRgb565(207, 129, 90));
        graphics.drawRect(48, 97, 144, 152, graphics.toRgb565(89, 46, 30));
        graphics.fillRect(49, 98, 143, 151, graphics.toRgb565(176, 131, 108));
        world.drawWrappedText("分配经验值提高武器熟练度", 122, 100, 18, 12, null, graphics.toRgb565(255, 255, 255), 0, 16, 1, false);
        graphics.fillRect(57, 137, 127, 11, graphics.toRgb565(206, 212, 123));
        LevelState levelState = (LevelState) battle.player.owner;
        world.drawNumber(levelState.scrollX, 179, 138, bitmapBank.getImage(278, true), filter, 0, 2);
        for (int i = 0; i < 3; i++) {
            if (battleState.skillCursor == i) {
                graphics.drawRect(49, 148 + i * 27, 142, 25, graphics.toRgb565(255, 255, 171));
                graphics.fillRect(51, 148 + i * 27 + 2, 139, 22, graphics.toRgb565(255, 255, 171));
                graphics.fillRect(71, 148 + i * 27 + 14, 112, 8, graphics.toRgb565(76, 26, 20));
                // Bar width scales exp to 112 px: exp 30 against a capacity of 60 gives 30*112/60
                // = 56 px. expCapacity must not return 0, or the integer division throws.
                graphics.fillRect(71, 148 + i * 27 + 14, levelState.enemies[i].exp * 112 / battle.getExpNeeded((short) i), 8, graphics.toRgb565(255, 109, 0));
            } else {
                graphics.drawRect(49, 148 + i * 27, 142, 25, graphics.toRgb565(89, 46, 30));
                graphics.fillRect(51, 148 + i * 27 + 2, 139, 22, graphics.toRgb565(89, 46, 30));
                graphics.fillRect(71, 148 + i * 27 + 14, 112, 8, graphics.toRgb565(76, 26, 20));
                graphics.fillRect(71, 148 + i * 27 + 14, levelState.enemies[i].exp * 112 / battle.getExpNeeded((short) i), 8, graphics.toRgb565(255, 255, 85));
            }
            levelState = (LevelState) battle.player.owner;
            // Weapon level is stored from zero, so one is added for display.
            world.drawNumber(levelState.enemies[i].level + 1, 100, 148 + i * 27 + 4, bitmapBank.getImage(278, true), filter, 0, 0);
            world.drawNumber(levelState.enemies[i].exp, 148, 148 + i * 27 + 4, bitmapBank.getImage(278, true), filter, 0, 2);
            world.drawNumber(battle.getExpTarget((byte) i), 183, 148 + i * 27 + 4, bitmapBank.getImage(278, true), filter, 0, 2);
            // Two crossed rectangles, 11x13 and 13x11, form a square with clipped corners behind
            // each row's icon.
            graphics.fillRect(56, 147 + i * 27 + 8, 11, 13, graphics.toRgb565(206, 160, 99));
            graphics.fillRect(55, 147 + i * 27 + 8 + 1, 13, 11, graphics.toRgb565(206, 160, 99));
        }
        if (battleState.skillCursor != 3) {
            graphics.drawRect(49, 229, 142, 21, graphics.toRgb565(89, 46, 30));
            graphics.fillRect(51, 231, 139, 18, graphics.toRgb565(89, 46, 30));
            // The label reads "back"; its colours swap when menuIndex is 3, the selected state.
            world.drawString(120, 231, "返回", graphics.toRgb565(255, 255, 171), 0, 1, true);
        } else {
            graphics.drawRect(49, 229, 142, 21, graphics.toRgb565(255, 255, 171));
            graphics.fillRect(51, 231, 139, 18, graphics.toRgb565(255, 255, 171));
            world.drawString(120, 231, "返回", graphics.toRgb565(89, 46, 30), 0, 1, true);
        }
        spriteUtil.drawPoseParts(sprites.state.mainAction, 58, 0, 120, 158, false);
        for (int i = 0; i < 3; i++) {
            battleState.getClass();
        }
    }

    /**
     * Draws the black masks for the transition step in canvas.mode. States 0 and 4
     * clear the whole screen, and state 1 closes two bars toward the view's vertical centre as
     * transitionStep grows. States 2 and 3 mask everything outside the map view, state 2 also
     * covering its last tile row. Any other state draws nothing.
     */
    private void drawScreenFade() {
        if (canvas.mode == 0) {
            graphics.clearBlack();
            return;
        }
        if (canvas.mode == 1) {
            // The top bar ends transitionStep*16 px above the view centre: with top 40, 10 rows
            // and step 2 it is 40 + 80 - 32 = 88 px tall.
            graphics.fillRect(camera.map.hp, 0, 240, camera.map.mp + 16 * camera.map.xp / 2 - (canvas.timeout << 4), 0);
            graphics.fillRect(camera.map.hp, camera.map.mp + 16 * camera.map.xp / 2 + (canvas.timeout << 4), 240, 320 - camera.map.mp + 16 * camera.map.xp / 2 + (canvas.timeout << 4), 0);
            return;
        }
        if (canvas.mode == 2) {
            graphics.fillRect(camera.map.hp, 0, 240, camera.map.mp, 0);
            graphics.fillRect(camera.map.hp, camera.map.mp + 16 * camera.map.xp - 16, 240, 320 - camera.map.mp + 16 * camera.map.xp + 16, 0);
            return;
        }
        if (canvas.mode == 3) {
            graphics.fillRect(camera.map.hp, 0, 240, camera.map.mp, 0);
            graphics.fillRect(camera.map.hp, camera.map.mp + 16 * camera.map.xp, 240, 320 - camera.map.mp + 16 * camera.map.xp, 0);
            return;
        }
        if (canvas.mode == 4) {
            graphics.clearBlack();
        }
    }

    /**
     * Draws the story pages selected by canvas.mode. State 0 fades the battle scene to
     * black, states 1 to 3 show messages[0..2], and state 4 fades in sprite 225 with messages[3].
     * State 5 is blank, and states 6 and 7 scroll messages[4] upward under sprite 225.
     */
    private void drawDialogPage() {
        // A new BoxedInt holding the current fade value is passed to drawTextBlock, so whatever it
        // does to the box never reaches canvas.counter.
        BoxedInt boxed = new BoxedInt(canvas.counter.value);
        if (canvas.mode == 0) {
            drawBattle();
            // The battle is redrawn underneath and then covered by a black fill at strength
            // fadeCounter out of 48.
            graphics.fillTinted(0, 0, 240, 320, graphics.toRgb565(0, 0, 0), canvas.counter.value, 48);
            return;
        }
        if (canvas.mode == 1) {
            String text = messages[0];
            graphics.clearBlack();
            world.drawWrappedText(text, 120, 130, 18, 22, boxed, graphics.toRgb565(255, 255, 255), 0, 16, 1, false);
            return;
        }
        if (canvas.mode == 2) {
            String text = messages[1];
            graphics.clearBlack();
            world.drawWrappedText(text, 120, 130, 18, 22, boxed, graphics.toRgb565(255, 255, 255), 0, 16, 1, false);
            return;
        }
        if (canvas.mode == 3) {
            String text = messages[2];
            graphics.clearBlack();
            world.drawWrappedText(text, 120, 130, 18, 22, boxed, graphics.toRgb565(255, 255, 255), 0, 16, 1, false);
            return;
        }
        if (canvas.mode == 4) {
            ImageSprite sprite = bitmapBank.getImage(225, true);
            String text = messages[3];
            graphics.clearBlack();
            if (canvas.plainFade) {
                world.drawSpriteAnchored(120, 140, sprite.width, sprite.height, sprite, 0, 0, 0, canvas.counter.value, 32, 4);
                // The text strength runs opposite to the sprite's: 32 - fadeCounter, so
                // fadeCounter 8 gives the sprite 8 and the text 24 out of 32.
                world.drawWrappedText(text, 120, 220, 18, 22, null, graphics.toRgb565(255, 255, 255), 32 - canvas.counter.value, 32, 1, false);
                return;
            } else {
                world.drawSpriteAnchored(120, 140, sprite.width, sprite.height, sprite, 0, 0, graphics.toRgb565(0, 0, 0), canvas.counter.value, 32, 4);
                world.drawWrappedText(text, 120, 220, 18, 22, null, graphics.toRgb565(255, 255, 255), 32 - canvas.counter.value, 32, 1, false);
                return;
            }
        }
        if (canvas.mode == 5) {
            graphics.clearBlack();
            return;
        }
        if (canvas.mode == 6 || canvas.mode == 7) {
            ImageSprite sprite = bitmapBank.getImage(225, true);
            graphics.clearBlack();
            // The text's y is 320 - fadeCounter, so it rises as the counter grows: at 100 it sits
            // at y 220.
            world.drawWrappedText(messages[4], 120, 320 - canvas.counter.value, 18, 22, null, graphics.toRgb565(255, 255, 255), 0, 16, 1, false);
            // The top 170 px are blacked out after the text, so scrolled text vanishes there
            // before the sprite is drawn on top.
            graphics.fillRect(0, 0, 240, 170, graphics.toRgb565(0, 0, 0));
            world.drawSpriteAnchored(120, 110, sprite.width, sprite.height, sprite, 0, 0, graphics.toRgb565(0, 0, 0), canvas.counter.value, 0, 4);
        }
    }

    // Reads five length-prefixed strings from resource 0.
    public final void loadDialogTexts() {
        byte[] data = effects.readDatEntry(0);
        // The first two bytes of the resource are skipped. Each entry is a 2-byte length followed
        // by that many bytes: a length of 10 at offset 2 covers bytes 4 to 13, and the next length
        // is read at 14.
        int offset = 2;
        for (int i = 0; i < 5; i++) {
            int length = ResourceLoader.readIntLE(data, offset, 2);
            offset += 2;
            messages[i] = ResourceLoader.readString(data, offset, length);
            offset += length;
        }
    }

    /**
     * Draws up to two status lines from the bottom (y 286) upward and ages each shown slot by one
     * tick per call. A slot is cleared after 21 draws. The y position moves up only after a slot
     * is drawn, so when slot 0 is empty, slot 1 takes the bottom line.
     */
    private void drawStatusMessages() {
        String text = "";
        int y = 286;
        for (int i = 0; i < 2; i++) {
            if (battleState.slotTypes[i] >= 0) {
                // Type 0 reads "not enough magic" and type 1 "cannot be used yet"; an unknown type
                // reuses the previous line's text or the empty string.
                switch (battleState.slotIds[i]) {
                    case 0:
                        text = "魔法不足.";
                        break;
                    case 1:
                        text = "现在还不能使用.";
                        break;
                    case 2:
                        // Item values start at 1, so value - 1 indexes items.entries; the line
                        // reads "obtained [name]".
                        text = new StringBuffer("获得[").append(effectDispatcher.actionDefs[battleState.slotTypes[i] - 1].name).append("]").toString();
                        break;
                    case 3:
                        // Type 3 shows the map text at index value.
                        text = camera.labels[battleState.slotTypes[i]];
                        break;
                }
                world.drawString(5, y + 1, text, graphics.toRgb565(255, 255, 255), 0, 0, false);
                battleState.slotValues[i]++;
                if (battleState.slotValues[i] > 20) {
                    battleState.slotValues[i] = 0;
                    battleState.slotTypes[i] = -1;
                }
                y -= 15;
            }
        }
    }

    // Shifts the newest status message down and puts the new one on top.
    public final void pushMessage(int index, int value) {
        battleState.messageCount++;
        // messageCount only counts up to the two available slots.
        if (battleState.messageCount >= 2) {
            battleState.messageCount = 2;
        }
        for (int i = 0; i <= 0; i++) {
            // The loop runs once: slot 0 moves into slot 1, so an older slot 1 message is dropped.
            battleState.slotTypes[1] = battleState.slotTypes[0];
            battleState.slotIds[1] = battleState.slotIds[0];
            battleState.slotValues[1] = battleState.slotValues[0];
        }
        // The value is narrowed to a byte, so only 0 to 127 display: 130 becomes -126, which
        // drawStatusMessages treats as an empty slot.
        battleState.slotTypes[0] = (byte) value;
        battleState.slotIds[0] = (short) index;
        battleState.slotValues[0] = 0;
    }

    /**
     * Draws a black box with sprite 297 at the left edge, level with the last tile row of the map
     * view; in canvas state 25 everything is drawn 20 px lower.
     */
    private void drawSelectionCursor() {
        ImageSprite sprite = bitmapBank.getImage(297, true);
        int offset = 0;
        if (canvas.opcode == 25) {
            offset = 20;
        }
        graphics.fillRect(0, camera.map.mp + (camera.map.xp - 1) * camera.map.sy - 11 + offset, 36, 1, 0);
        graphics.fillRect(0, camera.map.mp + (camera.map.xp - 1) * camera.map.sy - 10 + offset, 37, 10, 0);
        world.drawSpriteAnchored(1, camera.map.mp + (camera.map.xp - 1) * camera.map.sy - 9 + offset, sprite.width, sprite.height, sprite, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Draws a prompt reading "can revive N more times; temporarily invincible", where N is
     * world.progress.bonusCount, with a confirm button labelled by sprites.confirmText.
     */
    private void drawReviveDialog() {
        graphics.drawRect(45, 97, 150, 145, graphics.toRgb565(89, 46, 30));
        graphics.drawRect(46, 98, 148, 143, graphics.toRgb565(255, 255, 255));
        graphics.fillRect(47, 99, 147, 142, graphics.toRgb565(255, 216, 139));
        graphics.drawRect(49, 101, 142, 118, graphics.toRgb565(176, 131, 108));
        graphics.fillRect(50, 102, 141, 117, graphics.toRgb565(254, 249, 157));
        String text = new StringBuffer("还能复活").append(world.progress.bonusCount).append("次。暂时变为无敌状态。").toString();
        world.drawWrappedText(text, 61, 110, 18, 20, null, 0, 0, 0, 0, false);
        graphics.drawRect(99, 222, 42, 19, graphics.toRgb565(176, 131, 108));
        graphics.fillRect(100, 223, 41, 18, graphics.toRgb565(254, 249, 157));
        world.drawString(120, 225, sprites.confirmText, graphics.toRgb565(89, 46, 30), 0, 1, true);
    }

    /**
     * Draws intro page cursorIndex: its title from menuLabels and its body from pageTexts. flag1
     * picks a compact panel shifted 10 px right, without the border and the "game introduction"
     * heading. flag2 adds a page counter.
     */
    public final void drawIntroPage(boolean flag1, boolean flag2) {
        int offset = 0;
        int y;
        if (!flag1) {
            drawFrameBorder();
            y = 37;
            graphics.drawRect(world.x - 36, world.y - 69, 72, 19, graphics.toRgb565(255, 216, 139));
            graphics.fillRect(world.x - 35, world.y - 68, 71, 18, graphics.toRgb565(207, 129, 90));
            graphics.drawText(world.x - 35, world.y - 66, "游戏介绍", graphics.toRgb565(254, 249, 157));
        } else {
            graphics.drawRect(world.x - 57, world.y - 59, 128, 127, graphics.toRgb565(176, 131, 108));
            graphics.fillRect(world.x - 56, world.y - 58, 127, 126, graphics.toRgb565(254, 249, 157));
            offset = 10;
            y = 33;
        }
        canvas.backGraphics.setColor(89, 46, 30);
        canvas.backGraphics.drawString(menuLabels[cursorIndex], 120, world.y + y - 83, 17);
        // Page 15 shows only its title, with no body text.
        if (cursorIndex != 15) {
            int line = 0;
            int column = 0;
            int i = 0;
            // '|' starts a new line
            while (i < pageTexts[cursorIndex].length()) {
                char charAt;
                if ((charAt = pageTexts[cursorIndex].charAt(i)) == '|') {
                    line++;
                    column = -1;
                } else {
                    char[] chars = {charAt};
                    String text = new String(chars);
                    // Each character is drawn alone on a fixed 13-px grid, so wide and narrow
                    // characters take the same space.
                    MatrixFont.getInstance().drawText(canvas.backGraphics, text, world.x + offset - 62 + column * 13, world.y + y - 61 + line * 13, 0);
                }
                i++;
                column++;
            }
        }
        if (flag2) {
            // The counter always shows 12 as the total, whatever the size of pageTexts.
            String text = new StringBuffer("< ").append(cursorIndex + 1).append(" / ").append(12).append(" >").toString();
            GameSaveManager gsm = world;
            int x = world.x + offset;
            int py = world.y + y + 36;
            int color = graphics.toRgb565(89, 46, 30);
            world.getClass();
            gsm.drawString(x, py, text, color, 0, 1, true);
        }
    }

    // Draws a row of rising bars; lit bars are white, unlit ones grey.
    private void drawBarMeter(int x, int y, int count, boolean flag) {
        for (int i = 0; i < count; i++) {
            // Bar i starts 4*i px to the right and 3*i px higher, and is 5 + 3*i px tall: bar 2 at
            // (x+8, y-6) is 11 px tall. The 2-px inner fill leaves a 1-px grey rim.
            graphics.fillRect(x + (i << 2), y - i * 3, 4, 5 + i * 3, graphics.toRgb565(51, 51, 51));
            if (flag) {
                graphics.fillRect(x + 1 + (i << 2), y + 1 - i * 3, 2, 3 + i * 3, graphics.toRgb565(255, 255, 255));
                continue;
            }
            graphics.fillRect(x + 1 + (i << 2), y + 1 - i * 3, 2, 3 + i * 3, graphics.toRgb565(153, 153, 153));
        }
    }

    /**
     * Draws the settings panel with volume and speed meters. flag1 places it 7 px right and 8 px
     * down inside another frame, without the border. flag2 draws a pair of arrows beside the
     * selected row.
     */
    public final void drawSettingsMenu(boolean flag1, boolean flag2) {
        short[][] table = new short[12][];
        table[0] = new short[]{-36, -44, 142, 152, 25, 13};
        table[1] = new short[]{-36, -16, 142, 180, 25, 13};
        table[2] = new short[]{-36, 12, 142, 208, 25, 13};
        table[3] = new short[]{-36, -44, 142, 73, 25, 13};
        table[4] = new short[]{-36, -16, 142, 101, 25, 13};
        table[5] = new short[]{-36, 12, 142, 129, 25, 13};
        table[6] = new short[]{26, -14, 171, 55, 14, 14};
        table[7] = new short[]{12, -13, 160, 55, 8, 14};
        table[8] = new short[]{-6, -12, 143, 55, 14, 14};
        short[] row = new short[6];
        row[0] = -6;
        row[1] = -14;
        row[3] = 71;
        row[4] = 14;
        row[5] = 14;
        table[9] = row;
        table[10] = new short[]{12, -13, 17, 71, 8, 14};
        table[11] = new short[]{26, -14, 28, 71, 14, 14};
        ImageSprite sprite1 = bitmapBank.getImage(226, true);
        ImageSprite sprite2 = bitmapBank.getImage(227, true);
        int offset = 0;
        int y = 17;
        int arrowOffset = 0;
        switch (cursorX % 3) {
            case 0:
                arrowOffset = 12;
                break;
            case 1:
                arrowOffset = 17;
                break;
            case 2:
                arrowOffset = 13;
                break;
        }
        if (flag1) {
            offset = 5;
            y = 8;
            graphics.fillRect(world.x - 35 + 7, world.y - 68 + 8, 71, 18, graphics.toRgb565(207, 129, 90));
            graphics.drawText(world.x - 35 + 7, world.y - 66 + 8, "游戏设置", graphics.toRgb565(254, 249, 157));
        } else {
            drawFrameBorder();
            graphics.drawRect(world.x - 36, world.y - 69, 72, 19, graphics.toRgb565(255, 216, 139));
            graphics.fillRect(world.x - 35, world.y - 68, 71, 18, graphics.toRgb565(207, 129, 90));
            graphics.drawText(world.x - 35, world.y - 66, "游戏设置", graphics.toRgb565(254, 249, 157));
        }
        // Label rows come from sprite 227 at 14-px steps; row 1 is never drawn, and both branches
        // draw the same region.
        for (int i = 0; i < 3; i++) {
            if (cursorIndex == i && i != 1) {
                graphics.drawClipped(world.x + offset - 40, world.y + y - 40 + i * 18, 42, 14, sprite2, 0, i * 14, 0);
                continue;
            }
            if (i != 1) {
                graphics.drawClipped(world.x + offset - 40, world.y + y - 40 + i * 18, 42, 14, sprite2, 0, i * 14, 0);
            }
        }
        // Each meter draws five grey bars first and then overlays the lit ones, so only the first
        // count bars show white.
        drawBarMeter(world.x + offset + 4, world.y + y - 30, 5, false);
        drawBarMeter(world.x + offset + 4, world.y + y - 30, world.settings.volume, true);
        drawBarMeter(world.x + offset + 4, world.y + y + 2 + 1, 5, false);
        // Speed is shown as speed + 1 lit bars, so speed 0 still lights one bar.
        drawBarMeter(world.x + offset + 4, world.y + y + 2 + 1, world.settings.speedLevel + 1, true);
        if (flag2) {
            if (centerY == 1) {
                // The arrows sit at cursorIndex*32 px below the first meter and are pushed outward
                // by arrowOffset. As cursorX advances, that offset cycles through 12, 17 and 13
                // px; a negative cursorX leaves it 0.
                world.drawSpriteAnchored(world.x + offset - 30 - arrowOffset, world.y + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 0, 5);
                world.drawSpriteAnchored(world.x + offset + 35 + arrowOffset, world.y + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 2048, 3);
                return;
            } else if (centerY == 2) {
                world.drawSpriteAnchored(world.x + offset - 30 - arrowOffset, world.y + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 0, 5);
                world.drawSpriteAnchored(world.x + offset + 35 + arrowOffset, world.y + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 2048, 3);
                return;
            } else if (centerY == 3) {
                world.drawSpriteAnchored(world.x + offset - 30 - arrowOffset, world.y + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 0, 5);
                world.drawSpriteAnchored(world.x + offset + 35 + arrowOffset, world.y + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 2048, 3);
                return;
            } else {
                world.drawSpriteAnchored(world.x + offset - 30 - arrowOffset, world.y + y - 30 + (cursorIndex << 5), 13, 18, sprite1, 0, 141, 0, 0, 0, 5);
                world.drawSpriteAnchored(world.x + offset + 35 + arrowOffset, world.y + y - 30 + (cursorIndex << 5), 13, 18, sprite1, 0, 141, 0, 0, 2048, 3);
                return;
            }
        }
    }

/*
 * Drives a settings screen, an about screen and a world map. The key handlers move a shared
 * cursorIndex and change world.settings, saving after every left or right press, and
 * applyMoveSpeed turns the speed level into clock.speed. loadLevelNodes fills the twelve enemies
 * labels from a data entry, and releaseLevelNodes drops them again. loadWorldMap must run before
 * drawWorldMap and updateWorld: it centers the map, loads five sprite lists into lockState and
 * reveals the first stage's nodes. updateWorld then advances node animations, moves currentNode
 * along levelTable routes and clears a pending node's stage, while lockState.depth selects the
 * overlay that drawWorldMap paints.
 */

    private void drawAboutScreen() {
        String[] credits = {
                "游戏名称：",
                "我是魔王-降临",
                "版权提供：",
                "示例软件",
                "（示例）",
                "工作室",
                "国内授权：",
                "示例授权",
                "服务机构",
                "客服电话：",
                "000-000-0000",
                "邮箱：",
                "support@publisher.example",
                "中国大陆地区由",
                "示例发行商",
                "团队",
                "（EXAMPLE）",
                "发行",
                "", ""
        };
        // The frame is drawn first so the title box and credits paint over it.
        drawFrameBorder();
        graphics.drawRect(this.world.x - 36, this.world.y - 69, 72, 19, graphics.toRgb565(255, 216, 139));
        graphics.fillRect(this.world.x - 35, this.world.y - 68, 71, 18, graphics.toRgb565(207, 129, 90));
        graphics.drawText(this.world.x - 35, this.world.y - 66, "游戏关于", graphics.toRgb565(254, 249, 157));

        canvas.backGraphics.setColor(89, 46, 30);
        canvas.backGraphics.setClip(56, 110, 128, 136);
        // scroll the credit lines upwards, wrapping around once the whole list has passed
        for (int i = 0; i < credits.length; i++) {
            canvas.backGraphics.drawString(credits[i], 120, 246 + ((canvas.backGraphics.getFont().getHeight() + 5) * i - this.idleCounter) % ((canvas.backGraphics.getFont().getHeight() + 5) * credits.length >= 136 ? (canvas.backGraphics.getFont().getHeight() + 5) * credits.length : 136), 17);
        }
        this.idleCounter += 2;
        if (this.idleCounter > 30000) {
            this.idleCounter = 0;
        } 
        // Restores the full 240x320 clip so later drawing is not cut to the credits box.
        canvas.backGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Handles key release for the about screen: the exit codes reset both exitCode and
     * cursorIndex, and left or right step cursorIndex with a count of 12. The key is always
     * consumed and false is always returned.
     */
    public final boolean onKeyReleased(BoxedInt key) {
        switch (key.value) {
            case -8:
            case -7:
                this.exitCode = 0;
                this.cursorIndex = 0;
                break;
            case -3:
            case 52:
                this.cursorIndex = GameSaveManager.cycle(this.cursorIndex, 12, false);
                break;
            case -4:
            case 54:
                this.cursorIndex = GameSaveManager.cycle(this.cursorIndex, 12, true);
                break;
            default:
                break;
        }
        // Zeroing the boxed key stops a caller that reads it from acting on the same key again.
        key.value = 0;
        return false;
    }

    /**
     * Handles key presses for the settings menu. Up and down move the cursor between rows; left
     * and right change the value of the row the cursor is on. Every left or right press saves the
     * settings, even when the cursor is on a row that changes nothing.
     */
    public final boolean onKeyPressed(BoxedInt key) {
        switch (key.value) {
            case -8:
            case -7:
                this.exitCode = 0;
                break;
            case -1:
            case 50:
                this.cursorIndex = GameSaveManager.cycle(this.cursorIndex, 2, false);
                this.centerY = 0;
                break;
            case -2:
            case 56:
                this.cursorIndex = GameSaveManager.cycle(this.cursorIndex, 2, true);
                this.centerY = 0;
                break;
            case -3:
            case 52:
                this.centerY = 0;
                if (cursorIndex == 0) {
                    // Sound level is stepped by cycle with a count of 6; level 0 stops the
                    // channels, and any other level plays track 44 as a sample.
                    world.settings.volume = GameSaveManager.cycle(world.settings.volume, 6, false);
                    if (world.settings.volume == 0) {
                        hud.resetChannels();
                        paused = false;
                    } else {
                        hud.playTrack(44, false, 5);
                        paused = true;
                    }
                } else if (cursorIndex == 1) {
                    world.settings.speedLevel = GameSaveManager.cycle(world.settings.speedLevel, 5, false);
                    applyMoveSpeed(world.settings.speedLevel);
                } else if (cursorIndex == 3) {
                    world.settings.mode = GameSaveManager.cycle(world.settings.mode, 3, false);
                    applyMoveSpeed(world.settings.speedLevel);
                } else if (cursorIndex == 4) {
                    // holdTimer moves in steps of 10 and is clamped at 0 here and at 1000 on the
                    // right press, so from 5 one left press gives 0, not -5.
                    holdTimer -= 10;
                    if (holdTimer < 0) {
                        holdTimer = 0;
                    }
                }
                world.saveSettings();
                break;
            case -4:
            case 54:
                this.centerY = 0;
                if (cursorIndex == 0) {
                    this.world.settings.volume = GameSaveManager.cycle(this.world.settings.volume, 6, true);
                    if (this.world.settings.volume == 0) {
                        this.hud.resetChannels();
                        paused = false;
                    } else {
                        paused = true;
                        this.hud.playTrack(44, false, 5);
                    }
                } else if (cursorIndex == 1) {
                    this.world.settings.speedLevel = GameSaveManager.cycle(this.world.settings.speedLevel, 5, true);
                    applyMoveSpeed(this.world.settings.speedLevel);
                } else if (cursorIndex == 3) {
                    this.world.settings.mode = GameSaveManager.cycle(this.world.settings.mode, 3, true);
                    applyMoveSpeed(this.world.settings.speedLevel);
                } else if (cursorIndex == 4) {
                    this.holdTimer += 10;
                    if (this.holdTimer > 1000) {
                        this.holdTimer = 1000;
                    }
                }
                this.world.saveSettings();
                break;
            default:
                break;
        }
        key.value = 0;
        return false;
    }

    public final void advanceFrame() {
        this.frameCount++;
    }

    /**
     * Draws a three-pixel dark outline 136x164 around the cell center, a filled body and an inner
     * light panel 128x136 starting 50 pixels above center; the about screen draws its title and
     * credits inside this panel.
     */
    private void drawFrameBorder() {
        this.graphics.drawRect(this.world.x - 68, this.world.y - 73, 136, 164, this.graphics.toRgb565(89, 46, 30));
        this.graphics.drawRect(this.world.x - 67, this.world.y - 72, 134, 162, this.graphics.toRgb565(89, 46, 30));
        this.graphics.drawRect(this.world.x - 66, this.world.y - 71, 132, 160, this.graphics.toRgb565(89, 46, 30));
        this.graphics.fillRect(this.world.x - 66, this.world.y - 71, 133, 161, this.graphics.toRgb565(203, 160, 98));
        this.graphics.drawRect(this.world.x - 64, this.world.y - 50, 128, 136, this.graphics.toRgb565(89, 46, 30));
        this.graphics.fillRect(this.world.x - 63, this.world.y - 49, 127, 135, this.graphics.toRgb565(255, 216, 139));
    }

    /**
     * Reads data entry 2 as a 2-byte header followed by 12 records. Each record is a 16-byte
     * field, a one-byte length n and n bytes of text, so a record with n = 10 takes 27 bytes and
     * the next one starts 27 bytes later. Only the text is kept, in enemies[i].text.
     */
    public final void loadLevelNodes() {
        byte[] data = this.effects.readDatEntry(2);
        this.enemies = new Label[12];
        int offset = 2;
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i] = new Label();
            // the 16-byte leading field is read but not kept
            ResourceLoader.readString(data, offset, 16);
            offset += 16;
            // The length is one byte read as an int and cast to short, so it ranges from 0 to 255
            // if readIntLE returns it unsigned.
            short dlen = (short) ResourceLoader.readIntLE(data, offset, 1);
            offset++;
            this.enemies[i].text = ResourceLoader.readString(data, offset, dlen);
            offset += dlen;
        }
    }

    /**
     * Needs a prior loadLevelNodes, because it reads enemies.length while enemies is still null
     * until that method runs.
     */
    public final void releaseLevelNodes() {
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i].text = null;
            this.enemies[i] = null;
        }
        this.enemies = null;
    }

    /**
     * Maps the level to clock.speed: 200 at level 0, 20 less per step up to 120 at level 4, and
     * 100 for any other value, including negatives. For example, level 3 gives 140.
     */
    public final void applyMoveSpeed(int level) {
        switch (level) {
            case 0:
                this.clock.speed = 200;
                return;
            case 1:
                this.clock.speed = 180;
                return;
            case 2:
                this.clock.speed = 160;
                return;
            case 3:
                this.clock.speed = 140;
                return;
            case 4:
                this.clock.speed = 120;
                return;
            default:
                this.clock.speed = 100;
                return;
        }
    }

    /**
     * Draws the pose chosen by defaultSettings at the screen center (120, 160) over a black
     * screen. For type 0, levels 5 and 11 add 16 to both extra values and levels 6 and 12 add 16
     * to extraR only; any other pose is drawn untinted.
     */
    private void drawMapCell() {
        int extraR = 0;
        int extraG = 0;
        int tint = this.graphics.toRgb565(255, 255, 255);
        this.graphics.clearBlack();
        if (this.defaultSettings.type == 0) {
            switch (this.defaultSettings.level) {
                case 5:
                    extraG = 16;
                    extraR = 16;
                    break;
                case 11:
                    extraG = 16;
                    extraR = 16;
                    break;
                case 6:
                    extraR = 16;
                    break;
                case 12:
                    extraR = 16;
                    break;
            }
        }
        // The tinted call is used only when some extra value was set; otherwise the plain parts
        // draw is enough.
        if (extraG != 0 || extraR != 0) {
            this.spriteUtil.drawPoseTinted(this.backupSave, this.defaultSettings.type, this.defaultSettings.level, 120, 160, false, tint, extraG, extraR);
        } else {
            this.spriteUtil.drawPoseParts(this.backupSave, this.defaultSettings.type, this.defaultSettings.level, 120, 160, false);
        }
    }

    /**
     * Builds the world map behind a loading panel, redrawing the panel's labels between stages. It
     * centers the map, sets depth 4, loads the five "worldmap" sprite lists, unloads the node and
     * marker sprites, and reveals every node of stage 0 not yet revealed. Finally it closes the
     * panel and clears graphics.buffer and canvas.loadingResource.
     */
    private void loadWorldMap() {
        ImageSprite mapImg = this.bitmapBank.getImage(214, false);
        this.animator = this.canvas.getTextPanel();
        this.animator.loadLabels();
        this.animator.drawLabels();
        this.bitmapBank.getImage(214, false);
        // center the map image on the 240x320 screen
        this.lockState.ox = (short) (240 - mapImg.width >> 1);
        this.lockState.oy = (short) (320 - mapImg.height >> 1);
        this.animator.drawLabels();
        // Depth 4 starts drawWorldMap on its tinted black overlay.
        this.lockState.depth = 4;
        for (int i = 0; i < 5; i++) {
            this.spriteUtil.loadSprite("worldmap", i, this.lockState.list[i]);
        }
        this.animator.drawLabels();
        for (int i = 0; i < 39; i++) {
            SpriteManager.resetState(this.lockState.points[i]);
        }
        SpriteManager.resetState(this.lockState.start);
        SpriteManager.resetState(this.lockState.end);
        // nodes of stage 0 are revealed from the start
        for (int ti = 0; ti < 38; ti++) {
            // Only nodes not yet revealed are touched, so nodes already revealed keep their
            // current animation frame.
            if (this.levelTable[ti][7] == 0 && !this.world.progress.revealedNodes[ti]) {
                this.world.progress.revealedNodes[ti] = true;
                SpriteManager.setFrame(this.lockState.list[this.levelTable[ti][8]], this.lockState.points[ti], 0);
            }
        }
        this.animator.drawLabels();
        this.canvas.releaseTextPanel();
        this.graphics.buffer = null;
        this.canvas.pixelBuffer = null;
    }

    /**
     * Draws the map at the origin plus the lockState.w and hgt offsets, then the node-name banner,
     * the route markers, every revealed node and the current-node marker. It ends with the overlay
     * chosen by lockState.depth.
     */
    private void drawWorldMap() {
        ImageSprite mapImg = this.bitmapBank.getImage(214, true);
        ImageSprite text = this.bitmapBank.getImage(319, true);
        // Vertical offset of nodes inside the map image: a 300-pixel-tall map gives (300 - 240) >>
        // 1 = 30.
        int yy = mapImg.height - 240 >> 1;
        this.graphics.clearBlack();
        this.world.drawSpriteAnchored(this.lockState.ox + this.lockState.w, this.lockState.oy + this.lockState.hgt, mapImg.width, mapImg.height, mapImg, 0, 0, 0, 0, 0, 0);
        // place the node name banner at the top or bottom, away from the current node
        if (this.lockState.oy + this.lockState.hgt + this.levelTable[this.world.progress.stage][1] + 10 + yy > 140) {
            this.graphics.drawClipped((240 - text.width) / 2, 20, text.width, text.height, text, 0, 0, 0);
            this.world.drawString(120, 24, this.camera.labels[this.world.progress.stage], this.graphics.toRgb565(255, 255, 255), 0, 1, false);
        } else {
            this.graphics.drawClipped((240 - text.width) / 2, 270, text.width, text.height, text, 0, 0, 0);
            this.world.drawString(120, 274, this.camera.labels[this.world.progress.stage], this.graphics.toRgb565(255, 255, 255), 0, 1, false);
        }
        ImageSprite bb = this.bitmapBank.getImage(214, true);
        int xx = bb.width - 240 >> 1;
        yy = bb.height - 240 >> 1;
        for (int ti = 0; ti < 38; ti++) {
            if (this.world.progress.revealedNodes[ti]) {
                if (this.world.progress.clearedStages[ti]) {
                    // draw the paths leading to later reachable nodes
                    for (int r = 2; r <= 5; r++) {
                        byte dest;
                        // A route is drawn only forward (dest > ti), only to a revealed node, and
                        // only if that node's column 8 is not 2 or its stage is already cleared.
                        if ((dest = (byte) this.levelTable[ti][r]) > ti && this.world.progress.revealedNodes[dest] && (this.levelTable[dest][8] != 2 || this.world.progress.unlocked[this.levelTable[dest][7]])) {
                            this.spriteUtil.drawPoseOrMarker(this.lockState.list[4], (short) dest, 0, this.lockState.ox + this.lockState.w + (bb.width >> 1), this.lockState.oy + this.lockState.hgt + (bb.height >> 1) + 10, false);
                        }
                    }
                }
                // Nodes are placed at their table position plus the map origin, scroll offsets and
                // centering offsets, 10 pixels lower than the raw table y.
                this.spriteUtil.drawFrameOrMarker(this.lockState.list[this.levelTable[ti][8]], this.lockState.points[ti], this.levelTable[ti][0] + this.lockState.ox + this.lockState.w + xx, this.levelTable[ti][1] + this.lockState.oy + this.lockState.hgt + 10 + yy, false);
            }
        }
        bb = this.bitmapBank.getImage(214, true);
        xx = bb.width - 240 >> 1;
        yy = bb.height - 240 >> 1;
        // The current-node marker uses sprite list 3 and sits 5 pixels below the table y, while
        // nodes sit 10 below.
        this.spriteUtil.drawFrameOrMarker(this.lockState.list[3], this.lockState.start, this.levelTable[this.world.progress.stage][0] + this.lockState.ox + this.lockState.w + xx, this.levelTable[this.world.progress.stage][1] + this.lockState.oy + this.lockState.hgt + yy + 5, false);
        switch (this.lockState.depth) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                // Depths 4 and 5 cover the whole screen with black, passing lockState.r3 and 16 to
                // fillTinted.
                this.graphics.fillTinted(0, 0, 240, 320, this.graphics.toRgb565(0, 0, 0), this.lockState.r3, 16);
                break;
            case 6:
                this.graphics.drawRect(52, 87, 136, 164, this.graphics.toRgb565(89, 46, 30));
                this.graphics.drawRect(53, 88, 134, 162, this.graphics.toRgb565(89, 46, 30));
                this.graphics.drawRect(54, 89, 132, 160, this.graphics.toRgb565(89, 46, 30));
                this.graphics.fillRect(54, 89, 133, 161, this.graphics.toRgb565(203, 160, 98));
                this.graphics.drawRect(56, 91, 128, 136, this.graphics.toRgb565(89, 46, 30));
                this.graphics.fillRect(57, 92, 127, 135, this.graphics.toRgb565(255, 216, 139));
                GameSaveManager gameSaveManager = this.world;
                int rgb565 = this.graphics.toRgb565(89, 46, 30);
                gameSaveManager.drawString(120, 130, "返回到", rgb565, 0, 1, false);
                GameSaveManager gameSaveManager2 = this.world;
                int rgb5652 = this.graphics.toRgb565(89, 46, 30);
                gameSaveManager2.drawString(120, 150, "主菜单吗？", rgb5652, 0, 1, false);
                // lockState.seed 0 highlights the left answer box and any other value highlights
                // the right one; the same test picks which answer text is drawn with the last flag
                // set.
                if (this.lockState.seed == 0) {
                    this.graphics.drawRect(65, 230, 42, 19, this.graphics.toRgb565(89, 46, 30));
                    this.graphics.fillRect(66, 231, 41, 18, this.graphics.toRgb565(254, 249, 157));
                } else {
                    this.graphics.drawRect(132, 230, 42, 19, this.graphics.toRgb565(89, 46, 30));
                    this.graphics.fillRect(133, 231, 41, 18, this.graphics.toRgb565(254, 249, 157));
                }
                this.world.drawString(86, 233, "是", this.graphics.toRgb565(89, 46, 30), 0, 1, this.lockState.seed == 0);
                this.world.drawString(153, 233, "否", this.graphics.toRgb565(89, 46, 30), 0, 1, this.lockState.seed != 0);
                break;
        }
    }

    /**
     * Starts the move toward a pending node: a pendingNode of 0 means none is pending, and a node
     * whose stage is already cleared is ignored. Otherwise depth becomes 3 and the current-node
     * marker switches to frame 1, which updateWorld watches for.
     */
    private void checkEncounter() {
        if (this.world.progress.questStep != 0 && !this.world.progress.unlocked[this.levelTable[this.world.progress.questStep][7]]) {
            this.lockState.depth = 3;
            SpriteManager.setFrame(this.lockState.list[3], this.lockState.start, 1);
        }
    }

    /**
     * Runs once per update. Each revealed node's animation is advanced; when advanceFrame returns
     * true, type 2 restarts at frame 0, and type 3 holds frame 1 and then either starts a stage
     * change or moves the current node.
     */
    private void updateWorld() {
        for (int i = 0; i < 38; i++) {
            if (this.world.progress.revealedNodes[i] && this.spriteUtil.advanceFrame(this.lockState.list[this.levelTable[i][8]], this.lockState.points[i])) {
                switch (this.lockState.points[i].type) {
                    case 2:
                        SpriteManager.setFrame(this.lockState.list[this.levelTable[i][8]], this.lockState.points[i], 0);
                        break;
                    case 3:
                        SpriteManager.setFrame(this.lockState.list[this.levelTable[i][8]], this.lockState.points[i], 1);
                        short ti = (short) i;
                        boolean stageAdvanced;
                        // the next non-type-2 node after this one decides whether a new stage begins
                        findNext: {
                            if (this.levelTable[ti][8] != 2) {
                                for (int bi = ti + 1; bi < 38; bi++) {
                                    if (this.levelTable[bi][8] != 2) {
                                        if (this.levelTable[ti][7] < this.levelTable[bi][7]) {
                                            short finalEncounterId = this.levelTable[bi][7];
                                            this.lockState.depth = 2;
                                            this.lockState.r1 = (byte) finalEncounterId;
                                            stageAdvanced = true;
                                            break findNext;
                                        }
                                        stageAdvanced = false;
                                        break findNext;
                                    }
                                }
                            }
                            stageAdvanced = false;
                        }
                        if (!stageAdvanced) {
                            // With nothing pending, currentNode becomes i and then moves to each
                            // eligible forward route of every opened node from i on, so the last
                            // match wins. For example, if node 4 is opened with routes 7 and 9 and
                            // no later opened node matches, currentNode ends at 9.
                            if (this.world.progress.questStep == 0) {
                                this.world.progress.stage = (short) i;
                                for (int bi = i; bi < 38; bi++) {
                                    if (this.world.progress.clearedStages[bi]) {
                                        for (int r = 2; r <= 5; r++) {
                                            short dest;
                                            if (this.levelTable[bi][r] > bi && (this.levelTable[dest = this.levelTable[bi][r]][8] != 2 || this.world.progress.unlocked[this.levelTable[dest][7]])) {
                                                this.world.progress.stage = dest;
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs even when routes moved currentNode, so a pending node can still
                            // begin its move here.
                            checkEncounter();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // When the current-node marker's animation reports done with type 1, the pending node
        // becomes current and its stage is marked cleared. pendingNode then returns to 0, the
        // marker goes back to frame 0 and depth becomes 0, which turns off the overlay.
        if (this.spriteUtil.advanceFrame(this.lockState.list[3], this.lockState.start) && this.lockState.start.type == 1) {
            this.world.progress.stage = this.world.progress.questStep;
            this.world.progress.unlocked[this.levelTable[this.world.progress.questStep][7]] = true;
            this.world.progress.questStep = 0;
            SpriteManager.setFrame(this.lockState.list[3], this.lockState.start, 0);
            this.lockState.depth = 0;
        }
    }
}
