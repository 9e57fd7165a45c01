/*
 * Sets up a battle stage and draws its overlay screens: the weapon-experience menu, fade and
 * letterbox transitions, story pages, status messages, the revive prompt, the intro pages and the
 * settings menu. prepareBattle resets the counters in battleState, loads the map through
 * MapController and MapLoader, places the leader and then calls enterStage, which decides whether
 * a stage script runs and adds elapsed time to the play-time record. The draw methods take little
 * input through parameters and read shared state instead. canvas.transitionState and
 * canvas.fadeCounter pick what a transition or story page shows, and battleState holds the menu
 * index and the two status-message slots that pushMessage fills and drawStatusMessages ages.
 * loadDialogTexts must run before drawDialogPage, which reads messages[0] to messages[4].
 */
package velmevio;

import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private GameState canvas;
    private DialogAssets dialog;
    private ScreenPainter graphics;
    private GameSaveManager world;
    private GameStateManager clock;
    private UnitController effectDispatcher;
    private TextPanel animator;
    private SpriteManager spriteUtil;
    private ItemTable items;
    private AchievementManager hud2;
    private PlayerController battle;
    private GameTimer audio;
    private MapController camera;
    private StageController battleRenderer;
    private Dialog bitmapBank;
    private ScriptRunner animation;
    private SoundManager hud;
    private SkillEffects cursor2;
    private MapLoader shop;
    private OpcodeDispatcher dialogBox;
    private ResourceLoader effects;
    private Image background;
    private Image[] frameImages;
    private Image[] animFrames;
    static boolean paused = false;
    /**
     * Five texts read by loadDialogTexts; drawDialogPage shows one per transition state (1, 2, 3,
     * 4, and 6 or 7 share the last).
     */
    private String[] messages;
    /**
     * Per-stage state: the status-message slots, turn and action counters, slot flags, the
     * weapon-menu index and the current stage index.
     */
    public SaveData battleState;
    /**
     * Only its value modulo 3 is used, to pick the horizontal spacing of the settings-menu arrows.
     */
    public int cursorX;
    /**
     * Picks the settings-menu arrow image: values 1 to 3 use the small 14x7 arrow, any other value
     * the tall 13x18 one.
     */
    public int centerY;
    public boolean dirty;
    /**
     * Page index into menuLabels and pageTexts on the intro page, and the selected row in the
     * settings menu.
     */
    private int cursorIndex;
    /**
     * Intro page bodies; a '|' character inside a text starts a new line.
     */
    private String[] pageTexts;
    private String[] menuLabels;
    private int frameCounter;

    /**
     * Starts stage index on the loaded map. It centres the camera on the leader, applies the speed
     * setting and empties both status-message slots. It then either runs the stage's script, on a
     * first visit to an uncleared map, or tells the camera to skip the event. Last, it adds the
     * time spent since canvas.stageStartTime to the play-time record.
     */
    private void enterStage(int index) {
        battleRenderer.setMode(70);
        camera.scrollTo(battle.leader.position.x, battle.leader.position.y);
        battleRenderer.focus(battle.leader);
        applyMoveSpeed(world.settings.speed);
        battleState.messageCount = 0;
        battleState.stageIndex = (short) index;
        battleState.ended = false;
        // A negative value marks a message slot as empty, so drawStatusMessages draws nothing
        // until pushMessage fills it.
        battleState.messageValues[0] = -1;
        battleState.messageValues[1] = -1;
        battleState.cleared = false;
        // A script runner is fetched and loaded only when entering stage 0 for the first time on
        // an uncleared map; later stages reuse the runner stored in animation.
        if (!world.progress.stageCleared[world.progress.mapId] && index == 0 && !canvas.stageEntered[index]) {
            animation = canvas.getScriptRunner();
            animation.load(world.progress.mapId);
        }
        if (!world.progress.stageCleared[world.progress.mapId] && !canvas.stageEntered[index]) {
            // If no runner was ever loaded, for example when the first entry was not at stage 0,
            // the script is silently skipped.
            if (animation != null) {
                animation.run(index, -1, false);
            }
        } else {
            camera.skipEvent();
        }
        if (world.progress.mapId == 14) {
            // Map 14 moves the leader to one tile right of and one tile above its home cell, then
            // refreshes the unit so its state matches the new cell.
            battleRenderer.moveTo(battle.leader, battle.leader.home.x + 1, battle.leader.home.y - 1);
            battle.refreshUnit(battle.leader);
        }
        Buffer2 buffer = hud2.record;
        buffer.playTime = (int)(buffer.playTime + (clock.now() - canvas.stageStartTime));
        hud2.setStat(39, hud2.record.playTime);
    }

    /**
     * Loads the current map for stage index and places the leader using index2, then hands over to
     * enterStage. The text panel's advance calls step a progress display between loading phases.
     * Placement must come before enterStage, which scrolls the camera to the leader's position.
     */
    public final void prepareBattle(int index, int index2) {
        animator = canvas.getTextPanel();
        animator.show();
        animator.advance();
        BattleScreen screen1 = this;
        // Clears the used flag of eight slots; battleState.slots must hold at least eight entries.
        for (int i = 0; i < 8; i++) {
            screen1.battleState.slots[i].used = false;
        }
        BattleScreen screen2 = this;
        battleState.turnCount = 0;
        screen2.battleState.actionCount = 0;
        screen2.battleState.cleared = false;
        screen2.battleState.selectedIndex = -1;
        // Resets the transition fields so the draw methods that switch on transitionState start
        // from no transition.
        canvas.transitionState = -1;
        canvas.transitionFinished = false;
        canvas.transitionTimer = 0;
        // This uses the stageIndex still stored from the previous enterStage call; the new index
        // is stored only inside enterStage below.
        canvas.stageEntered[battleState.stageIndex] = true;
        battleRenderer.register(battle.leader);
        battleRenderer.setPhase(0);
        camera.loadMap();
        shop.attach(camera.view);
        bitmapBank.reset();
        // The bitmap bank is reset before the map data loads, so sprites fetched later come from
        // the new map.
        shop.load(world.progress.mapId, index, camera.view);
        animator.advance();
        camera.initTiles();
        camera.initUnits();
        camera.initView();
        camera.placeLeader(battle.leader, index2);
        enterStage(index);
        // Maps 32 and 33 dispatch the leader's event with 57 and load no class sprite; every other
        // map uses 1 and loads the sprite for the leader's class and palette.
        if (world.progress.mapId != 32 && world.progress.mapId != 33) {
            dialogBox.dispatch(battle.leader.eventId, battle.leader.eventParam, 1);
            spriteUtil.loadSprite(battleRenderer.classes.spriteIds[battle.leader.classIndex], battle.leader.palette);
        } else {
            dialogBox.dispatch(battle.leader.eventId, battle.leader.eventParam, 57);
        }
        animator.advance();
        // Level-based stats are applied for the current mode, and then refreshUnit runs so the
        // unit reflects them.
        battle.applyLevel(battle.leader.level, world.progress.mode);
        battle.refreshUnit(battle.leader);
        canvas.resetInput();
        // Drops references used only while loading.
        graphics.buffer = null;
        canvas.loadingCache = null;
    }

    /**
     * Draws the weapon-experience menu, whose title reads "allocate experience points to raise
     * weapon proficiency", above the leader's unspent points. It shows three weapon rows spaced 27
     * px apart from y 148, and a back button that is highlighted when battleState.menuIndex is 3.
     * The leader's stats must be a LevelState.
     */
    private void drawSlotMenu() {
        Rect filter = spriteUtil.createFilter(dialog.assets.sprite, 7, 0, 0);
        graphics.drawRect(40, 75, 160, 179, graphics.rgb(89, 46, 30));
        graphics.drawRect(41, 76, 158, 177, graphics.rgb(89, 46, 30));
        graphics.drawRect(42, 77, 156, 175, graphics.rgb(89, 46, 30));
        graphics.fillRect(43, 78, 155, 174, graphics.rgb(203, 160, 98));
        graphics.drawRect(96, 79, 48, 16, graphics.rgb(255, 216, 139));
        graphics.fillRect(97, 80, 47, 15, graphics.rgb(207, 129, 90));
        graphics.drawRect(48, 97, 144, 152, graphics.rgb(89, 46, 30));
        graphics.fillRect(49, 98, 143, 151, graphics.rgb(176, 131, 108));
        world.drawTextBlock("分配经验值提高武器熟练度", 122, 100, 18, 12, null, graphics.rgb(255, 255, 255), 0, 16, 1, false);
        graphics.fillRect(57, 137, 127, 11, graphics.rgb(206, 212, 123));
        LevelState levelState = (LevelState) battle.leader.stats;
        world.drawNumber(levelState.expPoints, 179, 138, bitmapBank.getSprite(278, true), filter, 0, 2);
        for (int i = 0; i < 3; i++) {
            if (battleState.menuIndex == i) {
                graphics.drawRect(49, 148 + i * 27, 142, 25, graphics.rgb(255, 255, 171));
                graphics.fillRect(51, 148 + i * 27 + 2, 139, 22, graphics.rgb(255, 255, 171));
                graphics.fillRect(71, 148 + i * 27 + 14, 112, 8, graphics.rgb(76, 26, 20));
                // Bar width scales exp to 112 px: exp 30 against a capacity of 60 gives 30*112/60
                // = 56 px. expCapacity must not return 0, or the integer division throws.
                graphics.fillRect(71, 148 + i * 27 + 14, levelState.weapons[i].exp * 112 / battle.expCapacity((short) i), 8, graphics.rgb(255, 109, 0));
            } else {
                graphics.drawRect(49, 148 + i * 27, 142, 25, graphics.rgb(89, 46, 30));
                graphics.fillRect(51, 148 + i * 27 + 2, 139, 22, graphics.rgb(89, 46, 30));
                graphics.fillRect(71, 148 + i * 27 + 14, 112, 8, graphics.rgb(76, 26, 20));
                graphics.fillRect(71, 148 + i * 27 + 14, levelState.weapons[i].exp * 112 / battle.expCapacity((short) i), 8, graphics.rgb(255, 255, 85));
            }
            levelState = (LevelState) battle.leader.stats;
            // Weapon level is stored from zero, so one is added for display.
            world.drawNumber(levelState.weapons[i].level + 1, 100, 148 + i * 27 + 4, bitmapBank.getSprite(278, true), filter, 0, 0);
            world.drawNumber(levelState.weapons[i].exp, 148, 148 + i * 27 + 4, bitmapBank.getSprite(278, true), filter, 0, 2);
            world.drawNumber(battle.expNeeded((byte) i), 183, 148 + i * 27 + 4, bitmapBank.getSprite(278, true), filter, 0, 2);
            // Two crossed rectangles, 11x13 and 13x11, form a square with clipped corners behind
            // each row's icon.
            graphics.fillRect(56, 147 + i * 27 + 8, 11, 13, graphics.rgb(206, 160, 99));
            graphics.fillRect(55, 147 + i * 27 + 8 + 1, 13, 11, graphics.rgb(206, 160, 99));
        }
        if (battleState.menuIndex != 3) {
            graphics.drawRect(49, 229, 142, 21, graphics.rgb(89, 46, 30));
            graphics.fillRect(51, 231, 139, 18, graphics.rgb(89, 46, 30));
            // The label reads "back"; its colours swap when menuIndex is 3, the selected state.
            world.drawString(120, 231, "返回", graphics.rgb(255, 255, 171), 0, 1, true);
        } else {
            graphics.drawRect(49, 229, 142, 21, graphics.rgb(255, 255, 171));
            graphics.fillRect(51, 231, 139, 18, graphics.rgb(255, 255, 171));
            world.drawString(120, 231, "返回", graphics.rgb(89, 46, 30), 0, 1, true);
        }
        spriteUtil.drawFrame(dialog.assets.sprite, 58, 0, 120, 158, false);
        for (int i = 0; i < 3; i++) {
            battleState.getClass();
        }
    }

    /**
     * Draws the black masks for the transition step in canvas.transitionState. States 0 and 4
     * clear the whole screen, and state 1 closes two bars toward the view's vertical centre as
     * transitionStep grows. States 2 and 3 mask everything outside the map view, state 2 also
     * covering its last tile row. Any other state draws nothing.
     */
    private void drawScreenFade() {
        if (canvas.transitionState == 0) {
            graphics.clearScreen();
            return;
        }
        if (canvas.transitionState == 1) {
            // The top bar ends transitionStep*16 px above the view centre: with top 40, 10 rows
            // and step 2 it is 40 + 80 - 32 = 88 px tall.
            graphics.fillRect(camera.view.left, 0, 240, camera.view.top + 16 * camera.view.rows / 2 - (canvas.transitionStep << 4), 0);
            graphics.fillRect(camera.view.left, camera.view.top + 16 * camera.view.rows / 2 + (canvas.transitionStep << 4), 240, 320 - camera.view.top + 16 * camera.view.rows / 2 + (canvas.transitionStep << 4), 0);
            return;
        }
        if (canvas.transitionState == 2) {
            graphics.fillRect(camera.view.left, 0, 240, camera.view.top, 0);
            graphics.fillRect(camera.view.left, camera.view.top + 16 * camera.view.rows - 16, 240, 320 - camera.view.top + 16 * camera.view.rows + 16, 0);
            return;
        }
        if (canvas.transitionState == 3) {
            graphics.fillRect(camera.view.left, 0, 240, camera.view.top, 0);
            graphics.fillRect(camera.view.left, camera.view.top + 16 * camera.view.rows, 240, 320 - camera.view.top + 16 * camera.view.rows, 0);
            return;
        }
        if (canvas.transitionState == 4) {
            graphics.clearScreen();
        }
    }

    /**
     * Draws the story pages selected by canvas.transitionState. State 0 fades the battle scene to
     * black, states 1 to 3 show messages[0..2], and state 4 fades in sprite 225 with messages[3].
     * State 5 is blank, and states 6 and 7 scroll messages[4] upward under sprite 225.
     */
    private void drawDialogPage() {
        // A new BoxedInt holding the current fade value is passed to drawTextBlock, so whatever it
        // does to the box never reaches canvas.fadeCounter.
        BoxedInt boxed = new BoxedInt(canvas.fadeCounter.value);
        if (canvas.transitionState == 0) {
            drawBattle();
            // The battle is redrawn underneath and then covered by a black fill at strength
            // fadeCounter out of 48.
            graphics.fillFade(0, 0, 240, 320, graphics.rgb(0, 0, 0), canvas.fadeCounter.value, 48);
            return;
        }
        if (canvas.transitionState == 1) {
            String text = messages[0];
            graphics.clearScreen();
            world.drawTextBlock(text, 120, 130, 18, 22, boxed, graphics.rgb(255, 255, 255), 0, 16, 1, false);
            return;
        }
        if (canvas.transitionState == 2) {
            String text = messages[1];
            graphics.clearScreen();
            world.drawTextBlock(text, 120, 130, 18, 22, boxed, graphics.rgb(255, 255, 255), 0, 16, 1, false);
            return;
        }
        if (canvas.transitionState == 3) {
            String text = messages[2];
            graphics.clearScreen();
            world.drawTextBlock(text, 120, 130, 18, 22, boxed, graphics.rgb(255, 255, 255), 0, 16, 1, false);
            return;
        }
        if (canvas.transitionState == 4) {
            ImageSprite sprite = bitmapBank.getSprite(225, true);
            String text = messages[3];
            graphics.clearScreen();
            if (canvas.plainFade) {
                world.drawSprite(120, 140, sprite.width, sprite.height, sprite, 0, 0, 0, canvas.fadeCounter.value, 32, 4);
                // The text strength runs opposite to the sprite's: 32 - fadeCounter, so
                // fadeCounter 8 gives the sprite 8 and the text 24 out of 32.
                world.drawTextBlock(text, 120, 220, 18, 22, null, graphics.rgb(255, 255, 255), 32 - canvas.fadeCounter.value, 32, 1, false);
                return;
            } else {
                world.drawSprite(120, 140, sprite.width, sprite.height, sprite, 0, 0, graphics.rgb(0, 0, 0), canvas.fadeCounter.value, 32, 4);
                world.drawTextBlock(text, 120, 220, 18, 22, null, graphics.rgb(255, 255, 255), 32 - canvas.fadeCounter.value, 32, 1, false);
                return;
            }
        }
        if (canvas.transitionState == 5) {
            graphics.clearScreen();
            return;
        }
        if (canvas.transitionState == 6 || canvas.transitionState == 7) {
            ImageSprite sprite = bitmapBank.getSprite(225, true);
            graphics.clearScreen();
            // The text's y is 320 - fadeCounter, so it rises as the counter grows: at 100 it sits
            // at y 220.
            world.drawTextBlock(messages[4], 120, 320 - canvas.fadeCounter.value, 18, 22, null, graphics.rgb(255, 255, 255), 0, 16, 1, false);
            // The top 170 px are blacked out after the text, so scrolled text vanishes there
            // before the sprite is drawn on top.
            graphics.fillRect(0, 0, 240, 170, graphics.rgb(0, 0, 0));
            world.drawSprite(120, 110, sprite.width, sprite.height, sprite, 0, 0, graphics.rgb(0, 0, 0), canvas.fadeCounter.value, 0, 4);
        }
    }

    // Reads five length-prefixed strings from resource 0.
    public final void loadDialogTexts() {
        byte[] data = effects.loadData(0);
        // The first two bytes of the resource are skipped. Each entry is a 2-byte length followed
        // by that many bytes: a length of 10 at offset 2 covers bytes 4 to 13, and the next length
        // is read at 14.
        int offset = 2;
        for (int i = 0; i < 5; i++) {
            int length = ResourceLoader.readInt(data, offset, 2);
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
            if (battleState.messageValues[i] >= 0) {
                // Type 0 reads "not enough magic" and type 1 "cannot be used yet"; an unknown type
                // reuses the previous line's text or the empty string.
                switch (battleState.messageTypes[i]) {
                    case 0:
                        text = "魔法不足.";
                        break;
                    case 1:
                        text = "现在还不能使用.";
                        break;
                    case 2:
                        // Item values start at 1, so value - 1 indexes items.entries; the line
                        // reads "obtained [name]".
                        text = new StringBuffer("获得[").append(items.entries[battleState.messageValues[i] - 1].name).append("]").toString();
                        break;
                    case 3:
                        // Type 3 shows the map text at index value.
                        text = camera.texts[battleState.messageValues[i]];
                        break;
                }
                world.drawString(5, y + 1, text, graphics.rgb(255, 255, 255), 0, 0, false);
                battleState.messageTimers[i]++;
                if (battleState.messageTimers[i] > 20) {
                    battleState.messageTimers[i] = 0;
                    battleState.messageValues[i] = -1;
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
            battleState.messageValues[1] = battleState.messageValues[0];
            battleState.messageTypes[1] = battleState.messageTypes[0];
            battleState.messageTimers[1] = battleState.messageTimers[0];
        }
        // The value is narrowed to a byte, so only 0 to 127 display: 130 becomes -126, which
        // drawStatusMessages treats as an empty slot.
        battleState.messageValues[0] = (byte) value;
        battleState.messageTypes[0] = (short) index;
        battleState.messageTimers[0] = 0;
    }

    /**
     * Draws a black box with sprite 297 at the left edge, level with the last tile row of the map
     * view; in canvas state 25 everything is drawn 20 px lower.
     */
    private void drawSelectionCursor() {
        ImageSprite sprite = bitmapBank.getSprite(297, true);
        int offset = 0;
        if (canvas.state == 25) {
            offset = 20;
        }
        graphics.fillRect(0, camera.view.top + (camera.view.rows - 1) * camera.view.tileHeight - 11 + offset, 36, 1, 0);
        graphics.fillRect(0, camera.view.top + (camera.view.rows - 1) * camera.view.tileHeight - 10 + offset, 37, 10, 0);
        world.drawSprite(1, camera.view.top + (camera.view.rows - 1) * camera.view.tileHeight - 9 + offset, sprite.width, sprite.height, sprite, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Draws a prompt reading "can revive N more times; temporarily invincible", where N is
     * world.progress.revivesLeft, with a confirm button labelled by dialog.confirmLabel.
     */
    private void drawReviveDialog() {
        graphics.drawRect(45, 97, 150, 145, graphics.rgb(89, 46, 30));
        graphics.drawRect(46, 98, 148, 143, graphics.rgb(255, 255, 255));
        graphics.fillRect(47, 99, 147, 142, graphics.rgb(255, 216, 139));
        graphics.drawRect(49, 101, 142, 118, graphics.rgb(176, 131, 108));
        graphics.fillRect(50, 102, 141, 117, graphics.rgb(254, 249, 157));
        String text = new StringBuffer("还能复活").append(world.progress.revivesLeft).append("次。暂时变为无敌状态。").toString();
        world.drawTextBlock(text, 61, 110, 18, 20, null, 0, 0, 0, 0, false);
        graphics.drawRect(99, 222, 42, 19, graphics.rgb(176, 131, 108));
        graphics.fillRect(100, 223, 41, 18, graphics.rgb(254, 249, 157));
        world.drawString(120, 225, dialog.confirmLabel, graphics.rgb(89, 46, 30), 0, 1, true);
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
            graphics.drawRect(world.panelX - 36, world.panelY - 69, 72, 19, graphics.rgb(255, 216, 139));
            graphics.fillRect(world.panelX - 35, world.panelY - 68, 71, 18, graphics.rgb(207, 129, 90));
            graphics.drawText(world.panelX - 35, world.panelY - 66, "游戏介绍", graphics.rgb(254, 249, 157));
        } else {
            graphics.drawRect(world.panelX - 57, world.panelY - 59, 128, 127, graphics.rgb(176, 131, 108));
            graphics.fillRect(world.panelX - 56, world.panelY - 58, 127, 126, graphics.rgb(254, 249, 157));
            offset = 10;
            y = 33;
        }
        canvas.gfx.setColor(89, 46, 30);
        canvas.gfx.drawString(menuLabels[cursorIndex], 120, world.panelY + y - 83, 17);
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
                    MatrixFont.getInstance().drawString(canvas.gfx, text, world.panelX + offset - 62 + column * 13, world.panelY + y - 61 + line * 13, 0);
                }
                i++;
                column++;
            }
        }
        if (flag2) {
            // The counter always shows 12 as the total, whatever the size of pageTexts.
            String text = new StringBuffer("< ").append(cursorIndex + 1).append(" / ").append(12).append(" >").toString();
            GameSaveManager gsm = world;
            int x = world.panelX + offset;
            int py = world.panelY + y + 36;
            int color = graphics.rgb(89, 46, 30);
            world.getClass();
            gsm.drawString(x, py, text, color, 0, 1, true);
        }
    }

    // Draws a row of rising bars; lit bars are white, unlit ones grey.
    private void drawBarMeter(int x, int y, int count, boolean flag) {
        for (int i = 0; i < count; i++) {
            // Bar i starts 4*i px to the right and 3*i px higher, and is 5 + 3*i px tall: bar 2 at
            // (x+8, y-6) is 11 px tall. The 2-px inner fill leaves a 1-px grey rim.
            graphics.fillRect(x + (i << 2), y - i * 3, 4, 5 + i * 3, graphics.rgb(51, 51, 51));
            if (flag) {
                graphics.fillRect(x + 1 + (i << 2), y + 1 - i * 3, 2, 3 + i * 3, graphics.rgb(255, 255, 255));
                continue;
            }
            graphics.fillRect(x + 1 + (i << 2), y + 1 - i * 3, 2, 3 + i * 3, graphics.rgb(153, 153, 153));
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
        ImageSprite sprite1 = bitmapBank.getSprite(226, true);
        ImageSprite sprite2 = bitmapBank.getSprite(227, true);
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
            graphics.fillRect(world.panelX - 35 + 7, world.panelY - 68 + 8, 71, 18, graphics.rgb(207, 129, 90));
            graphics.drawLabel(world.panelX - 35 + 7, world.panelY - 66 + 8, "游戏设置", graphics.rgb(254, 249, 157));
        } else {
            drawFrameBorder();
            graphics.drawRect(world.panelX - 36, world.panelY - 69, 72, 19, graphics.rgb(255, 216, 139));
            graphics.fillRect(world.panelX - 35, world.panelY - 68, 71, 18, graphics.rgb(207, 129, 90));
            graphics.drawLabel(world.panelX - 35, world.panelY - 66, "游戏设置", graphics.rgb(254, 249, 157));
        }
        // Label rows come from sprite 227 at 14-px steps; row 1 is never drawn, and both branches
        // draw the same region.
        for (int i = 0; i < 3; i++) {
            if (cursorIndex == i && i != 1) {
                graphics.drawRegion(world.panelX + offset - 40, world.panelY + y - 40 + i * 18, 42, 14, sprite2, 0, i * 14, 0);
                continue;
            }
            if (i != 1) {
                graphics.drawRegion(world.panelX + offset - 40, world.panelY + y - 40 + i * 18, 42, 14, sprite2, 0, i * 14, 0);
            }
        }
        // Each meter draws five grey bars first and then overlays the lit ones, so only the first
        // count bars show white.
        drawBarMeter(world.panelX + offset + 4, world.panelY + y - 30, 5, false);
        drawBarMeter(world.panelX + offset + 4, world.panelY + y - 30, world.settings.volume, true);
        drawBarMeter(world.panelX + offset + 4, world.panelY + y + 2 + 1, 5, false);
        // Speed is shown as speed + 1 lit bars, so speed 0 still lights one bar.
        drawBarMeter(world.panelX + offset + 4, world.panelY + y + 2 + 1, world.settings.speed + 1, true);
        if (flag2) {
            if (centerY == 1) {
                // The arrows sit at cursorIndex*32 px below the first meter and are pushed outward
                // by arrowOffset. As cursorX advances, that offset cycles through 12, 17 and 13
                // px; a negative cursorX leaves it 0.
                world.drawSprite(world.panelX + offset - 30 - arrowOffset, world.panelY + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 0, 5);
                world.drawSprite(world.panelX + offset + 35 + arrowOffset, world.panelY + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 2048, 3);
                return;
            } else if (centerY == 2) {
                world.drawSprite(world.panelX + offset - 30 - arrowOffset, world.panelY + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 0, 5);
                world.drawSprite(world.panelX + offset + 35 + arrowOffset, world.panelY + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 2048, 3);
                return;
            } else if (centerY == 3) {
                world.drawSprite(world.panelX + offset - 30 - arrowOffset, world.panelY + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 0, 5);
                world.drawSprite(world.panelX + offset + 35 + arrowOffset, world.panelY + y - 30 + (cursorIndex << 5), 14, 7, sprite1, 16, 147, 0, 0, 2048, 3);
                return;
            } else {
                world.drawSprite(world.panelX + offset - 30 - arrowOffset, world.panelY + y - 30 + (cursorIndex << 5), 13, 18, sprite1, 0, 141, 0, 0, 0, 5);
                world.drawSprite(world.panelX + offset + 35 + arrowOffset, world.panelY + y - 30 + (cursorIndex << 5), 13, 18, sprite1, 0, 141, 0, 0, 2048, 3);
                return;
            }
        }
    }
}
