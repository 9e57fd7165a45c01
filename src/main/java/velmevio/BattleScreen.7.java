/*
 * Rolls random per-unit outcomes, draws each battle frame with its bottom HUD and map markers,
 * draws a results panel, and frees battle sprites. Every method works through shared objects held
 * in fields. canvas supplies random numbers, game state and visibility flags, and camera holds the
 * map and viewport. battle holds the player, whose owner is cast to LevelState, while sprites,
 * spriteUtil and graphics do the drawing. battleState.refreshNeeded links the steps of drawBattle:
 * while it is set, a fade replaces the map and the HUD is skipped, and drawBattle clears it before
 * returning.
 */
package velmevio;

import javax.microedition.lcdui.Image;

/**
 * Methods reach every other object only through these fields, so each field they use must be
 * assigned before the method runs.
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
    private MapController camera;
    private StageController battleRenderer;
    private Dialog bitmapBank;
    private ScriptRunner animation;
    private MapLoader shop;
    private OpcodeDispatcher dialogBox;
    private Image background;
    private Image[] frameImages;
    private Image[] iconImages;
    private Image background2;
    private Image cursorImage;
    static boolean paused = false;
    /**
     * Read by the drawing code for refreshNeeded, skipDraw, level, divisor and the start and now
     * times; drawBattle also clears refreshNeeded.
     */
    public SaveData battleState;
    public int cursorX;
    public int centerY;
    public boolean dirty;
    private Label[] enemies;
    private int frameCounter;
    /**
     * Indexed first by world.progress.stage; drawBattle reads column 7, where a value of 2 forces
     * the top map layer to be drawn.
     */
    private short[][] levelTable;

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
        int roll = canvas.random(99);
        int rare;

        // very rare outcome, not on stage 38
        if ((rare = canvas.random(100000)) < 10 && world.progress.stage != 38) {
            // Outcome 57 takes the place of the type table; returning here means no second outcome
            // is shown in the same call.
            effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 57);
            return;
        }

        // Every branch passes the unit's prevState level and duration unchanged and varies only
        // the outcome code; a typeId outside 1 to 25 reaches default and shows nothing.
        switch (unit.typeId) {
            case 1:
                // Type 1: a roll below 30 shows outcome 18.
                if (roll < 30) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 18);
                else if (roll < 15) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 38);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 2:
                // Type 2: a roll below 30 picks one of three outcomes with randomRange(0, 2); a
                // pick of 0 gives 13, 1 gives 29 and any other value gives 30.
                if (roll < 30) {
                    // one of three outcomes at random
                    int pick;
                    if ((pick = canvas.randomRange(0, 2)) == 0) {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 13);
                    } else if (pick == 1) {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 29);
                    } else {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 30);
                    }
                } else if (roll < 15) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 38);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 3:
                // Type 3: a roll below 3 shows outcome 40.
                if (roll < 3) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 40);
                else if (roll < 15) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 38);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 4:
                // Type 4 uses the same three-way pick as type 2 but with a threshold of 20.
                if (roll < 20) {
                    int pick;
                    if ((pick = canvas.randomRange(0, 2)) == 0) {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 13);
                    } else if (pick == 1) {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 29);
                    } else {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 30);
                    }
                } else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 5:
                // Type 5: a roll below 25 shows outcome 23.
                if (roll < 25) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 23);
                else if (roll < 5) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 39);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 6:
                // Type 6 gives the same outcome 23 as type 5, at a threshold of 30.
                if (roll < 30) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 23);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 7:
                // Type 7 splits the roll into two bands: below 20 gives 32, and 20 to 26 gives 50;
                // a roll of 24, for example, fails the first test and passes the second.
                if (roll < 20) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 32);
                else if (roll < 27) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 8:
                // Type 8 is type 7 with both bands moved up by 20: below 40 gives 32, and 40 to 46
                // gives 50.
                if (roll < 40) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 32);
                else if (roll < 47) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 9:
                // Type 9: below 10 gives 25, and 10 to 39 gives 42.
                if (roll < 10) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 25);
                else if (roll < 40) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 42);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 10:
                // Type 10: below 20 gives 25, and 20 to 29 gives 43.
                if (roll < 20) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 25);
                else if (roll < 30) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 43);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 11:
                // Type 11: a roll below 10 shows outcome 44.
                if (roll < 10) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 44);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 12:
                // Type 12: below 30 gives 15, and 30 to 39 gives 37.
                if (roll < 30) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 15);
                else if (roll < 40) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 37);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 13:
                // Type 13 shares type 12's first band, but 30 to 39 gives 48.
                if (roll < 30) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 15);
                else if (roll < 40) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 48);
                else if (roll < 5) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 49);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 14:
                // Type 14: below 30 gives 19, and 30 to 39 gives 34.
                if (roll < 30) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 19);
                else if (roll < 40) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 34);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 15:
                // Type 15: a roll below 40 shows outcome 36.
                if (roll < 40) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 36);
                else if (roll < 5) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 47);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 16:
                // Type 16: below 30 gives 19 as in type 14, but its second band is wider, 30 to
                // 49, and gives 35.
                if (roll < 30) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 19);
                else if (roll < 50) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 35);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 17:
                // Types 17 and 25 have only the band below 7, which gives outcome 50.
                if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 18:
                // Type 18: below 20 gives 16 when randomRange(0, 1) returns 1 and 20 otherwise; 20
                // to 39 gives 31.
                if (roll < 20) {
                    // one of two outcomes at random
                    int pick;
                    if ((pick = canvas.randomRange(0, 1)) == 1) {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 16);
                    } else {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 20);
                    }
                } else if (roll < 40) {
                    effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 31);
                } else if (roll < 7) {
                    effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                }
                break;

            case 19:
                // Type 19 mirrors type 18 with 27 in place of 20 in the pick, and gives outcome 20
                // for rolls 20 to 29.
                if (roll < 20) {
                    int pick;
                    if ((pick = canvas.randomRange(0, 1)) == 1) {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 16);
                    } else {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 27);
                    }
                } else if (roll < 30) {
                    effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 20);
                } else if (roll < 10) {
                    effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 33);
                } else if (roll < 7) {
                    effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                }
                break;

            case 20:
                // Type 20: a roll below 30 shows outcome 11.
                if (roll < 30) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 11);
                else if (roll < 20) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 45);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 21:
                // Type 21: a roll below 40 shows outcome 45.
                if (roll < 40) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 45);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 22:
                // Type 22: below 10 gives 12, and 10 to 29 gives 46.
                if (roll < 10) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 12);
                else if (roll < 30) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 46);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 23:
                // Type 23: below 30 gives 12 when randomRange(0, 1) returns 1 and 46 otherwise,
                // the two outcomes that type 22 shows in separate bands.
                if (roll < 30) {
                    int pick;
                    if ((pick = canvas.randomRange(0, 1)) == 1) {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 12);
                    } else {
                        effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 46);
                    }
                } else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 24:
                // Type 24: a roll below 33 shows outcome 41.
                if (roll < 33) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 41);
                else if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
                break;

            case 25:
                if (roll < 7) effectDispatcher.showOutcome(unit.prevState.level, unit.prevState.duration, 50);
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
        if (canvas.state != 0 && canvas.state != 3 && canvas.state != 2 && canvas.state != 1) {
            // Only states 0 to 3 take the small viewport in the else branch; any other state,
            // including a negative one, takes the full viewport, and both branches then center on
            // the map focus.
            camera.computeViewport();
            camera.centerOn(camera.map.focusX, camera.map.focusY);
        } else {
            camera.computeSmallViewport();
            camera.centerOn(camera.map.focusX, camera.map.focusY);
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
            battleRenderer.processEnemyUnits();
            battleRenderer.updateUnits();
            battleRenderer.processHealerUnits();

            drawEffects();

            // the top map layer is drawn only at low settings levels or where the stage table asks for it
            if (!battleState.refreshNeeded &&
                    (this.world.settings.level < 2 || levelTable[this.world.progress.stage][7] == 2)) {
                // Drawn after the units and effects, so this layer covers them; its screen origin
                // is camera.map.x and y minus the scroll offsets.
                shop.drawLayer1(
                        camera.map.x - camera.map.offsetX,
                        camera.map.y - camera.map.offsetY,
                        camera.map,
                        camera.map.viewX, camera.map.viewY,
                        camera.map.viewW, camera.map.viewH);
            }

            // Highlights come after the top layer, and the screen fade is drawn last, only when
            // canvas.state is zero or more.
            battleRenderer.updateHighlights();

            if (canvas.state >= 0) drawScreenFade();
        } else {
            if (!battleState.refreshNeeded) {
                // Stages 37 and 38 clear to black first, draw the special units between the map
                // and the top layer, and always draw the top layer without the settings or
                // stage-table check.
                graphics.clearBlack();
                camera.render();

                battleRenderer.processSpecialUnits();

                shop.drawLayer1(
                        camera.map.x - camera.map.offsetX,
                        camera.map.y - camera.map.offsetY,
                        camera.map,
                        camera.map.viewX, camera.map.viewY,
                        camera.map.viewW, camera.map.viewH);
            } else {
                drawFade();
                // Unlike the other branch, this one clears the flag right after the fade, so the
                // HUD below can still be drawn in the same frame.
                battleState.refreshNeeded = false;
            }

            // The same unit and effect steps as in the other branch run here after the top layer,
            // so on these stages units and effects are drawn over it.
            battleRenderer.processEnemyUnits();
            battleRenderer.updateUnits();
            battleRenderer.processHealerUnits();
            drawEffects();

            battleRenderer.updateHighlights();

            if (canvas.state >= 0) drawScreenFade();
        }

        // bottom HUD
        if (!canvas.visibleFlag && !battleState.refreshNeeded && !battleState.skipDraw) {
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
                        // divided by battle.handleKey of the same key; a timer of 15 against 60
                        // gives a 5-pixel band.
                        if (animState.hitTimers[animState.keyGrid[statusIdx][slot]] > 0) {
                            // cooling down: icon shaded in proportion to the remaining time
                            short iconH = (short) (animState.hitTimers[animState.keyGrid[statusIdx][slot]] * 20 /
                                    battle.handleKey(animState.keyGrid[statusIdx][slot]));
                            spriteUtil.drawPoseOrMarker(
                                    sprites.state.unitSprites,
                                    animState.keyGrid[statusIdx][slot], 0,
                                    hudX + (slot << 5), hudY, false);
                            graphics.fillTinted(
                                    hudX + (slot << 5), hudY,
                                    20, iconH, 0, 0, 256);
                            // HUD frame 36 is drawn with iconFrame's current index over the shaded
                            // icon.
                            spriteUtil.drawPoseOrMarker(sprites.state.hudSprites, 36,
                                    sprites.state.iconFrame.index,
                                    hudX + (slot << 5) - 1, hudY - 1, false);
                        } else {
                            spriteUtil.drawPoseOrMarker(
                                    sprites.state.unitSprites,
                                    animState.keyGrid[statusIdx][slot], 0,
                                    hudX + (slot << 5), hudY, false);
                            // A ready item gets its icon plus the key marker, sprite slot + 21
                            // (21, 22 or 23), placed 12 pixels into the slot.
                            spriteUtil.drawPoseOrMarker(sprites.state.hudSprites,
                                    (short) (slot + 21), 0,
                                    hudX + (slot << 5) + 12, hudY + 12, false);
                        }
                    } else {
                        // empty slot
                        graphics.fillRect(hudX + (slot << 5), hudY, 20, 20, 0);
                        // An empty slot shows the same key marker over a black square.
                        spriteUtil.drawPoseOrMarker(sprites.state.hudSprites,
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
                    spriteUtil.drawPoseOrMarker(sprites.state.hudSprites, 61, 0, 8, 307, false);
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
                    spriteUtil.drawPoseOrMarker(sprites.state.hudSprites, 62, 0, 125, 307, false);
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
                    int x = camera.map.x + 240 - 11;

                    for (int i = 0; i < 11; i++) {
                        // Reads props 0 to 10, so the owner's props array must hold at least 11
                        // entries.
                        if (!ownerState.props[i].active) continue;
                        // Prop i uses HUD sprite i + 26, which covers sprites 26 to 36.
                        spriteUtil.drawPoseOrMarker(sprites.state.hudSprites, (short) (i + 26), 0,
                                x, 270, false);
                        x -= 17;
                    }
                }

                // map entity markers
                if (!canvas.visibleFlag) {
                    // Markers are drawn only when canvas.showObjects is set and the map has an
                    // entity list.
                    if (canvas.showObjects && camera.map.entities != null) {
                        int n = camera.map.entities.size;
                        for (int idx = 0; idx < n; idx++) {
                            // Each entity's width and height fields serve as its tile column and
                            // row in the tile lookups and the position below.
                            SpriteInfo itm = (SpriteInfo) camera.map.entities.getItem(idx);

                            // entities on tiles with attribute 10000 get no marker
                            if (MapLoader.getTileAttribute(camera.map, itm.width, itm.height) == 10000)
                                continue;

                            // screen position from map coordinates
                            int px = itm.width * camera.map.tileSize - camera.map.viewX * camera.map.tileScale
                                    - camera.map.offsetX + camera.map.x;
                            // Tile row times tileSize, minus the scrolled rows, the offset and the
                            // map origin, then 30 pixels higher.
                            int py = itm.height * camera.map.tileSize - camera.map.viewY * camera.map.tileSize
                                    - camera.map.offsetY + camera.map.y - 30;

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
                                sprites.state.markerState.index   = 60;
                            } else {
                                sprites.state.markerState.index   = 59;
                            }

                            // tinted marker for flagged entities not on tiles with attribute 20000
                            if (canvas.visible[itm.offsetY]
                                    && MapLoader.getTileAttribute(camera.map, itm.width, itm.height) != 20000) {
                                // canvas.visible is indexed by the entity's offsetY; a flagged
                                // entity gets the tinted draw, which takes markerState's index and
                                // variant directly.
                                spriteUtil.drawPoseTinted(
                                        sprites.state.hudSprites,
                                        sprites.state.markerState.index,
                                        sprites.state.markerState.variant,
                                        px, py, false, 0, 16, 268435712);
                            } else {
                                // Passing the whole markerState means the frame chosen above is
                                // also used in this branch.
                                spriteUtil.drawFrameOrMarker(
                                        sprites.state.hudSprites, sprites.state.markerState,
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
        Rect darkBox = spriteUtil.getDefaultBox(sprites.state.hudSprites, 7, 0, 0);

        int[] fields = new int[5];
        // Elapsed whole seconds between startTime and nowTime: 125400 ms gives 125.
        int remainSecs = (int)((battleState.nowTime - battleState.startTime) / 1000L);
        int total = 0;
        // Row values are the level score (levelIndex + 1) * 1000, so index 2 gives 3000; the
        // elapsed seconds; 1000 minus them, which is 875 for 125 seconds and negative past 1000;
        // the progress bonus; and maxBonus.
        fields[0] = (canvas.levelIndex + 1) * 1000;
        fields[1] = remainSecs;
        fields[2] = 1000 - remainSecs;
        fields[3] = world.progress.bonus;
        fields[4] = battleState.maxBonus;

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
        // at 5, the next at 6 and the total at 7. An hp of 80 with maxBonus 50 shows 80 * 50 / 100
        // = 40.
        if (battleState.level >= 5) {
            world.drawDigits(battle.player.hp * fields[4] / 100, 188, 190, bitmapBank.loadFont(278, true), darkBox, 0, 2);
        }

        if (battleState.level >= 6) {
            // Same scaling as the line above, using the owner's scrollY instead of hp.
            world.drawDigits(p.scrollY * fields[4] / 100, 188, 206, bitmapBank.loadFont(278, true), darkBox, 0, 2);
        }

        // total box
        graphics.fillRect(48, 221, 145, 14, graphics.toRgb565(255, 216, 139));

        spriteUtil.drawPoseOrMarker(sprites.state.hudSprites, 47, 0, 132, 158, false);

        // five score rows; the current row shows its value divided by battleState.divisor
        for (int i = 0; i < 5; i++) {
            // Rows are 17 pixels apart from y 100, each 51 by 14 at x 133; digits are drawn at x
            // 181, two pixels below the row top.
            graphics.fillRect(133, 100 + i * 17, 51, 14, graphics.toRgb565(236, 171, 107));
            // The row equal to level shows fields[i] / divisor, so 3000 with a divisor of 4 shows
            // 750; the divisor > 0 test avoids division by zero and leaves that row blank when
            // divisor is 0. Rows below level show their full value, and rows above it stay empty.
            if (battleState.level == i && battleState.divisor > 0) {
                world.drawDigits(fields[i] / battleState.divisor, 133 + 48, 102 + i * 17, bitmapBank.loadFont(278, true), darkBox, 0, 2);
            } else if (battleState.level > i) {
                world.drawDigits(fields[i], 133 + 48, 102 + i * 17, bitmapBank.loadFont(278, true), darkBox, 0, 2);
            }
            // the total sums all five rows, shown or not
            total += fields[i];
        }

        // The total uses font 252 and no box, unlike the rows.
        if (battleState.level >= 7) {
            world.drawDigits(total, 188, 223, bitmapBank.loadFont(252, true), null, 0, 2);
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
        battleRenderer.unitTable.entries[0].enabled = false;
        // Unloads the 30 effect sprites, indices 0 to 29.
        for (int i = 0; i < 30; i++) {
            spriteUtil.unloadSprite(battle.effectSprites[i]);
        }
    }
}
