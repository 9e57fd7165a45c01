/*
 * Sets up the starting state for the battle screen. The only method is the constructor, which
 * fills fixed layout tables, text arrays and a 38-node map graph. It creates the helper objects it
 * owns, BattleState, TileMap, Frame and LockState, and takes the shared Game instance last. Most
 * other fields keep Java defaults (null, zero, false) after construction, so code that reads them
 * must handle those defaults. Only mapNodes, pageTexts, menuLabels, frameIndex, messages and title
 * keep the constructed data; the other tables built here exist only as locals of the constructor.
 */
package velmevio;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Final, so it cannot be subclassed, and all of its setup happens in the single no-argument
 * constructor.
 */
public final class BattleScreen {
    /**
     * Read from Game.instance as the constructor's last step, so it holds whatever that static
     * referred to at that moment and does not follow later changes to it.
     */
    private GameState game;
    private SpriteSet sprites;
    private EffectLayer effects;
    private Animation animation;
    private ScreenPainter renderer;
    private World world;
    private Hud hud;
    private SpriteUtil spriteUtil;
    private Audio audio;
    private Cutscene cutscene;
    private Animator animator;
    private Dialog dialog;
    private DialogBox dialogBox;
    private Collision collision;
    private ScriptRunner scriptRunner;
    private Shop shop;
    private SoundManager soundManager;
    private Inventory inventory;
    private SaveManager saveManager;
    private Clock clock;
    private InputHandler input;
    private Image background;
    private Image[] frameImages;
    private Image[] animFrames;
    private Image[] iconImages;
    private Image highlightImage;
    private Image arrowIcon;
    private Image cursorImage;
    private Image[] effectFrames;
    /**
     * Fixed at 240 by 320; every map node coordinate built below (x from 10 to 218, y from 22 to
     * 204) falls inside this area.
     */
    private int screenWidth = 240;
    private int screenHeight = 320;
    /**
     * Both offsets start at zero and the constructor does not change them.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Ends up as {0, 1, 2}: the constructor assigns slots 1 and 2, and slot 0 keeps Java's zero
     * default.
     */
    private int[] frameIndex;
    private boolean loaded;
    /**
     * Static, so one flag is shared by every BattleScreen and keeps its value when a new instance
     * is built; the constructor does not reset it.
     */
    static boolean paused = false;
    private Player musicPlayer;
    /**
     * Created with five null slots; nothing in the constructor fills them, so readers must expect
     * null entries.
     */
    private String[] messages;
    /**
     * Public and created fresh for each instance, so other classes read and change it directly
     * rather than through methods.
     */
    public BattleState battleState;
    private String title;
    private short rank;
    private MoveTarget cursor;
    private StateCodec layout;
    private int frameTick;
    private int holdTimer;
    private int flashCount;
    /**
     * Public position fields, left at zero by the constructor for other classes to set.
     */
    public int cursorX;
    public int centerY;
    /**
     * Public; the constructor sets it to false explicitly, which matches Java's default.
     */
    public boolean dirty;
    private int bonusPoints;
    private int comboCount;
    private int rotateAngle;
    private int chargeLevel;
    private int cursorIndex;
    private int selectedIndex;
    private boolean gameOver;
    /**
     * Stays null after construction because no enemy data is created here.
     */
    private NodeData[] enemies;
    private String[] pageTexts;
    private String[] menuLabels;
    private int pageIndex;
    private int scrollOffset;
    private int pageCount;
    private int scaleL;
    private StateCodec defaultSettings;
    private MoveTarget backupSave;
    private short capacityInc;
    private LockState lockState;
    /**
     * Receives the 38-row table built at the end of the constructor; every row has nine shorts.
     */
    private short[][] mapNodes;

    /**
     * Fills every table in a fixed order and reads Game.instance last; none of the image fields is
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
        battleState = new BattleState();
        // Stored as-is in title; the text contains '//' sequences between its parts.
        title = "[\uc774\uc6a9\uc548\ub0b4]//\uc774 \uac8c\uc784\uc740 \uac8c\uc784 \uc774\uc6a9\uc2dc \ubcc4\ub3c4 \ube44\uc6a9\uc774 \ubc1c\uc0dd\ud558\uc9c0 \uc54a\ub294 \ub2e8\ub3c5\ud615 \uac8c\uc784\uc785\ub2c8\ub2e4. \uac8c\uc784\uc911 \uc720\ub8cc\uc544\uc774\ud15c \uad6c\uc785 \ubc0f \ub124\ud2b8\uc6cd \uc774\uc6a9\uc2dc \ud1b5\ud654\ub8cc \ubc0f \ucd94\uac00 \uc815\ubcf4\uc774\uc6a9\ub8cc\uac00 \ubc1c\uc0dd\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.//\uc544\ubb34\ud0a4\ub098 \ub204\ub974\uc138\uc694.";
        rank = 0;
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
        new Effect();
        new Effect();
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
        // A separate Frame and TileMap from layout and cursor, each newly created per instance.
        defaultSettings = new StateCodec();
        backupSave = new MoveTarget();
        // One LockState per BattleScreen, created here.
        lockState = new LockState();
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
        mapNodes = nodes;
        // Done last, after every table and helper object exists; if Game.instance is null at this
        // point, game stays null.
        game = GameState.instance;
    }
}
