/*
 * Runs one screen of the game, covering the battle field and the world map between battles:
 * handleEvent reacts to input codes and update(t) advances one tick of the phase picked by t.
 * Phase 0 hands control to another state, 1 and 2 animate the banner and bump counters, 3 runs the
 * battle in one of several modes, 4 drives the world map path and 5 updates the overlay. The
 * phases share GameState, BattleState, the saved progress and the path objects, so each tick
 * changes fields that later ticks and other objects read back.
 */
package velmevio;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

//игровой экран
public final class BattleScreen {
    /**
     * Shared game state holding the screen id, the step machine, timers and counters that several
     * phases of update read and change.
     */
    private GameState game;
    private Overlay overlay;
    private EffectPlayer effectPlayer;
    private GameSaveManager saveManager;
    private GameStateManager stateManager;
    private ResourceLoader resources;
    private TextPanel textPanel;
    private SpriteManager sprites;
    private UnitController units;
    private AchievementManager achievements;
    private PlayerController player;
    private MapLoader mapLoader;
    private MapController mapController;
    private StageController stage;
    private ImageLoader imageLoader;
    private ScriptRunner script;
    private ShotConfigurator shots;
    private SkillEffects skillEffects;
    private Dialog dialog;
    private OpcodeDispatcher dispatcher;
    private GameTimer timer;
    private Image background;
    private Image[] icons;
    private Image[] images;
    private Image[] items;
    /**
     * Default screen size of 240 by 320; update uses the literals 120 and 160, which are half of
     * these, as the screen centre.
     */
    private int screenW = 240;
    private int screenH = 320;
    private int offsetX = 0;
    private int offsetY = 0;
    private int[] values;
    private boolean ready;
    static boolean loaded = false;
    private Player musicPlayer;
    private String[] messages;
    public BattleState battle;
    private String title;
    private short screenType;
    /**
     * Rises by one per phase-2 tick and is held at 10.
     */
    private int flashLevel;
    /**
     * Grows by one per phase-2 tick only while barState is -1, and stops at 7.
     */
    private int barLevel;
    /**
     * Counts phase-2 ticks with no upper bound.
     */
    public int tickCount;
    /**
     * Counts phase-2 ticks like tickCount but is held at 4.
     */
    public int stepCount;
    public boolean pendingState;
    /**
     * -1 means the bar is still growing; phase 2 sets it to 0 once barLevel reaches 7.
     */
    private int barState;
    private AnimState bannerAnim;
    private Animation bannerSprite;
    /**
     * Cycles through 0 to 31 on each world-map tick and then wraps.
     */
    private short blinkTimer;
    private Path path;
    /**
     * One row per map node, indexed by progress.node: [0] and [1] are the node's centre, [2] to
     * [5] are linked node indices, [7] is a key id and [8] picks the path.list entry, where the
     * value 2 marks a node gated by an unlocked key; the loops assume at least 38 rows.
     */
    private short[][] nodes;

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
                if (this.game.screen == 0 || this.game.screen == 28 || this.game.screen == 54 || this.game.screen == 49 || this.game.screen == 37) {
                    this.player.isBusy();
                    // On screens 0, 28, 54, 49 and 37, event 3 starts action 9 on the hero with no
                    // target arguments.
                    this.shots.createAction(null, this.player.hero, 9, null);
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
                if (this.screenType != 2) {
                    this.stateManager.setState(7);
                }
                return;
            }
            case 1: {
                // Frame 0 plays the banner pose until advancePose reports it done, then moves to
                // frame 1 with tick reset; every later tick only advances frames.
                if (this.bannerAnim.frame == 0) {
                    if (this.sprites.advancePose(this.bannerSprite, this.bannerAnim)) {
                        this.bannerAnim.frame++;
                        this.bannerAnim.tick = 0;
                        break;
                    }
                } else {
                    this.sprites.advanceFrame(this.bannerSprite, this.bannerAnim);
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
                if (this.barState == -1) {
                    this.barLevel++;
                    if (this.barLevel > 7) {
                        this.barLevel = 7;
                        this.barState = 0;
                    }
                    this.sprites.advancePose(this.bannerSprite, this.bannerAnim);
                }
                this.tickCount++;
                this.stepCount++;
                if (this.stepCount > 4) {
                    this.stepCount = 4;
                }
                return;
            }
            case 3: {
                // Mode 0 is normal play, 1 is the zoom onto the result, 2 is the stepped intro and
                // 4 is the timed message sequence; other modes do nothing here.
                if (this.battle.mode == 0) {
                    // While a skill effect plays, only the skill effects update and all step, unit
                    // and combo logic waits, but the stage-clear check below still runs.
                    if (this.battle.skillActive) {
                        this.skillEffects.update();
                    } else {
                        // Step machine: 0 goes straight to 2; 1 waits until stepTimer passes 5
                        // (six ticks from 0) and then goes to 2; 3 counts countdown below zero,
                        // then ends at -1 and recentres the map on the hero; 4 goes straight to
                        // -1.
                        if (this.game.step == 0) {
                            this.game.stepTimer = 0;
                            this.game.step = 2;
                        } else if (this.game.step == 1) {
                            this.game.stepTimer++;
                            if (this.game.stepTimer > 5) {
                                this.game.stepTimer = 5;
                                this.game.step = 2;
                            }
                        } else if (this.game.step == 3) {
                            this.game.countdown--;
                            if (this.game.countdown < 0) {
                                this.game.countdown = 0;
                                this.game.step = -1;
                                this.mapController.setTarget(this.player.hero.pos.x, this.player.hero.pos.y);
                            }
                        } else if (this.game.step == 4) {
                            this.game.step = -1;
                        }
                        // Outside screen 0, node 21 fires effect 3 with value 16 on every tick.
                        if (this.game.screen != 0 && this.saveManager.progress.node == 21) {
                            this.effectPlayer.trigger(3, 16);
                        }
                        // Only steps 2 and -1 let play continue; any other step returns here and
                        // skips the stage-clear check for this tick.
                        if (this.game.step != 2 && this.game.step != -1) {
                            return;
                        }
                        // автопрокрутка карты на узлах 32 и 33
                        if (!this.game.frozen && (this.saveManager.progress.node == 32 || this.saveManager.progress.node == 33)) {
                            // The hero and the scroll target both move 3 pixels right per tick.
                            // The hero is then kept between column firstCol+1 and column
                            // firstCol+colCount and below the top visible row plus cameraY. For
                            // example, with firstCol 0, tileWidth 16 and originX 0, x stays
                            // between 16 and colCount*16.
                            this.player.hero.pos.x += 3;
                            this.mapController.moveToward(this.mapController.map.scrollX + 3, this.mapController.map.scrollY, 16);
                            if (this.player.hero.pos.x < (this.mapController.map.firstCol + 1) * this.mapController.map.tileWidth + this.mapController.map.originX) {
                                this.player.hero.pos.x = (this.mapController.map.firstCol + 1) * this.mapController.map.tileWidth + this.mapController.map.originX;
                            } else if (this.player.hero.pos.x > (this.mapController.map.firstCol + this.mapController.map.colCount) * this.mapController.map.tileWidth + this.mapController.map.originX) {
                                this.player.hero.pos.x = (this.mapController.map.firstCol + this.mapController.map.colCount) * this.mapController.map.tileWidth + this.mapController.map.originX;
                            }
                            if (this.player.hero.pos.y < this.mapController.map.firstRow * this.mapController.map.tileHeight + this.mapController.map.originY + this.mapController.map.cameraY) {
                                this.player.hero.pos.y = this.mapController.map.firstRow * this.mapController.map.tileHeight + this.mapController.map.originY + this.mapController.map.cameraY;
                            }
                            // The stage clamp runs after the column and row limits, so it has the
                            // last word on the hero position.
                            this.stage.clampToMap(this.player.hero);
                        }
                        // Units and effects only advance when no script is running or the script
                        // has finished.
                        if (this.script == null || this.script.isFinished()) {
                            if (!this.battle.heroActing) {
                                this.stage.processUnitTurns();
                                // Walks all 64 effect slots, so battle.effects must hold at least
                                // 64 entries. Kinds 0 and 1 only count ticks. Other kinds animate
                                // with effectSprites[kind] and switch off when advanceFrame
                                // reports the end. A queued nextFrame is copied into frame and
                                // reset to -1.
                                for (int i = 0; i < 64; i++) {
                                    if (this.battle.effects[i].active) {
                                        Effect effect = this.battle.effects[i];
                                        switch (effect.kind) {
                                            case 0:
                                            case 1: {
                                                effect.ticks++;
                                                break;
                                            }
                                            default: {
                                                if (this.sprites.advanceFrame(this.battle.effectSprites[effect.kind], effect.anim)) {
                                                    effect.active = false;
                                                }
                                                if (effect.anim.nextFrame >= 0) {
                                                    effect.anim.frame = effect.anim.nextFrame;
                                                    effect.anim.nextFrame = -1;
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
                                this.queueFade(this.effectPlayer.pick(0, 0, 0));
                                this.stage.performAction(this.player.hero);
                                if (this.player.hero.anim.nextFrame >= 0) {
                                    SpriteManager.setFrame(this.stage.unitSet.sprites[this.player.hero.spriteIndex], this.player.hero.anim, this.player.hero.anim.nextFrame);
                                    SpriteManager.unloadSprite(this.player.hero.anim);
                                }
                            }
                        }
                        // A combo ends once hasElapsed reports 2000 since comboStart. Beating the
                        // saved best combo stores it, starts the bonus display (timer 270, frame
                        // 0, fade 0) and adds 15 score; otherwise the fade is set to 4. maxCombo
                        // keeps the battle's best, and combo restarts at 0. While the combo runs,
                        // comboFade climbs to 3.
                        if (this.battle.comboActive) {
                            if (this.game.hasElapsed(this.battle.comboStart, 2000)) {
                                this.battle.comboFade = 4;
                                this.battle.comboActive = false;
                                if (this.battle.combo > this.saveManager.progress.bestCombo) {
                                    this.battle.comboFade = 0;
                                    this.battle.bonusFrame = 0;
                                    this.battle.bonusTimer = 270;
                                    this.saveManager.progress.bestCombo = this.battle.combo;
                                    this.addScore(15);
                                }
                                if (this.battle.combo > this.battle.maxCombo) {
                                    this.battle.maxCombo = this.battle.combo;
                                }
                                this.battle.combo = 0;
                            } else {
                                this.battle.comboFade++;
                                if (this.battle.comboFade > 3) {
                                    this.battle.comboFade = 3;
                                }
                            }
                        }
                        // bonusFrame counts while bonusTimer is positive; bonusTimer itself is not
                        // lowered in this method.
                        if (this.battle.bonusTimer > 0) {
                            this.battle.bonusFrame++;
                        }
                        // A pending achievement stays shown for 31 ticks: pendingIndex counts past
                        // 30, then resets and clears the flag.
                        if (this.achievements.pending) {
                            this.achievements.pendingIndex++;
                            if (this.achievements.pendingIndex > 30) {
                                this.achievements.pendingIndex = 0;
                                this.achievements.pending = false;
                            }
                        }
                    }
                    // Recomputed every tick: the stage is clear when there are no enemies and the
                    // game is not frozen, or when this node is already marked cleared.
                    if (!this.game.frozen && this.stage.enemyCount() == 0) {
                        this.game.stageClear = true;
                    } else if (this.saveManager.progress.cleared[this.saveManager.progress.node]) {
                        this.game.stageClear = true;
                    } else {
                        this.game.stageClear = false;
                    }
                    // When the stage is clear, the clear banner animates each tick.
                    if (this.game.stageClear) {
                        this.sprites.advanceFrame(this.overlay.banner.sprite, this.overlay.banner.anim);
                        break;
                    }
                } else if (this.battle.mode == 1) {
                    // Step 0 cuts zoomCount by 3 per tick until it goes negative, then sets up 4
                    // interpolation steps with a 4-tick delay.
                    if (this.battle.zoomStep == 0) {
                        this.battle.zoomCount -= 3;
                        if (this.battle.zoomCount >= 0) {
                            break;
                        }
                        this.battle.zoomDelay = 4;
                        this.battle.zoomCount = 4;
                        this.battle.zoomStep++;
                    } else {
                        // The screen centre in map coordinates is the camera plus half the screen
                        // size.
                        int _x = this.mapController.map.cameraX + 120;
                        int _y = this.mapController.map.cameraY + 160;
                        // After the delay has run out once, it stays at 0, so each later tick
                        // lowers zoomCount by one.
                        this.battle.zoomDelay--;
                        if (this.battle.zoomDelay >= 0) {
                            break;
                        }
                        this.battle.zoomDelay = 0;
                        this.battle.zoomCount--;
                        if (this.battle.zoomCount >= 0) {
                            // Focus moves from the target back to the screen centre in quarters.
                            // For example, with the centre at 120 and targetX at 200, focus is
                            // 180, 160, 140 and then 120 as zoomCount goes 3, 2, 1, 0.
                            this.battle.focusX = (short) (_x + (this.battle.targetX - _x) * this.battle.zoomCount / 4);
                            this.battle.focusY = (short) (_y + (this.battle.targetY - _y) * this.battle.zoomCount / 4);
                            break;
                        }
                        this.battle.zoomCount = 0;
                        // Once the count is spent, resultStage steps from 0 to 1 when the first
                        // result animation finishes, while resultAnims[2] keeps posing.
                        if (this.sprites.advanceFrame(this.battle.resultSprite, this.battle.resultAnims[0]) && this.battle.resultStage == 0) {
                            this.battle.resultStage++;
                        }
                        this.sprites.advancePose(this.battle.resultSprite, this.battle.resultAnims[2]);
                    }
                } else if (this.battle.mode == 2) {
                    // Each intro step lasts 11 ticks (the delay resets to 10 and runs below 0),
                    // and the steps stop at 7.
                    if (this.battle.introStep < 7) {
                        this.battle.introDelay--;
                        if (this.battle.introDelay < 0) {
                            this.battle.introDelay = 10;
                            this.battle.introStep++;
                        }
                    }
                } else if (this.battle.mode == 4) {
                    // Step 0 waits 16 ticks; steps 1 to 3 each show one message for its length
                    // plus 20 ticks, so a 10-character message takes 30; step 4 fades the counter
                    // up to 32 and back to 0; step 5 waits 16 ticks; step 6 runs past 620 and
                    // moves to step 7, which does nothing here.
                    if (this.game.step == 0) {
                        if (this.game.counter.value < 16) {
                            this.game.counter.value++;
                            return;
                        }
                        this.game.counter.value = 0;
                        this.game.step++;
                    } else if (this.game.step == 1) {
                        // messages must hold at least three entries, because steps 1 to 3 read
                        // indices 0 to 2.
                        String m = this.messages[0];
                        this.game.counter.value++;
                        if (this.game.counter.value >= m.length() + 20) {
                            this.game.counter.value = 0;
                            this.game.step++;
                        }
                    } else if (this.game.step == 2) {
                        String m = this.messages[1];
                        this.game.counter.value++;
                        if (this.game.counter.value >= m.length() + 20) {
                            this.game.counter.value = 0;
                            this.game.step++;
                        }
                    } else if (this.game.step == 3) {
                        String m = this.messages[2];
                        this.game.counter.value++;
                        if (this.game.counter.value >= m.length() + 20) {
                            this.game.counter.value = 0;
                            this.game.step++;
                        }
                    } else if (this.game.step == 4) {
                        // The rise only happens if rising was set before step 4; otherwise the
                        // counter falls from its current value straight away.
                        if (this.game.rising) {
                            this.game.counter.value++;
                            if (this.game.counter.value > 32) {
                                this.game.rising = false;
                                this.game.counter.value = 32;
                            }
                        } else {
                            this.game.counter.value--;
                            if (this.game.counter.value < 0) {
                                this.game.counter.value = 0;
                                this.game.step++;
                            }
                        }
                    } else if (this.game.step == 5) {
                        this.game.counter.value++;
                        if (this.game.counter.value > 15) {
                            this.game.counter.value = 0;
                            this.game.step++;
                        }
                    } else if (this.game.step == 6) {
                        this.game.counter.value++;
                        // The counter is not reset on leaving step 6.
                        if (this.game.counter.value > 620) {
                            this.game.step++;
                        }
                    }
                }
                return;
            }
            case 4: {
                // The world map is centred on the current node: each offset is the screen centre
                // minus the node position, kept within half the amount by which image 214 is
                // larger than the screen.
                short cx = this.nodes[this.saveManager.progress.node][0];
                short cy = this.nodes[this.saveManager.progress.node][1];

                Size size = this.imageLoader.getSize(214, true);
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
                this.path.offsetX = (short) (120 - cx);
                this.path.offsetY = (short) (160 - cy);
                if (this.path.offsetX < -limitX) {
                    this.path.offsetX = (short) -(limitX);
                }
                if (this.path.offsetX > limitX) {
                    this.path.offsetX = limitX;
                }
                if (this.path.offsetY < -limitY) {
                    this.path.offsetY = (short) -(limitY);
                }
                if (this.path.offsetY > limitY) {
                    this.path.offsetY = limitY;
                }
                // Depths 0, 1 and 3 only update the world; 2 reveals nodes, 4 fades out after a
                // stage and 5 fades into state 3.
                switch (this.path.depth) {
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
                        byte id = this.path.pendingKey;
                        boolean ready = false;
                        // The reveal runs on every other tick, and each pass opens at most one
                        // node, so ready stays false until no unrevealed node matches pendingKey.
                        this.path.revealDelay++;
                        if (this.path.revealDelay > 1) {
                            this.path.revealDelay = 0;
                            ready = true;
                            // открываем по одному узлу, связанному с ключом
                            for (int i = 0; i < 38; i++) {
                                if (this.nodes[i][7] == id) {
                                    if (this.saveManager.progress.revealed[i] == false) {
                                        this.saveManager.progress.revealed[i] = true;
                                        SpriteManager.setFrame(this.path.list[this.nodes[i][8]], this.path.points[i], 2);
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
                                for (int i = this.saveManager.progress.node; i < 38; i++) {
                                    if (this.saveManager.progress.cleared[i]) {
                                        for (int l = 2; l <= 5; l++) {
                                            short j = this.nodes[i][l];
                                            if (j <= i) {
                                                continue;
                                            }
                                            if (this.nodes[j][8] != 2) {
                                                this.saveManager.progress.node = j;
                                            } else if (this.saveManager.progress.unlocked[this.nodes[j][7]]) {
                                                this.saveManager.progress.node = j;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Ending the reveal clears the key, returns to depth 0 and checks for an
                        // encounter at the new node.
                        if (ready) {
                            this.path.pendingKey = -1;
                            this.path.depth = 0;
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
                        this.path.fade += 5;
                        if (this.path.fade > 32) {
                            // After a won stage, the node is marked cleared and its point set to
                            // frame 3, and the map returns to depth 0 with no encounter check;
                            // otherwise the encounter check runs.
                            if (this.saveManager.progress.node < 39) {
                                if (this.game.stageWon) {
                                    short i = this.saveManager.progress.node;
                                    // Node 19 stays uncleared when musicEnabled is set.
                                    if (GameState.musicEnabled && i == 19) {
                                        this.saveManager.progress.cleared[i] = false;
                                    } else {
                                        this.saveManager.progress.cleared[i] = true;
                                    }
                                    SpriteManager.setFrame(this.path.list[this.nodes[i][8]], this.path.points[i], 3);
                                    this.game.stageWon = false;
                                    this.path.depth = 0;
                                    break;
                                }
                            }
                            this.path.depth = 0;
                            this.checkEncounter();
                        }
                        break;
                    }
                    case 5: {
                        // The fade falls by 5 per tick; once it drops below zero, a fresh text
                        // panel is built, its labels loaded, state 3 entered and the transition
                        // ended.
                        this.path.fade -= 5;
                        if (this.path.fade < 0) {
                            this.textPanel = this.game.createTextPanel();
                            this.textPanel.loadLabels();
                            this.stateManager.setState(3);
                            this.game.endTransition();
                        }
                        break;
                    }
                }
                // blinkTimer gives the map a repeating 32-tick cycle.
                this.blinkTimer++;
                if (this.blinkTimer >= 32) {
                    this.blinkTimer = 0;
                }
                return;
            }
            case 5: {
                // Phase 5 hands the whole tick to the overlay.
                this.overlay.update();
                break;
            }
        }
    }
}
