/*
 * Sets up the starting state for the battle screen. The constructor
 * fills fixed layout tables, text arrays and a 38-node map graph. It creates the helper objects it
 * owns, Player2, MoveTarget, StateCodec and Path, and takes the shared GameState instance last. Most
 * other fields keep Java defaults (null, zero, false) after construction, so code that reads them
 * must handle those defaults. Only levelTable, pageTexts, menuLabels, frameIndex, messages and notice
 * keep the constructed data; the other tables built here exist only as locals of the constructor.
 */
package velmevio;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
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
    private GameState game;
    private BattleScreen2 battleScreen2;
    private ResourceLoader loader;
    private ScriptRunner scriptRunner;
    private ScreenPainter screen;
    private GameSaveManager saveManager;
    private SoundManager sound;
    private SpriteManager sprites;
    private GameTimer gameTimer;
    private TextPanel textPanel;
    private Dialog dialog;
    private OpcodeDispatcher dispatcher;
    private AchievementManager achievements;
    private MapLoader mapLoader;
    private GameStateManager stateManager;
    private Image background;
    private Image[] frameImages;
    private Image[] animFrames;
    private Image[] iconImages;
    private Image background2;
    private Image moreGamesLabel;
    private Image moreGamesImage;
    private Image[] softKeyImages;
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
     * This and introFrame start at zero and the constructor does not change them.
     * Read by event types 6 and 7 in place of the elapsed parameter, so callers must set it before
     * dispatching those types.
     * Set to 1 when the step-0 wait in drawIntro ends and back to 0 when the step-1 sequence
     * finishes; drawIntro writes it but never reads it.
     */
    private int screenStep = 0;
    /**
     * Frame counter for drawIntro. Both steps increment it, and step 0 zeroes it before step 1
     * begins its timed phases.
     */
    private int introFrame = 0;
    /**
     * Ends up as {0, 1, 2}: the constructor assigns slots 1 and 2, and slot 0 keeps Java's zero
     * default.
     * Three independent indices into animFrames, one per animated icon, each cycling 0, 1, 2.
     */
    private int[] frameIndex;
    /**
     * When false, intro step 0 returns early each frame after counting; when true, it also draws
     * frameImages[0] at the bottom edge.
     */
    private boolean loaded;
    /**
     * Static, so one flag is shared by every BattleScreen and keeps its value when a new instance
     * is built; the constructor does not reset it.
     * Static flag, so it keeps its value across instances. Screen 7 sets it to true only after
     * calling playMidi and to false when it zeroes volume. Screen 6 reads it to decide whether
     * to restart track 0.
     * Static, so one value is shared by all instances; draw never reads it.
     * Static, so one value is shared by every instance; intro step 0 clears it on every frame
     * while loaded is false.
     * Shared by all instances; handleSettingsKey sets it true whenever the sound level becomes
     * nonzero and false when it wraps back to zero.
     */
    static boolean soundOn = false;
    /**
     * Created on demand by playMidi. It is closed and set to null when the intro ends, so the next
     * playMidi builds a new player.
     */
    private Player musicPlayer;
    /**
     * Created with five null slots; nothing in the constructor fills them, so readers must expect
     * null entries.
     * Five texts read by loadDialogTexts; drawStoryPage shows one per transition state (1, 2, 3,
     * 4, and 6 or 7 share the last).
     */
    private String[] messages;
    /**
     * Public and created fresh for each instance, so other classes read and change it directly
     * rather than through methods.
     * Per-battle state read and written across this class: popup pool, combo counters, fade flags,
     * marker animation and effect sprites.
     * Read by the drawing code for refreshNeeded, flashing, resultStep, introDelay and the start and end
     * times; drawBattle also clears refreshNeeded.
     * Per-stage state: the status-message slots, turn and action counters, slot flags, the
     * weapon-menu index and the current stage index.
     */
    public Player2 battleState;
    private String notice;
    /**
     * Only screen 0 touches this, dropping it from 2 to 1 after a nonzero key.
     * Only the value 2 matters here: event 0 then draws notice in red over the white screen.
     */
    private short noticeState;
    private MoveTarget cursor;
    private StateCodec layout;
    /**
     * Reset to 0 by screen 1 when it moves the state manager to state 2.
     */
    private int frameTick;
    private int holdTimer;
    /**
     * Grows by one per phase-2 tick only while subScreen is -1, and stops at 7.
     * Sets the height of the solid black bars, in steps of 10 pixels, at the top and bottom of
     * event type 2; 0 gives no solid bar, only the tinted bands.
     */
    private int barSteps;
    /**
     * Public counters, left at zero by the constructor for other classes to set.
     * Counts phase-2 ticks with no upper bound.
     * Only its value modulo 3 is read; it chooses how far the menu arrows sit from the centre.
     * Only its value modulo 3 is used, to pick the horizontal spacing of the settings-menu arrows.
     */
    public int arrowTick;
    /**
     * Counts phase-2 ticks like arrowTick but is held at 4.
     * Values 1, 2 and 3 place the highlighted menu item 10 px left, 10 px right, or centred with a
     * grey tint; any other value draws it centred and plain.
     * Picks the settings-menu arrow image: values 1 to 3 use the small 14x7 arrow, any other value
     * the tall 13x18 one.
     * Set back to 0 by every up, down, left or right press in handleSettingsKey.
     */
    public int highlightStep;
    /**
     * Public; the constructor sets it to false explicitly, which matches Java's default.
     */
    public boolean dirty;
    /**
     * Holds the advanceTimer accumulator behind frameCount; it goes through a BoxedInt so the
     * callee can update it, and must be written back after each call.
     */
    private int frameCountTick;
    /**
     * Depth inside the current screen-2 submenu. In the top list, 0 is the entry list, 1 is a first
     * confirm step and 2 is a second confirm step. Submenu 4 also uses the values 3, 4 and 5.
     * Chooses the variant of the bar menu: 1 draws a row picked by cursorIndex, 2 draws the
     * reset-save confirm dialog, and anything else draws a row picked by menuIndex.
     */
    private int confirmStep;
    private int rotateAngle;
    /**
     * Highlighted entry of the screen-2 top list. It moves among 6 entries through cycle, and
     * entries 0 and 5 have special confirm handling.
     */
    private int menuIndex;
    /**
     * Two-choice cursor (0 or 1) in the confirm steps and submenu 5; a six-entry cursor in submenu
     * 4 step 2.
     * Used in two ways: as the yes/no choice in the confirm dialog, where 0 means the left button,
     * and as a menu row offset, where the sprite row is (cursorIndex + 7) * 14.
     * Page index into menuLabels and pageTexts on the help page, and the selected row in the
     * settings menu.
     * Cursor shared by both key handlers: handleSettingsKey wraps it with a count of 2 and
     * handleHelpKey with a count of 12, and handleSettingsKey reads values 0, 1, 3 and 4 to choose
     * which setting left or right changes.
     */
    private int cursorIndex;
    private int selectedIndex;
    /**
     * When true, the first confirm step starts on cursor 0 and the left and right keys may flip the
     * cursor. When false, the cursor is fixed at 1.
     */
    private boolean hasSave;
    /**
     * Stays null after construction because no enemy data is created here.
     */
    private Label[] enemies;
    /**
     * Help page bodies; a '|' character inside a text starts a new line.
     */
    private String[] pageTexts;
    private String[] menuLabels;
    private int pageIndex;
    private int scrollOffset;
    private int pageCount;
    private int scaleL;
    /**
     * Its type is read in event types 1 and 2; type 1 shows the blinking hint, and type 3 is
     * moved on to nextType 4 when event type 2 draws.
     */
    private StateCodec titlePose;
    private MoveTarget titleSprite;
    /**
     * Cycles through 0 to 31 on each world-map tick and then wraps.
     */
    private short mapTick;
    /**
     * Map-screen state. depth 0 browses stages, 6 shows the leave prompt with answer, and 5
     * is entered with fade 32.
     */
    private Path mapState;
    /**
     * Receives the 38-row table built at the end of the constructor; every row has nine shorts.
     * One row per stage, indexed by saveManager.progress.stage. Columns 2 to 5 hold neighbouring stage
     * indexes, where a negative value means no neighbour. Column 8 is a type, and type 2 requires
     * the itemFlags entry named in column 7.
     * One row per map node, indexed by progress.stage: [0] and [1] are the node's centre, [2] to
     * [5] are linked node indices, [7] is a key id and [8] picks the mapState.list entry, where the
     * value 2 marks a node gated by an unlocked key; the loops assume at least 38 rows.
     * Indexed first by saveManager.progress.stage; drawBattle reads column 7, where a value of 2 forces
     * the top map layer to be drawn.
     * One row per map node: columns 0 and 1 are added to the node's x and y, columns 2 to 5 are
     * read as destination nodes, column 7 indexes itemFlags, and column 8 picks the
     * mapState.list entry used for the node.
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
        // Stored as-is in notice; the text contains '//' sequences between its parts.
        notice = "[\uc774\uc6a9\uc548\ub0b4]//\uc774 \uac8c\uc784\uc740 \uac8c\uc784 \uc774\uc6a9\uc2dc \ubcc4\ub3c4 \ube44\uc6a9\uc774 \ubc1c\uc0dd\ud558\uc9c0 \uc54a\ub294 \ub2e8\ub3c5\ud615 \uac8c\uc784\uc785\ub2c8\ub2e4. \uac8c\uc784\uc911 \uc720\ub8cc\uc544\uc774\ud15c \uad6c\uc785 \ubc0f \ub124\ud2b8\uc6cd \uc774\uc6a9\uc2dc \ud1b5\ud654\ub8cc \ubc0f \ucd94\uac00 \uc815\ubcf4\uc774\uc6a9\ub8cc\uac00 \ubc1c\uc0dd\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.//\uc544\ubb34\ud0a4\ub098 \ub204\ub974\uc138\uc694.";
        noticeState = 0;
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
        titlePose = new StateCodec();
        titleSprite = new MoveTarget();
        // One Path per BattleScreen, created here.
        mapState = new Path();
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
        // point, game stays null.
        game = GameState.instance;
    }

/*
 * Sets up and tears down numbered screen states for the game by driving shared services fetched
 * from the GameState object. bindServices copies those service references into fields, and enterState
 * and exitState then use them to load or release sprites, preload bitmap entries, reset settings
 * and record tables, and save progress. Screen images are loaded lazily in states 2 and 7 and kept
 * in fields until the matching exitState call drops them. Each exit fetches the text panel it
 * steps from the GameState object, so the order of exits does not matter.
 */

    private SkillEffects skills = null;
    private PlayerController player = null;

    private UnitController unitController = null;

    private MapController mapController = null;
    private ShotConfigurator shots = null;
    private StageController stage = null;

    /**
     * Advanced in event type 2 whenever GameSaveManager.advanceTimer fires with period 30, and wrapped at
     * 1,000,000.
     */
    private int frameCount;
    /**
     * Selects which submenu of screen 2 handles keys. 0 is the top list. It is copied from
     * menuIndex when an entry is confirmed, and set back to 0 by back keys inside submenus 4 and
     * 5.
     * -1 means the bar is still growing; phase 2 sets it to 0 once barSteps reaches 7.
     * Chooses the sub-screen of event type 2: 0 is the bar menu, 1 the help page, 2 the image
     * screen, 3 settings and 4 the about page.
     * Set to 0 by the key codes -8 and -7 in both key handlers.
     */
    private int subScreen;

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
        battleScreen2 = game.battleScreen2;
        screen = game.screen;
        saveManager = game.saveManager;
        stateManager = game.stateManager;
        sound = game.sound;
        sprites = game.sprites;
        unitController = game.unitController;
        achievements = game.achievements;
        player = game.player;
        skills = game.skills;
        mapController = game.mapController;
        stage = game.stage;
        dialog = game.dialog;
        shots = game.shots;
        mapLoader = game.mapLoader;
        dispatcher = game.dispatcher;
        loader = game.loader;
    }

    /**
     * Each case loads or resets what one state needs; unknown states and state 6 do nothing.
     */
    public final void enterState(int state)
    {
        switch (state) {
            case 0:
                saveManager.width = 240;
                saveManager.height = 320;

                // With the fixed 240 by 320 size this gives halfWidth 120 and halfHeight 160.
                saveManager.x = saveManager.width / 2;
                saveManager.y = saveManager.height / 2;

                sound.channels[0].track = -1;

                // The record table is reset in several passes: all 512 tile flags are cleared,
                // then count becomes 512 and the second index pass leaves all 320 indices at -1.
                RecordTable records = dialog.records;
                records.count = 0;

                for (int i = 0; i < 512; i++)
                {
                    records.tiles[i].visible = false;
                }
                int j = 0;

                for (int j1 = 320; j < j1; j++)
                {
                    records.tileIndex[j] = 0;
                }

                dialog.records.count = 512;

                for (int k = 0; k < 320; k++)
                {
                    dialog.records.tileIndex[k] = -1;
                }

                // no stored settings yet: write the defaults
                if (!saveManager.loadSettings())
                {
                    saveManager.settings.enabled = true;
                    saveManager.settings.volume = 3;
                    saveManager.settings.mode = 1;
                    // This stores a speed of 4, which the applyMoveSpeed call below then applies
                    // on the first run.
                    saveManager.settings.speedLevel = 3 + 1;

                    saveManager.settings.optionFlag = 0;

                    saveManager.saveSettings();
                }

                SpriteManager.resetState(layout);

                // This runs after the defaults are possibly written, so it always sees a stored or
                // default speed.
                applyMoveSpeed(saveManager.settings.speedLevel);

                stage.loadUnitTypes();
                unitController.loadItemDefs();
                achievements.loadEntries();

                noticeState = 3;

                // Cases 0, 1, 2 and the exit from 3 all clear both cached and overlay.
                screen.buffer = null;
                game.pixelBuffer = null;
                break;

            case 1:
                frame = 0;

                sprites.loadSprite("title", 0, titleSprite);

                SpriteManager.resetState(titlePose);
                titlePose.type = 0;
                titlePose.frame = 0;

                frameTick = 0;

                // Playback of track 0 here depends only on the static soundOn flag.
                if (soundOn)
                {
                    sound.playTrack(0, true, 5);
                }

                dialog.getImage(290, false);

                screen.buffer = null;
                game.pixelBuffer = null;
                break;

            case 2:
                subScreen = -1;
                cursorIndex = 0;
                frameCountTick = 0;
                frameCount = 0;

                menuIndex = 0;
                confirmStep = 0;
                dialog.getImage(226, false);
                dialog.getImage(227, false);

                // hasSave simply mirrors whether loadProgress returned true.
                boolean saveFound = saveManager.loadProgress();

                if (saveFound) {
                    hasSave = true;
                } else {
                    hasSave = false;
                }

                titlePose.type = 3;
                titlePose.frame = 0;

                // highlightStep is set to 4 here and is readable publicly.
                highlightStep = 4;

                sprites.loadSprite(
                        "game_hotmenu", 0, battleScreen2.state.menuSprite);

                // The level nodes loaded here are released in exitState(2).
                loadLevelNodes();
                loadWorldMap();

                applyMoveSpeed(saveManager.settings.speedLevel);
                dialog.getImage(290, false);

                screen.buffer = null;
                game.pixelBuffer = null;

                // The guard tests only moreGamesLabel, so images are reloaded only after exitState(2)
                // nulls it or an earlier load failed before moreGamesLabel was set.
                if (moreGamesLabel == null) {
                    try {
                        moreGamesImage = Image.createImage("/r/img2/more.png");
                        moreGamesLabel = Image.createImage("/r/logo/exit.png");

                        softKeyImages = new Image[4];

                        for (int i = 0; i < softKeyImages.length; i++) {
                            // For i = 2 the path built is "/r/logo/02.png"; the loop loads 00 to
                            // 03.
                            softKeyImages[i] = Image.createImage(
                                    new StringBuffer("/r/logo/0")
                                            .append(i)
                                            .append(".png").toString());
                        }
                    } catch (IOException ioexception) {
                        // The failure is only printed; any image not yet loaded stays null, and if
                        // moreGamesLabel was already assigned the guard skips a retry.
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
                battleScreen2.reset();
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
     * between phases and ending with game.releaseTextPanel.
     */
    public final void exitState(int state)
    {
        switch (state) {
            case 0:
            {
                sprites.unloadSprite(cursor);

                dialog.releaseAll();
                // A fixed speed of 3 is applied here regardless of the stored setting, which state
                // 2 reapplies on entry.
                applyMoveSpeed(3);
                break;
            }

            case 1:
            {
                dialog.releaseAll();
                break;
            }

            case 2:
            {
                // The text panel is fetched here, since no exit from states 3 or 4 may have made
                // one yet (Continue straight after launch).
                game.getTextPanel().drawTipPanel();

                dialog.releaseAll();

                sprites.unloadSprite(battleScreen2.state.menuSprite);

                releaseLevelNodes();

                // Only moreGamesLabel and softKeyImages are cleared here, which makes the next
                // enterState(2) load its images again.
                if (moreGamesLabel != null) {
                    moreGamesLabel = null;
                    softKeyImages = null;
                }
                break;
            }

            case 3:
            {
                // A fresh text panel is made for this exit and stays in textPanel for later exits.
                textPanel = game.getTextPanel();

                textPanel.loadTipPanel();

                textPanel.drawTipPanel();

                sprites.unloadSprite(battleScreen2.state.menuSprite);
                sprites.unloadSprite(battleScreen2.state.skillSprite);
                sprites.unloadSprite(battleState.currentTarget);

                // Each of the 8 slots is deactivated, but its sprite is unloaded only if marked
                // loaded, and the flag is cleared first so a repeated exit never unloads it twice.
                for (int j = 0; j < 8; j++) {
                    battleState.targets[j].loaded = false;
                    if (battleState.targetFlags[j]) {
                        battleState.targetFlags[j] = false;
                        sprites.unloadSprite(battleState.targets[j]);
                    }
                }

                skills.clearIcons();
                mapController.releaseMap();

                // Unit sprites are unloaded and units cleared after release and before the bitmap
                // images are released and the canvas flushed.
                release();

                stage.unloadAllSprites();

                stage.clearAllUnits();

                dialog.releaseAll();

                game.flushBackBuffer();

                textPanel.drawTipPanel();

                // Drops images from the 58 item definitions, the 50 achievement entries and the
                // icons of the 5 elves (6 each) so their memory can be reclaimed.
                for (int k = 0; k < 58; k++) {
                    unitController.itemDefs[k].image = null;
                }

                for (int l = 0; l < 50; l++) {
                    achievements.entries[l].image = null;
                }

                for (int i1 = 0; i1 < 5; i1++) {
                    for (int i2 = 0; i2 < 6; i2++) {
                        player.elves[i1].icons[i2] = null;
                    }
                }

                game.releaseTextPanel();

                screen.buffer = null;
                game.pixelBuffer = null;
                break;
            }

            case 4:
            {
                textPanel = this.game.getTextPanel();

                textPanel.loadTipPanel();

                textPanel.drawTipPanel();

                // Progress is saved before any sprites or images are released.
                saveManager.saveProgress();

                textPanel.drawTipPanel();

                for (int i = 0; i < 5; i++) {
                    // Only the first 5 sprites in mapState.list are unloaded.
                    sprites.unloadSprite(mapState.list[i]);
                }

                textPanel.drawTipPanel();

                dialog.releaseAll();

                textPanel.drawTipPanel();

                textPanel.drawTipPanel();

                game.releaseTextPanel();
                break;
            }

            case 5:
                battleScreen2.refresh();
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
 * fields or the shared records (saveManager.progress, battleState, mapState), and usually sets
 * key.value to 0 so the key counts as consumed. Screen changes go through stateManager.setState,
 * changeState or swapState. The branches that make them return true, so the caller can stop using
 * the current screen's state.
 */
   /**
    * Scroll offset for the about credits; it grows by 2 per draw and goes back to 0 once it
    * passes 30000.
    */
   private int creditsScroll;

   // Routes a key event to the handler of the given screen; true means the screen was switched.
   public final boolean handleInput(int state, BoxedInt key) {
      switch(state) {
      // Screen 0 forwards any nonzero key to saveManager.handleVolumeKey and then consumes it. It never
      // switches screens.
      case 0:
         // A zero key means nothing is pending. It is not forwarded, so handleVolumeKey only ever
         // sees real keys here and in screens 1 and 2.
         if (key.value == 0) {
            return false;
         }

         saveManager.handleVolumeKey(key);
         if (noticeState == 2) {
            noticeState = 1;
         }

         key.value = 0;
         return false;
      case 1:
         if (key.value == 0) {
            return false;
         }

         saveManager.handleVolumeKey(key);
         switch(key.value) {
         case -5:
            // Only when titlePose.type is 1 does this code reset frameTick and titlePose.frame and
            // move the state manager to state 2. Otherwise the key is consumed with no other effect.
            if (titlePose.type == 1) {
               frameTick = 0;
               titlePose.type = 1;
               titlePose.frame = 0;
               stateManager.setState(2);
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

         // Code -10 toggles game.hudHidden before the key is forwarded. Screens 3 and 4 handle it
         // the same way.
         if (key.value == -10) {
            game.hudHidden = !game.hudHidden;
         }

         saveManager.handleVolumeKey(key);
         switch(subScreen) {
         case 0:
            switch(key.value) {
            // Back codes step confirmStep down but never below 0. Landing on step 1 re-derives the
            // cursor: 1 when hasSave is false, 0 when it is true. For example, going from step 2
            // to step 1 with hasSave false gives cursorIndex 1.
            case -8:
            case -7:
               if (confirmStep > 0) {
                  --confirmStep;
               }

               if (confirmStep == 1) {
                  confirmStep = 1;
                  if (!hasSave) {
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
               // cursor 1 opens step 2, and any other cursor continues through state 3 or 4.
               // At step 2, cursor 1 goes back to step 1, and cursor 0 wipes progress for a new
               // game.
               if (menuIndex == 0) {
                  if (confirmStep == 0) {
                     confirmStep = 1;
                     highlightStep = 0;
                     if (!hasSave) {
                        cursorIndex = 1;
                     } else {
                        cursorIndex = 0;
                     }
                     break;
                  }

                  if (confirmStep == 1) {
                     if (cursorIndex == 1) {
                        confirmStep = 2;
                     } else if (saveManager.progress.stage == 38) {
                        stateManager.setState(3);
                        return true;
                     } else {
                        stateManager.setState(4);
                        return true;
                     }

                     cursorIndex = 1;
                     break;
                  }

                  if (cursorIndex == 1) {
                     confirmStep = 1;
                     break;
                  }

                  // start a new game from scratch
                  game.continueMode = true;
                  // Progress is reset and its fields are set before initProgress and saveProgress
                  // run. The achievement arrays (50 flags, 50 counters, 3 rewards, 5 notices) are
                  // also cleared first, so the saved state has no leftovers from the previous
                  // game.
                  saveManager.progress.reset();
                  saveManager.progress.stage = 38;
                  saveManager.progress.scriptIndex = 0;
                  Buffer2 stats = achievements.progress;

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
                  saveManager.progress.entryMode = 1;
                  saveManager.progress.lastEvent = -1;
                  saveManager.initProgress();
                  saveManager.saveProgress();
                  // A fresh text panel replaces the old one before the state switch, and
                  // releaseTextPanel runs only after stateManager.setState(3) has taken effect.
                  textPanel = game.getTextPanel();
                  textPanel.loadTipPanel();
                  stateManager.setState(3);
                  game.releaseTextPanel();
                  return true;
               }

               // Entry 5 skips the submenu mechanism and changes the state straight to 6.
               if (menuIndex == 5) {
                  stateManager.changeState(6);
                  return true;
               }

               // Entries 1 to 4 become the active submenu. Entry 2 also puts sound channel 0 into
               // state 44 and disables it. Entries 1, 3 and 4 start with cursorIndex 0.
               subScreen = menuIndex;
               if (subScreen == 2) {
                  MenuItem first = sound.channels[0];
                  first.track = 44;
                  sound.channels[0].active = false;
               } else if (subScreen == 4 || subScreen == 3 || subScreen == 1) {
                  cursorIndex = 0;
               }
               break;
            case -4:
            case 54:
               // At step 0, this moves menuIndex among 6 entries and resets highlightStep. At step 1,
               // it flips the two-choice cursor only when hasSave is true. At step 2, it always
               // flips it, since 1 - cursorIndex maps 0 to 1 and 1 to 0.
               if (confirmStep == 0) {
                  menuIndex = GameSaveManager.cycle(menuIndex, 6, true);
                  highlightStep = 0;
               } else if (confirmStep == 1) {
                  if (hasSave) {
                     cursorIndex = 1 - cursorIndex;
                     highlightStep = 0;
                  }
               } else if (confirmStep == 2) {
                  cursorIndex = 1 - cursorIndex;
               }
               break;
            case -3:
            case 52:
               if (confirmStep == 0) {
                  menuIndex = GameSaveManager.cycle(menuIndex, 6, false);
                  highlightStep = 0;
               } else if (confirmStep == 1) {
                  if (hasSave) {
                     cursorIndex = 1 - cursorIndex;
                     highlightStep = 0;
                  }
               } else if (confirmStep == 2) {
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
            return handleHelpKey(key);
         case 2:
            handleMoreGamesKey(GameState.lastKeyCode);
            return true;
         case 3:
            return handleSettingsKey(key);
         case 4:
            if (key.value == 0) {
               return false;
            }

            // Submenu 4: at step 0, back returns to the top list. Step 1 ignores keys. Step 2
            // moves cursorIndex among 6 entries and confirm opens step 5. Steps 3 and 4 return to
            // the top list on back or confirm. Step 5 returns to step 2 on back or confirm.
            if (confirmStep == 0) {
               switch(key.value) {
               case -8:
               case -7:
                  subScreen = 0;
                  creditsScroll = 0;
                  break;
               default:
                  break;
               }
            } else if (confirmStep != 1) {
               if (confirmStep == 2) {
                  switch(key.value) {
                  case -8:
                  case -7:
                     confirmStep = 0;
                     subScreen = 0;
                     break;
                  case -5:
                  case 53:
                     confirmStep = 5;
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
               } else if (confirmStep != 3 && confirmStep != 4) {
                  if (confirmStep == 5) {
                     switch(key.value) {
                     case -8:
                     case -7:
                     case -5:
                     case 53:
                        confirmStep = 2;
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
                     confirmStep = 0;
                     subScreen = 0;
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
            // cleared. On confirm, cursor 0 exits the application and cursor 1 swaps the
            // state, and both return true.
            switch(key.value) {
            case -8:
            case -7:
               subScreen = 0;
               break;
            case -5:
            case 53:
               if (cursorIndex == 0) {
                  GameState.quit();
                  return true;
               }

               stateManager.swapState();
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
         saveManager.handleVolumeKey(key);
         if (battleState.mode == 0) {
            // In phase 0 the back codes open state 5, unless game.inputLock is set. In
            // that case they fall into the normal handling like any other key.
            if (key.value != -8 && key.value != -7 || game.inputLock) {
               if (key.value == -10) {
                  game.hudHidden = !game.hudHidden;
               } else if (battleState.hintActive) {
                  // A confirm counts only once hintStep is at least 3. The first press reveals
                  // the whole line. A press with the cursor already at the line's end closes the
                  // dialog, resets the timer and cursor, advances gameTimer and calls releaseGameTimer, in
                  // that order.
                  if (battleState.hintStep >= 3 && (key.value == 53 || key.value == -5)) {
                     String line = battleState.hintTexts[battleState.hintId].text;
                     if (battleState.textProgress.value >= line.length()) {
                        battleState.hintActive = false;
                        battleState.hintStep = 0;
                        battleState.textProgress.value = 0;
                        gameTimer.advance();
                        game.releaseGameTimer();
                     } else {
                        // show the rest of the line at once
                        battleState.textProgress.value = line.length();
                     }
                  }
               } else if (game.opcode != 0) {
                  // While a held key repeats, the key is returned without being cleared, so it
                  // stays pending for a later call.
                  if (stateManager.keyRepeating) {
                     return false;
                  }

                  // The event type decides what confirm and code 42 do. Code 42 runs the script
                  // until its next pause. With awaitingConfirm set, confirm rewinds the text
                  // cursor and resumes the script at the current sceneIndex. Without it, confirm
                  // reveals the full currentText. Types 28, 49 and 54, like the no-event case, go
                  // to player.onInput.
                  switch(game.opcode) {
                  case 20:
                  case 50:
                     if (game.textDone) {
                        if (key.value == 42) {
                           if (scriptRunner != null) {
                              scriptRunner.runUntilPause();
                           }
                        } else if (key.value == -5 || key.value == 53) {
                           game.counter.value = 0;
                           game.textDone = false;
                           if (scriptRunner != null) {
                              scriptRunner.run(saveManager.progress.scriptIndex, -1, false);
                           }
                        }
                     } else {
                        String text = game.message;
                        game.counter.value = text.length();
                     }
                     break;
                  case 21:
                     if (key.value == 42) {
                        if (scriptRunner != null) {
                           scriptRunner.runUntilPause();
                        }
                     } else if ((key.value == -5 || key.value == 53) && scriptRunner != null) {
                        scriptRunner.run(saveManager.progress.scriptIndex, -1, false);
                     }
                     break;
                  case 25:
                     if (key.value == 42) {
                        if (scriptRunner != null) {
                           scriptRunner.runUntilPause();
                        }
                     } else if (key.value == -5 || key.value == 53) {
                        if (game.textDone) {
                           game.counter.value = 0;
                           game.textDone = false;
                           // Type 25 also records dialogStep 1 before resuming the script.
                           game.mode = 1;
                           if (scriptRunner != null) {
                              scriptRunner.run(saveManager.progress.scriptIndex, -1, false);
                           }
                        } else {
                           String text = game.message;
                           game.counter.value = text.length();
                        }
                     }
                     break;
                  case 27:
                     if (key.value == 42 && scriptRunner != null) {
                        scriptRunner.runUntilPause();
                     }
                     break;
                  case 28:
                  case 49:
                  case 54:
                     player.isBusy();
                     player.onInput(key);
                     break;
                  default:
                     break;
                  }
               } else {
                  player.isBusy();
                  player.onInput(key);
               }
            } else {
               stateManager.changeState(5);
               return true;
            }
         } else if (battleState.mode == 1) {
            // Reviving needs zoomDelay and zoomCount at 0, resultStage 1 and a confirm. It
            // restores mp to maxMp and sets health to 80 percent of maxHealth with integer
            // division, so maxHealth 250 gives 200 and 99 gives 79. Progress is updated, then saved,
            // before the state manager moves to state 2.
            if (battleState.zoomDelay == 0 && battleState.zoomCount == 0 && battleState.resultStage == 1 && (key.value == -5 || key.value == 53)) {
               LevelState owner = (LevelState)player.player.data;
               owner.mp = owner.maxMp;
               player.player.health = (short)(player.player.maxHealth * 80 / 100);
               saveManager.saveLevel();
               saveManager.saveProgress();
               stateManager.setState(2);
               return true;
            }
         } else if (battleState.mode == 2) {
            // Before resultStep reaches 7, every call advances one step and resets resultDelay to
            // 10, whatever the key. From step 7 on, only confirm proceeds.
            if (battleState.resultStep >= 7) {
               if (key.value == -5 || key.value == 53) {
                  int total = 0;
                  int[] parts = new int[5];
                  LevelState owner = (LevelState)player.player.data;
                  // The score adds five parts: (difficulty+1)*1000, the elapsed seconds, 1000
                  // minus the seconds (floored at 0), bonusScore and maxCombo. For
                  // difficulty 1, 120 seconds, bonus 300 and 20 percent recovery, the total is
                  // 2000+120+880+300+20 = 3320.
                  int seconds = (int)((battleState.endTime - battleState.startTime) / 1000L);
                  parts[0] = (game.stageIndex + 1) * 1000;
                  parts[1] = seconds;
                  parts[2] = 1000 - seconds;
                  if (parts[2] <= 0) {
                     parts[2] = 0;
                  }

                  parts[3] = saveManager.progress.score;
                  parts[4] = battleState.maxCombo;

                  for(int i = 0; i < 5; ++i) {
                     total += parts[i];
                  }

                  // maxCombo percent of maxHealth is added to health and capped at maxHealth. With
                  // maxHealth 200, health 100 and 20 percent, the result is 140. The next lines
                  // apply the same rule to mp against maxMp.
                  player.player.health += player.player.maxHealth * parts[4] / 100;
                  if (player.player.health > player.player.maxHealth) {
                     player.player.health = player.player.maxHealth;
                  }

                  owner.mp += owner.maxMp * parts[4] / 100;
                  if (owner.mp > owner.maxMp) {
                     owner.mp = owner.maxMp;
                  }

                  saveManager.progress.stageScores[saveManager.progress.stage] = total;
                  // Only the listed stages report events to achievements. Stages 4, 17 and 27 pass the
                  // elapsed seconds, and the rest pass 0.
                  switch(saveManager.progress.stage) {
                  case 3:
                     achievements.onEvent(26, 0);
                     break;
                  case 4:
                     achievements.onEvent(29, seconds);
                     achievements.onEvent(16, 0);
                     break;
                  case 13:
                     achievements.onEvent(28, 0);
                     achievements.onEvent(18, 0);
                     break;
                  case 15:
                     achievements.onEvent(27, 0);
                     break;
                  case 17:
                     achievements.onEvent(30, seconds);
                     break;
                  case 18:
                     achievements.onEvent(20, 0);
                     break;
                  case 25:
                     achievements.onEvent(22, 0);
                     break;
                  case 27:
                     achievements.onEvent(31, seconds);
                     break;
                  case 32:
                     achievements.onEvent(45, 0);
                     break;
                  case 36:
                     achievements.onEvent(24, 0);
                     break;
                  default:
                     break;
                  }

                  // The move to phase 3 restarts the result counters. firstClear is raised only
                  // when the stage is not yet in clearedStages, and all 16 event flags are cleared
                  // for the next stage.
                  battleState.mode = 3;
                  battleState.introDelay = 10;
                  battleState.resultStep = 0;
                  if (!saveManager.progress.clearedStages[saveManager.progress.stage]) {
                     game.stageWon = true;
                  }

                  for(int i = 0; i < 16; ++i) {
                     game.keyStates[i] = false;
                  }
               }
            } else {
               battleState.introDelay = 10;
               battleState.resultStep++;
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
                  // is false. Every other stage moves to state 4 with a fresh text panel.
                  saveManager.saveProgress();
                  saveManager.saveLevel();
                  if (GameState.musicEnabled) {
                     if (saveManager.progress.stage == 19) {
                        battleState.mode = 4;
                        game.textDone = true;
                        game.counter.value = 0;
                        game.mode = 0;
                        loadDialogTexts();
                     } else {
                        textPanel = game.getTextPanel();
                        textPanel.loadTipPanel();
                        stateManager.setState(4);
                        game.releaseTextPanel();
                     }
                  } else if (saveManager.progress.stage == 37) {
                     battleState.mode = 4;
                     game.textDone = true;
                     game.counter.value = 0;
                     game.mode = 0;
                     loadDialogTexts();
                  } else {
                     textPanel = game.getTextPanel();
                     textPanel.loadTipPanel();
                     stateManager.setState(4);
                     game.releaseTextPanel();
                  }
                  return true;
               }

               // spend pooled points on the selected skill, a tenth of its requirement at a time
               LevelState owner = (LevelState)player.player.data;
               // Each confirm moves a tenth of the requirement from the pool. With needed 250 the
               // step is 25, so a pool of 100 drops to 75. A pool of 25 or less is added whole and
               // zeroed, which for exactly 25 has the same effect as a step.
               short needed = player.getExpNeeded((short)battleState.skillCursor);
               if (owner.expPoints > needed / 10) {
                  player.addSkillExp((short)(needed / 10), (short)battleState.skillCursor);
                  owner.expPoints -= needed / 10;
               } else if (owner.expPoints > 0) {
                  player.addSkillExp(owner.expPoints, (byte)battleState.skillCursor);
                  owner.expPoints = 0;
               }
            }
         } else {
            // Phase 4 returns true on every key without clearing it. Only when dialogStep has
            // reached 7 does it clear the 5 messages and move to state 2.
            if (battleState.mode == 4) {
               if (game.mode == 7) {
                  textPanel = game.getTextPanel();
                  textPanel.loadTipPanel();

                  for(int i = 0; i < 5; ++i) {
                     messages[i] = null;
                  }

                  game.stageWon = false;
                  stateManager.setState(2);
                  game.releaseTextPanel();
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
         saveManager.handleVolumeKey(key);
         // Screen 4 never clears the key and returns false, except when the leave prompt switches
         // the state. Mode 0 browses stages, back opens the prompt (mode 6), and confirm sets
         // difficulty 0 and starts mode 5 with timer 32.
         switch(mapState.depth) {
         case 0:
            switch(key.value) {
            case -10:
               game.hudHidden = !game.hudHidden;
               break;
            case -8:
            case -7:
               mapState.depth = 6;
               break;
            case -5:
            case 53:
               game.stageIndex = 0;
               mapState.fade = 32;
               mapState.depth = 5;
               break;
            case -4:
            case 54: {
               short next;
               // Each direction reads one neighbour column of the current stage's row: 3, 5, 4 or
               // 2. The stage moves only if the neighbour exists, its type is not 2 or its unlock
               // flag is set, it is unlocked, and either it or the current stage is cleared. For
               // example, if row 4, column 3 holds 7, row 7 is checked next.
               if ((next = levelTable[saveManager.progress.stage][3]) >= 0
                     && (levelTable[next][8] != 2 || saveManager.progress.itemFlags[levelTable[next][7]])
                     && (saveManager.progress.clearedStages[saveManager.progress.stage] || saveManager.progress.clearedStages[next]) && saveManager.progress.revealedNodes[next]) {
                  saveManager.progress.stage = next;
               }
               break;
            }
            case -3:
            case 52: {
               short next;
               if ((next = levelTable[saveManager.progress.stage][5]) >= 0
                     && (levelTable[next][8] != 2 || saveManager.progress.itemFlags[levelTable[next][7]])
                     && (saveManager.progress.clearedStages[saveManager.progress.stage] || saveManager.progress.clearedStages[next]) && saveManager.progress.revealedNodes[next]) {
                  saveManager.progress.stage = next;
               }
               break;
            }
            case -2:
            case 56: {
               short next;
               if ((next = levelTable[saveManager.progress.stage][4]) >= 0
                     && (levelTable[next][8] != 2 || saveManager.progress.itemFlags[levelTable[next][7]])
                     && (saveManager.progress.clearedStages[saveManager.progress.stage] || saveManager.progress.clearedStages[next]) && saveManager.progress.revealedNodes[next]) {
                  saveManager.progress.stage = next;
               }
               break;
            }
            case -1:
            case 50: {
               short next;
               if ((next = levelTable[saveManager.progress.stage][2]) >= 0
                     && (levelTable[next][8] != 2 || saveManager.progress.itemFlags[levelTable[next][7]])
                     && (saveManager.progress.clearedStages[saveManager.progress.stage] || saveManager.progress.clearedStages[next]) && saveManager.progress.revealedNodes[next]) {
                  saveManager.progress.stage = next;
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
               mapState.depth = 0;
               break;
            case -5:
            case 53:
               // Cursor 0 leaves the map to state 2; any other cursor closes the prompt.
               if (mapState.answer == 0) {
                  stateManager.setState(2);
                  return true;
               }

               mapState.depth = 0;
               break;
            case -4:
            case 54:
               mapState.answer = GameSaveManager.cycle(mapState.answer, 2, true);
               break;
            case -3:
            case 52:
               mapState.answer = GameSaveManager.cycle(mapState.answer, 2, false);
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
         // Screen 5 is handled entirely by battleScreen2.
         return battleScreen2.handleKey(key);
      case 6: {
         // Screens 6 and 7 ignore the key argument and read GameState.lastKeyCode, with screenStep as
         // the step. Screen 6 always returns true.
         int lastKey = GameState.lastKeyCode;
         switch(screenStep) {
         case 0:
            switch(lastKey) {
            case -7:
               screenStep = 1;
               break;
            case -6:
               // Track 0 is restarted before the state swap only when screen 7 chose the playMidi
               // branch.
               if (soundOn) {
                  sound.playTrack(0, true, 0);
               }

               stateManager.swapState();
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
         switch(screenStep) {
         case 0:
            switch(lastKey) {
            // Both choices advance screenStep to 1. Code -7 clears soundOn and sets the volume to 0,
            // while code -6 plays MIDI and sets soundOn. Any other key or step only returns true.
            case -7:
               screenStep = 1;
               soundOn = false;
               saveManager.settings.volume = 0;
               return true;
            case -6:
               playMidi();
               screenStep = 1;
               soundOn = true;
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
 * handleCommand reacts to input codes and update(state) advances one tick of the phase picked by state.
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
     * Always returns false, so the caller never sees an event as consumed; only state 3 has an
     * effect.
     */
    public final boolean handleCommand(int state, BoxedInt command) {
        switch (state) {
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
                if (this.game.opcode == 0 || this.game.opcode == 28 || this.game.opcode == 54 || this.game.opcode == 49 || this.game.opcode == 37) {
                    this.player.isBusy();
                    // On opcodes 0, 28, 54, 49 and 37, state 3 sends event 9 to the hero with no
                    // source or payload.
                    this.shots.sendEvent(null, this.player.player, 9, null);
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
     * Advances one tick of the phase chosen by state; the breaks inside the switch act as returns
     * because nothing follows the switch.
     */
    public final void update(int state) {
        switch (state) {
            case 0: {
                // Moves to state 7 unless noticeState is 2.
                if (this.noticeState != 2) {
                    this.stateManager.setState(7);
                }
                return;
            }
            case 1: {
                // Type 0 plays the banner pose until advancePose reports it done, then moves to
                // type 1 with frame reset; every later tick only advances frames.
                if (this.titlePose.type == 0) {
                    if (this.sprites.advancePose(this.titleSprite, this.titlePose)) {
                        this.titlePose.type++;
                        this.titlePose.frame = 0;
                        break;
                    }
                } else {
                    this.sprites.advanceFrame(this.titleSprite, this.titlePose);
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
                if (this.subScreen == -1) {
                    this.barSteps++;
                    if (this.barSteps > 7) {
                        this.barSteps = 7;
                        this.subScreen = 0;
                    }
                    this.sprites.advancePose(this.titleSprite, this.titlePose);
                }
                this.arrowTick++;
                this.highlightStep++;
                if (this.highlightStep > 4) {
                    this.highlightStep = 4;
                }
                return;
            }
            case 3: {
                // Mode 0 is normal play, 1 is the zoom onto the result, 2 is the stepped intro and
                // 4 is the timed message sequence; other modes do nothing here.
                if (this.battleState.mode == 0) {
                    // While the hint box shows, only the hint box advances and all step, unit
                    // and combo logic waits, but the stage-clear check below still runs.
                    if (this.battleState.hintActive) {
                        game.getGameTimer().advance();
                    } else {
                        // Step machine: 0 goes straight to 2; 1 waits until stepTimer passes 5
                        // (six ticks from 0) and then goes to 2; 3 counts countdown below zero,
                        // then ends at -1 and recentres the map on the hero; 4 goes straight to
                        // -1.
                        if (this.game.mode == 0) {
                            this.game.transitionStep = 0;
                            this.game.mode = 2;
                        } else if (this.game.mode == 1) {
                            this.game.transitionStep++;
                            if (this.game.transitionStep > 5) {
                                this.game.transitionStep = 5;
                                this.game.mode = 2;
                            }
                        } else if (this.game.mode == 3) {
                            this.game.timer--;
                            if (this.game.timer < 0) {
                                this.game.timer = 0;
                                this.game.mode = -1;
                                this.mapController.setTarget(this.player.player.position.x, this.player.player.position.y);
                            }
                        } else if (this.game.mode == 4) {
                            this.game.mode = -1;
                        }
                        // Outside screen 0, node 21 fires effect 3 with value 16 on every tick.
                        if (this.game.opcode != 0 && this.saveManager.progress.stage == 21) {
                            this.screen.tryLock(3, 16);
                        }
                        // Only steps 2 and -1 let play continue; any other step returns here and
                        // skips the stage-clear check for this tick.
                        if (this.game.mode != 2 && this.game.mode != -1) {
                            return;
                        }
                        // автопрокрутка карты на узлах 32 и 33
                        if (!this.game.frozen && (this.saveManager.progress.stage == 32 || this.saveManager.progress.stage == 33)) {
                            // The hero and the scroll target both move 3 pixels right per tick.
                            // The hero is then kept between column firstCol+1 and column
                            // firstCol+colCount and below the top visible row plus cameraY. For
                            // example, with firstCol 0, tileWidth 16 and originX 0, x stays
                            // between 16 and colCount*16.
                            this.player.player.position.x += 3;
                            this.mapController.moveToward(this.mapController.map.focusX + 3, this.mapController.map.focusY, 16);
                            if (this.player.player.position.x < (this.mapController.map.firstColumn + 1) * this.mapController.map.tileWidth + this.mapController.map.scrollX) {
                                this.player.player.position.x = (this.mapController.map.firstColumn + 1) * this.mapController.map.tileWidth + this.mapController.map.scrollX;
                            } else if (this.player.player.position.x > (this.mapController.map.firstColumn + this.mapController.map.viewColumns) * this.mapController.map.tileWidth + this.mapController.map.scrollX) {
                                this.player.player.position.x = (this.mapController.map.firstColumn + this.mapController.map.viewColumns) * this.mapController.map.tileWidth + this.mapController.map.scrollX;
                            }
                            if (this.player.player.position.y < this.mapController.map.firstRow * this.mapController.map.tileHeight + this.mapController.map.scrollY + this.mapController.map.viewTop) {
                                this.player.player.position.y = this.mapController.map.firstRow * this.mapController.map.tileHeight + this.mapController.map.scrollY + this.mapController.map.viewTop;
                            }
                            // The stage clamp runs after the column and row limits, so it has the
                            // last word on the hero position.
                            this.stage.clampToMap(this.player.player);
                        }
                        // Units and effects only advance when no script is running or the script
                        // has finished.
                        if (this.scriptRunner == null || this.scriptRunner.tick()) {
                            if (!this.battleState.heroActing) {
                                this.stage.processUnitTurns();
                                // Walks all 64 effect slots, so battleState.sessions must hold at least
                                // 64 entries. Kinds 0 and 1 only count ticks. Other kinds animate
                                // with effectSprites[kind] and switch off when advanceFrame
                                // reports the end. A queued nextType is copied into type and
                                // reset to -1.
                                for (int i = 0; i < 64; i++) {
                                    if (this.battleState.sessions[i].active) {
                                        Session effect = this.battleState.sessions[i];
                                        switch (effect.kind) {
                                            case 0:
                                            case 1: {
                                                effect.phase++;
                                                break;
                                            }
                                            default: {
                                                if (this.sprites.advanceFrame(this.battleState.targets[effect.kind], effect.animation)) {
                                                    effect.active = false;
                                                }
                                                if (effect.animation.nextType >= 0) {
                                                    effect.animation.type = effect.animation.nextType;
                                                    effect.animation.nextType = -1;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // While the hero acts, a fade is queued and the hero updated
                                // by its kind; a queued frame is applied to the hero's sprite before
                                // resetState is called on its animation.
                                this.queueFade(this.screen.toRgb565(0, 0, 0));
                                this.stage.updateByKind(this.player.player);
                                if (this.player.player.animation.nextType >= 0) {
                                    SpriteManager.setPose(this.stage.unitTable.spriteSets[this.player.player.type], this.player.player.animation, this.player.player.animation.nextType);
                                    SpriteManager.resetState(this.player.player.animation);
                                }
                            }
                        }
                        // A combo ends once hasElapsed reports 2000 since comboStart. Beating the
                        // saved best combo stores it, starts the bonus display (timer 270, frame
                        // 0, fade 0) and adds 15 score; otherwise the fade is set to 4. maxCombo
                        // keeps the battle's best, and combo restarts at 0. While the combo runs,
                        // comboFade climbs to 3.
                        if (this.battleState.comboActive) {
                            if (this.game.checkTimer(this.battleState.timer, 2000)) {
                                this.battleState.comboFade = 4;
                                this.battleState.comboActive = false;
                                if (this.battleState.combo > this.saveManager.progress.bestCombo) {
                                    this.battleState.comboFade = 0;
                                    this.battleState.bonusFrame = 0;
                                    this.battleState.bonusTimer = 270;
                                    this.saveManager.progress.bestCombo = this.battleState.combo;
                                    this.addScore(15);
                                }
                                if (this.battleState.combo > this.battleState.maxCombo) {
                                    this.battleState.maxCombo = this.battleState.combo;
                                }
                                this.battleState.combo = 0;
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
                        // A pending achievement stays shown for 31 ticks: shownTicks counts past
                        // 30, then resets and clears the flag.
                        if (this.achievements.pending) {
                            this.achievements.shownTicks++;
                            if (this.achievements.shownTicks > 30) {
                                this.achievements.shownTicks = 0;
                                this.achievements.pending = false;
                            }
                        }
                    }
                    // Recomputed every tick: the stage is clear when there are no enemies and the
                    // game is not frozen, or when this node is already marked cleared.
                    if (!this.game.frozen && this.stage.countCombatants() == 0) {
                        this.game.stageClear = true;
                    } else if (this.saveManager.progress.clearedStages[this.saveManager.progress.stage]) {
                        this.game.stageClear = true;
                    } else {
                        this.game.stageClear = false;
                    }
                    // When the stage is clear, the clear banner animates each tick.
                    if (this.game.stageClear) {
                        this.sprites.advanceFrame(this.battleScreen2.state.menuSprite, this.battleScreen2.state.menuAnim);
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
                        int midX = this.mapController.map.viewLeft + 120;
                        int midY = this.mapController.map.viewTop + 160;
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
                            this.battleState.posX = (short) (midX + (this.battleState.markerX - midX) * this.battleState.zoomCount / 4);
                            this.battleState.posY = (short) (midY + (this.battleState.markerY - midY) * this.battleState.zoomCount / 4);
                            break;
                        }
                        this.battleState.zoomCount = 0;
                        // Once the count is spent, resultStage steps from 0 to 1 when the first
                        // result animation finishes, while resultAnims[2] keeps posing.
                        if (this.sprites.advanceFrame(this.battleState.currentTarget, this.battleState.codecs[0]) && this.battleState.resultStage == 0) {
                            this.battleState.resultStage++;
                        }
                        this.sprites.advancePose(this.battleState.currentTarget, this.battleState.codecs[2]);
                    }
                } else if (this.battleState.mode == 2) {
                    // Each intro step lasts 11 ticks (the delay resets to 10 and runs below 0),
                    // and the steps stop at 7.
                    if (this.battleState.resultStep < 7) {
                        this.battleState.introDelay--;
                        if (this.battleState.introDelay < 0) {
                            this.battleState.introDelay = 10;
                            this.battleState.resultStep++;
                        }
                    }
                } else if (this.battleState.mode == 4) {
                    // Step 0 waits 16 ticks; steps 1 to 3 each show one message for its length
                    // plus 20 ticks, so a 10-character message takes 30; step 4 fades the counter
                    // up to 32 and back to 0; step 5 waits 16 ticks; step 6 runs past 620 and
                    // moves to step 7, which does nothing here.
                    if (this.game.mode == 0) {
                        if (this.game.counter.value < 16) {
                            this.game.counter.value++;
                            return;
                        }
                        this.game.counter.value = 0;
                        this.game.mode++;
                    } else if (this.game.mode == 1) {
                        // messages must hold at least three entries, because steps 1 to 3 read
                        // indices 0 to 2.
                        String message = this.messages[0];
                        this.game.counter.value++;
                        if (this.game.counter.value >= message.length() + 20) {
                            this.game.counter.value = 0;
                            this.game.mode++;
                        }
                    } else if (this.game.mode == 2) {
                        String message = this.messages[1];
                        this.game.counter.value++;
                        if (this.game.counter.value >= message.length() + 20) {
                            this.game.counter.value = 0;
                            this.game.mode++;
                        }
                    } else if (this.game.mode == 3) {
                        String message = this.messages[2];
                        this.game.counter.value++;
                        if (this.game.counter.value >= message.length() + 20) {
                            this.game.counter.value = 0;
                            this.game.mode++;
                        }
                    } else if (this.game.mode == 4) {
                        // The rise only happens if rising was set before step 4; otherwise the
                        // counter falls from its current value straight away.
                        if (this.game.active) {
                            this.game.counter.value++;
                            if (this.game.counter.value > 32) {
                                this.game.active = false;
                                this.game.counter.value = 32;
                            }
                        } else {
                            this.game.counter.value--;
                            if (this.game.counter.value < 0) {
                                this.game.counter.value = 0;
                                this.game.mode++;
                            }
                        }
                    } else if (this.game.mode == 5) {
                        this.game.counter.value++;
                        if (this.game.counter.value > 15) {
                            this.game.counter.value = 0;
                            this.game.mode++;
                        }
                    } else if (this.game.mode == 6) {
                        this.game.counter.value++;
                        // The counter is not reset on leaving step 6.
                        if (this.game.counter.value > 620) {
                            this.game.mode++;
                        }
                    }
                }
                return;
            }
            case 4: {
                // The world map is centred on the current node: each offset is the screen centre
                // minus the node position, kept within half the amount by which image 214 is
                // larger than the screen.
                short cx = this.levelTable[this.saveManager.progress.stage][0];
                short cy = this.levelTable[this.saveManager.progress.stage][1];

                ImageSprite mapImage = this.dialog.getImage(214, true);
                // Shifting binds looser than subtraction, so this is (width-240)/2; a
                // 400-pixel-wide image gives 80, and a node at x 300 gives an offset of -180,
                // which is clamped to -80.
                short limitX = (short) (mapImage.width - 240 >> 1);
                short limitY = (short) (mapImage.height - 320 >> 1);

                // An image no larger than the screen gives a limit of 0, which pins the offset to
                // 0.
                if (limitX < 0) {
                    limitX = 0;
                }
                if (limitY < 0) {
                    limitY = 0;
                }
                this.mapState.panX = (short) (120 - cx);
                this.mapState.panY = (short) (160 - cy);
                if (this.mapState.panX < -limitX) {
                    this.mapState.panX = (short) -(limitX);
                }
                if (this.mapState.panX > limitX) {
                    this.mapState.panX = limitX;
                }
                if (this.mapState.panY < -limitY) {
                    this.mapState.panY = (short) -(limitY);
                }
                if (this.mapState.panY > limitY) {
                    this.mapState.panY = limitY;
                }
                // Depths 0, 1 and 3 only update the world; 2 reveals nodes, 4 fades out after a
                // stage and 5 fades into state 3.
                switch (this.mapState.depth) {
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
                        byte keyId = this.mapState.pendingKey;
                        boolean ready = false;
                        // The reveal runs on every other tick, and each pass opens at most one
                        // node, so ready stays false until no unrevealed node matches pendingKey.
                        this.mapState.revealTick++;
                        if (this.mapState.revealTick > 1) {
                            this.mapState.revealTick = 0;
                            ready = true;
                            // открываем по одному узлу, связанному с ключом
                            for (int i = 0; i < 38; i++) {
                                if (this.levelTable[i][7] == keyId) {
                                    if (this.saveManager.progress.revealedNodes[i] == false) {
                                        this.saveManager.progress.revealedNodes[i] = true;
                                        SpriteManager.setPose(this.mapState.list[this.levelTable[i][8]], this.mapState.points[i], 2);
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
                                for (int i = this.saveManager.progress.stage; i < 38; i++) {
                                    if (this.saveManager.progress.clearedStages[i]) {
                                        for (int r = 2; r <= 5; r++) {
                                            short dest = this.levelTable[i][r];
                                            if (dest <= i) {
                                                continue;
                                            }
                                            if (this.levelTable[dest][8] != 2) {
                                                this.saveManager.progress.stage = dest;
                                            } else if (this.saveManager.progress.itemFlags[this.levelTable[dest][7]]) {
                                                this.saveManager.progress.stage = dest;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Ending the reveal clears the key, returns to depth 0 and checks for an
                        // encounter at the new node.
                        if (ready) {
                            this.mapState.pendingKey = -1;
                            this.mapState.depth = 0;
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
                        this.mapState.fade += 5;
                        if (this.mapState.fade > 32) {
                            // After a won stage, the node is marked cleared and its point set to
                            // frame 3, and the map returns to depth 0 with no encounter check;
                            // otherwise the encounter check runs.
                            if (this.saveManager.progress.stage < 39) {
                                if (this.game.stageWon) {
                                    short node = this.saveManager.progress.stage;
                                    // Node 19 stays uncleared when musicEnabled is set.
                                    if (GameState.musicEnabled && node == 19) {
                                        this.saveManager.progress.clearedStages[node] = false;
                                    } else {
                                        this.saveManager.progress.clearedStages[node] = true;
                                    }
                                    SpriteManager.setPose(this.mapState.list[this.levelTable[node][8]], this.mapState.points[node], 3);
                                    this.game.stageWon = false;
                                    this.mapState.depth = 0;
                                    break;
                                }
                            }
                            this.mapState.depth = 0;
                            this.checkEncounter();
                        }
                        break;
                    }
                    case 5: {
                        // The fade falls by 5 per tick; once it drops below zero, a fresh text
                        // panel is built, its tips loaded, state 3 entered and the transition
                        // ended.
                        this.mapState.fade -= 5;
                        if (this.mapState.fade < 0) {
                            this.textPanel = this.game.getTextPanel();
                            this.textPanel.loadTipPanel();
                            this.stateManager.setState(3);
                            this.game.releaseTextPanel();
                        }
                        break;
                    }
                }
                // mapTick gives the map a repeating 32-tick cycle.
                this.mapTick++;
                if (this.mapTick >= 32) {
                    this.mapTick = 0;
                }
                return;
            }
            case 5: {
                // Phase 5 hands the whole tick to the overlay.
                this.battleScreen2.update();
                break;
            }
        }
    }

/*
 * Paints every screen of the game from one entry point, draw, which switches on a screen
 * type and draws that screen. Drawing is shared out among helpers. ScreenPainter (screen) does fills,
 * tints and colour conversion. GameSaveManager (saveManager) does aligned sprites, wrapped text and digits.
 * Dialog (dialog) hands out numbered bitmaps. The game's backGraphics draws raw images.
 * Everything lives in fields that other code sets before each call: menu selectors, cursor values,
 * the Player2 battleState that picks the battle sub-screen and overlay step, and the GameState game
 * that holds the current script event and its text. Besides drawing, a call writes back only a few
 * things: frame counters, titlePose.nextType, game.textDone, the clamped typewriter
 * count, and the one-shot battleState flags fadePending and messageId.
 */

    /**
     * 按类型绘制画面
     * @param state 画面类型
     * @param elapsed 参数
     */
    public final void draw(int state, int elapsed) {
        // Cases 0 to 3 use the elapsed parameter for frame stepping. Cases 6 and 7 ignore elapsed
        // and read screenStep. Types outside 0 to 7 draw nothing.
        switch (state) {
            case 0:
                {
                    // Event type 0 is a plain white screen that shows the notice text only when
                    // noticeState is 2.
                    this.screen.clearWhite();
                    if (this.noticeState == 2) {
                        // Wraps notice around x=120 (mid-screen on a 240-wide display), starting at
                        // y=90, in pure red converted to the renderer's colour format.
                        this.saveManager.drawWrappedText(this.notice, 120, 90, 18, 25, null, this.screen.toRgb565(255, 0, 0), 0, 0, 4, false);
                    }
                    return;
                }
            case 1:
                {
                    int value = elapsed;
                    // Event type 1 draws the title pose first so the blinking hint lands on top of
                    // it.
                    this.drawTitlePose();
                    // frame % 8 < 5 shows the hint on 5 of every 8 frames, for example on frames 0
                    // to 4, then hides it on frames 5 to 7.
                    if (this.titlePose.type == 1 && this.frame % 8 < 5) {
                        ImageSprite hintImage = this.dialog.getImage(290, true);
                        // Bitmap 290 is drawn at full size, centred horizontally on saveManager.x,
                        // at y=307 near the bottom of a 320-high screen.
                        this.saveManager.drawSpriteAnchored(this.saveManager.x, 307, hintImage.width, hintImage.height, hintImage, 0, 0, 0, 0, 0, 7);
                    }
                    // The counter is boxed so GameSaveManager.advanceTimer can change it. It is handed
                    // period 100 and the elapsed value, and frame advances only on the calls where
                    // it returns true.
                    BoxedInt counter = new BoxedInt(this.frameTick);
                    if (GameSaveManager.advanceTimer(counter, 100, value)) {
                        this.frame = (this.frame + 1) % 1000000;
                    }
                    // Writes the boxed count back; without this the accumulated time would be lost
                    // and frame would step at the wrong rate.
                    this.frameTick = counter.value;
                    return;
                }
            case 2:
                {
                    int value = elapsed;
                    // Event type 2 first clears to black, then draws the title pose, the edge bars
                    // and the sub-screen chosen by subScreen, in that order, so later layers cover
                    // earlier ones.
                    this.screen.clearBlack();
                    if (this.titlePose.type == 3) {
                        // Draws move titlePose from type 3 to nextType 4; this happens
                        // on every draw made while type is 3.
                        this.titlePose.nextType = 4;
                    }
                    this.drawTitlePose();
                    // 上下边缘
                    this.screen.fillRect(0, 0, 240, this.barSteps * 10, 0);
                    // The two tinted 10 px bands below the top bar use tint values 16 and then 28.
                    // With barSteps 3 the solid bar covers y 0–30, then y 30–40 and 40–50 get
                    // the bands.
                    this.screen.fillTinted(0, this.barSteps * 10, 240, 10, 0, 16, 16);
                    this.screen.fillTinted(0, (this.barSteps + 1) * 10, 240, 10, 0, 28, 16);
                    // The bottom bands are placed in reverse order. With barSteps 3, y 270–280
                    // gets 28, y 280–290 gets 16, and the solid bar fills y 290–320.
                    this.screen.fillTinted(0, 320 - this.barSteps * 10 - 20, 240, 10, 0, 28, 16);
                    this.screen.fillTinted(0, 320 - this.barSteps * 10 - 10, 240, 10, 0, 16, 16);
                    this.screen.fillRect(0, 320 - this.barSteps * 10, 240, this.barSteps * 10, 0);
                    switch (this.subScreen) {
                        case 0:
                            {
                                // arrowOffset stays 0 when arrowTick is negative, because Java's %
                                // then gives a negative remainder that matches none of the cases.
                                int arrowOffset = 0;
                                // Bitmap 226 is a sprite sheet. Menu rows are taken 14 px apart at
                                // source x 0, and the arrow pieces come from source x 16, y 147
                                // and from source x 0, y 141.
                                ImageSprite menuImage = this.dialog.getImage(226, true);
                                // The three offsets make the arrows step outward and back. With
                                // centerX 120 and arrowTick 1, arrowOffset is 17, so the left arrow
                                // sits at 120-25-17 = 78 and the right one at 162.
                                switch (this.arrowTick % 3) {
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
                                // confirmStep 1 draws the row picked by cursorIndex. Each
                                // highlightStep branch ends with break, so the shared 13x18 arrows
                                // after this if/else are drawn only on the unshifted path.
                                if (this.confirmStep == 1) {
                                    if (this.highlightStep == 1) {
                                        // For cursorIndex 1 the source row is (1 + 7) * 14 = 112.
                                        // The 60x14 strip is drawn 10 px left of centre with a
                                        // grey tint.
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x - 10, 270, 60, 14, menuImage, 0, (this.cursorIndex + 7) * 14, this.screen.toRgb565(128, 128, 128), 32, 256, 4);
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        // The right arrow differs from the left only by the 2048
                                        // argument and alignment 3 instead of 5.
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (this.highlightStep == 2) {
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x + 10, 270, 60, 14, menuImage, 0, (this.cursorIndex + 7) * 14, this.screen.toRgb565(128, 128, 128), 32, 256, 4);
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (this.highlightStep == 3) {
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x, 270, 60, 14, menuImage, 0, (this.cursorIndex + 7) * 14, this.screen.toRgb565(128, 128, 128), 32, 256, 4);
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    // If highlightStep is outside 1 to 3, the row is drawn
                                    // centred with no tint, and control falls through to the larger
                                    // arrows below.
                                    this.saveManager.drawSpriteAnchored(this.saveManager.x, 270, 60, 14, menuImage, 0, (this.cursorIndex + 7) * 14, 0, 0, 0, 4);
                                } else {
                                    if (this.confirmStep == 2) {
                                        // 确认初始化存档的对话框
                                        this.screen.drawRect(this.saveManager.x - 68, this.saveManager.y - 73, 136, 164, this.screen.toRgb565(89, 46, 30));
                                        this.screen.drawRect(this.saveManager.x - 67, this.saveManager.y - 72, 134, 162, this.screen.toRgb565(89, 46, 30));
                                        this.screen.drawRect(this.saveManager.x - 66, this.saveManager.y - 71, 132, 160, this.screen.toRgb565(89, 46, 30));
                                        this.screen.fillRect(this.saveManager.x - 66, this.saveManager.y - 71, 133, 161, this.screen.toRgb565(203, 160, 98));
                                        this.screen.drawRect(this.saveManager.x - 64, this.saveManager.y - 69, 128, 136, this.screen.toRgb565(89, 46, 30));
                                        this.screen.fillRect(this.saveManager.x - 63, this.saveManager.y - 68, 127, 135, this.screen.toRgb565(255, 216, 139));
                                        this.saveManager.drawString(this.saveManager.x, this.saveManager.y - 31, "保存的游戏", this.screen.toRgb565(89, 46, 30), 0, 1, false);
                                        this.saveManager.drawString(this.saveManager.x, this.saveManager.y - 31 + 20, "会被初始化，", this.screen.toRgb565(89, 46, 30), 0, 1, false);
                                        this.saveManager.drawString(this.saveManager.x, this.saveManager.y - 31 + 40, "继续进行吗？", this.screen.toRgb565(89, 46, 30), 0, 1, false);
                                        // The highlight box follows cursorIndex: 0 picks the left
                                        // button and any other value the right. With centerX 120
                                        // the left box starts at x 58 and the right one at x 132,
                                        // both at y centerY+70.
                                        if (this.cursorIndex == 0) {
                                            this.screen.drawRect((this.saveManager.x - 55 + 7) - 7, this.saveManager.y + 62 + 8, 42, 19, this.screen.toRgb565(89, 46, 30));
                                            this.screen.fillRect((this.saveManager.x - 54 + 7) - 7, this.saveManager.y + 63 + 8, 41, 18, this.screen.toRgb565(254, 249, 157));
                                        } else {
                                            this.screen.drawRect((this.saveManager.x + 19) - 7, this.saveManager.y + 62 + 8, 42, 19, this.screen.toRgb565(89, 46, 30));
                                            this.screen.fillRect((this.saveManager.x + 20) - 7, this.saveManager.y + 63 + 8, 41, 18, this.screen.toRgb565(254, 249, 157));
                                        }
                                        // The last argument is true only for the selected button,
                                        // so "是" and "否" are drawn differently depending on
                                        // cursorIndex.
                                        this.saveManager.drawString((this.saveManager.x - 27) - 7, this.saveManager.y + 65 + 8, "是", this.screen.toRgb565(89, 46, 30), 0, 1, this.cursorIndex == 0);
                                        this.saveManager.drawString((this.saveManager.x + 40) - 7, this.saveManager.y + 65 + 8, "否", this.screen.toRgb565(89, 46, 30), 0, 1, this.cursorIndex != 0);
                                        break;
                                    }
                                    // Picks the row from menuIndex. Item 2 draws moreGamesLabel as a
                                    // separate image instead of a sheet row, and items above 2
                                    // shift up one row to fill the gap. For example item 3 reads
                                    // source y 28.
                                    int menuItem = this.menuIndex;
                                    System.out.println(new StringBuffer("nMainBar===================").append(menuItem).toString());
                                    // Item 5 is mapped to 7, so its row is (7 - 1) * 14 = 84.
                                    if (menuItem == 5) {
                                        menuItem = 7;
                                    }
                                    if (this.highlightStep == 1) {
                                        if (menuItem == 2) {
                                            // moreGamesLabel is drawn 35 px left of the row's centre at
                                            // y=263, 7 px above the 270 row line, matching the
                                            // sheet rows' position.
                                            this.game.backGraphics.drawImage(this.moreGamesLabel, (this.saveManager.x - 10) - 35, 263, 0);
                                        } else if (menuItem > 2) {
                                            this.saveManager.drawSpriteAnchored(this.saveManager.x - 10, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, this.screen.toRgb565(128, 128, 128), 32, 256, 4);
                                        } else {
                                            this.saveManager.drawSpriteAnchored(this.saveManager.x - 10, 270, 60, 14, menuImage, 0, menuItem * 14, this.screen.toRgb565(128, 128, 128), 32, 256, 4);
                                        }
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (this.highlightStep == 2) {
                                        if (menuItem == 2) {
                                            this.game.backGraphics.drawImage(this.moreGamesLabel, (this.saveManager.x + 10) - 35, 263, 0);
                                        } else if (menuItem > 2) {
                                            this.saveManager.drawSpriteAnchored(this.saveManager.x + 10, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, this.screen.toRgb565(128, 128, 128), 32, 256, 4);
                                        } else {
                                            this.saveManager.drawSpriteAnchored(this.saveManager.x + 10, 270, 60, 14, menuImage, 0, menuItem * 14, this.screen.toRgb565(128, 128, 128), 32, 256, 4);
                                        }
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    if (this.highlightStep == 3) {
                                        if (menuItem == 2) {
                                            this.game.backGraphics.drawImage(this.moreGamesLabel, this.saveManager.x - 35, 263, 0);
                                        } else if (menuItem > 2) {
                                            this.saveManager.drawSpriteAnchored(this.saveManager.x, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, this.screen.toRgb565(128, 128, 128), 32, 256, 4);
                                        } else {
                                            this.saveManager.drawSpriteAnchored(this.saveManager.x, 270, 60, 14, menuImage, 0, menuItem * 14, this.screen.toRgb565(128, 128, 128), 32, 256, 4);
                                        }
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x - 25 - arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x + 25 + arrowOffset, 270, 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                                        break;
                                    }
                                    // Unshifted path: item 2 puts moreGamesLabel at x-32 rather
                                    // than -35, and items read from the sheet get no tint.
                                    if (menuItem == 2) {
                                        this.game.backGraphics.drawImage(this.moreGamesLabel, this.saveManager.x - 32, 263, 0);
                                    } else if (menuItem > 2) {
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x, 270, 60, 14, menuImage, 0, (menuItem - 1) * 14, 0, 0, 0, 4);
                                    } else {
                                        this.saveManager.drawSpriteAnchored(this.saveManager.x, 270, 60, 14, menuImage, 0, menuItem * 14, 0, 0, 0, 4);
                                    }
                                }
                                // These 13x18 arrows come from source y 141 and are drawn only
                                // when no highlightStep branch has already left via break.
                                this.saveManager.drawSpriteAnchored(this.saveManager.x - 25 - arrowOffset, 270, 13, 18, menuImage, 0, 141, 0, 0, 0, 5);
                                this.saveManager.drawSpriteAnchored(this.saveManager.x + 25 + arrowOffset, 270, 13, 18, menuImage, 0, 141, 0, 0, 2048, 3);
                                break;
                            }
                        case 1:
                            // Sub-screens 1, 3 and 4 hand off to their own drawing methods; the
                            // flags passed here are false then true.
                            this.drawHelpPage(false, true);
                            break;
                        case 2:
                            this.game.backGraphics.setColor(0);
                            this.game.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            // Sub-screen 2 blanks the screen to black and centres moreGamesImage at
                            // the screen's midpoint (120,160 at the default size). It then places
                            // softKeyImages[1] and softKeyImages[0] at the bottom-left and
                            // bottom-right corner points.
                            this.game.backGraphics.drawImage(this.moreGamesImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            this.game.backGraphics.drawImage(this.softKeyImages[1], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                            this.game.backGraphics.drawImage(this.softKeyImages[0], this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                            break;
                        case 3:
                            this.drawSettingsMenu(false, true);
                            break;
                        case 4:
                            this.drawAboutScreen();
                            break;
                        default:
                            break;
                    }
                    // Same boxed stepping as event type 1, but with period 30 and feeding
                    // frameCount through frameCountTick.
                    BoxedInt counter = new BoxedInt(this.frameCountTick);
                    if (GameSaveManager.advanceTimer(counter, 30, value)) {
                        this.frameCount = (this.frameCount + 1) % 1000000;
                    }
                    this.frameCountTick = counter.value;
                    return;
                }
            case 3:
                {
                    // Screen 0 is the battle view. A pending fade is drawn in place of the battle
                    // for one call only, because the flag is cleared straight after.
                    if (this.battleState.mode == 0) {
                        if (this.battleState.fadePending) {
                            this.drawFade();
                            this.battleState.fadePending = false;
                            break;
                        }
                        this.drawBattle();
                        // While a dialog is active, the dialog is drawn over the battle and script
                        // overlays, counters, icons, HUD and status messages are all skipped.
                        if (this.battleState.hintActive) {
                            this.gameTimer.draw();
                            break;
                        }
                        // Script overlays are drawn only when game.mode is -1 or 2. In any
                        // other phase the method returns after the battle view, with no counter,
                        // icon, HUD or messages.
                        if (this.game.mode == -1 || this.game.mode == 2) {
                            switch (this.game.opcode) {
                                case 20:
                                // Events 20 and 50 show a speech line with the speaker's name and
                                // a marker near the speaker's sprite.
                                case 50:
                                    {
                                        String text = this.game.message;
                                        // The mirror flag is the roster entry's own flag when the
                                        // speaker faces one way, and its inverse otherwise.
                                        // getBounds then measures frame 0 of the current action in
                                        // that orientation.
                                        boolean mirrored = this.game.focusActor.facingRight ? this.stage.unitTable.spriteSets[this.game.focusActor.type].facesLeft : !this.stage.unitTable.spriteSets[this.game.focusActor.type].facesLeft;
                                        Rect bounds = this.sprites.getPoseBox(this.stage.unitTable.spriteSets[this.game.focusActor.type], this.game.focusActor.animation.type, 0, mirrored);
                                        // Converts the speaker's world position to screen space by
                                        // removing the camera's tile and scroll offsets and adding
                                        // the view origin. For example x 300, tileWidth 16, column
                                        // 10, scrollX 4 and originX 0 give 136.
                                        int baseX = this.game.focusActor.position.x - this.mapController.map.tileWidth * this.mapController.map.firstColumn - this.mapController.map.scrollX + this.mapController.map.viewLeft;
                                        int baseY = this.game.focusActor.position.y - this.mapController.map.tileHeight * this.mapController.map.firstRow - this.mapController.map.scrollY + this.mapController.map.viewTop;
                                        int markerY = baseY + bounds.height - 20;
                                        // Moves the marker a quarter of the sprite width toward
                                        // the facing side. A 40 px wide frame shifts it 10 px
                                        // right when facing is true, or 10 px left otherwise.
                                        int markerX = baseX + (this.game.focusActor.facingRight ? bounds.width >> 2 : -(bounds.width >> 2));
                                        if (this.game.focusActor.type == 29) {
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
                                        if (this.game.focusActor.type != 32 && this.game.focusActor.type != 31) {
                                            if (this.game.focusActor.type == 29) {
                                                markerY += 40;
                                            }
                                        } else {
                                            markerY += 20;
                                        }
                                        // 说话者名字
                                        String nameLabel;
                                        // The name comes from fixed labels for speaker type 0 on
                                        // level 38, for types 35 and 36, and for event 50. Every
                                        // other case asks stage for the speaker's name
                                        // and wraps it in "< " and " >".
                                        if (this.game.focusActor.type == 0 && this.saveManager.progress.stage == 38) {
                                            nameLabel = "< 少年魔王 >";
                                        } else if (this.game.focusActor.type != 36 && this.game.focusActor.type != 35) {
                                            if (this.game.opcode == 50) {
                                                nameLabel = "< 斯伯德 >";
                                            } else {
                                                nameLabel = new StringBuffer("< ").append(this.stage.getUnitName(this.game.focusActor)).append(" >").toString();
                                            }
                                        } else {
                                            nameLabel = "< 穆里斯 >";
                                        }
                                        // The name goes at x=10 on the text row, originY + rowSize
                                        // * row. The speech text starts 20 px lower, which gives
                                        // the name one line of its own.
                                        this.saveManager.drawString(10, this.mapController.map.viewTop + this.mapController.map.viewRows * this.mapController.map.tileHeight, nameLabel, this.screen.toRgb565(255, 20, 20), 0, 0, false);
                                        // drawWrappedText reveals the text step by step through
                                        // game.counter. Its return value is stored in
                                        // game.textDone, which the script and case 61 read
                                        // later.
                                        this.game.textDone = this.saveManager.drawWrappedText(text, 10, this.mapController.map.viewTop + this.mapController.map.viewRows * this.mapController.map.tileHeight + 20, 18, 22, this.game.counter, this.screen.toRgb565(255, 255, 255), 0, 0, 0, false);
                                        this.sprites.drawPoseDefault(this.battleScreen2.state.menuSprite, 25, 0, markerX, markerY, !this.game.focusActor.facingRight, 0, 0, 0, 0);
                                        this.drawSelectionCursor();
                                        break;
                                    }
                                case 25:
                                    {
                                        String text = this.game.message;
                                        // Clamps the reveal count to the text length, so the count
                                        // can never point past the end of the string.
                                        if (this.game.counter.value > text.length()) {
                                            this.game.counter.value = text.length();
                                        }
                                        this.screen.clearBlack();
                                        // Steps 0, 1 and 2 draw only a tinted panel of growing
                                        // size: 40x28 in the middle, then a full-width 8 px strip,
                                        // then 55 px. The text appears only in the default case,
                                        // which covers step 3 and above and also negative steps,
                                        // inside an 80 px panel.
                                        switch (this.battleState.frame) {
                                            case 0:
                                                this.screen.fillTinted(100, 146, 40, 28, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                                                break;
                                            case 1:
                                                this.screen.fillTinted(this.mapController.map.viewLeft, 156, 240, 8, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                                                break;
                                            case 2:
                                                this.screen.fillTinted(this.mapController.map.viewLeft, 133, 240, 55, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                                                break;
                                            default:
                                                System.out.println(new StringBuffer("pText+++++++++++++++++++++++++++").append(text).toString());
                                                this.screen.fillTinted(this.mapController.map.viewLeft, 125, 240, 80, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                                                this.game.textDone = this.saveManager.drawWrappedText(text, this.mapController.map.viewLeft + 10, 131, 18, 22, this.game.counter, this.screen.toRgb565(255, 255, 255), 0, 16, 0, false);
                                                break;
                                        }
                                        this.drawSelectionCursor();
                                        break;
                                    }
                                case 33:
                                    {
                                        System.out.println("88888888888888888888888888888888888888888888888888");
                                        ImageSprite image = this.dialog.getImage(225, true);
                                        this.screen.clearBlack();
                                        // Event 33 fades in bitmap 225 at the centre. The
                                        // typewriter count is passed as the tint amount, so the
                                        // picture's look depends on how far the reveal has gone.
                                        this.saveManager.drawSpriteAnchored(120, 160, image.width, image.height, image, 0, 0, this.screen.toRgb565(0, 0, 0), this.game.counter.value, 32, 4);
                                        break;
                                    }
                                case 37:
                                    {
                                        System.out.println("777777777777777777777777777777777777777777777");
                                        // Event 37 blanks a 50x20 box before writing displayValue
                                        // in green, so the previous number does not show through.
                                        this.screen.fillRect(this.mapController.map.viewLeft + 120, this.mapController.map.viewTop + 50, 50, 20, 0);
                                        String text = new StringBuffer().append(this.game.timer).toString();
                                        this.screen.drawText(this.mapController.map.viewLeft + 120, this.mapController.map.viewTop + 50, text, this.screen.toRgb565(0, 255, 0));
                                        break;
                                    }
                                case 39:
                                    System.out.println("66666666666666666666666666666666666666666666666666");
                                    // Event 39 tints the whole screen black by an amount taken
                                    // from the typewriter count.
                                    this.screen.fillTinted(0, 0, 240, 320, this.screen.toRgb565(0, 0, 0), this.game.counter.value, 16);
                                    break;
                                case 56:
                                    {
                                        System.out.println("555555555555555555555555555555555555555555555555");
                                        int textX = 120;
                                        // The band line is (rowSize - 5) * 16 px below originY.
                                        // For example rowSize 15 puts it at originY + 160.
                                        int lineY = this.mapController.map.viewTop + ((this.mapController.map.viewRows - 5) << 4);
                                        String text = this.game.message;
                                        // Steps 3/26, 4/25 and 5 draw a band 2, 18 and then 30 px
                                        // tall around lineY. Steps 6 to 24 instead set a
                                        // horizontal offset for the text, which is drawn in a 36
                                        // px band.
                                        switch (this.battleState.frame) {
                                            case 3:
                                            case 26:
                                                this.screen.fillRect(0, lineY, 240, 1, 0);
                                                this.screen.fillTinted(0, lineY + 1, 240, 2, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                                                this.screen.fillRect(0, lineY + 3, 240, 1, 0);
                                                break;
                                            case 4:
                                            case 25:
                                                this.screen.fillRect(0, lineY - 9, 240, 1, 0);
                                                this.screen.fillTinted(0, (lineY - 9) + 1, 240, 18, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                                                this.screen.fillRect(0, (lineY - 9) + 19, 240, 1, 0);
                                                break;
                                            case 5:
                                                this.screen.fillRect(0, lineY - 15, 240, 1, 0);
                                                this.screen.fillTinted(0, (lineY - 15) + 1, 240, 30, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                                                this.screen.fillRect(0, (lineY - 15) + 30, 240, 1, 0);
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
                                        // result is stored in game.textDone.
                                        if (this.battleState.frame >= 6 && this.battleState.frame <= 24) {
                                            this.screen.fillRect(0, lineY - 18, 240, 1, 0);
                                            this.screen.fillTinted(0, (lineY - 18) + 1, 240, 36, this.screen.toRgb565(0, 52, 113), 16, 268435472);
                                            this.screen.fillRect(0, (lineY - 18) + 36, 240, 1, 0);
                                            System.out.println(new StringBuffer("pText=============================").append(text).toString());
                                            this.game.textDone = this.saveManager.drawWrappedText(text, textX + 40, lineY - 15, 18, 22, null, this.screen.toRgb565(255, 255, 255), 0, 16, 2, false);
                                        }
                                        break;
                                    }
                                case 58:
                                    this.screen.clearBlack();
                                    // Event 58 draws the line on black. Its fifth argument is 32 -
                                    // step, so the value falls as step rises; step 32 makes it 0.
                                    this.saveManager.drawString(120, 130, "新的魔王诞生了", this.screen.toRgb565(255, 255, 255), 32 - this.battleState.frame, 1, false);
                                    break;
                                case 59:
                                    System.out.println("444444444444444444444444444444444444444444444444444444");
                                    this.screen.fillTinted(0, 0, 240, 320, this.screen.toRgb565(0, 0, 0), this.game.counter.value, 16);
                                    break;
                                case 60:
                                    {
                                        System.out.println("3333333333333333333333333333333333333333333333333333333");
                                        String text = this.game.message;
                                        // Event 60 draws the text over whatever is already there,
                                        // with no clear, starting at 120,130.
                                        this.game.textDone = this.saveManager.drawWrappedText(text, 120, 130, 18, 22, this.game.counter, this.screen.toRgb565(255, 255, 255), 0, 16, 0, false);
                                        break;
                                    }
                                case 61:
                                    {
                                        String text = this.game.message;
                                        ImageSprite image = this.dialog.getImage(225, true);
                                        this.screen.clearBlack();
                                        // After the text has finished revealing, event 61 draws
                                        // bitmap 225 with no tint. Before that it uses the same
                                        // count-driven fade as event 33, and the text is drawn in
                                        // both cases.
                                        if (this.game.textDone) {
                                            this.saveManager.drawSpriteAnchored(120, 160, image.width, image.height, image, 0, 0, 0, 0, 0, 4);
                                            this.saveManager.drawWrappedText(text, 120, 130, 18, 22, this.game.counter, this.screen.toRgb565(255, 255, 255), 0, 16, 0, false);
                                            break;
                                        }
                                        this.saveManager.drawSpriteAnchored(120, 160, image.width, image.height, image, 0, 0, this.screen.toRgb565(0, 0, 0), this.game.counter.value, 32, 4);
                                        this.saveManager.drawWrappedText(text, 120, 130, 18, 22, this.game.counter, this.screen.toRgb565(255, 255, 255), 0, 16, 0, false);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            this.dialog.getImage(231, true);
                            // The digit strip is bitmap 232. Each glyph cell is taken as a tenth
                            // of its width, as the drawDigitsOutlined calls below show.
                            ImageSprite digits = this.dialog.getImage(232, true);
                            // 带框的数字
                            if (this.battleState.comboActive) {
                                switch (this.battleState.comboFade) {
                                    case 0:
                                        {
                                            ImageSprite frameImage = this.dialog.getImage(231, true);
                                            this.saveManager.drawSpriteBlendedAnchored(209, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 8, 32, 0);
                                            this.saveManager.drawNumberBlended(this.battleState.combo, 216, 162, digits.width / 10 + 0 / 100, digits.height + 0 / 10, digits, null, 0, 2, 0, 8, 32);
                                            break;
                                        }
                                    case 1:
                                        {
                                            ImageSprite frameImage = this.dialog.getImage(231, true);
                                            ImageSprite digitImage = this.dialog.getImage(232, true);
                                            this.saveManager.drawSpriteBlendedAnchored(173, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 16, 268435488, 0);
                                            this.saveManager.drawNumberBlended(this.battleState.combo, 190, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, 0, 16, 268435488);
                                            break;
                                        }
                                    case 2:
                                        {
                                            ImageSprite frameImage = this.dialog.getImage(231, true);
                                            ImageSprite digitImage = this.dialog.getImage(232, true);
                                            this.saveManager.drawSpriteBlendedAnchored(156, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 0, 0, 0);
                                            this.saveManager.drawNumberBlended(this.battleState.combo, 172, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, 0, 0, 0);
                                            break;
                                        }
                                    case 3:
                                        {
                                            ImageSprite frameImage = this.dialog.getImage(231, true);
                                            ImageSprite digitImage = this.dialog.getImage(232, true);
                                            this.saveManager.drawSpriteBlendedAnchored(156, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, this.screen.toRgb565(255, 255, 255), 32, 16, 0);
                                            this.saveManager.drawNumberBlended(this.battleState.combo, 172, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, this.screen.toRgb565(255, 255, 255), 32, 16);
                                            break;
                                        }
                                    case 4:
                                        {
                                            ImageSprite frameImage = this.dialog.getImage(231, true);
                                            ImageSprite digitImage = this.dialog.getImage(232, true);
                                            this.saveManager.drawSpriteBlendedAnchored(156, 160, frameImage.width, frameImage.height, frameImage, 0, 0, frameImage.width, frameImage.height, 0, 0, 0, 0);
                                            this.saveManager.drawNumberBlended(this.battleState.combo, 172, 162, digitImage.width / 10 + 0 / 100, digitImage.height + 0 / 10, digitImage, null, 0, 2, 0, 0, 0);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            // A messageId of 0 or less draws no icon.
                            if (this.battleState.messageId > 0) {
                                ImageSprite icon = this.dialog.getImage(this.battleState.messageId, true);
                                // The slot sets x = 180 - 15 * slot, so slot 4 sits at 120 and
                                // slot 9 at 45. Slots 0 and 1 use alignment 1 and the rest use 7.
                                switch (this.battleState.iconSlot) {
                                    case 0:
                                        this.saveManager.drawSpriteBlendedAnchored(180, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 1);
                                        break;
                                    case 1:
                                        this.saveManager.drawSpriteBlendedAnchored(165, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 1);
                                        break;
                                    case 2:
                                        this.saveManager.drawSpriteBlendedAnchored(150, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 3:
                                        this.saveManager.drawSpriteBlendedAnchored(135, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 4:
                                        this.saveManager.drawSpriteBlendedAnchored(120, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 0, 0, 7);
                                        break;
                                    case 5:
                                        this.saveManager.drawSpriteBlendedAnchored(105, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 0, 0, 7);
                                        break;
                                    case 6:
                                        this.saveManager.drawSpriteBlendedAnchored(90, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 7:
                                        this.saveManager.drawSpriteBlendedAnchored(75, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 8:
                                        this.saveManager.drawSpriteBlendedAnchored(60, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    case 9:
                                        this.saveManager.drawSpriteBlendedAnchored(45, 130, icon.width + 0 / 10, icon.height + 0 / 10, icon, 0, 0, icon.width, icon.height, 0, 16, 268435488, 7);
                                        break;
                                    default:
                                        // Any slot outside 0 to 9 clears messageId, so the icon stays
                                        // hidden until a new one is set.
                                        this.battleState.messageId = 0;
                                        break;
                                }
                            }
                            // The HUD and status messages are drawn last so they sit above every
                            // script overlay.
                            this.achievements.drawMessage();
                            this.drawStatusMessages();
                            break;
                        }
                    } else if (this.battleState.mode == 1) {
                        // Screen 1 has two modes. While a transition runs, the screen is black,
                        // the actor is drawn only when phase and alpha are both 0, and the target
                        // is drawn unless the level is 32 or 33. Otherwise it draws the battle
                        // darkened by alpha.
                        if (this.battleState.zoomStep != 0) {
                            this.screen.fillRect(0, 0, 240, 320, this.screen.toRgb565(0, 0, 0));
                            if (this.battleState.zoomDelay == 0 && this.battleState.zoomCount == 0) {
                                // pose 0 draws from animation row 0 and any other pose from row 1,
                                // using part 0's frame. Part 2 is drawn 35 px higher, at posY-20
                                // against posY+15.
                                if (this.battleState.resultStage == 0) {
                                    this.sprites.drawPoseParts(this.battleState.currentTarget, 0, this.battleState.codecs[0].frame, this.battleState.posX, this.battleState.posY + 15, false);
                                } else {
                                    this.sprites.drawPoseParts(this.battleState.currentTarget, 1, this.battleState.codecs[0].frame, this.battleState.posX, this.battleState.posY + 15, false);
                                }
                                this.sprites.drawPoseParts(this.battleState.currentTarget, 2, this.battleState.codecs[2].frame, this.battleState.posX, this.battleState.posY - 20, false);
                            }
                            if (this.saveManager.progress.stage != 32 && this.saveManager.progress.stage != 33) {
                                // The target's roster entry is drawn with its current action and
                                // frame, 40 px below posY, mirrored opposite to its facing flag.
                                this.sprites.drawPoseParts(this.stage.unitTable.spriteSets[this.battleState.actor.type], this.battleState.actor.animation.type, this.battleState.actor.animation.frame, this.battleState.posX, this.battleState.posY + 40, !this.battleState.actor.facingRight);
                            }
                            break;
                        }
                        this.drawBattle();
                        // The tint amount comes from battleState.zoomCount, so the battle view fades
                        // as zoomCount changes.
                        this.screen.fillTinted(0, 0, 240, 320, 0, this.battleState.zoomCount, 16);
                    } else {
                        // Screens 2 to 5 each hand off to a single drawing method. Any other
                        // screen value draws nothing.
                        if (this.battleState.mode == 2) {
                            this.drawResultsPanel();
                            break;
                        }
                        if (this.battleState.mode == 3) {
                            this.drawWeaponMenu();
                            break;
                        }
                        if (this.battleState.mode == 4) {
                            this.drawStoryPage();
                            break;
                        }
                        if (this.battleState.mode == 5) {
                            this.drawReviveDialog();
                        }
                    }
                    return;
                }
            case 4:
                // Types 4 and 5 hand off to drawMainView and to the Layout's own draw.
                drawWorldMap();
                return;
            case 5:
                battleScreen2.draw();
                return;
            case 6:
                {
                    // 退出确认
                    int value = screenStep;
                    this.game.backGraphics.setColor(0);
                    this.game.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    switch (value) {
                        // Layout 0 writes the confirm text centred at the top-centre anchor point,
                        // with softKeyImages 0 and 1 at the bottom corners. Layout 1 shows
                        // moreGamesImage with softKeyImages 3 and 2, and has no text.
                        case 0:
                            this.game.backGraphics.setColor(255, 255, 255);
                            this.game.backGraphics.drawString("确认退出", this.screenWidth >> 1, this.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                            this.game.backGraphics.drawImage(this.softKeyImages[0], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                            this.game.backGraphics.drawImage(this.softKeyImages[1], this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                            return;
                        case 1:
                            this.game.backGraphics.drawImage(this.moreGamesImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            this.game.backGraphics.drawImage(this.softKeyImages[3], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                            this.game.backGraphics.drawImage(this.softKeyImages[2], this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 7:
                // Type 7 also takes screenStep as the intro step selector and ignores elapsed.
                drawIntro(screenStep);
                break;
            default:
                break;
        }
    }

/*
 * Runs one battle screen on a fixed 240x320 canvas: the timed logo and intro sequence with a MIDI
 * jingle, level setup, pickup rewards, combo progress with milestone bonuses, and a fixed pool of
 * 64 popups drawn at map-relative positions. Almost all mutable state is shared through
 * battleState and saveManager.progress, not kept in locals. startLevel creates player.player, and
 * applyReward and addScore then read player.player.data as a LevelState, so they
 * depend on it having run. Fades and flashes are only queued as a flag plus a color, and drawFade
 * turns the color into a screen clear.
 */

    /**
     * Only key codes -6 and -7 act; every other key falls into the default branch and is ignored.
     */
    private void handleMoreGamesKey(int key) {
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

        // This key only clears subScreen; nothing in this branch changes the screen.
        case -7:
            subScreen = 0;
            break;
        }
    }

    /**
     * Draws one frame per call: it clears to black and draws background2, then draws the given
     * step. Step 1 is timed by introFrame and step 0 shows the logo screen.
     */
    private void drawIntro(int step) {

        game.backGraphics.setColor(0);
        game.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        game.backGraphics.drawImage(background2, 0, 0, 0);
        switch (step) {
        case 1:
            // Step 1 runs in blocks of 20 frames of introFrame: 0-19 static icons, 20-39 animated
            // icons, 40-59 other icons, and 60-79 teardown. From 80 on, only the cleared
            // background is drawn.
            if (introFrame < 20) {
                // Anchor 3 is HCENTER|VCENTER, so this icon is centered at (120-50, 160+11) = (70,
                // 171).
                game.backGraphics.drawImage(iconImages[0], (screenWidth >> 1) - 50, (screenHeight >> 1)
                        + 11, Graphics.HCENTER | Graphics.VCENTER);
                game.backGraphics.drawImage(iconImages[1], (screenWidth >> 1) + 2, (screenHeight >> 1) + 8,
                        Graphics.HCENTER | Graphics.VCENTER);
                game.backGraphics.drawImage(iconImages[2], (screenWidth >> 1) + 55, (screenHeight >> 1) + 8,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else if (introFrame < 40) {
                game.backGraphics.drawImage(animFrames[frameIndex[0]], (screenWidth >> 1) - 50,
                        (screenHeight >> 1) + 12, Graphics.HCENTER | Graphics.VCENTER);
                game.backGraphics.drawImage(animFrames[frameIndex[1]], (screenWidth >> 1) + 2,
                        (screenHeight >> 1) + 12, Graphics.HCENTER | Graphics.VCENTER);
                game.backGraphics.drawImage(animFrames[frameIndex[2]], (screenWidth >> 1) + 54,
                        (screenHeight >> 1) + 12, Graphics.HCENTER | Graphics.VCENTER);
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
            } else if (introFrame < 60) {
                game.backGraphics.drawImage(iconImages[3], (screenWidth >> 1) - 50, (screenHeight >> 1)
                        + 11, Graphics.HCENTER | Graphics.VCENTER);
                game.backGraphics.drawImage(iconImages[0], (screenWidth >> 1) + 2, (screenHeight >> 1) + 11,
                        Graphics.HCENTER | Graphics.VCENTER);
                game.backGraphics.drawImage(iconImages[4], (screenWidth >> 1) + 54, (screenHeight >> 1) + 11,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else if (introFrame < 80) {
                // Intro is over: stop the jingle and move on
                screenStep = 0;
                // Stopping, closing and nulling the player frees it and lets playMidi build a
                // fresh one. A failure is only printed, and stateManager.setState(1) still runs.
                try {
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs on every call while introFrame is between 60 and 79. Repeating it is
                // harmless for the music because musicPlayer is null after the first pass.
                stateManager.setState(1);
            }
            // Counting happens on every step-1 call, including the teardown calls, so the phase
            // boundaries are exact frame counts.
            introFrame++;
            break;
        case 0:
            game.backGraphics.setColor(0);
            game.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 17 is HCENTER|TOP, placing the logo centered horizontally 25 px from the top.
            game.backGraphics.drawImage(background, screenWidth >> 1, 25, Graphics.TOP | Graphics.HCENTER);
            if (loaded) {
                // Anchor 33 is HCENTER|BOTTOM, so this image sits against the bottom edge at y =
                // 320.
                game.backGraphics.drawImage(frameImages[0], screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Centered at (120, 205).
            game.backGraphics.drawImage(frameImages[1], screenWidth >> 1, (screenHeight >> 1) + 45, Graphics.HCENTER | Graphics.VCENTER);
            // While not loaded, each call resets soundOn and the settings selection. When introFrame
            // reaches 21 it is zeroed and then incremented, so step 1 starts at introFrame 1, not 0.
            if (!(loaded)) {
                soundOn = false;
                saveManager.settings.volume = 0;
                if (introFrame > 20) {
                    screenStep = 1;
                    soundOn = false;
                    introFrame = 0;
                }
                introFrame++;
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
     * States 0 and 1 both reset the sound priorities, and state 1 zeroes titlePose.frame
     * first. Other states do nothing.
     */
    public final void pauseState(int state) {
        switch (state) {
        case 0:
            sound.resetPriorities();
            break;

        case 1:
            titlePose.frame = 0;
            sound.resetPriorities();
            break;
        }
    }

    /**
     * States 0, 1 and 3 replay the track, and state 1 also zeroes titlePose.frame. State 2 and
     * unknown states leave the sound alone.
     */
    public final void resumeState(int state) {
        switch (state) {
        case 0:
            sound.replayTrack();
            break;

        case 1:
            titlePose.frame = 0;
            sound.replayTrack();
            break;

        case 2:
            break;

        case 3:
            sound.replayTrack();
            break;
        }
    }

    /**
     * Order matters: sprites and collaborators are reset first, then player.player is created,
     * then its LevelState is configured per stage. Skills load last, and the timers and key flags
     * are cleared before the stage is entered.
     */
    private void startLevel() {
        textPanel = game.getTextPanel();
        textPanel.loadTipPanel();
        textPanel.drawTipPanel();
        // stageStartTime is taken before loading, while battleState.startTime is taken near the
        // end, so the two differ by the setup time.
        game.stageStartTime = stateManager.getTime();
        game.stageClear = false;
        game.stageEntered = new boolean[100];
        battleState.mode = 0;
        battleState.rewardCount = 0;
        battleState.hitCount = 0;
        battleState.maxCombo = 0;
        battleState.finished = false;
        game.inputLock = false;
        game.selection = -1;
        game.mode = -1;
        // Hot-menu slots 0 and 1 come from battleScreen2.state, and slot 2 comes from battleState.
        sprites.loadSprite("game_hotmenu", 0, battleScreen2.state.menuSprite);
        sprites.loadSprite("game_hotmenu", 1, battleScreen2.state.skillSprite);
        sprites.loadSprite("game_hotmenu", 2, battleState.currentTarget);
        unitController.loadItemDefs();
        achievements.loadEntries();
        player.prepare();
        // Stages 32 and 33 take a separate path throughout: unit sprite 49 is loaded, hero sprite 3
        // goes into unitTable, and state 57 replaces the skill-grid setup.
        if (saveManager.progress.stage == 32 || saveManager.progress.stage == 33) {
            stage.loadUnitSprite(49);
        }
        textPanel.drawTipPanel();
        // effectLoaded makes each of the 8 effect sprites load only once per battleState, so later
        // calls skip slots that are already loaded.
        for (int slot = 0; slot < 8; slot++) {
            if (battleState.targetFlags[slot] != true) {
                battleState.targetFlags[slot] = true;
                sprites.loadSprite("effect", slot, battleState.targets[slot]);
            }
        }
        skills.loadIcons();
        mapController.loadStageMap((short) 0);
        // Stage 38 uses hero sprite indices 4-6 and other stages use 0-2. Example: hand 1 on stage
        // 38 loads hero sprite 5.
        if (saveManager.progress.stage != 32 && saveManager.progress.stage != 33) {
            if (saveManager.progress.stage == 38) {
                for (int hero = 0; hero < 3; hero++) {
                    sprites.loadSprite("hero", hero + 4, player.handSprites[hero]);
                }
            } else {
                for (int hero = 0; hero < 3; hero++) {
                    sprites.loadSprite("hero", hero, player.handSprites[hero]);
                }
            }
        } else {
            sprites.loadSprite("hero", 3, stage.unitTable.spriteSets[0]);
        }
        // The player unit must exist before its data is cast to LevelState below.
        player.player = stage.createUnit(0, 0, 0);
        // Only a continued run on stage 38 saves the config. Every other case loads it and clears
        // continueMode.
        if (game.continueMode && saveManager.progress.stage == 38) {
            saveManager.saveLevel();
        } else {
            saveManager.loadLevel();
            game.continueMode = false;
        }
        LevelState levelstate;
        (levelstate = (LevelState) player.player.data).paused = false;
        if (saveManager.progress.stage != 32 && saveManager.progress.stage != 33) {
            // Stage 38 uses a fixed loadout. Current and maximum health (health and maxHealth) are
            // both 2000, and energy (mp) equals its cap (maxMp), matching the caps applyReward
            // enforces. Nine skills get skill level 3 and fill the 3x3 skillSlots with rows
            // {0,2,5}, {14,13,12} and {21,28,25}.
            if (saveManager.progress.stage == 38) {
                player.player.health = 2000;
                player.player.maxHealth = 2000;
                levelstate.mp = 2000;
                levelstate.maxMp = 2000;
                levelstate.skillLevels[0] = 3;
                levelstate.skillLevels[2] = 3;
                levelstate.skillLevels[5] = 3;
                levelstate.skillSlots[0][0] = 0;
                levelstate.skillSlots[0][1] = 2;
                levelstate.skillSlots[0][2] = 5;
                levelstate.skillLevels[14] = 3;
                levelstate.skillLevels[13] = 3;
                levelstate.skillLevels[12] = 3;
                levelstate.skillSlots[1][0] = 14;
                levelstate.skillSlots[1][1] = 13;
                levelstate.skillSlots[1][2] = 12;
                levelstate.skillLevels[21] = 3;
                levelstate.skillLevels[28] = 3;
                levelstate.skillLevels[25] = 3;
                levelstate.skillSlots[2][0] = 21;
                levelstate.skillSlots[2][1] = 28;
                levelstate.skillSlots[2][2] = 25;
                // Negative skillSlots entries mark empty slots and are skipped. On stage 38 the
                // sprite index is offset by 30. Example: skill 13 loads heroskill 43 into
                // player.effectSprites[13].
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        if (((LevelState) player.player.data).skillSlots[row][col] >= 0) {
                            sprites.loadSprite(
                                    "heroskill",
                                    (((LevelState) player.player.data).skillSlots[row][col] + 30),
                                    player.effectSprites[(((LevelState) player.player.data).skillSlots[row][col])]);
                        }
                    }
                }
                levelstate = (LevelState) player.player.data;
                // weapon selects the active weapon and also indexes handSprites, so it must fall
                // within that array.
                player.selectWeapon((int) levelstate.weapon);
                dispatcher.changeState(player.player.machine, player.player.stateCell, 1);
                SpriteManager.copySprite(player.handSprites[levelstate.weapon],
                        stage.unitTable.spriteSets[0]);
            } else {
                // Other stages load each skill sprite under its own id, with no offset.
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        if (((LevelState) player.player.data).skillSlots[row][col] >= 0) {
                            sprites.loadSprite("heroskill",
                                    ((LevelState) player.player.data).skillSlots[row][col],
                                    player.effectSprites[(((LevelState) player.player.data).skillSlots[row][col])]);
                        }
                    }
                }
                levelstate = (LevelState) player.player.data;
                player.selectWeapon((int) levelstate.weapon);
                dispatcher.changeState(player.player.machine, player.player.stateCell, 1);
                SpriteManager.copySprite(player.handSprites[levelstate.weapon],
                        stage.unitTable.spriteSets[0]);
            }
        } else {
            // Stages 32 and 33 skip the skill grid entirely and change to state 57 instead of 1.
            dispatcher.changeState(player.player.machine, player.player.stateCell, 57);
        }
        player.loadSkills();
        // Records expPoints after the skills load, as the baseline game compares against later.
        game.lastExpPoints = (levelstate = (LevelState) player.player.data).expPoints;
        player.showStatGain(player.player.id, saveManager.progress.entryPoint);
        battleState.startTime = stateManager.getTime();
        // Clears all 16 key flags so a key held during loading does not act on the first frame.
        for (int key = 0; key < 16; key++) {
            game.keyStates[key] = false;
        }
        enterStage(0);
        // Posts the stage id as a type-3 message once the stage is entered.
        pushMessage(3, saveManager.progress.stage);
        textPanel.drawTipPanel();
        game.releaseTextPanel();
        // Drops the references in screen.buffer and game.pixelBuffer after the final refresh.
        screen.buffer = null;
        game.pixelBuffer = null;
    }

    /**
     * Reward ids are 1-based: collected[rewardId - 1] throws for id 0 or below. Ids below 58 also
     * add their action points, so id 58 is marked collected but scores nothing. Heal and energy
     * amounts are gathered by the switch and applied after it, with caps.
     */
    public final void applyReward(short rewardId) {
        int healAmount = 0;
        int energyAmount = 0;
        LevelState levelstate = (LevelState) player.player.data;
        pushMessage(2, rewardId);
        battleState.rewardCount++;
        if (rewardId < 58) {
            saveManager.progress.score += unitController.itemDefs[rewardId].points;
        }
        saveManager.progress.learned[rewardId - 1] = true;
        switch (rewardId) {
        case 1:
            // Timer indices follow the ids: 1-5 start timers 0-4, quest items 6-10 all start timer
            // 5, unlocks 52-56 start 6-10, 57 starts 11 and 58 starts 12.
            gameTimer = game.getGameTimer();
            gameTimer.start(0);
            break;
        case 2:
            gameTimer = game.getGameTimer();
            gameTimer.start(1);
            break;
        case 3:
            gameTimer = game.getGameTimer();
            gameTimer.start(2);
            // Raises maximum health (maxHealth) by 100 and refills current health (health) to it.
            // Example: maxHealth 500 becomes 600, and health becomes 600.
            player.player.maxHealth += 100;
            player.player.health = player.player.maxHealth;
            break;
        case 4:
            gameTimer = game.getGameTimer();
            gameTimer.start(3);
            // Raises the energy cap (maxMp) by 50 and refills energy (mp) to the new cap.
            levelstate.maxMp += 50;
            levelstate.mp = levelstate.maxMp;
            break;
        case 5:
            gameTimer = game.getGameTimer();
            gameTimer.start(4);
            // Adds 400 straight to expPoints, the same total addScore adds to, without the elf
            // bonus.
            levelstate.expPoints += 400;
            break;
        case 6:
            gameTimer = game.getGameTimer();
            gameTimer.start(5);
            achievements.onEvent(15, 0);
            // Quest items 6-10 each record their id and set questStep to 4, 13, 18, 25 or 36, with
            // events 15, 17, 19, 21 and 23 respectively.
            saveManager.progress.questItem = (byte) rewardId;
            saveManager.progress.questStep = 4;
            break;
        case 7:
            gameTimer = game.getGameTimer();
            gameTimer.start(5);
            achievements.onEvent(17, 0);
            saveManager.progress.questItem = (byte) rewardId;
            saveManager.progress.questStep = 13;
            break;
        case 8:
            gameTimer = game.getGameTimer();
            gameTimer.start(5);
            achievements.onEvent(19, 0);
            saveManager.progress.questStep = 18;
            saveManager.progress.questItem = (byte) rewardId;
            break;
        case 9:
            gameTimer = game.getGameTimer();
            gameTimer.start(5);
            achievements.onEvent(21, 0);
            saveManager.progress.questItem = (byte) rewardId;
            saveManager.progress.questStep = 25;
            break;
        case 10:
            gameTimer = game.getGameTimer();
            gameTimer.start(5);
            achievements.onEvent(23, 0);
            saveManager.progress.questItem = (byte) rewardId;
            saveManager.progress.questStep = 36;
            break;
        case 11:
            // Ids 11-17, 25 and 27 only heal, ids 18-20, 26 and 28-30 only restore energy, and ids
            // 21-24 do both.
            healAmount = 20;
            achievements.onEvent(47, 0);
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
            achievements.onEvent(12, 0);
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
            achievements.onEvent(14, 0);
            break;
        case 25:
            healAmount = 100;
            break;
        case 26:
            energyAmount = 100;
            break;
        case 27:
            healAmount = 130;
            achievements.onEvent(46, 0);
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
            achievements.onEvent(7, 31);
            break;
        case 32:
            achievements.onEvent(7, 32);
            break;
        case 33:
            achievements.onEvent(7, 33);
            break;
        case 34:
            achievements.onEvent(35, 0);
            break;
        case 35:
            achievements.onEvent(36, 0);
            break;
        case 36:
            achievements.onEvent(37, 0);
            break;
        case 37:
            achievements.onEvent(38, 0);
            break;
        case 38:
            achievements.onEvent(8, 0);
            break;
        case 39:
            achievements.onEvent(11, 0);
            break;
        case 40:
            achievements.onEvent(9, 0);
            achievements.onEvent(3, 0);
            break;
        case 44:
            achievements.onEvent(41, 0);
            break;
        case 48:
            achievements.onEvent(42, 0);
            break;
        case 49:
            achievements.onEvent(10, 0);
            break;
        case 50:
            achievements.onEvent(40, 0);
            break;
        case 52:
            gameTimer = game.getGameTimer();
            gameTimer.start(6);
            // Ids 52-56 each unlock one entry, unlocked[0] through unlocked[4].
            saveManager.progress.unlocked[0] = true;
            break;
        case 53:
            gameTimer = game.getGameTimer();
            gameTimer.start(7);
            saveManager.progress.unlocked[1] = true;
            break;
        case 54:
            gameTimer = game.getGameTimer();
            gameTimer.start(8);
            saveManager.progress.unlocked[2] = true;
            break;
        case 55:
            gameTimer = game.getGameTimer();
            gameTimer.start(9);
            saveManager.progress.unlocked[3] = true;
            break;
        case 56:
            gameTimer = game.getGameTimer();
            gameTimer.start(10);
            saveManager.progress.unlocked[4] = true;
            break;
        case 57:
            saveManager.progress.revives++;
            gameTimer = game.getGameTimer();
            gameTimer.start(11);
            break;
        case 58:
            gameTimer = game.getGameTimer();
            gameTimer.start(12);
            break;
        }
        // Current health is capped at maxHealth after healing, but showStatGain still gets the full
        // amount. Example: health 450, maxHealth 500 and id 16 give 650, capped to 500, and
        // showStatGain(0, 200) is still called.
        player.player.health += healAmount;
        if (player.player.health > player.player.maxHealth) {
            player.player.health = player.player.maxHealth;
        }
        // Energy is capped by maxMp in the same way, and the uncapped energyAmount is still
        // reported.
        levelstate.mp += energyAmount;
        if (levelstate.mp > levelstate.maxMp) {
            levelstate.mp = levelstate.maxMp;
        }
        if (healAmount > 0) {
            player.showStatGain(0, healAmount);
        }
        if (energyAmount > 0) {
            player.showStatGain(1, energyAmount);
        }
    }

    /**
     * The combo timer is always reset first. The first call only marks the combo as started;
     * later calls count the combo, fire events and award milestone bonuses.
     */
    public final void addComboHit(boolean critical) {
        GameState.resetTimer(battleState.timer);
        // The critical-hit bonus applies even on the first call. A milestone later in the same call replaces
        // messageId 273 with its own message.
        if (critical) {
            battleState.messageId = 273;
            addScore(2);
        }
        // The first call just moves combo from its current value to the next (e.g. 0 to 1): no kill
        // reset, no events and no milestone check.
        if (!battleState.comboActive) {
            battleState.comboActive = true;
            battleState.combo++;
            battleState.comboFade = 0;
            return;
        }
        battleState.combo++;
        battleState.comboFade = 0;
        battleState.waveKills = 0;
        // Events 2 and 32-34 all receive the new combo count.
        achievements.onEvent(2, battleState.combo);
        achievements.onEvent(32, battleState.combo);
        achievements.onEvent(33, battleState.combo);
        achievements.onEvent(34, battleState.combo);
        // Milestones use exact equality and combo rises by one per call, so each fires once. Combo
        // 10 gives 5 points, 20 gives 15, 50 gives 40 plus one revive, and 80 gives 70 plus two
        // revives.
        if (battleState.combo == 10) {
            addScore(5);
            battleState.messageId = 271;
            return;
        }
        if (battleState.combo == 20) {
            addScore(15);
            battleState.messageId = 269;
            return;
        }
        if (battleState.combo == 50) {
            addScore(40);
            battleState.messageId = 268;
            saveManager.progress.revives++;
            return;
        }
        if (battleState.combo == 80) {
            addScore(70);
            battleState.messageId = 272;
            saveManager.progress.revives += 2;
        }
    }

    public final void addScore(int amount) {
        LevelState levelstate = (LevelState) player.player.data;
        // Elf 2 adds a percentage bonus depending on its level
        if (player.isElfSummoned(2)) {
            // The bonus percentage comes from elf 2's bonus table at the player's level of elf 2, and
            // integer division truncates it. Example: amount 40 at 25% gives 40 + 1000/100 = 50,
            // but amount 2 gives 2 + 50/100 = 2.
            levelstate.expPoints += (amount + amount * ((player.elves[2].bonus[saveManager.progress.heroLevels[2]]))
                    / 100);
        } else {
            levelstate.expPoints += amount;
        }
    }

    /**
     * Claims the first free slot of the 64-entry popup pool. If every slot is busy, the popup is
     * silently dropped. kind is stored as the session's kind and chooses the drawing style;
     * critical picks the critical-hit style.
     */
    public final void spawnEffect(int kind, int x, int y, int amount,
            boolean critical) {
        for (int index = 0; index < 64; index++) {
            if (!(battleState.sessions[index]).active) {
                Session session;
                (session = battleState.sessions[index]).reset();
                session.active = true;
                session.kind = kind;
                session.amount = amount;
                session.position.x = x;
                session.position.y = y;
                session.critical = critical;
                SpriteManager.resetState(session.animation);
                session.animation.nextType = 0;
                return;
            }
        }
    }

    private void drawEffects() {

        // Scans all 64 slots every frame and draws only those marked active.
        for (int index = 0; index < 64; index++) {
            if (battleState.sessions[index].active) {
                int screenX;
                int screenY;
                // Kinds 0 and 1 draw the score as digits, using bitmap 233 for kind 1 and 234 for
                // kind 0. Kind 2 and higher draw effectSprites[kind] poses.
                switch ((battleState.sessions[index]).kind) {
                case 0:
                case 1:
                    // World position to screen position
                    screenX = ((battleState.sessions[index].position.x - (mapController.map.firstColumn *
                             mapController.map.tileWidth)) - (mapController.map.scrollX)) + (mapController.map.viewLeft);
                    // Example: position.y 300, firstRow 8, tileHeight 16, scrollY 6
                    // and viewTop 20 give 300 - 128 - 6 + 20 = 186.
                    screenY = ((battleState.sessions[index].position.y - (mapController.map.firstRow *
                              mapController.map.tileHeight)) - (mapController.map.scrollY)) + (mapController.map.viewTop);

                    ImageSprite digits;
                    if ((battleState.sessions[index]).kind == 1) {
                        digits = dialog.getImage(233, true);
                    } else {
                        digits = dialog.getImage(234, true);
                    }
                    // Nothing here advances phase. A slot is freed in the default branch once
                    // phase passes 8 (critical) or 7 (not critical), and nothing is drawn for it that
                    // frame.
                    if ((battleState.sessions[index]).critical) {
                        switch ((battleState.sessions[index]).phase) {
                        case 0:
                        case 1:
                            // Critical phases 0-1 draw with a white color argument and extra
                            // arguments 32 and 16. Phases 2-7 drop these, and phase 8 draws 2 px
                            // higher with 1 instead of 3.
                            saveManager.drawNumberScaled(battleState.sessions[index].amount, screenX,
                                    screenY, 3, digits, null, 0, 7,
                                    screen.toRgb565(255, 255, 255), 32, 16);
                            break;
                        case 2:
                            saveManager.drawNumberScaled(battleState.sessions[index].amount, screenX,
                                    screenY, 3, digits, null, 0, 7, 0, 0, 0);
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            saveManager.drawNumberScaled(battleState.sessions[index].amount, screenX,
                                    screenY, 3, digits, null, 0, 7, 0, 0, 0);
                            break;
                        case 8:
                            saveManager.drawNumberScaled(battleState.sessions[index].amount, screenX,
                                    screenY - 2, 1, digits, null, 0, 7, 0, 0,
                                    0);
                            break;
                        default:
                            battleState.sessions[index].active = false;
                        }
                    } else {
                        // Non-critical digit popups draw the same way in every phase from 0 to 7.
                        switch ((battleState.sessions[index]).phase) {
                        case 0:
                        case 1:
                            saveManager.drawNumberScaled(battleState.sessions[index].amount, screenX,
                                    screenY, 1, digits, null, 0, 7, 0, 16,
                                    268435488);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            saveManager.drawNumberScaled(battleState.sessions[index].amount, screenX,
                                    screenY, 1, digits, null, 0, 7, 0, 16,
                                    268435488);
                            break;
                        case 7:
                            saveManager.drawNumberScaled(battleState.sessions[index].amount, screenX,
                                    screenY, 1, digits, null, 0, 7, 0, 16,
                                    268435488);
                            break;
                        default:
                            battleState.sessions[index].active = false;
                        }
                    }
                    break;
                case 2:
                    screenX = ((battleState.sessions[index].position.x - (mapController.map.firstColumn *
                             mapController.map.tileWidth)) - (mapController.map.scrollX)) + (mapController.map.viewLeft);
                    screenY = ((battleState.sessions[index].position.y - (mapController.map.firstRow *
                              mapController.map.tileHeight)) - (mapController.map.scrollY)) + (mapController.map.viewTop);

                    // Kind 2 passes 2 to drawPoseMapped when critical, while higher kinds pass 1.
                    // Non-critical effects of either kind use drawPoseBlended.
                    if ((battleState.sessions[index]).critical) {
                        sprites.drawPoseMapped(battleState.targets[(battleState.sessions[index].kind)],
                                (int) (battleState.sessions[index].animation.type),
                                (int) (battleState.sessions[index].animation.frame),
                                screenX, screenY, 2, false, 0, 32, 64);
                    } else {
                        sprites.drawPoseBlended(battleState.targets[(battleState.sessions[index].kind)],
                                battleState.sessions[index].animation.type,
                                battleState.sessions[index].animation.frame, screenX, screenY,
                                false, 0, 32, 64);
                    }
                    break;
                default:
                    screenX = ((battleState.sessions[index].position.x - (mapController.map.firstColumn *
                             mapController.map.tileWidth)) - (mapController.map.scrollX)) + (mapController.map.viewLeft);
                    screenY = ((battleState.sessions[index].position.y - (mapController.map.firstRow *
                              mapController.map.tileHeight)) - (mapController.map.scrollY)) + (mapController.map.viewTop);

                    if ((battleState.sessions[index]).critical) {
                        // kind indexes effectSprites directly here, so it must be within that
                        // array; startLevel loads 8 entries.
                        sprites.drawPoseMapped(battleState.targets[(battleState.sessions[index].kind)],
                                battleState.sessions[index].animation.type,
                                battleState.sessions[index].animation.frame, screenX, screenY,
                                1, false, 0, 32, 64);
                    } else {
                        sprites.drawPoseBlended(battleState.targets[(battleState.sessions[index].kind)],
                                battleState.sessions[index].animation.type,
                                battleState.sessions[index].animation.frame, screenX, screenY,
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

    public final void queueFlash(int color) {
        battleState.refreshNeeded = (true);
        battleState.fadeColor = (color);
    }

    /**
     * 0 and RGB565 white get dedicated clears; any other color goes through clearScreen.
     */
    private void drawFade() {
        if (battleState.fadeColor == 0) {
            screen.clearBlack();
        } else if (battleState.fadeColor == (screen.toRgb565(255, 255, 255))) {
            screen.clearWhite();
        } else {
            screen.clearScreen(battleState.fadeColor);
        }
    }

    /**
     * Leaves quest and entry state, anchors a marker at the actor's on-screen position and
     * switches battleState to mode 1, the game-over mode (startLevel sets mode 0).
     */
    public final void beginGameOver(Character actor) {
        achievements.onEvent(48, 0);
        saveManager.progress.questStep = 0;
        game.inputLock = false;
        saveManager.progress.entryPoint = -1;
        battleState.zoomDelay = 4;
        battleState.zoomCount = 4;
        battleState.actor = actor;
        saveManager.progress.questStep = 0;
        // Uses the same world-to-screen conversion as drawEffects, and the y value also adds
        // actor.offsetY. Both values are narrowed to short.
        battleState.markerX = ((short) ((actor.position.x - ((mapController.map.firstColumn) *
                     (mapController.map.tileWidth))) - (mapController.map.scrollX) + (mapController.map.viewLeft)));
        battleState.markerY = ((short) ((actor.position.y - ((mapController.map.firstRow) *
                 (mapController.map.tileHeight))) - (mapController.map.scrollY) + (mapController.map.viewTop) + (actor.offsetY)));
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
        applyMoveSpeed(saveManager.settings.speedLevel);
    }

/*
 * Rolls random per-unit outcomes, draws each battle frame with its bottom HUD and map markers,
 * draws a results panel, and frees battle sprites. Every method works through shared objects held
 * in fields. game supplies random numbers, game state and visibility flags, and mapController holds the
 * map and viewport. player holds the player unit, whose data is cast to LevelState, while
 * battleScreen2, sprites and screen do the drawing. battleState.refreshNeeded links the steps of drawBattle:
 * while it is set, a fade replaces the map and the HUD is skipped, and drawBattle clears it before
 * returning.
 */

    /**
     * Picks a random outcome for the unit by its type and hands it, with the unit's
     * cell, to the unit controller.
     *
     * @param unit the unit the outcome is rolled for
     */
    public final void rollDrop(Character unit) {
        // roll feeds the per-type table below; each case tests it against thresholds in order, so
        // the first test that passes decides the outcome and later tests only see rolls that
        // failed the earlier ones.
        int roll = game.randomBelow(99);
        int rare;

        // very rare outcome, not on stage 38
        if ((rare = game.randomBelow(100000)) < 10 && saveManager.progress.stage != 38) {
            // Outcome 57 takes the place of the type table; returning here means no second outcome
            // is shown in the same call.
            unitController.spawnPickup(unit.cell.x, unit.cell.y, 57);
            return;
        }

        // Every branch passes the unit's cell x and y unchanged and varies only
        // the outcome code; a typeId outside 1 to 25 reaches default and shows nothing.
        switch (unit.kind) {
            case 1:
                // Type 1: a roll below 30 shows outcome 18.
                if (roll < 30) unitController.spawnPickup(unit.cell.x, unit.cell.y, 18);
                else if (roll < 15) unitController.spawnPickup(unit.cell.x, unit.cell.y, 38);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 2:
                // Type 2: a roll below 30 picks one of three outcomes with randomRange(0, 2); a
                // pick of 0 gives 13, 1 gives 29 and any other value gives 30.
                if (roll < 30) {
                    // one of three outcomes at random
                    int pick;
                    if ((pick = game.randomRange(0, 2)) == 0) {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 13);
                    } else if (pick == 1) {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 29);
                    } else {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 30);
                    }
                } else if (roll < 15) unitController.spawnPickup(unit.cell.x, unit.cell.y, 38);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 3:
                // Type 3: a roll below 3 shows outcome 40.
                if (roll < 3) unitController.spawnPickup(unit.cell.x, unit.cell.y, 40);
                else if (roll < 15) unitController.spawnPickup(unit.cell.x, unit.cell.y, 38);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 4:
                // Type 4 uses the same three-way pick as type 2 but with a threshold of 20.
                if (roll < 20) {
                    int pick;
                    if ((pick = game.randomRange(0, 2)) == 0) {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 13);
                    } else if (pick == 1) {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 29);
                    } else {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 30);
                    }
                } else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 5:
                // Type 5: a roll below 25 shows outcome 23.
                if (roll < 25) unitController.spawnPickup(unit.cell.x, unit.cell.y, 23);
                else if (roll < 5) unitController.spawnPickup(unit.cell.x, unit.cell.y, 39);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 6:
                // Type 6 gives the same outcome 23 as type 5, at a threshold of 30.
                if (roll < 30) unitController.spawnPickup(unit.cell.x, unit.cell.y, 23);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 7:
                // Type 7 splits the roll into two bands: below 20 gives 32, and 20 to 26 gives 50;
                // a roll of 24, for example, fails the first test and passes the second.
                if (roll < 20) unitController.spawnPickup(unit.cell.x, unit.cell.y, 32);
                else if (roll < 27) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 8:
                // Type 8 is type 7 with both bands moved up by 20: below 40 gives 32, and 40 to 46
                // gives 50.
                if (roll < 40) unitController.spawnPickup(unit.cell.x, unit.cell.y, 32);
                else if (roll < 47) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 9:
                // Type 9: below 10 gives 25, and 10 to 39 gives 42.
                if (roll < 10) unitController.spawnPickup(unit.cell.x, unit.cell.y, 25);
                else if (roll < 40) unitController.spawnPickup(unit.cell.x, unit.cell.y, 42);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 10:
                // Type 10: below 20 gives 25, and 20 to 29 gives 43.
                if (roll < 20) unitController.spawnPickup(unit.cell.x, unit.cell.y, 25);
                else if (roll < 30) unitController.spawnPickup(unit.cell.x, unit.cell.y, 43);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 11:
                // Type 11: a roll below 10 shows outcome 44.
                if (roll < 10) unitController.spawnPickup(unit.cell.x, unit.cell.y, 44);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 12:
                // Type 12: below 30 gives 15, and 30 to 39 gives 37.
                if (roll < 30) unitController.spawnPickup(unit.cell.x, unit.cell.y, 15);
                else if (roll < 40) unitController.spawnPickup(unit.cell.x, unit.cell.y, 37);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 13:
                // Type 13 shares type 12's first band, but 30 to 39 gives 48.
                if (roll < 30) unitController.spawnPickup(unit.cell.x, unit.cell.y, 15);
                else if (roll < 40) unitController.spawnPickup(unit.cell.x, unit.cell.y, 48);
                else if (roll < 5) unitController.spawnPickup(unit.cell.x, unit.cell.y, 49);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 14:
                // Type 14: below 30 gives 19, and 30 to 39 gives 34.
                if (roll < 30) unitController.spawnPickup(unit.cell.x, unit.cell.y, 19);
                else if (roll < 40) unitController.spawnPickup(unit.cell.x, unit.cell.y, 34);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 15:
                // Type 15: a roll below 40 shows outcome 36.
                if (roll < 40) unitController.spawnPickup(unit.cell.x, unit.cell.y, 36);
                else if (roll < 5) unitController.spawnPickup(unit.cell.x, unit.cell.y, 47);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 16:
                // Type 16: below 30 gives 19 as in type 14, but its second band is wider, 30 to
                // 49, and gives 35.
                if (roll < 30) unitController.spawnPickup(unit.cell.x, unit.cell.y, 19);
                else if (roll < 50) unitController.spawnPickup(unit.cell.x, unit.cell.y, 35);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 17:
                // Types 17 and 25 have only the band below 7, which gives outcome 50.
                if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 18:
                // Type 18: below 20 gives 16 when randomRange(0, 1) returns 1 and 20 otherwise; 20
                // to 39 gives 31.
                if (roll < 20) {
                    // one of two outcomes at random
                    int pick;
                    if ((pick = game.randomRange(0, 1)) == 1) {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 16);
                    } else {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 20);
                    }
                } else if (roll < 40) {
                    unitController.spawnPickup(unit.cell.x, unit.cell.y, 31);
                } else if (roll < 7) {
                    unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                }
                break;

            case 19:
                // Type 19 mirrors type 18 with 27 in place of 20 in the pick, and gives outcome 20
                // for rolls 20 to 29.
                if (roll < 20) {
                    int pick;
                    if ((pick = game.randomRange(0, 1)) == 1) {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 16);
                    } else {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 27);
                    }
                } else if (roll < 30) {
                    unitController.spawnPickup(unit.cell.x, unit.cell.y, 20);
                } else if (roll < 10) {
                    unitController.spawnPickup(unit.cell.x, unit.cell.y, 33);
                } else if (roll < 7) {
                    unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                }
                break;

            case 20:
                // Type 20: a roll below 30 shows outcome 11.
                if (roll < 30) unitController.spawnPickup(unit.cell.x, unit.cell.y, 11);
                else if (roll < 20) unitController.spawnPickup(unit.cell.x, unit.cell.y, 45);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 21:
                // Type 21: a roll below 40 shows outcome 45.
                if (roll < 40) unitController.spawnPickup(unit.cell.x, unit.cell.y, 45);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 22:
                // Type 22: below 10 gives 12, and 10 to 29 gives 46.
                if (roll < 10) unitController.spawnPickup(unit.cell.x, unit.cell.y, 12);
                else if (roll < 30) unitController.spawnPickup(unit.cell.x, unit.cell.y, 46);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 23:
                // Type 23: below 30 gives 12 when randomRange(0, 1) returns 1 and 46 otherwise,
                // the two outcomes that type 22 shows in separate bands.
                if (roll < 30) {
                    int pick;
                    if ((pick = game.randomRange(0, 1)) == 1) {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 12);
                    } else {
                        unitController.spawnPickup(unit.cell.x, unit.cell.y, 46);
                    }
                } else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 24:
                // Type 24: a roll below 33 shows outcome 41.
                if (roll < 33) unitController.spawnPickup(unit.cell.x, unit.cell.y, 41);
                else if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
                break;

            case 25:
                if (roll < 7) unitController.spawnPickup(unit.cell.x, unit.cell.y, 50);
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
        if (game.mode != 0 && game.mode != 3 && game.mode != 2 && game.mode != 1) {
            // Only states 0 to 3 take the small viewport in the else branch; any other state,
            // including a negative one, takes the full viewport, and both branches then center on
            // the map focus.
            mapController.computeViewport();
            mapController.centerOn(mapController.map.focusX, mapController.map.focusY);
        } else {
            mapController.computeSmallViewport();
            mapController.centerOn(mapController.map.focusX, mapController.map.focusY);
        }

        // stages 37 and 38 are drawn on a cleared screen
        if (this.saveManager.progress.stage != 37 && this.saveManager.progress.stage != 38) {
            // While refreshNeeded is set, drawFade takes the place of the map; in this branch the
            // flag stays set, so the HUD below is skipped this frame and only the last line of the
            // method clears it.
            if (!battleState.refreshNeeded) {
                mapController.render();
            } else {
                drawFade();
            }

            // Units are drawn in a fixed order (bottom units, the rest, top units), and effects
            // are drawn after them.
            stage.drawBottomUnits();
            stage.drawUnits();
            stage.drawTopUnits();

            drawEffects();

            // the top map layer is drawn only at low settings levels or where the stage table asks for it
            if (!battleState.refreshNeeded &&
                    (this.saveManager.settings.mode < 2 || levelTable[this.saveManager.progress.stage][7] == 2)) {
                // Drawn after the units and effects, so this layer covers them; its screen origin
                // is mapController.map.viewLeft and viewTop minus the scroll offsets.
                mapLoader.drawLayer1(
                        mapController.map.viewLeft - mapController.map.scrollX,
                        mapController.map.viewTop - mapController.map.scrollY,
                        mapController.map,
                        mapController.map.firstColumn, mapController.map.firstRow,
                        mapController.map.drawColumns, mapController.map.drawRows);
            }

            // Highlights come after the top layer, and the screen fade is drawn last, only when
            // game.mode is zero or more.
            stage.updateHighlights();

            if (game.mode >= 0) drawScreenFade();
        } else {
            if (!battleState.refreshNeeded) {
                // Stages 37 and 38 clear to black first, draw the special units between the map
                // and the top layer, and always draw the top layer without the settings or
                // stage-table check.
                screen.clearBlack();
                mapController.render();

                stage.drawObjects();

                mapLoader.drawLayer1(
                        mapController.map.viewLeft - mapController.map.scrollX,
                        mapController.map.viewTop - mapController.map.scrollY,
                        mapController.map,
                        mapController.map.firstColumn, mapController.map.firstRow,
                        mapController.map.drawColumns, mapController.map.drawRows);
            } else {
                drawFade();
                // Unlike the other branch, this one clears the flag right after the fade, so the
                // HUD below can still be drawn in the same frame.
                battleState.refreshNeeded = false;
            }

            // The same unit and effect steps as in the other branch run here after the top layer,
            // so on these stages units and effects are drawn over it.
            stage.drawBottomUnits();
            stage.drawUnits();
            stage.drawTopUnits();
            drawEffects();

            stage.updateHighlights();

            if (game.mode >= 0) drawScreenFade();
        }

        // bottom HUD
        if (!game.hudHidden && !battleState.refreshNeeded && !battleState.flashing) {
            // Row of the owner's skillSlots that chooses which three skills the slots show.
            short keyRow = ((LevelState) player.player.data).weapon;

            // HUD strip background
            screen.fillRect(0, 301, 240, 1, 0);
            // The strip is three one-pixel rows (black, dark gray, black) from y 301, above a
            // 16-pixel dark gray band from y 304 to 319.
            screen.fillRect(0, 302, 240, 1, screen.toRgb565(66, 66, 66));
            screen.fillRect(0, 303, 240, 1, 0);
            screen.fillRect(0, 304, 240, 16, screen.toRgb565(66, 66, 66));

            // three item slots from (145, 281), 32 px apart
            {
                short row = keyRow;
                // Slot left edges are hudX plus slot times 32 (slot << 5), giving 145, 177 and
                // 209, with each icon 20 pixels square.
                int hudX = 145;
                int hudY = 281;
                for (int slot = 0; slot < 3; slot++) {
                    LevelState owner = (LevelState) player.player.data;
                    // slot frame
                    screen.drawRect(hudX + (slot << 5) - 1, hudY - 1, 21, 21,
                            screen.toRgb565(66, 66, 66));
                    // Each frame stacks outlines around the icon: a white border two pixels out,
                    // dark gray lines one pixel beyond it, and black lines on the right and bottom
                    // edges.
                    screen.drawRect(hudX + (slot << 5) - 2, hudY - 2, 23, 23,
                            screen.toRgb565(255, 255, 255));
                    screen.drawRect(hudX + (slot << 5) - 2, hudY - 3, 23, 0,
                            screen.toRgb565(66, 66, 66));
                    screen.drawRect(hudX + (slot << 5) - 3, hudY - 2, 0, 23,
                            screen.toRgb565(66, 66, 66));
                    screen.drawRect(hudX + (slot << 5) - 3 + 20 + 5, hudY - 2, 0, 23,
                            screen.toRgb565(66, 66, 66));
                    screen.drawRect(hudX + (slot << 5) - 3, hudY - 3 + 20 + 5, 25, 0,
                            screen.toRgb565(66, 66, 66));
                    screen.drawRect(hudX + (slot << 5) - 3 + 20 + 6, hudY - 1, 0, 23, 0);
                    screen.drawRect(hudX + (slot << 5) - 2, hudY - 3 + 20 + 6, 24, 0, 0);
                    // A negative skillSlots entry marks an empty slot; a non-negative one serves both
                    // as the unit sprite index and as the index into skillCooldowns.
                    if (owner.skillSlots[row][slot] >= 0) {
                        // A positive timer shades the icon with a band of height timer times 20
                        // divided by player.getSkillCooldown of the same key; a timer of 15 against 60
                        // gives a 5-pixel band.
                        if (owner.skillCooldowns[owner.skillSlots[row][slot]] > 0) {
                            // cooling down: icon shaded in proportion to the remaining time
                            short iconH = (short) (owner.skillCooldowns[owner.skillSlots[row][slot]] * 20 /
                                    player.getSkillCooldown(owner.skillSlots[row][slot]));
                            sprites.drawPoseOrMarker(
                                    battleScreen2.state.skillSprite,
                                    owner.skillSlots[row][slot], 0,
                                    hudX + (slot << 5), hudY, false);
                            screen.fillTinted(
                                    hudX + (slot << 5), hudY,
                                    20, iconH, 0, 0, 256);
                            // HUD frame 36 is drawn with iconFrame's current index over the shaded
                            // icon.
                            sprites.drawPoseOrMarker(battleScreen2.state.menuSprite, 36,
                                    battleScreen2.state.menuAnim.type,
                                    hudX + (slot << 5) - 1, hudY - 1, false);
                        } else {
                            sprites.drawPoseOrMarker(
                                    battleScreen2.state.skillSprite,
                                    owner.skillSlots[row][slot], 0,
                                    hudX + (slot << 5), hudY, false);
                            // A ready item gets its icon plus the key marker, sprite slot + 21
                            // (21, 22 or 23), placed 12 pixels into the slot.
                            sprites.drawPoseOrMarker(battleScreen2.state.menuSprite,
                                    (short) (slot + 21), 0,
                                    hudX + (slot << 5) + 12, hudY + 12, false);
                        }
                    } else {
                        // empty slot
                        screen.fillRect(hudX + (slot << 5), hudY, 20, 20, 0);
                        // An empty slot shows the same key marker over a black square.
                        sprites.drawPoseOrMarker(battleScreen2.state.menuSprite,
                                (short) (slot + 21), 0,
                                hudX + (slot << 5) + 12, hudY + 12, false);
                    }
                }
            }

            // status bars
            {
                {
                    // health is read against maxHealth for the left bar, and the owner's mp
                    // against maxMp for the right bar.
                    LevelState ownerState = (LevelState) player.player.data;
                    short health = player.player.health;
                    short energy = ownerState.mp;
                    short maxHealth = player.player.maxHealth;
                    short maxEnergy = ownerState.maxMp;
                    // Fill is value times 83 over the maximum, 83 being the bar width: a
                    // health of 40 with maxHealth 80 gives 41 pixels. Both fills use the values read
                    // before the clamps below, and the tests for health > 0 and energy > 0 keep a
                    // zero or negative value from drawing a fill.
                    int redFill = health * 83 / maxHealth;
                    int blueFill = energy * 83 / maxEnergy;

                    // The clamps write back to the player and owner, so a negative value that was
                    // drawn as an empty bar this frame is stored as 0 for later reads.
                    if (player.player.health < 0) player.player.health = 0;
                    if (ownerState.mp < 0) ownerState.mp = 0;

                    // left bar
                    sprites.drawPoseOrMarker(battleScreen2.state.menuSprite, 61, 0, 8, 307, false);
                    // Left bar: a light track 83 by 6 at x 33, a red fill from the left, then
                    // one-pixel corner and shadow lines around it.
                    screen.fillRect(33, 308, 83, 6, screen.toRgb565(182, 182, 171));
                    if (health > 0) {
                        screen.fillRect(33, 308, redFill, 6, screen.toRgb565(255, 0, 0));
                    }
                    screen.fillRect(33, 308, 1, 1, screen.toRgb565(66, 66, 66));
                    screen.fillRect(33, 313, 1, 1, 0);
                    screen.fillRect(115, 313, 2, 1, 0);
                    screen.fillRect(115, 308, 1, 1, 0);
                    screen.fillRect(116, 309, 1, 5, 0);
                    screen.fillRect(34, 314, 82, 1, 0);

                    // right bar
                    sprites.drawPoseOrMarker(battleScreen2.state.menuSprite, 62, 0, 125, 307, false);
                    // The right bar repeats the left layout 117 pixels further right, with a blue
                    // fill.
                    screen.fillRect(150, 308, 83, 6, screen.toRgb565(182, 182, 171));
                    if (energy > 0) {
                        screen.fillRect(150, 308, blueFill, 6, screen.toRgb565(0, 0, 255));
                    }
                    screen.fillRect(150, 308, 1, 1, screen.toRgb565(66, 66, 66));
                    screen.fillRect(150, 313, 1, 1, 0);
                    screen.fillRect(232, 313, 2, 1, 0);
                    screen.fillRect(232, 308, 1, 1, 0);
                    screen.fillRect(233, 309, 1, 5, 0);
                    screen.fillRect(151, 314, 82, 1, 0);
                }

                // icons of the active props, right to left
                {
                    LevelState ownerState = (LevelState) player.player.data;

                    // Icons start 11 pixels inside the right edge of the 240-wide area and move 17
                    // left for each active prop, so inactive props leave no gap: with map.viewLeft 0 and
                    // props 2, 5 and 9 active, they land at 229, 212 and 195.
                    int x = mapController.map.viewLeft + 240 - 11;

                    for (int i = 0; i < 11; i++) {
                        // Reads props 0 to 10, so the owner's props array must hold at least 11
                        // entries.
                        if (!ownerState.props[i].active) continue;
                        // Prop i uses HUD sprite i + 26, which covers sprites 26 to 36.
                        sprites.drawPoseOrMarker(battleScreen2.state.menuSprite, (short) (i + 26), 0,
                                x, 270, false);
                        x -= 17;
                    }
                }

                // map entity markers
                if (!game.hudHidden) {
                    // Markers are drawn only when game.showObjects is set and the map has an
                    // entity list.
                    if (game.showObjects && mapController.map.portals != null) {
                        int count = mapController.map.portals.size;
                        for (int idx = 0; idx < count; idx++) {
                            // Each entity's column and row fields are used as tile coordinates
                            // in the tile lookups and the position below.
                            SpriteInfo entity = (SpriteInfo) mapController.map.portals.getItem(idx);

                            // entities on tiles with attribute 10000 get no marker
                            if (MapLoader.getTileAttribute(mapController.map, entity.column, entity.row) == 10000)
                                continue;

                            // screen position from map coordinates
                            int px = entity.column * mapController.map.tileWidth - mapController.map.firstColumn * mapController.map.tileWidth
                                    - mapController.map.scrollX + mapController.map.viewLeft;
                            // Tile row times tileSize, minus the scrolled rows, the offset and the
                            // map origin, then 30 pixels higher.
                            int py = entity.row * mapController.map.tileHeight - mapController.map.firstRow * mapController.map.tileHeight
                                    - mapController.map.scrollY + mapController.map.viewTop - 30;

                            // keep the marker on screen, except on stages 32 and 33
                            if (saveManager.progress.stage != 32 && saveManager.progress.stage != 33) {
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
                                battleScreen2.state.markerAnim.type   = 60;
                            } else {
                                battleScreen2.state.markerAnim.type   = 59;
                            }

                            // tinted marker for flagged entities not on tiles with attribute 20000
                            if (game.stageEntered[entity.entryIndex]
                                    && MapLoader.getTileAttribute(mapController.map, entity.column, entity.row) != 20000) {
                                // game.stageEntered is indexed by the entity's entryIndex; a flagged
                                // entity gets the tinted draw, which takes markerState's index and
                                // variant directly.
                                sprites.drawPoseTinted(
                                        battleScreen2.state.menuSprite,
                                        battleScreen2.state.markerAnim.type,
                                        battleScreen2.state.markerAnim.frame,
                                        px, py, false, 0, 16, 268435712);
                            } else {
                                // Passing the whole markerState means the frame chosen above is
                                // also used in this branch.
                                sprites.drawFrameOrMarker(
                                        battleScreen2.state.menuSprite, battleScreen2.state.markerAnim,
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
     * Draws the results panel: five score rows revealed by battleState.resultStep,
     * two scaled stat values and the total.
     */
    private void drawResultsPanel() {
        // Owner state supplies maxMp for the second stat value.
        LevelState owner = (LevelState) player.player.data;
        // Box used with every digit row except the total.
        Rect clip = sprites.getDefaultBox(battleScreen2.state.menuSprite, 7, 0, 0);

        int[] parts = new int[5];
        // Elapsed whole seconds between startTime and nowTime: 125400 ms gives 125.
        int seconds = (int)((battleState.endTime - battleState.startTime) / 1000L);
        int total = 0;
        // Row values are the level score (levelIndex + 1) * 1000, so index 2 gives 3000; the
        // elapsed seconds; 1000 minus them, which is 875 for 125 seconds and negative past 1000;
        // the progress bonus; and maxCombo.
        parts[0] = (game.stageIndex + 1) * 1000;
        parts[1] = seconds;
        parts[2] = 1000 - seconds;
        parts[3] = saveManager.progress.score;
        parts[4] = battleState.maxCombo;

        // frame: three outlines and the fill
        {
            int frameX = 40;

            // Three nested brown outlines at x 40, 41 and 42 form a 3-pixel border around a tan
            // fill of 155 by 159.
            screen.drawRect(frameX, 75, 160, 164, screen.toRgb565(89, 46, 30));
            screen.drawRect(frameX + 1, 76, 158, 162, screen.toRgb565(89, 46, 30));
            screen.drawRect(frameX + 2, 77, 156, 160, screen.toRgb565(89, 46, 30));
            screen.fillRect(frameX + 3, 78, 155, 159, screen.toRgb565(203, 160, 98));

            // title box
            int titleX = frameX + 56;
            // The title box starts at x 96 and is 48 wide, so it ends at 144 and is centered on x
            // 120.
            screen.drawRect(titleX, 79, 48, 16, screen.toRgb565(255, 216, 139));
            screen.fillRect(titleX + 1, 80, 47, 15, screen.toRgb565(207, 129, 90));
        }

        // score box and stat box
        int boxX = 48;
        // The score box (y 97 to 184) holds the five rows, and the box below it (y 186 to 218)
        // holds the two stat values.
        screen.drawRect(boxX, 97, 144, 87, screen.toRgb565(89, 46, 30));
        screen.fillRect(boxX + 1, 98, 143, 86, screen.toRgb565(176, 131, 108));
        screen.drawRect(boxX, 186, 144, 32, screen.toRgb565(255, 216, 139));
        screen.fillRect(boxX + 1, 187, 143, 31, screen.toRgb565(207, 129, 90));

        // battleState.resultStep works as a reveal step: rows appear through steps 0 to 4, this
        // value at 5, the next at 6 and the total at 7. A maxHealth of 80 with maxCombo 50 shows
        // 80 * 50 / 100 = 40.
        if (battleState.resultStep >= 5) {
            saveManager.drawNumber(player.player.maxHealth * parts[4] / 100, 188, 190, dialog.getImage(278, true), clip, 0, 2);
        }

        if (battleState.resultStep >= 6) {
            // Same scaling as the line above, using the owner's maxMp instead of maxHealth.
            saveManager.drawNumber(owner.maxMp * parts[4] / 100, 188, 206, dialog.getImage(278, true), clip, 0, 2);
        }

        // total box
        screen.fillRect(48, 221, 145, 14, screen.toRgb565(255, 216, 139));

        sprites.drawPoseOrMarker(battleScreen2.state.menuSprite, 47, 0, 132, 158, false);

        // five score rows; the current row shows its value divided by battleState.introDelay
        for (int i = 0; i < 5; i++) {
            // Rows are 17 pixels apart from y 100, each 51 by 14 at x 133; digits are drawn at x
            // 181, two pixels below the row top.
            screen.fillRect(133, 100 + i * 17, 51, 14, screen.toRgb565(236, 171, 107));
            // The row equal to resultStep shows parts[i] / divisor, so 3000 with a divisor of 4 shows
            // 750; the divisor > 0 test avoids division by zero and leaves that row blank when
            // divisor is 0. Rows below resultStep show their full value, and rows above it stay empty.
            if (battleState.resultStep == i && battleState.introDelay > 0) {
                saveManager.drawNumber(parts[i] / battleState.introDelay, 133 + 48, 102 + i * 17, dialog.getImage(278, true), clip, 0, 2);
            } else if (battleState.resultStep > i) {
                saveManager.drawNumber(parts[i], 133 + 48, 102 + i * 17, dialog.getImage(278, true), clip, 0, 2);
            }
            // the total sums all five rows, shown or not
            total += parts[i];
        }

        // The total uses font 252 and no box, unlike the rows.
        if (battleState.resultStep >= 7) {
            saveManager.drawNumber(total, 188, 223, dialog.getImage(252, true), null, 0, 2);
        }
    }

    /**
     * Frees the sprites loaded for the battle.
     */
    public final void release() {
        // Returns without freeing anything, not even the hand and effect sprites, when there is no
        // player or owner.
        if (player.player == null) {
            return;
        }
        LevelState owner;
        if ((owner = (LevelState) player.player.data) == null) {
            return;
        }

        // player skills
        PlayerController controller = player;
        // Clears icon and overlay on the first 30 skills and then drops the array; skills must be
        // non-null with at least 30 entries, and because it is null afterwards, it has to be
        // reassigned before this loop can run again.
        for (int i = 0; i < 30; i++) {
            BattleActor[] skills;
            (skills = ((LevelState) controller.player.data).skills)[i].icon = null;
            skills[i].overlay = null;
        }
        ((LevelState) controller.player.data).skills = null;

        // Unloads the three hand sprites, indices 0 to 2.
        for (int i = 0; i < 3; i++) {
            sprites.unloadSprite(player.handSprites[i]);
        }

        // Entry 0 of the stage's unit table is marked not loaded between the two unload loops.
        stage.unitTable.spriteSets[0].loaded = false;
        // Unloads the 30 effect sprites, indices 0 to 29.
        for (int i = 0; i < 30; i++) {
            sprites.unloadSprite(player.effectSprites[i]);
        }
    }

/*
 * Sets up a battle stage and draws its overlay screens: the weapon-experience menu, fade and
 * letterbox transitions, story pages, status messages, the revive prompt, the help pages and the
 * settings menu. prepareBattle resets the counters in battleState, loads the map through
 * MapController and MapLoader, places the leader and then calls enterStage, which decides whether
 * a stage script runs and adds elapsed time to the play-time record. The draw methods take little
 * input through parameters and read shared state instead. game.mode and
 * game.counter pick what a transition or story page shows, and battleState holds the menu
 * index and the two status-message slots that pushMessage fills and drawStatusMessages ages.
 * loadDialogTexts must run before drawStoryPage, which reads messages[0] to messages[4].
 */

    /**
     * Starts the given area on the loaded map. It centres the camera on the leader, applies the speed
     * setting and empties both status-message slots. It then either runs the stage's script, on a
     * first visit to an uncleared map, or tells the camera to skip the event. Last, it adds the
     * time spent since game.stageStartTime to the play-time record.
     */
    private void enterStage(int area) {
        stage.loadUnitSprite(70);
        mapController.setTarget(player.player.position.x, player.player.position.y);
        stage.clampToMap(player.player);
        applyMoveSpeed(saveManager.settings.speedLevel);
        battleState.messageCount = 0;
        battleState.stageIndex = (short) area;
        battleState.ended = false;
        // A negative value marks a message slot as empty, so drawStatusMessages draws nothing
        // until pushMessage fills it.
        battleState.slotValues[0] = -1;
        battleState.slotValues[1] = -1;
        battleState.cleared = false;
        // A script runner is fetched and loaded only when entering stage 0 for the first time on
        // an uncleared map; later stages reuse the runner stored in scriptRunner.
        if (!saveManager.progress.clearedStages[saveManager.progress.stage] && area == 0 && !game.stageEntered[area]) {
            scriptRunner = game.getScriptRunner();
            scriptRunner.loadScript(saveManager.progress.stage);
        }
        if (!saveManager.progress.clearedStages[saveManager.progress.stage] && !game.stageEntered[area]) {
            // If no runner was ever loaded, for example when the first entry was not at stage 0,
            // the script is silently skipped.
            if (scriptRunner != null) {
                scriptRunner.run(area, -1, false);
            }
        } else {
            mapController.spawnScriptUnits();
        }
        if (saveManager.progress.stage == 14) {
            // Map 14 moves the leader to one tile right of and one tile above its home cell, then
            // refreshes the unit so its state matches the new cell.
            stage.placeUnit(player.player, player.player.cell.x + 1, player.player.cell.y - 1);
            player.refreshUnit(player.player);
        }
        Buffer2 stats = achievements.progress;
        stats.playTime = (int)(stats.playTime + (stateManager.getTime() - game.stageStartTime));
        achievements.onEvent(39, achievements.progress.playTime);
    }

    /**
     * Loads the current map for the given area and places the leader at the given marker, then hands over to
     * enterStage. The text panel's advance calls step a progress display between loading phases.
     * Placement must come before enterStage, which scrolls the camera to the leader's position.
     */
    public final void prepareBattle(int area, int marker) {
        textPanel = game.getTextPanel();
        textPanel.loadTipPanel();
        textPanel.drawTipPanel();
        // Clears the loaded flag of eight slots; battleState.targets must hold at least eight entries.
        for (int i = 0; i < 8; i++) {
            battleState.targets[i].loaded = false;
        }
        battleState.turnCount = 0;
        battleState.actionCount = 0;
        battleState.cleared = false;
        battleState.selectedIndex = -1;
        // Resets the transition fields so the draw methods that switch on transitionState start
        // from no transition.
        game.mode = -1;
        game.transitionFinished = false;
        game.timer = 0;
        // This uses the stageIndex still stored from the previous enterStage call; the new index
        // is stored only inside enterStage below.
        game.stageEntered[battleState.stageIndex] = true;
        stage.removeAllExcept(player.player);
        stage.unloadSpritesExcept(0);
        mapController.clearPortals();
        mapLoader.releaseMap(mapController.map);
        dialog.releaseAll();
        // The bitmap bank is reset before the map data loads, so sprites fetched later come from
        // the new map.
        mapLoader.loadMap(saveManager.progress.stage, area, mapController.map);
        textPanel.drawTipPanel();
        mapController.collectPortals();
        mapController.spawnPickupsAndUnits();
        mapController.computeViewport();
        mapController.placeAtPortal(player.player, marker);
        enterStage(area);
        // Maps 32 and 33 change the leader's state to 57 and load no class sprite; every other
        // map uses 1 and loads the sprite for the leader's class and palette.
        if (saveManager.progress.stage != 32 && saveManager.progress.stage != 33) {
            dispatcher.changeState(player.player.machine, player.player.stateCell, 1);
            SpriteManager.copySprite(player.handSprites[((LevelState) player.player.data).weapon], stage.unitTable.spriteSets[0]);
        } else {
            dispatcher.changeState(player.player.machine, player.player.stateCell, 57);
        }
        textPanel.drawTipPanel();
        // Level-based stats are applied for the current mode, and then refreshUnit runs so the
        // unit reflects them.
        player.applyLevel(player.player.machine, saveManager.progress.stage);
        player.refreshUnit(player.player);
        game.releaseTextPanel();
        // Drops references used only while loading.
        screen.buffer = null;
        game.pixelBuffer = null;
    }

    /**
     * Draws the weapon-experience menu, whose title reads "allocate experience points to raise
     * weapon proficiency", above the leader's unspent points. It shows three weapon rows spaced 27
     * px apart from y 148, and a back button that is highlighted when battleState.skillCursor is 3.
     * The leader's stats must be a LevelState.
     */
    private void drawWeaponMenu() {
        Rect clip = sprites.getDefaultBox(battleScreen2.state.menuSprite, 7, 0, 0);
        screen.drawRect(40, 75, 160, 179, screen.toRgb565(89, 46, 30));
        screen.drawRect(41, 76, 158, 177, screen.toRgb565(89, 46, 30));
        screen.drawRect(42, 77, 156, 175, screen.toRgb565(89, 46, 30));
        screen.fillRect(43, 78, 155, 174, screen.toRgb565(203, 160, 98));
        screen.drawRect(96, 79, 48, 16, screen.toRgb565(255, 216, 139));
        screen.fillRect(97, 80, 47, 15, screen.toRgb565(207, 129, 90));
        screen.drawRect(48, 97, 144, 152, screen.toRgb565(89, 46, 30));
        screen.fillRect(49, 98, 143, 151, screen.toRgb565(176, 131, 108));
        saveManager.drawWrappedText("分配经验值提高武器熟练度", 122, 100, 18, 12, null, screen.toRgb565(255, 255, 255), 0, 16, 1, false);
        screen.fillRect(57, 137, 127, 11, screen.toRgb565(206, 212, 123));
        LevelState levelState = (LevelState) player.player.data;
        saveManager.drawNumber(levelState.expPoints, 179, 138, dialog.getImage(278, true), clip, 0, 2);
        for (int i = 0; i < 3; i++) {
            if (battleState.skillCursor == i) {
                screen.drawRect(49, 148 + i * 27, 142, 25, screen.toRgb565(255, 255, 171));
                screen.fillRect(51, 148 + i * 27 + 2, 139, 22, screen.toRgb565(255, 255, 171));
                screen.fillRect(71, 148 + i * 27 + 14, 112, 8, screen.toRgb565(76, 26, 20));
                // Bar width scales exp to 112 px: exp 30 against a capacity of 60 gives 30*112/60
                // = 56 px. expCapacity must not return 0, or the integer division throws.
                screen.fillRect(71, 148 + i * 27 + 14, levelState.weapons[i].exp * 112 / player.getExpNeeded((short) i), 8, screen.toRgb565(255, 109, 0));
            } else {
                screen.drawRect(49, 148 + i * 27, 142, 25, screen.toRgb565(89, 46, 30));
                screen.fillRect(51, 148 + i * 27 + 2, 139, 22, screen.toRgb565(89, 46, 30));
                screen.fillRect(71, 148 + i * 27 + 14, 112, 8, screen.toRgb565(76, 26, 20));
                screen.fillRect(71, 148 + i * 27 + 14, levelState.weapons[i].exp * 112 / player.getExpNeeded((short) i), 8, screen.toRgb565(255, 255, 85));
            }
            levelState = (LevelState) player.player.data;
            // Weapon level is stored from zero, so one is added for display.
            saveManager.drawNumber(levelState.weapons[i].level + 1, 100, 148 + i * 27 + 4, dialog.getImage(278, true), clip, 0, 0);
            saveManager.drawNumber(levelState.weapons[i].exp, 148, 148 + i * 27 + 4, dialog.getImage(278, true), clip, 0, 2);
            saveManager.drawNumber(player.getExpLacking((byte) i), 183, 148 + i * 27 + 4, dialog.getImage(278, true), clip, 0, 2);
            // Two crossed rectangles, 11x13 and 13x11, form a square with clipped corners behind
            // each row's icon.
            screen.fillRect(56, 147 + i * 27 + 8, 11, 13, screen.toRgb565(206, 160, 99));
            screen.fillRect(55, 147 + i * 27 + 8 + 1, 13, 11, screen.toRgb565(206, 160, 99));
        }
        if (battleState.skillCursor != 3) {
            screen.drawRect(49, 229, 142, 21, screen.toRgb565(89, 46, 30));
            screen.fillRect(51, 231, 139, 18, screen.toRgb565(89, 46, 30));
            // The label reads "back"; its colours swap when skillCursor is 3, the selected state.
            saveManager.drawString(120, 231, "返回", screen.toRgb565(255, 255, 171), 0, 1, true);
        } else {
            screen.drawRect(49, 229, 142, 21, screen.toRgb565(255, 255, 171));
            screen.fillRect(51, 231, 139, 18, screen.toRgb565(255, 255, 171));
            saveManager.drawString(120, 231, "返回", screen.toRgb565(89, 46, 30), 0, 1, true);
        }
        sprites.drawPoseParts(battleScreen2.state.menuSprite, 58, 0, 120, 158, false);
        for (int i = 0; i < 3; i++) {
            battleState.getClass();
        }
    }

    /**
     * Draws the black masks for the transition step in game.mode. States 0 and 4
     * clear the whole screen, and state 1 closes two bars toward the view's vertical centre as
     * transitionStep grows. States 2 and 3 mask everything outside the map view, state 2 also
     * covering its last tile row. Any other state draws nothing.
     */
    private void drawScreenFade() {
        if (game.mode == 0) {
            screen.clearBlack();
            return;
        }
        if (game.mode == 1) {
            // The top bar ends transitionStep*16 px above the view centre: with top 40, 10 rows
            // and step 2 it is 40 + 80 - 32 = 88 px tall.
            screen.fillRect(mapController.map.viewLeft, 0, 240, mapController.map.viewTop + 16 * mapController.map.viewRows / 2 - (game.transitionStep << 4), 0);
            screen.fillRect(mapController.map.viewLeft, mapController.map.viewTop + 16 * mapController.map.viewRows / 2 + (game.transitionStep << 4), 240, 320 - mapController.map.viewTop + 16 * mapController.map.viewRows / 2 + (game.transitionStep << 4), 0);
            return;
        }
        if (game.mode == 2) {
            screen.fillRect(mapController.map.viewLeft, 0, 240, mapController.map.viewTop, 0);
            screen.fillRect(mapController.map.viewLeft, mapController.map.viewTop + 16 * mapController.map.viewRows - 16, 240, 320 - mapController.map.viewTop + 16 * mapController.map.viewRows + 16, 0);
            return;
        }
        if (game.mode == 3) {
            screen.fillRect(mapController.map.viewLeft, 0, 240, mapController.map.viewTop, 0);
            screen.fillRect(mapController.map.viewLeft, mapController.map.viewTop + 16 * mapController.map.viewRows, 240, 320 - mapController.map.viewTop + 16 * mapController.map.viewRows, 0);
            return;
        }
        if (game.mode == 4) {
            screen.clearBlack();
        }
    }

    /**
     * Draws the story pages selected by game.mode. State 0 fades the battle scene to
     * black, states 1 to 3 show messages[0..2], and state 4 fades in sprite 225 with messages[3].
     * State 5 is blank, and states 6 and 7 scroll messages[4] upward under sprite 225.
     */
    private void drawStoryPage() {
        // A new BoxedInt holding the current fade value is passed to drawTextBlock, so whatever it
        // does to the box never reaches game.counter.
        BoxedInt boxed = new BoxedInt(game.counter.value);
        if (game.mode == 0) {
            drawBattle();
            // The battle is redrawn underneath and then covered by a black fill at strength
            // fadeCounter out of 48.
            screen.fillTinted(0, 0, 240, 320, screen.toRgb565(0, 0, 0), game.counter.value, 48);
            return;
        }
        if (game.mode == 1) {
            String text = messages[0];
            screen.clearBlack();
            saveManager.drawWrappedText(text, 120, 130, 18, 22, boxed, screen.toRgb565(255, 255, 255), 0, 16, 1, false);
            return;
        }
        if (game.mode == 2) {
            String text = messages[1];
            screen.clearBlack();
            saveManager.drawWrappedText(text, 120, 130, 18, 22, boxed, screen.toRgb565(255, 255, 255), 0, 16, 1, false);
            return;
        }
        if (game.mode == 3) {
            String text = messages[2];
            screen.clearBlack();
            saveManager.drawWrappedText(text, 120, 130, 18, 22, boxed, screen.toRgb565(255, 255, 255), 0, 16, 1, false);
            return;
        }
        if (game.mode == 4) {
            ImageSprite sprite = dialog.getImage(225, true);
            String text = messages[3];
            screen.clearBlack();
            if (game.plainFade) {
                saveManager.drawSpriteAnchored(120, 140, sprite.width, sprite.height, sprite, 0, 0, 0, game.counter.value, 32, 4);
                // The text strength runs opposite to the sprite's: 32 - fadeCounter, so
                // fadeCounter 8 gives the sprite 8 and the text 24 out of 32.
                saveManager.drawWrappedText(text, 120, 220, 18, 22, null, screen.toRgb565(255, 255, 255), 32 - game.counter.value, 32, 1, false);
                return;
            } else {
                saveManager.drawSpriteAnchored(120, 140, sprite.width, sprite.height, sprite, 0, 0, screen.toRgb565(0, 0, 0), game.counter.value, 32, 4);
                saveManager.drawWrappedText(text, 120, 220, 18, 22, null, screen.toRgb565(255, 255, 255), 32 - game.counter.value, 32, 1, false);
                return;
            }
        }
        if (game.mode == 5) {
            screen.clearBlack();
            return;
        }
        if (game.mode == 6 || game.mode == 7) {
            ImageSprite sprite = dialog.getImage(225, true);
            screen.clearBlack();
            // The text's y is 320 - fadeCounter, so it rises as the counter grows: at 100 it sits
            // at y 220.
            saveManager.drawWrappedText(messages[4], 120, 320 - game.counter.value, 18, 22, null, screen.toRgb565(255, 255, 255), 0, 16, 1, false);
            // The top 170 px are blacked out after the text, so scrolled text vanishes there
            // before the sprite is drawn on top.
            screen.fillRect(0, 0, 240, 170, screen.toRgb565(0, 0, 0));
            saveManager.drawSpriteAnchored(120, 110, sprite.width, sprite.height, sprite, 0, 0, screen.toRgb565(0, 0, 0), game.counter.value, 0, 4);
        }
    }

    // Reads five length-prefixed strings from resource 0.
    public final void loadDialogTexts() {
        byte[] data = loader.readDatEntry(0);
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
            if (battleState.slotValues[i] >= 0) {
                // Type 0 reads "not enough magic" and type 1 "cannot be used yet"; an unknown type
                // reuses the previous line's text or the empty string.
                switch (battleState.slotTypes[i]) {
                    case 0:
                        text = "魔法不足.";
                        break;
                    case 1:
                        text = "现在还不能使用.";
                        break;
                    case 2:
                        // Item values start at 1, so value - 1 indexes items.entries; the line
                        // reads "obtained [name]".
                        text = new StringBuffer("获得[").append(unitController.itemDefs[battleState.slotValues[i] - 1].name).append("]").toString();
                        break;
                    case 3:
                        // Type 3 shows the map text at index value.
                        text = mapController.stageNames[battleState.slotValues[i]];
                        break;
                }
                saveManager.drawString(5, y + 1, text, screen.toRgb565(255, 255, 255), 0, 0, false);
                battleState.slotAges[i]++;
                if (battleState.slotAges[i] > 20) {
                    battleState.slotAges[i] = 0;
                    battleState.slotValues[i] = -1;
                }
                y -= 15;
            }
        }
    }

    // Shifts the newest status message down and puts the new one on top.
    public final void pushMessage(int type, int value) {
        battleState.messageCount++;
        // messageCount only counts up to the two available slots.
        if (battleState.messageCount >= 2) {
            battleState.messageCount = 2;
        }
        for (int i = 0; i <= 0; i++) {
            // The loop runs once: slot 0 moves into slot 1, so an older slot 1 message is dropped.
            battleState.slotValues[1] = battleState.slotValues[0];
            battleState.slotTypes[1] = battleState.slotTypes[0];
            battleState.slotAges[1] = battleState.slotAges[0];
        }
        // The value is narrowed to a byte, so only 0 to 127 display: 130 becomes -126, which
        // drawStatusMessages treats as an empty slot.
        battleState.slotValues[0] = (byte) value;
        battleState.slotTypes[0] = (short) type;
        battleState.slotAges[0] = 0;
    }

    /**
     * Draws a black box with sprite 297 at the left edge, level with the last tile row of the map
     * view; in game opcode 25 everything is drawn 20 px lower.
     */
    private void drawSelectionCursor() {
        ImageSprite sprite = dialog.getImage(297, true);
        int offset = 0;
        if (game.opcode == 25) {
            offset = 20;
        }
        screen.fillRect(0, mapController.map.viewTop + (mapController.map.viewRows - 1) * mapController.map.tileHeight - 11 + offset, 36, 1, 0);
        screen.fillRect(0, mapController.map.viewTop + (mapController.map.viewRows - 1) * mapController.map.tileHeight - 10 + offset, 37, 10, 0);
        saveManager.drawSpriteAnchored(1, mapController.map.viewTop + (mapController.map.viewRows - 1) * mapController.map.tileHeight - 9 + offset, sprite.width, sprite.height, sprite, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Draws a prompt reading "can revive N more times; temporarily invincible", where N is
     * saveManager.progress.revives, with a confirm button labelled by battleScreen2.confirmText.
     */
    private void drawReviveDialog() {
        screen.drawRect(45, 97, 150, 145, screen.toRgb565(89, 46, 30));
        screen.drawRect(46, 98, 148, 143, screen.toRgb565(255, 255, 255));
        screen.fillRect(47, 99, 147, 142, screen.toRgb565(255, 216, 139));
        screen.drawRect(49, 101, 142, 118, screen.toRgb565(176, 131, 108));
        screen.fillRect(50, 102, 141, 117, screen.toRgb565(254, 249, 157));
        String text = new StringBuffer("还能复活").append(saveManager.progress.revives).append("次。暂时变为无敌状态。").toString();
        saveManager.drawWrappedText(text, 61, 110, 18, 20, null, 0, 0, 0, 0, false);
        screen.drawRect(99, 222, 42, 19, screen.toRgb565(176, 131, 108));
        screen.fillRect(100, 223, 41, 18, screen.toRgb565(254, 249, 157));
        saveManager.drawString(120, 225, battleScreen2.confirmText, screen.toRgb565(89, 46, 30), 0, 1, true);
    }

    /**
     * Draws help page cursorIndex: its title from menuLabels and its body from pageTexts. inset
     * picks a compact panel shifted 10 px right, without the border and the "game introduction"
     * heading. showCounter adds a page counter.
     */
    public final void drawHelpPage(boolean inset, boolean showCounter) {
        int offset = 0;
        int y;
        if (!inset) {
            drawFrameBorder();
            y = 37;
            screen.drawRect(saveManager.x - 36, saveManager.y - 69, 72, 19, screen.toRgb565(255, 216, 139));
            screen.fillRect(saveManager.x - 35, saveManager.y - 68, 71, 18, screen.toRgb565(207, 129, 90));
            screen.drawText(saveManager.x - 35, saveManager.y - 66, "游戏介绍", screen.toRgb565(254, 249, 157));
        } else {
            screen.drawRect(saveManager.x - 57, saveManager.y - 59, 128, 127, screen.toRgb565(176, 131, 108));
            screen.fillRect(saveManager.x - 56, saveManager.y - 58, 127, 126, screen.toRgb565(254, 249, 157));
            offset = 10;
            y = 33;
        }
        game.backGraphics.setColor(89, 46, 30);
        game.backGraphics.drawString(menuLabels[cursorIndex], 120, saveManager.y + y - 83, Graphics.TOP | Graphics.HCENTER);
        // Page 15 shows only its title, with no body text.
        if (cursorIndex != 15) {
            int line = 0;
            int column = 0;
            int i = 0;
            // '|' starts a new line
            while (i < pageTexts[cursorIndex].length()) {
                char ch;
                if ((ch = pageTexts[cursorIndex].charAt(i)) == '|') {
                    line++;
                    column = -1;
                } else {
                    char[] chars = {ch};
                    String text = new String(chars);
                    // Each character is drawn alone on a fixed 13-px grid, so wide and narrow
                    // characters take the same space.
                    MatrixFont.getInstance().drawText(game.backGraphics, text, saveManager.x + offset - 62 + column * 13, saveManager.y + y - 61 + line * 13, 0);
                }
                i++;
                column++;
            }
        }
        if (showCounter) {
            // The counter always shows 12 as the total, whatever the size of pageTexts.
            String text = new StringBuffer("< ").append(cursorIndex + 1).append(" / ").append(12).append(" >").toString();
            int x = saveManager.x + offset;
            int py = saveManager.y + y + 36;
            int color = screen.toRgb565(89, 46, 30);
            saveManager.drawString(x, py, text, color, 0, 1, true);
        }
    }

    // Draws a row of rising bars; lit bars are white, unlit ones grey.
    private void drawBarMeter(int x, int y, int count, boolean lit) {
        for (int i = 0; i < count; i++) {
            // Bar i starts 4*i px to the right and 3*i px higher, and is 5 + 3*i px tall: bar 2 at
            // (x+8, y-6) is 11 px tall. The 2-px inner fill leaves a 1-px grey rim.
            screen.fillRect(x + (i << 2), y - i * 3, 4, 5 + i * 3, screen.toRgb565(51, 51, 51));
            if (lit) {
                screen.fillRect(x + 1 + (i << 2), y + 1 - i * 3, 2, 3 + i * 3, screen.toRgb565(255, 255, 255));
                continue;
            }
            screen.fillRect(x + 1 + (i << 2), y + 1 - i * 3, 2, 3 + i * 3, screen.toRgb565(153, 153, 153));
        }
    }

    /**
     * Draws the settings panel with volume and speed meters. inset places it 7 px right and 8 px
     * down inside another frame, without the border. showArrows draws a pair of arrows beside the
     * selected row.
     */
    public final void drawSettingsMenu(boolean inset, boolean showArrows) {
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
        ImageSprite menuImage = dialog.getImage(226, true);
        ImageSprite labelImage = dialog.getImage(227, true);
        int offset = 0;
        int y = 17;
        int arrowOffset = 0;
        switch (arrowTick % 3) {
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
        if (inset) {
            offset = 5;
            y = 8;
            screen.fillRect(saveManager.x - 35 + 7, saveManager.y - 68 + 8, 71, 18, screen.toRgb565(207, 129, 90));
            screen.drawText(saveManager.x - 35 + 7, saveManager.y - 66 + 8, "游戏设置", screen.toRgb565(254, 249, 157));
        } else {
            drawFrameBorder();
            screen.drawRect(saveManager.x - 36, saveManager.y - 69, 72, 19, screen.toRgb565(255, 216, 139));
            screen.fillRect(saveManager.x - 35, saveManager.y - 68, 71, 18, screen.toRgb565(207, 129, 90));
            screen.drawText(saveManager.x - 35, saveManager.y - 66, "游戏设置", screen.toRgb565(254, 249, 157));
        }
        // Label rows come from sprite 227 at 14-px steps; row 1 is never drawn, and both branches
        // draw the same region.
        for (int i = 0; i < 3; i++) {
            if (cursorIndex == i && i != 1) {
                screen.drawClipped(saveManager.x + offset - 40, saveManager.y + y - 40 + i * 18, 42, 14, labelImage, 0, i * 14, 0);
                continue;
            }
            if (i != 1) {
                screen.drawClipped(saveManager.x + offset - 40, saveManager.y + y - 40 + i * 18, 42, 14, labelImage, 0, i * 14, 0);
            }
        }
        // Each meter draws five grey bars first and then overlays the lit ones, so only the first
        // count bars show white.
        drawBarMeter(saveManager.x + offset + 4, saveManager.y + y - 30, 5, false);
        drawBarMeter(saveManager.x + offset + 4, saveManager.y + y - 30, saveManager.settings.volume, true);
        drawBarMeter(saveManager.x + offset + 4, saveManager.y + y + 2 + 1, 5, false);
        // Speed is shown as speed + 1 lit bars, so speed 0 still lights one bar.
        drawBarMeter(saveManager.x + offset + 4, saveManager.y + y + 2 + 1, saveManager.settings.speedLevel + 1, true);
        if (showArrows) {
            if (highlightStep == 1) {
                // The arrows sit at cursorIndex*32 px below the first meter and are pushed outward
                // by arrowOffset. As arrowTick advances, that offset cycles through 12, 17 and 13
                // px; a negative arrowTick leaves it 0.
                saveManager.drawSpriteAnchored(saveManager.x + offset - 30 - arrowOffset, saveManager.y + y - 30 + (cursorIndex << 5), 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                saveManager.drawSpriteAnchored(saveManager.x + offset + 35 + arrowOffset, saveManager.y + y - 30 + (cursorIndex << 5), 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                return;
            } else if (highlightStep == 2) {
                saveManager.drawSpriteAnchored(saveManager.x + offset - 30 - arrowOffset, saveManager.y + y - 30 + (cursorIndex << 5), 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                saveManager.drawSpriteAnchored(saveManager.x + offset + 35 + arrowOffset, saveManager.y + y - 30 + (cursorIndex << 5), 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                return;
            } else if (highlightStep == 3) {
                saveManager.drawSpriteAnchored(saveManager.x + offset - 30 - arrowOffset, saveManager.y + y - 30 + (cursorIndex << 5), 14, 7, menuImage, 16, 147, 0, 0, 0, 5);
                saveManager.drawSpriteAnchored(saveManager.x + offset + 35 + arrowOffset, saveManager.y + y - 30 + (cursorIndex << 5), 14, 7, menuImage, 16, 147, 0, 0, 2048, 3);
                return;
            } else {
                saveManager.drawSpriteAnchored(saveManager.x + offset - 30 - arrowOffset, saveManager.y + y - 30 + (cursorIndex << 5), 13, 18, menuImage, 0, 141, 0, 0, 0, 5);
                saveManager.drawSpriteAnchored(saveManager.x + offset + 35 + arrowOffset, saveManager.y + y - 30 + (cursorIndex << 5), 13, 18, menuImage, 0, 141, 0, 0, 2048, 3);
                return;
            }
        }
    }

/*
 * Drives a settings screen, an about screen and a world map. The key handlers move a shared
 * cursorIndex and change saveManager.settings, saving after every left or right press, and
 * applyMoveSpeed turns the speed level into stateManager.frameMillis. loadLevelNodes fills the
 * twelve enemies labels from a data entry, and releaseLevelNodes drops them again. loadWorldMap
 * must run before drawWorldMap and updateWorld: it centers the map, loads five sprite lists into
 * mapState and reveals the first stage's nodes. updateWorld then advances node animations, moves
 * progress.stage along levelTable routes and marks a pending node's key found, while mapState.depth
 * selects the overlay that drawWorldMap paints.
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
        screen.drawRect(this.saveManager.x - 36, this.saveManager.y - 69, 72, 19, screen.toRgb565(255, 216, 139));
        screen.fillRect(this.saveManager.x - 35, this.saveManager.y - 68, 71, 18, screen.toRgb565(207, 129, 90));
        screen.drawText(this.saveManager.x - 35, this.saveManager.y - 66, "游戏关于", screen.toRgb565(254, 249, 157));

        game.backGraphics.setColor(89, 46, 30);
        game.backGraphics.setClip(56, 110, 128, 136);
        // scroll the credit lines upwards, wrapping around once the whole list has passed
        for (int i = 0; i < credits.length; i++) {
            game.backGraphics.drawString(credits[i], 120, 246 + ((game.backGraphics.getFont().getHeight() + 5) * i - this.creditsScroll) % ((game.backGraphics.getFont().getHeight() + 5) * credits.length >= 136 ? (game.backGraphics.getFont().getHeight() + 5) * credits.length : 136), Graphics.TOP | Graphics.HCENTER);
        }
        this.creditsScroll += 2;
        if (this.creditsScroll > 30000) {
            this.creditsScroll = 0;
        } 
        // Restores the full 240x320 clip so later drawing is not cut to the credits box.
        game.backGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Handles keys for the help pages: the exit codes reset both subScreen and
     * cursorIndex, and left or right step cursorIndex with a count of 12. The key is always
     * consumed and false is always returned.
     */
    public final boolean handleHelpKey(BoxedInt key) {
        switch (key.value) {
            case -8:
            case -7:
                this.subScreen = 0;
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
    public final boolean handleSettingsKey(BoxedInt key) {
        switch (key.value) {
            case -8:
            case -7:
                this.subScreen = 0;
                break;
            case -1:
            case 50:
                this.cursorIndex = GameSaveManager.cycle(this.cursorIndex, 2, false);
                this.highlightStep = 0;
                break;
            case -2:
            case 56:
                this.cursorIndex = GameSaveManager.cycle(this.cursorIndex, 2, true);
                this.highlightStep = 0;
                break;
            case -3:
            case 52:
                this.highlightStep = 0;
                if (cursorIndex == 0) {
                    // Sound level is stepped by cycle with a count of 6; level 0 stops the
                    // channels, and any other level plays track 44 as a sample.
                    saveManager.settings.volume = GameSaveManager.cycle(saveManager.settings.volume, 6, false);
                    if (saveManager.settings.volume == 0) {
                        sound.resetChannels();
                        soundOn = false;
                    } else {
                        sound.playTrack(44, false, 5);
                        soundOn = true;
                    }
                } else if (cursorIndex == 1) {
                    saveManager.settings.speedLevel = GameSaveManager.cycle(saveManager.settings.speedLevel, 5, false);
                    applyMoveSpeed(saveManager.settings.speedLevel);
                } else if (cursorIndex == 3) {
                    saveManager.settings.mode = GameSaveManager.cycle(saveManager.settings.mode, 3, false);
                    applyMoveSpeed(saveManager.settings.speedLevel);
                } else if (cursorIndex == 4) {
                    // holdTimer moves in steps of 10 and is clamped at 0 here and at 1000 on the
                    // right press, so from 5 one left press gives 0, not -5.
                    holdTimer -= 10;
                    if (holdTimer < 0) {
                        holdTimer = 0;
                    }
                }
                saveManager.saveSettings();
                break;
            case -4:
            case 54:
                this.highlightStep = 0;
                if (cursorIndex == 0) {
                    this.saveManager.settings.volume = GameSaveManager.cycle(this.saveManager.settings.volume, 6, true);
                    if (this.saveManager.settings.volume == 0) {
                        this.sound.resetChannels();
                        soundOn = false;
                    } else {
                        soundOn = true;
                        this.sound.playTrack(44, false, 5);
                    }
                } else if (cursorIndex == 1) {
                    this.saveManager.settings.speedLevel = GameSaveManager.cycle(this.saveManager.settings.speedLevel, 5, true);
                    applyMoveSpeed(this.saveManager.settings.speedLevel);
                } else if (cursorIndex == 3) {
                    this.saveManager.settings.mode = GameSaveManager.cycle(this.saveManager.settings.mode, 3, true);
                    applyMoveSpeed(this.saveManager.settings.speedLevel);
                } else if (cursorIndex == 4) {
                    this.holdTimer += 10;
                    if (this.holdTimer > 1000) {
                        this.holdTimer = 1000;
                    }
                }
                this.saveManager.saveSettings();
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
        this.screen.drawRect(this.saveManager.x - 68, this.saveManager.y - 73, 136, 164, this.screen.toRgb565(89, 46, 30));
        this.screen.drawRect(this.saveManager.x - 67, this.saveManager.y - 72, 134, 162, this.screen.toRgb565(89, 46, 30));
        this.screen.drawRect(this.saveManager.x - 66, this.saveManager.y - 71, 132, 160, this.screen.toRgb565(89, 46, 30));
        this.screen.fillRect(this.saveManager.x - 66, this.saveManager.y - 71, 133, 161, this.screen.toRgb565(203, 160, 98));
        this.screen.drawRect(this.saveManager.x - 64, this.saveManager.y - 50, 128, 136, this.screen.toRgb565(89, 46, 30));
        this.screen.fillRect(this.saveManager.x - 63, this.saveManager.y - 49, 127, 135, this.screen.toRgb565(255, 216, 139));
    }

    /**
     * Reads data entry 2 as a 2-byte header followed by 12 records. Each record is a 16-byte
     * field, a one-byte length n and n bytes of text, so a record with n = 10 takes 27 bytes and
     * the next one starts 27 bytes later. Only the text is kept, in enemies[i].text.
     */
    public final void loadLevelNodes() {
        byte[] data = this.loader.readDatEntry(2);
        this.enemies = new Label[12];
        int offset = 2;
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i] = new Label();
            // the 16-byte leading field is read but not kept
            ResourceLoader.readString(data, offset, 16);
            offset += 16;
            // The length is one byte read as an int and cast to short, so it ranges from 0 to 255
            // if readIntLE returns it unsigned.
            short length = (short) ResourceLoader.readIntLE(data, offset, 1);
            offset++;
            this.enemies[i].text = ResourceLoader.readString(data, offset, length);
            offset += length;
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
     * Maps the level to stateManager.frameMillis: 200 at level 0, 20 less per step up to 120 at level
     * 4, and 100 for any other value, including negatives. For example, level 3 gives 140.
     */
    public final void applyMoveSpeed(int level) {
        switch (level) {
            case 0:
                this.stateManager.frameMillis = 200;
                return;
            case 1:
                this.stateManager.frameMillis = 180;
                return;
            case 2:
                this.stateManager.frameMillis = 160;
                return;
            case 3:
                this.stateManager.frameMillis = 140;
                return;
            case 4:
                this.stateManager.frameMillis = 120;
                return;
            default:
                this.stateManager.frameMillis = 100;
                return;
        }
    }

    /**
     * Draws the pose chosen by titlePose at the screen center (120, 160) over a black
     * screen. For type 0, frames 5 and 11 add 16 to both extra values and frames 6 and 12 add 16
     * to extraR only; any other pose is drawn untinted.
     */
    private void drawTitlePose() {
        int extraR = 0;
        int extraG = 0;
        int tint = this.screen.toRgb565(255, 255, 255);
        this.screen.clearBlack();
        if (this.titlePose.type == 0) {
            switch (this.titlePose.frame) {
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
            this.sprites.drawPoseTinted(this.titleSprite, this.titlePose.type, this.titlePose.frame, 120, 160, false, tint, extraG, extraR);
        } else {
            this.sprites.drawPoseParts(this.titleSprite, this.titlePose.type, this.titlePose.frame, 120, 160, false);
        }
    }

    /**
     * Builds the world map behind a loading panel, redrawing the tip panel between stages. It
     * centers the map, sets depth 4, loads the five "worldmap" sprite lists, unloads the node and
     * marker sprites, and reveals every node of stage 0 not yet revealed. Finally it closes the
     * panel and clears screen.buffer and game.pixelBuffer.
     */
    private void loadWorldMap() {
        ImageSprite mapImg = this.dialog.getImage(214, false);
        this.textPanel = this.game.getTextPanel();
        this.textPanel.loadTipPanel();
        this.textPanel.drawTipPanel();
        this.dialog.getImage(214, false);
        // center the map image on the 240x320 screen
        this.mapState.originX = (short) (240 - mapImg.width >> 1);
        this.mapState.originY = (short) (320 - mapImg.height >> 1);
        this.textPanel.drawTipPanel();
        // Depth 4 starts drawWorldMap on its tinted black overlay.
        this.mapState.depth = 4;
        for (int i = 0; i < 5; i++) {
            this.sprites.loadSprite("worldmap", i, this.mapState.list[i]);
        }
        this.textPanel.drawTipPanel();
        for (int i = 0; i < 39; i++) {
            SpriteManager.resetState(this.mapState.points[i]);
        }
        SpriteManager.resetState(this.mapState.start);
        SpriteManager.resetState(this.mapState.end);
        // nodes of stage 0 are revealed from the start
        for (int node = 0; node < 38; node++) {
            // Only nodes not yet revealed are touched, so nodes already revealed keep their
            // current animation frame.
            if (this.levelTable[node][7] == 0 && !this.saveManager.progress.revealedNodes[node]) {
                this.saveManager.progress.revealedNodes[node] = true;
                SpriteManager.setPose(this.mapState.list[this.levelTable[node][8]], this.mapState.points[node], 0);
            }
        }
        this.textPanel.drawTipPanel();
        this.game.releaseTextPanel();
        this.screen.buffer = null;
        this.game.pixelBuffer = null;
    }

    /**
     * Draws the map at the origin plus the mapState.panX and panY offsets, then the node-name banner,
     * the route markers, every revealed node and the current-node marker. It ends with the overlay
     * chosen by mapState.depth.
     */
    private void drawWorldMap() {
        ImageSprite mapImg = this.dialog.getImage(214, true);
        ImageSprite banner = this.dialog.getImage(319, true);
        // Vertical offset of nodes inside the map image: a 300-pixel-tall map gives (300 - 240) >>
        // 1 = 30.
        int nodeOffsetY = mapImg.height - 240 >> 1;
        this.screen.clearBlack();
        this.saveManager.drawSpriteAnchored(this.mapState.originX + this.mapState.panX, this.mapState.originY + this.mapState.panY, mapImg.width, mapImg.height, mapImg, 0, 0, 0, 0, 0, 0);
        // place the node name banner at the top or bottom, away from the current node
        if (this.mapState.originY + this.mapState.panY + this.levelTable[this.saveManager.progress.stage][1] + 10 + nodeOffsetY > 140) {
            this.screen.drawClipped((240 - banner.width) / 2, 20, banner.width, banner.height, banner, 0, 0, 0);
            this.saveManager.drawString(120, 24, this.mapController.stageNames[this.saveManager.progress.stage], this.screen.toRgb565(255, 255, 255), 0, 1, false);
        } else {
            this.screen.drawClipped((240 - banner.width) / 2, 270, banner.width, banner.height, banner, 0, 0, 0);
            this.saveManager.drawString(120, 274, this.mapController.stageNames[this.saveManager.progress.stage], this.screen.toRgb565(255, 255, 255), 0, 1, false);
        }
        ImageSprite map = this.dialog.getImage(214, true);
        int nodeOffsetX = map.width - 240 >> 1;
        nodeOffsetY = map.height - 240 >> 1;
        for (int node = 0; node < 38; node++) {
            if (this.saveManager.progress.revealedNodes[node]) {
                if (this.saveManager.progress.clearedStages[node]) {
                    // draw the paths leading to later reachable nodes
                    for (int r = 2; r <= 5; r++) {
                        byte dest;
                        // A route is drawn only forward (dest > node), only to a revealed node, and
                        // only if that node's column 8 is not 2 or its key is already found.
                        if ((dest = (byte) this.levelTable[node][r]) > node && this.saveManager.progress.revealedNodes[dest] && (this.levelTable[dest][8] != 2 || this.saveManager.progress.itemFlags[this.levelTable[dest][7]])) {
                            this.sprites.drawPoseOrMarker(this.mapState.list[4], (short) dest, 0, this.mapState.originX + this.mapState.panX + (map.width >> 1), this.mapState.originY + this.mapState.panY + (map.height >> 1) + 10, false);
                        }
                    }
                }
                // Nodes are placed at their table position plus the map origin, scroll offsets and
                // centering offsets, 10 pixels lower than the raw table y.
                this.sprites.drawFrameOrMarker(this.mapState.list[this.levelTable[node][8]], this.mapState.points[node], this.levelTable[node][0] + this.mapState.originX + this.mapState.panX + nodeOffsetX, this.levelTable[node][1] + this.mapState.originY + this.mapState.panY + 10 + nodeOffsetY, false);
            }
        }
        map = this.dialog.getImage(214, true);
        nodeOffsetX = map.width - 240 >> 1;
        nodeOffsetY = map.height - 240 >> 1;
        // The current-node marker uses sprite list 3 and sits 5 pixels below the table y, while
        // nodes sit 10 below.
        this.sprites.drawFrameOrMarker(this.mapState.list[3], this.mapState.start, this.levelTable[this.saveManager.progress.stage][0] + this.mapState.originX + this.mapState.panX + nodeOffsetX, this.levelTable[this.saveManager.progress.stage][1] + this.mapState.originY + this.mapState.panY + nodeOffsetY + 5, false);
        switch (this.mapState.depth) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                // Depths 4 and 5 cover the whole screen with black, passing mapState.fade and 16 to
                // fillTinted.
                this.screen.fillTinted(0, 0, 240, 320, this.screen.toRgb565(0, 0, 0), this.mapState.fade, 16);
                break;
            case 6:
                this.screen.drawRect(52, 87, 136, 164, this.screen.toRgb565(89, 46, 30));
                this.screen.drawRect(53, 88, 134, 162, this.screen.toRgb565(89, 46, 30));
                this.screen.drawRect(54, 89, 132, 160, this.screen.toRgb565(89, 46, 30));
                this.screen.fillRect(54, 89, 133, 161, this.screen.toRgb565(203, 160, 98));
                this.screen.drawRect(56, 91, 128, 136, this.screen.toRgb565(89, 46, 30));
                this.screen.fillRect(57, 92, 127, 135, this.screen.toRgb565(255, 216, 139));
                this.saveManager.drawString(120, 130, "返回到", this.screen.toRgb565(89, 46, 30), 0, 1, false);
                this.saveManager.drawString(120, 150, "主菜单吗？", this.screen.toRgb565(89, 46, 30), 0, 1, false);
                // mapState.answer 0 highlights the left answer box and any other value highlights
                // the right one; the same test picks which answer text is drawn with the last flag
                // set.
                if (this.mapState.answer == 0) {
                    this.screen.drawRect(65, 230, 42, 19, this.screen.toRgb565(89, 46, 30));
                    this.screen.fillRect(66, 231, 41, 18, this.screen.toRgb565(254, 249, 157));
                } else {
                    this.screen.drawRect(132, 230, 42, 19, this.screen.toRgb565(89, 46, 30));
                    this.screen.fillRect(133, 231, 41, 18, this.screen.toRgb565(254, 249, 157));
                }
                this.saveManager.drawString(86, 233, "是", this.screen.toRgb565(89, 46, 30), 0, 1, this.mapState.answer == 0);
                this.saveManager.drawString(153, 233, "否", this.screen.toRgb565(89, 46, 30), 0, 1, this.mapState.answer != 0);
                break;
        }
    }

    /**
     * Starts the move toward a pending node: a questStep of 0 means none is pending, and a node
     * whose key is already found is ignored. Otherwise depth becomes 3 and the current-node
     * marker switches to frame 1, which updateWorld watches for.
     */
    private void checkEncounter() {
        if (this.saveManager.progress.questStep != 0 && !this.saveManager.progress.itemFlags[this.levelTable[this.saveManager.progress.questStep][7]]) {
            this.mapState.depth = 3;
            SpriteManager.setPose(this.mapState.list[3], this.mapState.start, 1);
        }
    }

    /**
     * Runs once per update. Each revealed node's animation is advanced; when advanceFrame returns
     * true, type 2 restarts at frame 0, and type 3 holds frame 1 and then either starts a stage
     * change or moves the current node.
     */
    private void updateWorld() {
        for (int i = 0; i < 38; i++) {
            if (this.saveManager.progress.revealedNodes[i] && this.sprites.advanceFrame(this.mapState.list[this.levelTable[i][8]], this.mapState.points[i])) {
                switch (this.mapState.points[i].type) {
                    case 2:
                        SpriteManager.setPose(this.mapState.list[this.levelTable[i][8]], this.mapState.points[i], 0);
                        break;
                    case 3:
                        SpriteManager.setPose(this.mapState.list[this.levelTable[i][8]], this.mapState.points[i], 1);
                        short node = (short) i;
                        boolean stageAdvanced;
                        // the next non-type-2 node after this one decides whether a new stage begins
                        findNext: {
                            if (this.levelTable[node][8] != 2) {
                                for (int bi = node + 1; bi < 38; bi++) {
                                    if (this.levelTable[bi][8] != 2) {
                                        if (this.levelTable[node][7] < this.levelTable[bi][7]) {
                                            short nextKey = this.levelTable[bi][7];
                                            this.mapState.depth = 2;
                                            this.mapState.pendingKey = (byte) nextKey;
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
                            // With nothing pending, progress.stage becomes i and then moves to each
                            // eligible forward route of every opened node from i on, so the last
                            // match wins. For example, if node 4 is opened with routes 7 and 9 and
                            // no later opened node matches, progress.stage ends at 9.
                            if (this.saveManager.progress.questStep == 0) {
                                this.saveManager.progress.stage = (short) i;
                                for (int bi = i; bi < 38; bi++) {
                                    if (this.saveManager.progress.clearedStages[bi]) {
                                        for (int r = 2; r <= 5; r++) {
                                            short dest;
                                            if (this.levelTable[bi][r] > bi && (this.levelTable[dest = this.levelTable[bi][r]][8] != 2 || this.saveManager.progress.itemFlags[this.levelTable[dest][7]])) {
                                                this.saveManager.progress.stage = dest;
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs even when routes moved progress.stage, so a pending node can still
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
        // becomes current and its key is marked found. questStep then returns to 0, the
        // marker goes back to frame 0 and depth becomes 0, which turns off the overlay.
        if (this.sprites.advanceFrame(this.mapState.list[3], this.mapState.start) && this.mapState.start.type == 1) {
            this.saveManager.progress.stage = this.saveManager.progress.questStep;
            this.saveManager.progress.itemFlags[this.levelTable[this.saveManager.progress.questStep][7]] = true;
            this.saveManager.progress.questStep = 0;
            SpriteManager.setPose(this.mapState.list[3], this.mapState.start, 0);
            this.mapState.depth = 0;
        }
    }
}
