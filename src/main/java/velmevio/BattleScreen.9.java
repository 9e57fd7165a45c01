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
package velmevio;

public final class BattleScreen {
    private GameState canvas;
    private BattleScreen2 sprites;
    private ScreenPainter graphics;
    private GameSaveManager world;
    private GameStateManager clock;
    private SoundManager hud;
    private TextPanel animator;
    private SpriteManager spriteUtil;
    private UnitController effectDispatcher;
    private AchievementManager hud2;
    private MapController camera;
    private StageController battleRenderer;
    private Dialog bitmapBank;
    private ScriptRunner animation;
    private ShotConfigurator dialog;
    private GameTimer audio;
    private MapLoader shop;
    private OpcodeDispatcher dialogBox;
    private ResourceLoader effects;
    /**
     * Shared by all instances; onKeyPressed sets it true whenever the sound level becomes nonzero
     * and false when it wraps back to zero.
     */
    static boolean paused = false;
    public SaveData battleState;
    private int holdTimer;
    public int cursorX;
    /**
     * Set back to 0 by every up, down, left or right press in onKeyPressed.
     */
    public int centerY;
    public boolean dirty;
    private int frameCount;
    /**
     * Set to 0 by the key codes -8 and -7 in both key handlers.
     */
    private int exitCode;
    /**
     * Cursor shared by both key handlers: onKeyPressed wraps it with a count of 2 and
     * onKeyReleased with a count of 12, and onKeyPressed reads values 0, 1, 3 and 4 to choose
     * which setting left or right changes.
     */
    private int cursorIndex;
    private Label[] enemies;
    /**
     * Scroll offset for the about credits; it grows by 2 per draw and goes back to 0 once it
     * passes 30000.
     */
    private int idleCounter;
    private StateCodec defaultSettings;
    private MoveTarget backupSave;
    private Path lockState;
    /**
     * One row per map node: columns 0 and 1 are added to the node's x and y, columns 2 to 5 are
     * read as destination nodes, column 7 indexes clearedStages, and column 8 picks the
     * lockState.list entry used for the node.
     */
    private short[][] levelTable;


    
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
        graphics.drawRect(this.world.cellWidth - 36, this.world.cellHeight - 69, 72, 19, graphics.toRgb565(255, 216, 139));
        graphics.fillRect(this.world.cellWidth - 35, this.world.cellHeight - 68, 71, 18, graphics.toRgb565(207, 129, 90));
        graphics.drawText(this.world.cellWidth - 35, this.world.cellHeight - 66, "游戏关于", graphics.toRgb565(254, 249, 157));

        canvas.gfx.setColor(89, 46, 30);
        canvas.gfx.setClip(56, 110, 128, 136);
        // scroll the credit lines upwards, wrapping around once the whole list has passed
        for (int i = 0; i < credits.length; i++) {
            canvas.gfx.drawString(credits[i], 120, 246 + ((canvas.gfx.getFont().getHeight() + 5) * i - this.idleCounter) % ((canvas.gfx.getFont().getHeight() + 5) * credits.length >= 136 ? (canvas.gfx.getFont().getHeight() + 5) * credits.length : 136), 17);
        }
        this.idleCounter += 2;
        if (this.idleCounter > 30000) {
            this.idleCounter = 0;
        } 
        // Restores the full 240x320 clip so later drawing is not cut to the credits box.
        canvas.gfx.setClip(0, 0, 240, 320);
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
                this.cursorIndex = GameSaveManager.wrapIndex(this.cursorIndex, 12, false);
                break;
            case -4:
            case 54:
                this.cursorIndex = GameSaveManager.wrapIndex(this.cursorIndex, 12, true);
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
                this.cursorIndex = GameSaveManager.wrapIndex(this.cursorIndex, 2, false);
                this.centerY = 0;
                break;
            case -2:
            case 56:
                this.cursorIndex = GameSaveManager.wrapIndex(this.cursorIndex, 2, true);
                this.centerY = 0;
                break;
            case -3:
            case 52:
                this.centerY = 0;
                if (cursorIndex == 0) {
                    // Sound level is stepped by wrapIndex with a count of 6; level 0 stops the
                    // channels, and any other level plays track 44 as a sample.
                    world.settings.soundLevel = GameSaveManager.wrapIndex(world.settings.soundLevel, 6, false);
                    if (world.settings.soundLevel == 0) {
                        hud.resetChannels();
                        paused = false;
                    } else {
                        hud.playTrack(44, false, 5);
                        paused = true;
                    }
                } else if (cursorIndex == 1) {
                    world.settings.speedLevel = GameSaveManager.wrapIndex(world.settings.speedLevel, 5, false);
                } else if (cursorIndex == 3) {
                    world.settings.mode = GameSaveManager.wrapIndex(world.settings.mode, 3, false);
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
                    this.world.settings.soundLevel = GameSaveManager.wrapIndex(this.world.settings.soundLevel, 6, true);
                    if (this.world.settings.soundLevel == 0) {
                        this.hud.resetChannels();
                        paused = false;
                    } else {
                        paused = true;
                        this.hud.playTrack(44, false, 5);
                    }
                } else if (cursorIndex == 1) {
                    this.world.settings.speedLevel = GameSaveManager.wrapIndex(this.world.settings.speedLevel, 5, true);
                    // A right press on the speed row also pushes the new level into clock.speed
                    // through applyMoveSpeed.
                    applyMoveSpeed(this.world.settings.speedLevel);
                } else if (cursorIndex == 3) {
                    this.world.settings.mode = GameSaveManager.wrapIndex(this.world.settings.mode, 3, true);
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
        this.graphics.drawRect(this.world.cellWidth - 68, this.world.cellHeight - 73, 136, 164, this.graphics.toRgb565(89, 46, 30));
        this.graphics.drawRect(this.world.cellWidth - 67, this.world.cellHeight - 72, 134, 162, this.graphics.toRgb565(89, 46, 30));
        this.graphics.drawRect(this.world.cellWidth - 66, this.world.cellHeight - 71, 132, 160, this.graphics.toRgb565(89, 46, 30));
        this.graphics.fillRect(this.world.cellWidth - 66, this.world.cellHeight - 71, 133, 161, this.graphics.toRgb565(203, 160, 98));
        this.graphics.drawRect(this.world.cellWidth - 64, this.world.cellHeight - 50, 128, 136, this.graphics.toRgb565(89, 46, 30));
        this.graphics.fillRect(this.world.cellWidth - 63, this.world.cellHeight - 49, 127, 135, this.graphics.toRgb565(255, 216, 139));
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
        ImageSprite mapImg = this.bitmapBank.getBitmap(214, false);
        this.animator = this.canvas.openLoadingPanel();
        this.animator.loadLabels();
        this.animator.drawLabels();
        this.bitmapBank.getBitmap(214, false);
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
            SpriteManager.unloadSprite(this.lockState.points[i]);
        }
        SpriteManager.unloadSprite(this.lockState.start);
        SpriteManager.unloadSprite(this.lockState.end);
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
        this.canvas.closeLoadingPanel();
        this.graphics.buffer = null;
        this.canvas.loadingResource = null;
    }

    
    /**
     * Draws the map at the origin plus the lockState.w and hgt offsets, then the node-name banner,
     * the route markers, every revealed node and the current-node marker. It ends with the overlay
     * chosen by lockState.depth.
     */
    private void drawWorldMap() {
        ImageSprite mapImg = this.bitmapBank.getBitmap(214, true);
        ImageSprite text = this.bitmapBank.getBitmap(319, true);
        // Vertical offset of nodes inside the map image: a 300-pixel-tall map gives (300 - 240) >>
        // 1 = 30.
        int yy = mapImg.height - 240 >> 1;
        this.graphics.clearBlack();
        this.world.drawAlignedSprite(this.lockState.ox + this.lockState.w, this.lockState.oy + this.lockState.hgt, mapImg.width, mapImg.height, mapImg, 0, 0, 0, 0, 0, 0);
        // place the node name banner at the top or bottom, away from the current node
        if (this.lockState.oy + this.lockState.hgt + this.levelTable[this.world.progress.currentNode][1] + 10 + yy > 140) {
            this.graphics.drawClipped((240 - text.width) / 2, 20, text.width, text.height, text, 0, 0, 0);
            this.world.drawAlignedText(120, 24, this.camera.labels[this.world.progress.currentNode], this.graphics.toRgb565(255, 255, 255), 0, 1, false);
        } else {
            this.graphics.drawClipped((240 - text.width) / 2, 270, text.width, text.height, text, 0, 0, 0);
            this.world.drawAlignedText(120, 274, this.camera.labels[this.world.progress.currentNode], this.graphics.toRgb565(255, 255, 255), 0, 1, false);
        }
        ImageSprite bb = this.bitmapBank.getBitmap(214, true);
        int xx = bb.width - 240 >> 1;
        yy = bb.height - 240 >> 1;
        for (int ti = 0; ti < 38; ti++) {
            if (this.world.progress.revealedNodes[ti]) {
                if (this.world.progress.openedNodes[ti]) {
                    // draw the paths leading to later reachable nodes
                    for (int r = 2; r <= 5; r++) {
                        byte dest;
                        // A route is drawn only forward (dest > ti), only to a revealed node, and
                        // only if that node's column 8 is not 2 or its stage is already cleared.
                        if ((dest = (byte) this.levelTable[ti][r]) > ti && this.world.progress.revealedNodes[dest] && (this.levelTable[dest][8] != 2 || this.world.progress.clearedStages[this.levelTable[dest][7]])) {
                            this.spriteUtil.drawPoseOrMarker(this.lockState.list[4], (short) dest, 0, this.lockState.ox + this.lockState.w + (bb.width >> 1), this.lockState.oy + this.lockState.hgt + (bb.height >> 1) + 10, false);
                        }
                    }
                }
                // Nodes are placed at their table position plus the map origin, scroll offsets and
                // centering offsets, 10 pixels lower than the raw table y.
                this.spriteUtil.drawFrameOrMarker(this.lockState.list[this.levelTable[ti][8]], this.lockState.points[ti], this.levelTable[ti][0] + this.lockState.ox + this.lockState.w + xx, this.levelTable[ti][1] + this.lockState.oy + this.lockState.hgt + 10 + yy, false);
            }
        }
        bb = this.bitmapBank.getBitmap(214, true);
        xx = bb.width - 240 >> 1;
        yy = bb.height - 240 >> 1;
        // The current-node marker uses sprite list 3 and sits 5 pixels below the table y, while
        // nodes sit 10 below.
        this.spriteUtil.drawFrameOrMarker(this.lockState.list[3], this.lockState.start, this.levelTable[this.world.progress.currentNode][0] + this.lockState.ox + this.lockState.w + xx, this.levelTable[this.world.progress.currentNode][1] + this.lockState.oy + this.lockState.hgt + yy + 5, false);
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
                gameSaveManager.drawAlignedText(120, 130, "返回到", rgb565, 0, 1, false);
                GameSaveManager gameSaveManager2 = this.world;
                int rgb5652 = this.graphics.toRgb565(89, 46, 30);
                gameSaveManager2.drawAlignedText(120, 150, "主菜单吗？", rgb5652, 0, 1, false);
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
                this.world.drawAlignedText(86, 233, "是", this.graphics.toRgb565(89, 46, 30), 0, 1, this.lockState.seed == 0);
                this.world.drawAlignedText(153, 233, "否", this.graphics.toRgb565(89, 46, 30), 0, 1, this.lockState.seed != 0);
                break;
        }
    }

    
    /**
     * Starts the move toward a pending node: a pendingNode of 0 means none is pending, and a node
     * whose stage is already cleared is ignored. Otherwise depth becomes 3 and the current-node
     * marker switches to frame 1, which updateWorld watches for.
     */
    private void checkEncounter() {
        if (this.world.progress.pendingNode != 0 && !this.world.progress.clearedStages[this.levelTable[this.world.progress.pendingNode][7]]) {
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
                            if (this.world.progress.pendingNode == 0) {
                                this.world.progress.currentNode = (short) i;
                                for (int bi = i; bi < 38; bi++) {
                                    if (this.world.progress.openedNodes[bi]) {
                                        for (int r = 2; r <= 5; r++) {
                                            short dest;
                                            if (this.levelTable[bi][r] > bi && (this.levelTable[dest = this.levelTable[bi][r]][8] != 2 || this.world.progress.clearedStages[this.levelTable[dest][7]])) {
                                                this.world.progress.currentNode = dest;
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
            this.world.progress.currentNode = this.world.progress.pendingNode;
            this.world.progress.clearedStages[this.levelTable[this.world.progress.pendingNode][7]] = true;
            this.world.progress.pendingNode = 0;
            SpriteManager.setFrame(this.lockState.list[3], this.lockState.start, 0);
            this.lockState.depth = 0;
        }
    }
}
