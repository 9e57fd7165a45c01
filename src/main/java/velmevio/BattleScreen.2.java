/*
 * Sets up and tears down numbered screen states for the game by driving shared services fetched
 * from the Game object. bindServices copies those service references into fields, and enterState
 * and exitState then use them to load or release sprites, preload bitmap entries, reset settings
 * and record tables, and save progress. Screen images are loaded lazily in states 2 and 7 and kept
 * in fields until the matching exitState call drops them. The text panel created while leaving
 * states 3 or 4 is reused when leaving state 2, so the order of exits matters.
 */
package velmevio;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BattleScreen {

    private GameState canvas = null;
    private ScreenPainter graphics = null;
    private GameSaveManager world = null;
    private SoundManager hud = null;
    private SkillEffects cursor2 = null;
    private TextPanel animator = null;
    private PlayerController battle = null;
    private AchievementManager hud2 = null;

    private UnitController effectDispatcher = null;

    private BattleScreen2 sprites = null;

    private MapController camera = null;
    private GameStateManager clock = null;
    private Dialog bitmapBank = null;
    private ShotConfigurator shotCfg = null;
    private MapLoader shop = null;
    private StageController battleRenderer = null;

    private OpcodeDispatcher dialogBox = null;

    private SpriteManager spriteUtil = null;
    private ResourceLoader effects = null;

    private Image imgBg;
    private Image[] imgFrame;
    private Image[] imgHot;
    private Image[] imgRes;
    private Image imgBgLogo;
    private Image imgExit;
    private Image imgMore;
    private Image[] imgActFrame;

    /**
     * Static, so the flag is shared by every instance; state 1 plays track 0 only when it is true,
     * and nothing here sets it.
     */
    static boolean entered = false;

    public SaveData battleState;

    private short stage;

    private MoveTarget cursor;

    private StateCodec layout;

    public int cursorX;
    public int centerY;

    public boolean dirty;

    private int frameCount;
    private int bonusPoints;
    private int exitCode;
    private int comboCount2;
    private int chargeLevel;
    private int cursorIndex;

    private boolean gameOver;

    private int frame;
    private int frameTick;

    private StateCodec defaultSettings;

    private MoveTarget backupSave;

    private Path lockState;

    /**
     * Every other method dereferences these fields, which start null, so this must run before the
     * first enterState or exitState call.
     */
    public final void bindServices() {
        sprites = canvas.battleScreen2;
        graphics = canvas.renderer;
        world = canvas.saveManager;
        clock = canvas.stateManager;
        hud = canvas.soundManager;
        spriteUtil = canvas.spriteManager;
        effectDispatcher = canvas.unitController;
        hud2 = canvas.achievementManager;
        battle = canvas.playerController;
        cursor2 = canvas.skillEffects;
        camera = canvas.mapController;
        battleRenderer = canvas.stageController;
        bitmapBank = canvas.dialog;
        shotCfg = canvas.shotConfigurator;
        shop = canvas.mapLoader;
        dialogBox = canvas.opcodeDispatcher;
        effects = canvas.resourceLoader;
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
                world.halfWidth = world.width / 2;
                world.halfHeight = world.height / 2;

                hud.channels[0].track = -1;

                // The record table is reset in several passes: all 512 tile flags are cleared,
                // then count becomes 512 and the second index pass leaves all 320 indices at -1.
                RecordTable recordtable = bitmapBank.table;
                recordtable.count = 0;

                for (int i = 0; i < 512; i++)
                {
                    recordtable.tiles[i].loaded = false;
                }
                int j = 0;

                for (int j1 = 320; j < j1; j++)
                {
                    recordtable.tileIndex[j] = 0;
                }

                bitmapBank.table.count = 512;

                for (int k = 0; k < 320; k++)
                {
                    bitmapBank.table.tileIndex[k] = -1;
                }

                // no stored settings yet: write the defaults
                if (!world.loadSettings())
                {
                    world.settings.enabled = true;
                    world.settings.optionLevel = 3;
                    world.settings.optionMode = 1;
                    // This stores a speed of 4, which the applyMoveSpeed call below then applies
                    // on the first run.
                    world.settings.moveSpeed = 3 + 1;

                    world.settings.optionFlag = 0;

                    world.saveSettings();
                }

                SpriteManager.resetState(layout);

                // This runs after the defaults are possibly written, so it always sees a stored or
                // default speed.
                applyMoveSpeed(world.settings.moveSpeed);

                battleRenderer.loadUnitTypes();

                stage = 3;

                // Cases 0, 1, 2 and the exit from 3 all clear both cached and overlay.
                graphics.cached = null;
                canvas.overlay = null;
                break;

            case 1:
                frame = 0;

                spriteUtil.loadSprite("title", 0, backupSave);

                SpriteManager.resetState(defaultSettings);
                defaultSettings.index = 0;
                defaultSettings.phase = 0;

                frameTick = 0;

                // Playback of track 0 here depends only on the static entered flag.
                if (entered)
                {
                    hud.playTrack(0, true, 5);
                }

                bitmapBank.preload(290, false);

                graphics.cached = null;
                canvas.overlay = null;
                break;

            case 2:
                exitCode = -1;
                cursorIndex = 0;
                bonusPoints = 0;
                frameCount = 0;

                chargeLevel = 0;
                comboCount2 = 0;
                bitmapBank.preload(226, false);
                bitmapBank.preload(227, false);

                // gameOver simply mirrors whether loadProgress returned true.
                boolean flag = world.loadProgress();

                if (flag) {
                    gameOver = true;
                } else {
                    gameOver = false;
                }

                defaultSettings.index = 3;
                defaultSettings.phase = 0;

                // centerY is written only here in this class and is readable publicly.
                centerY = 4;

                spriteUtil.loadSprite(
                        "game_hotmenu", 0, sprites.state.hotMenuSprite);

                // The level nodes loaded here are released in exitState(2).
                loadLevelNodes();
                loadWorldMap();

                applyMoveSpeed(world.settings.moveSpeed);
                bitmapBank.preload(290, false);

                graphics.cached = null;
                canvas.overlay = null;

                // The guard tests only imgExit, so images are reloaded only after exitState(2)
                // nulls it or an earlier load failed before imgExit was set.
                if (imgExit == null) {
                    try {
                        imgMore = Image.createImage("/r/img2/more.png");
                        imgExit = Image.createImage("/r/logo/exit.png");

                        imgActFrame = new Image[4];

                        for (int i = 0; i < imgActFrame.length; i++) {
                            // For i = 2 the path built is "/r/logo/02.png"; the loop loads 00 to
                            // 03.
                            imgActFrame[i] = Image.createImage(
                                    new StringBuffer("/r/logo/0")
                                            .append(i)
                                            .append(".png").toString());
                        }
                    } catch (IOException ioexception) {
                        // The failure is only printed; any image not yet loaded stays null, and if
                        // imgExit was already assigned the guard skips a retry.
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
                    // imgBg is loaded first, so a later failure in this block leaves imgBg set and
                    // the rest is not retried until exitState(7) clears it.
                    if (imgBg == null) {
                        imgBg = Image.createImage("/r/img2/225.png");

                        imgFrame = new Image[2];

                        for (int i = 0; i < imgFrame.length; i++) {
                            // Loads "/r/logo/s0.png" and "/r/logo/s1.png".
                            imgFrame[i] = Image.createImage(
                                    new StringBuffer("/r/logo/s")
                                            .append(i)
                                            .append(".png").toString());
                        }

                        imgHot = new Image[3];

                        for (int i = 0; i < imgHot.length; i++) {
                            // The offset of 5 makes these "/r/logo/5.png" to "/r/logo/7.png".
                            imgHot[i] = Image.createImage(
                                    new StringBuffer("/r/logo/")
                                            .append(i + 5)
                                            .append(".png").toString());
                        }

                        imgRes = new Image[5];
                        for (int i = 0; i < imgRes.length; i++) {
                            // These cover "/r/logo/0.png" to "/r/logo/4.png".
                            imgRes[i] = Image.createImage(
                                    new StringBuffer("/r/logo/")
                                            .append(i)
                                            .append(".png").toString());
                        }
                        imgBgLogo = Image.createImage("/r/logo/bg.png");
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

                bitmapBank.releaseImages();
                // A fixed speed of 3 is applied here regardless of the stored setting, which state
                // 2 reapplies on entry.
                applyMoveSpeed(3);
                break;
            }

            case 1:
            {
                bitmapBank.releaseImages();
                break;
            }

            case 2:
            {
                // animator is assigned only in the exits from states 3 and 4, so one of those must
                // have run before this state is left.
                animator.step();

                bitmapBank.releaseImages();

                spriteUtil.unloadSprite(sprites.state.hotMenuSprite);

                releaseLevelNodes();

                // Only imgExit and imgActFrame are cleared here, which makes the next
                // enterState(2) load its images again.
                if (imgExit != null) {
                    imgExit = null;
                    imgActFrame = null;
                }
                break;
            }

            case 3:
            {
                // A fresh text panel is made for this exit and stays in animator for later exits.
                animator = canvas.createTextPanel();

                animator.begin();

                animator.step();

                spriteUtil.unloadSprite(sprites.state.hotMenuSprite);
                spriteUtil.unloadSprite(sprites.state.extraSprite);
                spriteUtil.unloadSprite(battleState.unitSprite);

                // Each of the 8 slots is deactivated, but its sprite is unloaded only if marked
                // loaded, and the flag is cleared first so a repeated exit never unloads it twice.
                for (int j = 0; j < 8; j++) {
                    battleState.slots[j].active = false;
                    if (battleState.slotLoaded[j]) {
                        battleState.slotLoaded[j] = false;
                        spriteUtil.unloadSprite(battleState.slotSprites[j]);
                    }
                }

                cursor2.clearIcons();
                camera.clear();

                // Units are redrawn and cleared after release and before the bitmap images are
                // released and the canvas flushed.
                release();

                battleRenderer.redrawAll();

                battleRenderer.clearAllUnits();

                bitmapBank.releaseImages();

                canvas.flush();

                animator.step();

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

                canvas.finishLoading();

                graphics.cached = null;
                canvas.overlay = null;
                break;
            }

            case 4:
            {
                animator = this.canvas.createTextPanel();

                animator.begin();

                animator.step();

                // Progress is saved before any sprites or images are released.
                world.saveProgress();

                animator.step();

                for (int i = 0; i < 5; i++) {
                    // Only the first 5 sprites in lockState.list are unloaded.
                    spriteUtil.unloadSprite(lockState.list[i]);
                }

                animator.step();

                bitmapBank.releaseImages();

                animator.step();

                animator.step();

                canvas.finishLoading();
                break;
            }

            case 5:
                sprites.refresh();
                break;

            case 6:
                break;

            case 7:
                // The check on imgBg means these fields are only cleared when state 7 had loaded
                // them.
                if (imgBg != null) {
                    imgFrame = null;
                    imgBg = null;
                    imgHot = null;
                    imgRes = null;
                    imgBgLogo = null;
                }
                break;

            default:
                break;
        }
    }
}
