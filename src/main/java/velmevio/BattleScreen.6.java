/*
 * Runs one battle screen on a fixed 240x320 canvas: the timed logo and intro sequence with a MIDI
 * jingle, level setup, pickup rewards, wave progress with milestone bonuses, and a fixed pool of
 * 64 popups drawn at map-relative positions. Almost all mutable state is shared through
 * battleState and world.progress, not kept in locals. startLevel creates battle.player, and
 * applyReward, addScore and beginDialogue then read battle.player.owner as a LevelState, so they
 * depend on it having run. Fades and flashes are only queued as a flag plus a color, and drawFade
 * turns the color into a screen clear.
 */
package velmevio;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Every collaborator field below is dereferenced with no null check, so all of them must be
 * assigned before any method here runs.
 */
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
    private PlayerController battle;
    private SkillEffects cursor2;
    private MapController camera;
    private StageController battleRenderer;

    private Dialog bitmapBank;
    private GameTimer audio;
    private OpcodeDispatcher dialogBox;

    private Image background;
    private Image[] frameImages;
    private Image[] animFrames;
    private Image[] iconImages;
    private Image background2;

    /**
     * The screen size is fixed; halving it with >>1 gives the center point (120, 160) that the
     * intro layout is positioned from.
     */
    private int screenWidth = 240;
    private int screenHeight = 320;

    /**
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
     * Three independent indices into animFrames, one per animated icon, each cycling 0, 1, 2.
     */
    private int[] frameIndex;

    /**
     * When false, intro stage 0 returns early each frame after counting; when true, it also draws
     * frameImages[0] at the bottom edge.
     */
    private boolean loaded;

    /**
     * Static, so one value is shared by every instance; intro stage 0 clears it on every frame
     * while loaded is false.
     */
    static boolean paused = false;
    /**
     * Created on demand by playMidi. It is closed and set to null when the intro ends, so the next
     * playMidi builds a new player.
     */
    private Player musicPlayer;

    /**
     * Per-battle state read and written across this class: popup pool, wave counters, fade flags,
     * marker animation and effect sprites.
     */
    public SaveData battleState;
    private short lastReward;
    public int cursorX;
    public int centerY;
    public boolean dirty;
    private int exitCode;
    private int cursorIndex;
    private StateCodec defaultSettings;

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

        canvas.gfx.setColor(0);
        canvas.gfx.fillRect(0, 0, screenWidth, screenHeight);
        canvas.gfx.drawImage(background2, 0, 0, 0);
        switch (stage) {
        case 1:
            // Stage 1 runs in blocks of 20 frames of offsetY: 0-19 static icons, 20-39 animated
            // icons, 40-59 other icons, and 60-79 teardown. From 80 on, only the cleared
            // background is drawn.
            if (offsetY < 20) {
                // Anchor 3 is HCENTER|VCENTER, so this icon is centered at (120-50, 160+11) = (70,
                // 171).
                canvas.gfx.drawImage(iconImages[0], (screenWidth >> 1) - 50, (screenHeight >> 1)
                        + 11, 3);
                canvas.gfx.drawImage(iconImages[1], (screenWidth >> 1) + 2, (screenHeight >> 1) + 8,
                        3);
                canvas.gfx.drawImage(iconImages[2], (screenWidth >> 1) + 55, (screenHeight >> 1) + 8,
                        3);
            } else if (offsetY < 40) {
                canvas.gfx.drawImage(animFrames[frameIndex[0]], (screenWidth >> 1) - 50,
                        (screenHeight >> 1) + 12, 3);
                canvas.gfx.drawImage(animFrames[frameIndex[1]], (screenWidth >> 1) + 2,
                        (screenHeight >> 1) + 12, 3);
                canvas.gfx.drawImage(animFrames[frameIndex[2]], (screenWidth >> 1) + 54,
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
                canvas.gfx.drawImage(iconImages[3], (screenWidth >> 1) - 50, (screenHeight >> 1)
                        + 11, 3);
                canvas.gfx.drawImage(iconImages[0], (screenWidth >> 1) + 2, (screenHeight >> 1) + 11,
                        3);
                canvas.gfx.drawImage(iconImages[4], (screenWidth >> 1) + 54, (screenHeight >> 1) + 11,
                        3);
            } else if (offsetY < 80) {
                // Intro is over: stop the jingle and move on
                offsetX = 0;
                // Stopping, closing and nulling the player frees it and lets playMidi build a
                // fresh one. A failure is only printed, and show(1) still runs.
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
                canvas.screenSwitcher.show(1);
            }
            // Counting happens on every stage-1 call, including the teardown calls, so the phase
            // boundaries are exact frame counts.
            offsetY++;
            break;
        case 0:
            canvas.gfx.setColor(0);
            canvas.gfx.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 17 is HCENTER|TOP, placing the logo centered horizontally 25 px from the top.
            canvas.gfx.drawImage(background, screenWidth >> 1, 25, 17);
            if (loaded) {
                // Anchor 33 is HCENTER|BOTTOM, so this image sits against the bottom edge at y =
                // 320.
                canvas.gfx.drawImage(frameImages[0], screenWidth >> 1, screenHeight, 33);
            }
            // Centered at (120, 205).
            canvas.gfx.drawImage(frameImages[1], screenWidth >> 1, (screenHeight >> 1) + 45, 3);
            // While not loaded, each call resets paused and the settings selection. When offsetY
            // reaches 21 it is zeroed and then incremented, so stage 1 starts at offsetY 1, not 0.
            if (!(loaded)) {
                paused = false;
                world.settings.selection = 0;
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
     * Modes 0 and 1 both reset the sound priorities, and mode 1 zeroes defaultSettings.cursor
     * first. Other modes do nothing.
     */
    public final void handleKeyPressed(int mode) {
        switch (mode) {
        case 0:
            hud.resetPriorities();
            break;

        case 1:
            defaultSettings.cursor = 0;
            hud.resetPriorities();
            break;
        }
    }

    /**
     * Modes 0, 1 and 3 replay the track, and mode 1 also zeroes defaultSettings.cursor. Mode 2 and
     * unknown modes leave the sound alone.
     */
    public final void handleKeyReleased(int mode) {
        switch (mode) {
        case 0:
            hud.replayTrack();
            break;

        case 1:
            defaultSettings.cursor = 0;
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
        // levelStartTime is taken before loading, while battleState.startTime is taken near the
        // end, so the two differ by the setup time.
        canvas.levelStartTime = clock.getTime();
        canvas.levelEnded = false;
        battleState.mode = 0;
        battleState.rewardCount = 0;
        battleState.hitCount = 0;
        battleState.finished = false;
        canvas.inputLocked = false;
        canvas.selectedIndex = -1;
        // Hot-menu slots 0 and 1 come from sprites.hotMenu, and slot 2 comes from battleState.
        spriteUtil.loadSprite("game_hotmenu", 0, sprites.hotMenu.slot0);
        spriteUtil.loadSprite("game_hotmenu", 1, sprites.hotMenu.slot1);
        spriteUtil.loadSprite("game_hotmenu", 2, battleState.hotMenuSlot2);
        effectDispatcher.reset();
        hud2.resetSession();
        battle.prepare();
        // Stages 32 and 33 take a separate path throughout: tile 49 is refreshed, hero sprite 3
        // goes into unitTable, and opcode 57 replaces the skill-grid setup.
        if (world.progress.stageId == 32 || world.progress.stageId == 33) {
            battleRenderer.refreshTile(49);
        }
        animator.drawLabels();
        // effectLoaded makes each of the 8 effect sprites load only once per battleState, so later
        // calls skip slots that are already loaded.
        for (int slot = 0; slot < 8; slot++) {
            if (battleState.effectLoaded[slot] != true) {
                battleState.effectLoaded[slot] = true;
                spriteUtil.loadSprite("effect", slot, battleState.effectSprites[slot]);
            }
        }
        cursor2.drawBuffIcons();
        camera.beginTurn((short) 0);
        // Stage 38 uses hero sprite indices 4-6 and other stages use 0-2. Example: hand 1 on stage
        // 38 loads hero sprite 5.
        if (world.progress.stageId != 32 && world.progress.stageId != 33) {
            if (world.progress.stageId == 38) {
                for (int hero = 0; hero < 3; hero++) {
                    spriteUtil.loadSprite("hero", hero + 4, battle.handSprites[hero]);
                }
            } else {
                for (int hero = 0; hero < 3; hero++) {
                    spriteUtil.loadSprite("hero", hero, battle.handSprites[hero]);
                }
            }
        } else {
            spriteUtil.loadSprite("hero", 3, battleRenderer.unitTable.heroSprites[0]);
        }
        // The player unit must exist before its owner is cast to LevelState below.
        battle.player = battleRenderer.createUnit(0, 0, 0);
        // Only a continued run on stage 38 saves the config. Every other case loads it and clears
        // continueMode.
        if (canvas.continueMode && world.progress.stageId == 38) {
            world.saveConfig();
        } else {
            world.loadConfig();
            canvas.continueMode = false;
        }
        LevelState levelstate;
        (levelstate = (LevelState) battle.player.owner).paused = false;
        if (world.progress.stageId != 32 && world.progress.stageId != 33) {
            // Stage 38 uses a fixed loadout. Current and maximum health (attackPower and hp) are
            // both 2000, and energy (speedZ) equals its cap (scrollY), matching the caps
            // applyReward enforces. Nine skills get tag 3 and fill the 3x3 keyGrid with rows
            // {0,2,5}, {14,13,12} and {21,28,25}.
            if (world.progress.stageId == 38) {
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
                SpriteManager.getFrame(battle.handSprites[levelstate.speedY],
                        battleRenderer.unitTable.heroSprites[0]);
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
                SpriteManager.getFrame(battle.handSprites[levelstate.speedY],
                        battleRenderer.unitTable.heroSprites[0]);
            }
        } else {
            // Stages 32 and 33 skip the skill grid entirely and run opcode 57 instead of 1.
            dialogBox.executeOpcode(battle.player.height, battle.player.animator, 57);
        }
        battle.loadSkills();
        // Records scrollX after the skills load, as the baseline canvas compares against later.
        canvas.lastScrollX = (levelstate = (LevelState) battle.player.owner).scrollX;
        battle.applyStat(battle.player.x, world.progress.entryPoint);
        battleState.startTime = clock.getTime();
        // Clears all 16 key flags so a key held during loading does not act on the first frame.
        for (int key = 0; key < 16; key++) {
            canvas.keyFlags[key] = false;
        }
        enterStage(0);
        // Posts the stage id as a type-3 message once the stage is entered.
        pushMessage(3, world.progress.stageId);
        animator.drawLabels();
        canvas.refresh();
        // Drops the references in graphics.buffer and canvas.overlay after the final refresh.
        graphics.buffer = null;
        canvas.overlay = null;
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
            world.progress.totalPoints += effectDispatcher.actionDefs[rewardId].points;
        }
        world.progress.collected[rewardId - 1] = true;
        switch (rewardId) {
        case 1:
            // Timer indices follow the ids: 1-5 start timers 0-4, quest items 6-10 all start timer
            // 5, unlocks 52-56 start 6-10, 57 starts 11 and 58 starts 12.
            audio = canvas.createTimer();
            audio.start(0);
            break;
        case 2:
            audio = canvas.createTimer();
            audio.start(1);
            break;
        case 3:
            audio = canvas.createTimer();
            audio.start(2);
            // Raises maximum health (hp) by 100 and refills current health (attackPower) to it.
            // Example: hp 500 becomes 600, and attackPower becomes 600.
            battle.player.hp += 100;
            battle.player.attackPower = battle.player.hp;
            break;
        case 4:
            audio = canvas.createTimer();
            audio.start(3);
            // Raises the energy cap (scrollY) by 50 and refills energy (speedZ) to the new cap.
            levelstate.scrollY += 50;
            levelstate.speedZ = levelstate.scrollY;
            break;
        case 5:
            audio = canvas.createTimer();
            audio.start(4);
            // Adds 400 straight to scrollX, the same total addScore adds to, without the skill
            // bonus.
            levelstate.scrollX += 400;
            break;
        case 6:
            audio = canvas.createTimer();
            audio.start(5);
            hud2.onEvent(15, 0);
            // Quest items 6-10 each record their id and set questStep to 4, 13, 18, 25 or 36, with
            // events 15, 17, 19, 21 and 23 respectively.
            world.progress.questItem = (byte) rewardId;
            world.progress.questStep = 4;
            break;
        case 7:
            audio = canvas.createTimer();
            audio.start(5);
            hud2.onEvent(17, 0);
            world.progress.questItem = (byte) rewardId;
            world.progress.questStep = 13;
            break;
        case 8:
            audio = canvas.createTimer();
            audio.start(5);
            hud2.onEvent(19, 0);
            world.progress.questStep = 18;
            world.progress.questItem = (byte) rewardId;
            break;
        case 9:
            audio = canvas.createTimer();
            audio.start(5);
            hud2.onEvent(21, 0);
            world.progress.questItem = (byte) rewardId;
            world.progress.questStep = 25;
            break;
        case 10:
            audio = canvas.createTimer();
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
            audio = canvas.createTimer();
            audio.start(6);
            // Ids 52-56 each unlock one entry, unlocked[0] through unlocked[4].
            world.progress.unlocked[0] = true;
            break;
        case 53:
            audio = canvas.createTimer();
            audio.start(7);
            world.progress.unlocked[1] = true;
            break;
        case 54:
            audio = canvas.createTimer();
            audio.start(8);
            world.progress.unlocked[2] = true;
            break;
        case 55:
            audio = canvas.createTimer();
            audio.start(9);
            world.progress.unlocked[3] = true;
            break;
        case 56:
            audio = canvas.createTimer();
            audio.start(10);
            world.progress.unlocked[4] = true;
            break;
        case 57:
            world.progress.bonusCount++;
            audio = canvas.createTimer();
            audio.start(11);
            break;
        case 58:
            audio = canvas.createTimer();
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
     * waveData is always released first. The first call only marks waves as started; later calls
     * count the wave, fire events and award milestone bonuses.
     */
    public final void advanceWave(boolean bonus) {
        GameState.release(battleState.waveData);
        // The bonus applies even on the first call. A milestone later in the same call replaces
        // messageId 273 with its own message.
        if (bonus) {
            battleState.messageId = 273;
            addScore(2);
        }
        // The first call just moves wave from its current value to the next (e.g. 0 to 1): no kill
        // reset, no events and no milestone check.
        if (!battleState.waveStarted) {
            battleState.waveStarted = true;
            battleState.wave++;
            battleState.waveTimer = 0;
            return;
        }
        battleState.wave++;
        battleState.waveTimer = 0;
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
        if (battle.hasSkill(2)) {
            // The bonus percentage comes from bonusByLevel at the player's level of skill 2, and
            // integer division truncates it. Example: amount 40 at 25% gives 40 + 1000/100 = 50,
            // but amount 2 gives 2 + 50/100 = 2.
            levelstate.scrollX += (amount + amount * ((battle.skillGroups[2].bonusByLevel[world.progress.skillLevels[2]]))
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
            if (!(battleState.popups[index]).ready) {
                Session session;
                (session = battleState.popups[index]).reset();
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
            if (battleState.popups[index].ready) {
                int screenX;
                int screenY;
                // Kinds 0 and 1 draw the score as digits, using bitmap 233 for kind 1 and 234 for
                // kind 0. Kind 2 and higher draw effectSprites[kind] poses.
                switch ((battleState.popups[index]).timer) {
                case 0:
                case 1:
                    // World position to screen position
                    screenX = ((battleState.popups[index].buffer.x - (camera.map.tileCol *
                             camera.map.tileWidth)) - (camera.map.scrollOffsetX)) + (camera.map.originX);
                    // Example: buffer.y 300, tileRow 8, tileHeight 16, scrollOffsetY 6 and originY
                    // 20 give 300 - 128 - 6 + 20 = 186.
                    screenY = ((battleState.popups[index].buffer.y - (camera.map.tileRow *
                              camera.map.tileHeight)) - (camera.map.scrollOffsetY)) + (camera.map.originY);

                    ImageSprite bmpSprite;
                    if ((battleState.popups[index]).timer == 1) {
                        bmpSprite = bitmapBank.getSprite(233, true);
                    } else {
                        bmpSprite = bitmapBank.getSprite(234, true);
                    }
                    // Nothing here advances phase. A slot is freed in the default branch once
                    // phase passes 8 (frozen) or 7 (not frozen), and nothing is drawn for it that
                    // frame.
                    if ((battleState.popups[index]).paused) {
                        switch ((battleState.popups[index]).phase) {
                        case 0:
                        case 1:
                            // Frozen phases 0-1 draw with a white color argument and extra
                            // arguments 32 and 16. Phases 2-7 drop these, and phase 8 draws 2 px
                            // higher with 1 instead of 3.
                            world.drawDigitsSpaced(battleState.popups[index].score, screenX,
                                    screenY, 3, bmpSprite, null, 0, 7,
                                    graphics.toRgb565(255, 255, 255), 32, 16);
                            break;
                        case 2:
                            world.drawDigitsSpaced(battleState.popups[index].score, screenX,
                                    screenY, 3, bmpSprite, null, 0, 7, 0, 0, 0);
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            world.drawDigitsSpaced(battleState.popups[index].score, screenX,
                                    screenY, 3, bmpSprite, null, 0, 7, 0, 0, 0);
                            break;
                        case 8:
                            world.drawDigitsSpaced(battleState.popups[index].score, screenX,
                                    screenY - 2, 1, bmpSprite, null, 0, 7, 0, 0,
                                    0);
                            break;
                        default:
                            battleState.popups[index].ready = false;
                        }
                    } else {
                        // Unfrozen digit popups draw the same way in every phase from 0 to 7.
                        switch ((battleState.popups[index]).phase) {
                        case 0:
                        case 1:
                            world.drawDigitsSpaced(battleState.popups[index].score, screenX,
                                    screenY, 1, bmpSprite, null, 0, 7, 0, 16,
                                    268435488);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            world.drawDigitsSpaced(battleState.popups[index].score, screenX,
                                    screenY, 1, bmpSprite, null, 0, 7, 0, 16,
                                    268435488);
                            break;
                        case 7:
                            world.drawDigitsSpaced(battleState.popups[index].score, screenX,
                                    screenY, 1, bmpSprite, null, 0, 7, 0, 16,
                                    268435488);
                            break;
                        default:
                            battleState.popups[index].ready = false;
                        }
                    }
                    break;
                case 2:
                    screenX = ((battleState.popups[index].buffer.x - (camera.map.tileCol *
                             camera.map.tileWidth)) - (camera.map.scrollOffsetX)) + (camera.map.originX);
                    screenY = ((battleState.popups[index].buffer.y - (camera.map.tileRow *
                              camera.map.tileHeight)) - (camera.map.scrollOffsetY)) + (camera.map.originY);

                    // Kind 2 passes 2 to drawPoseMapped when frozen, while higher kinds pass 1.
                    // Unfrozen effects of either kind use drawPoseBlended.
                    if ((battleState.popups[index]).paused) {
                        spriteUtil.drawPoseMapped(battleState.effectSprites[(battleState.popups[index].timer)],
                                (int) (battleState.popups[index].state.type),
                                (int) (battleState.popups[index].state.level),
                                screenX, screenY, 2, false, 0, 32, 64);
                    } else {
                        spriteUtil.drawPoseBlended(battleState.effectSprites[(battleState.popups[index].timer)],
                                battleState.popups[index].state.type,
                                battleState.popups[index].state.level, screenX, screenY,
                                false, 0, 32, 64);
                    }
                    break;
                default:
                    screenX = ((battleState.popups[index].buffer.x - (camera.map.tileCol *
                             camera.map.tileWidth)) - (camera.map.scrollOffsetX)) + (camera.map.originX);
                    screenY = ((battleState.popups[index].buffer.y - (camera.map.tileRow *
                              camera.map.tileHeight)) - (camera.map.scrollOffsetY)) + (camera.map.originY);

                    if ((battleState.popups[index]).paused) {
                        // kind indexes effectSprites directly here, so it must be within that
                        // array; startLevel loads 8 entries.
                        spriteUtil.drawPoseMapped(battleState.effectSprites[(battleState.popups[index].timer)],
                                battleState.popups[index].state.type,
                                battleState.popups[index].state.level, screenX, screenY,
                                1, false, 0, 32, 64);
                    } else {
                        spriteUtil.drawPoseBlended(battleState.effectSprites[(battleState.popups[index].timer)],
                                battleState.popups[index].state.type,
                                battleState.popups[index].state.level, screenX, screenY,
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
        battleState.flashPending = (true);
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
        canvas.inputLocked = false;
        world.progress.entryPoint = -1;
        battleState.markerStep = 4;
        battleState.markerTimer = 4;
        battleState.talkTarget = actor;
        world.progress.questStep = 0;
        // Uses the same world-to-screen conversion as drawEffects, and the y value also adds
        // actor.direction. Both values are narrowed to short.
        battleState.markerX = ((short) ((actor.moveState.x - ((camera.map.tileCol) *
                     (camera.map.tileWidth))) - (camera.map.scrollOffsetX) + (camera.map.originX)));
        battleState.markerY = ((short) ((actor.moveState.y - ((camera.map.tileRow) *
                 (camera.map.tileHeight))) - (camera.map.scrollOffsetY) + (camera.map.originY) + (actor.direction)));
        // The start position is kept so the marker can be animated relative to where it began.
        battleState.markerStartX = battleState.markerX;
        battleState.markerStartY = battleState.markerY;
        battleState.mode = 1;
        // markerTimer ends up 32 after this assignment.
        battleState.markerTimer = 32;
        battleState.markerFrame = 0;
        // Three marker states are reset and given types 0, 1 and 2.
        for (int marker = 0; marker < 3; marker++) {
            SpriteManager.resetState(battleState.markerStates[marker]);
            battleState.markerStates[marker].type = (byte) marker;
        }
        applyMoveSpeed(world.settings.speed);
    }
}
