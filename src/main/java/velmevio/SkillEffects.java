/*
 * Runs up to eight status effects per unit, each in the unit's effect slot of the same index.
 * applyEffect switches a slot on and sets its timer; updateTimers, called per frame, advances each
 * active slot's animation, counts its timer down and switches it off; renderEffects draws active
 * slots at screen positions derived from the unit's frame box and the map scroll. Kinds 0 to 2
 * share a repeating-damage path: resetSlot arms them, tickDamage sends a hit event through the
 * shot configurator at intervals, and drawHitEffect draws them. bindFields must run first, and
 * loadIcons must load the eight effect banks before effects are advanced or drawn; clearIcons
 * releases them.
 */
package velmevio;

public final class SkillEffects {
    private GameState game = GameState.instance;
    private StageController stage;
    private SpriteManager sprites;
    private MapController mapController;
    private ShotConfigurator shots;
    private BattleScreen battleScreen;
    private PlayerController player;
    private ScreenPainter screen;
    private Dialog dialog;
    private GameSaveManager saveManager;



    /**
     * Copies service references from the shared game state; all other methods depend on these.
     */
    public final void bindFields() {
        stage = game.stage;
        sprites = game.sprites;
        mapController = game.mapController;
        shots = game.shots;
        battleScreen = game.battleScreen;
        player = game.player;
        screen = game.screen;
        dialog = game.dialog;
        saveManager = game.saveManager;
    }


    /**
     * Loads the "buff" sprite for each of the eight effect banks in the stage's unit table, one
     * bank per effect kind.
     */
    public final void loadIcons() {
        for (int i = 0; i < 8; i++) {
            sprites.loadSprite("buff", i, this.stage.unitTable.effectBanks[i]);
        }
    }


    /**
     * Unloads the same eight banks that loadIcons filled.
     */
    public final void clearIcons() {
        for (int i = 0; i < 8; i++) {
            sprites.unloadSprite(this.stage.unitTable.effectBanks[i]);
        }
    }


    /**
     * Starts effect kind on the unit; kind must be 0 to 7, and reapplying an active kind restarts
     * its timer and animation.
     */
    public final void applyEffect(Character unit, int kind) {
        // A unit with no health gets no effect at all, so its slot stays as it was.
        if (unit.health <= 0) {
            return;
        }
        // The slot records its own kind, which later code uses to pick the sprite bank, so slot
        // index and kind always match.
        unit.effects[kind].active = true;
        unit.effects[kind].kind = (byte) kind;
        UnitSlot effect = unit.effects[kind];

        switch (kind) {
            case 0:
                resetSlot(effect);
                break;

            case 1:
                resetSlot(effect);
                break;

            case 2:
                resetSlot(effect);
                break;

            case 7:
                // Kind 7 zeroes drag only for a unit that is standing still; a moving unit keeps
                // its drag.
                if (!unit.motion.moving) {
                    unit.motion.drag = 0;
                }
                // Durations for kinds 4 to 7 come from the player controller; kinds 5 and 7 also
                // start on pose 0, which updateTimers treats as the timed phase.
                effect.timer = (short) player.getEffectDuration(24);
                SpriteManager.setPose(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation, 0);
                break;

            case 6:
                effect.timer = (short) player.getEffectDuration(22);
                break;

            case 4:
                effect.timer = (short) player.getEffectDuration(23);
                break;

            case 5:
                effect.timer = (short) player.getEffectDuration(24);
                SpriteManager.setPose(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation, 0);
                break;

            case 3:
                // Kind 3 uses a fixed 150-tick duration instead.
                effect.timer = (short) 150;
                break;
        }
        // The animation state is reset after the per-kind setup for every kind.
        SpriteManager.resetState(unit.effects[kind].animation);
    }

    /**
     * Arms a repeating-damage slot: the first hit comes after 60 ticks and ten ticks are budgeted,
     * which yields nine hits because tickDamage ends the slot when the budget reaches zero.
     */
    private static void resetSlot(UnitSlot unitSlot) {
        unitSlot.ticksLeft = (byte) 10;
        unitSlot.timer = (short) 60;
        unitSlot.row = (byte) 4;
    }


    /**
     * Switches every slot off without touching timers; a later applyEffect sets fresh timers
     * anyway.
     */
    public final void clearFlags(Character unit) {
        for (int i = 0; i < 8; i++) {
            if (unit.effects[i].active) {
                unit.effects[i].active = false;
            }
        }
    }


    /**
     * Advances one frame of every active effect on the unit; kinds end by timer, by animation end,
     * or both.
     */
    public final void updateTimers(Character unit) {
        for (int i = 0; i < 8; i++) {
            if (unit.effects[i].active) {
                UnitSlot effect = unit.effects[i];
                switch (i) {
                    case 0:
                        tickDamage(unit, effect);
                        break;

                    case 1:
                        tickDamage(unit, effect);
                        break;

                    case 2:
                        tickDamage(unit, effect);
                        break;

                    // Kinds 3 and 4 end when the timer drops below zero, so a 150-tick timer lasts
                    // 151 calls; resetting it to 50 does not matter since applyEffect overwrites
                    // it.
                    case 3:
                        this.sprites.advanceFrame(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation);
                        effect.timer--;
                        if (effect.timer < 0) {
                            effect.timer = (short) 50;
                            effect.active = false;
                        }
                        break;

                    case 4:
                        this.sprites.advanceFrame(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation);
                        effect.timer--;
                        if (effect.timer < 0) {
                            effect.timer = (short) 50;
                            effect.active = false;
                        }
                        break;

                    case 5:
                        // Kind 5 has two phases: while the pose is 0 the timer counts down and on
                        // expiry switches to pose 1; after that the slot ends once advanceFrame
                        // reports the animation finished.
                        boolean finished = this.sprites.advanceFrame(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation);
                        if (unit.effects[effect.kind].animation.type == 0) {
                            effect.timer--;
                            if (effect.timer < 0) {
                                SpriteManager.setPose(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation, 1);
                            }
                        } else if (finished) {
                            effect.active = false;
                        }
                        break;

                    case 6:
                        // Kind 6 counts down before advancing its frame, so the frame still
                        // advances on the call that switches the slot off.
                        effect.timer--;
                        if (effect.timer < 0) {
                            effect.active = false;
                        }
                        this.sprites.advanceFrame(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation);
                        break;

                    case 7:
                        // Same two phases as kind 5, but the second phase is entered by resetting
                        // the animation and setting its type to 1 directly.
                        boolean finished2 = this.sprites.advanceFrame(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation);
                        if (unit.effects[effect.kind].animation.type == 0) {
                            effect.timer--;
                            if (effect.timer < 0) {
                                SpriteManager.resetState(unit.effects[effect.kind].animation);
                                unit.effects[effect.kind].animation.type = 1;
                            }
                        } else if (finished2) {
                            effect.active = false;
                        }
                        break;
                }
            }
        }
    }


    /**
     * Draws every active effect of the unit; the unit's own frame box anchors each effect.
     */
    public final void renderEffects(Character unit) {
        for (int i = 0; i < 8; i++) {
            if (unit.effects[i].active) {
                UnitSlot effect = unit.effects[i];
                switch (i) {

                    case 6:
                        // Flipped exactly when facingRight equals the sprite set's facesLeft, for
                        // example facing right with a left-facing set.
                        boolean flipped = unit.facingRight ? this.stage.unitTable.spriteSets[unit.type].facesLeft : !this.stage.unitTable.spriteSets[unit.type].facesLeft;
                        Rect box = this.sprites.getFrameBox(this.stage.unitTable.spriteSets[unit.type], unit.animation, flipped);
                        // Screen x is the box centre minus the map's visible origin: position 300,
                        // box x -10, width 20, first column 2, tile width 16, scroll 5 and view
                        // left 0 give 300-10+10-32-5+0 = 263.
                        int x = unit.position.x + box.x + (box.width >> 1) - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
                        int y = unit.position.y + box.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;

                        // Drawn five pixels above the top of the unit's frame box, without
                        // flipping.
                        this.sprites.drawPoseBlended(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation.type, unit.effects[effect.kind].animation.frame, x, y - 5, false, 0, 32, 64);
                        break;

                    case 2:
                        drawHitEffect(unit, effect);
                        break;

                    case 1:
                        drawHitEffect(unit, effect);
                        break;

                    case 0:
                        drawHitEffect(unit, effect);
                        break;

                    case 5:
                        boolean flipped2 = unit.facingRight ? this.stage.unitTable.spriteSets[unit.type].facesLeft : !this.stage.unitTable.spriteSets[unit.type].facesLeft;
                        this.sprites.getFrameBox(this.stage.unitTable.spriteSets[unit.type], unit.animation, flipped2);
                        // The image for the effect's current frame is looked up through the bank's
                        // image id table, using the first part of that frame.
                        Camera blit = this.sprites.getPart(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation.type, unit.effects[effect.kind].animation.frame, 0);
                        short imageRef = this.stage.unitTable.effectBanks[effect.kind].imageIds[blit.imageIndex];

                        ImageSprite image = this.dialog.getImage(imageRef, true);

                        Rect box2 = this.sprites.getFrameBox(this.stage.unitTable.spriteSets[unit.type], unit.animation, flipped2);
                        Camera blit2 = this.sprites.getPart(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation.type, unit.effects[effect.kind].animation.frame, 0);
                        int x2 = unit.position.x + box2.x + (box2.width >> 1) - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
                        // Unlike the other kinds, y leaves out the box top, so it anchors at the
                        // unit's base position.
                        int y2 = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;

                        // The source image is stretched over the unit's box width and its height
                        // plus 10, ending at y2, for example a box 20 by 30 is covered by a 20 by
                        // 40 area from y2-40.
                        this.saveManager.drawSpriteStretched(x2 - (box2.width >> 1), y2 - (10 + box2.height), box2.width, box2.height + 10, image, blit2.source.x, blit2.source.y, blit2.source.width, blit2.source.height, 0, 32, 64);
                        break;

                    case 4:
                        boolean flipped3 = unit.facingRight ? this.stage.unitTable.spriteSets[unit.type].facesLeft : !this.stage.unitTable.spriteSets[unit.type].facesLeft;
                        Rect box4 = this.sprites.getFrameBox(this.stage.unitTable.spriteSets[unit.type], unit.animation, flipped3);
                        int x4 = unit.position.x + box4.x + (box4.width >> 1) - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
                        int y4 = unit.position.y + box4.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;

                        int tint = this.screen.toRgb565(33, 90, 195);
                        // Kind 4 is drawn like kind 6 but with a blue RGB565 tint and a different
                        // final argument.
                        this.sprites.drawPoseBlended(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation.type, unit.effects[effect.kind].animation.frame, x4, y4 - 5, false, tint, 32, 128);
                        break;

                    case 3:
                        boolean flipped4 = unit.facingRight ? this.stage.unitTable.spriteSets[unit.type].facesLeft : !this.stage.unitTable.spriteSets[unit.type].facesLeft;
                        Rect box3 = this.sprites.getFrameBox(this.stage.unitTable.spriteSets[unit.type], unit.animation, flipped4);
                        int x3 = unit.position.x + box3.x + (box3.width >> 1) - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
                        int y3 = unit.position.y + box3.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;

                        // Kind 3 draws the current effect frame five pixels above the box top.
                        this.sprites.drawFrameOrMarker(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation, x3, y3 - 5, false);
                        break;

                    case 7:
                        boolean flipped5 = unit.facingRight ? this.stage.unitTable.spriteSets[unit.type].facesLeft : !this.stage.unitTable.spriteSets[unit.type].facesLeft;
                        this.sprites.getFrameBox(this.stage.unitTable.spriteSets[unit.type], unit.animation, flipped5);
                        Camera blit4 = this.sprites.getPart(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation.type, unit.effects[effect.kind].animation.frame, 0);
                        short imageRef7 = this.stage.unitTable.effectBanks[effect.kind].imageIds[blit4.imageIndex];

                        ImageSprite image7 = this.dialog.getImage(imageRef7, true);

                        Rect box7 = this.sprites.getFrameBox(this.stage.unitTable.spriteSets[unit.type], unit.animation, flipped5);
                        Camera blit7 = this.sprites.getPart(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation.type, unit.effects[effect.kind].animation.frame, 0);
                        int x7 = unit.position.x + box7.x + (box7.width >> 1) - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
                        int y7 = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;

                        // During pose 0 kind 7 covers the unit like kind 5, using forward tinted
                        // drawing; afterwards it draws its frame at the unit's base position with
                        // no offset.
                        if (unit.effects[effect.kind].animation.type == 0) {
                            this.screen.drawTintedForward(x7 - (box7.width >> 1), y7 - (10 + box7.height), box7.width, box7.height + 10, image7, blit7.source.x, blit7.source.y, 0, 0, 0);
                        } else {
                            this.sprites.drawFrameOrMarker(this.stage.unitTable.effectBanks[effect.kind], unit.effects[effect.kind].animation, x7, y7, false);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shared drawing for kinds 0 to 2: the effect frame at the horizontal centre of the unit's
     * box, five pixels above its top.
     */
    private void drawHitEffect(Character chara, UnitSlot effect) {
        boolean flipped = chara.facingRight ? this.stage.unitTable.spriteSets[chara.type].facesLeft : !this.stage.unitTable.spriteSets[chara.type].facesLeft;
        Rect box = this.sprites.getFrameBox(this.stage.unitTable.spriteSets[chara.type], chara.animation, flipped);
        int x = chara.position.x + box.x + (box.width >> 1) - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int y = chara.position.y + box.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + chara.offsetY;
        this.sprites.drawFrameOrMarker(this.stage.unitTable.effectBanks[effect.kind], chara.effects[effect.kind].animation, x, y - 5, false);
    }

    /**
     * Advances a repeating-damage slot; on each timer expiry it either ends the slot or sends one
     * hit.
     */
    private void tickDamage(Character chara, UnitSlot effect) {
        this.sprites.advanceFrame(this.stage.unitTable.effectBanks[effect.kind], chara.effects[effect.kind].animation);
        // While the game is paused the animation keeps moving but the damage timer is frozen.
        if (this.game.paused) {
            return;
        }
        effect.timer--;
        // After the first 60-tick wait each later hit comes every 51 calls, since the timer
        // restarts at 50 and expires below zero.
        if (effect.timer < 0) {
            effect.timer = (short) 50;
            // With a budget of 10, expiries that leave 9 down to 1 each send a hit, and the expiry
            // that reaches 0 ends the slot.
            effect.ticksLeft--;
            if (effect.ticksLeft <= 0) {
                effect.active = false;
            } else {
                Stats shot = new Stats();
                boolean flipped = chara.facingRight ? this.stage.unitTable.spriteSets[chara.type].facesLeft : !this.stage.unitTable.spriteSets[chara.type].facesLeft;
                Rect box = this.sprites.getFrameBox(this.stage.unitTable.spriteSets[chara.type], chara.animation, flipped);
                // The shot faces opposite to the unit and is sent with no source, with the
                // affected unit as target.
                ShotConfigurator.applyShotConfig(shot, 0x15, 6, !chara.facingRight);
                this.shots.sendEvent(null, chara, 0xe, shot);
                // Unit type 0 gets effect style 0 and every other type style 1, shown at the box's
                // top centre with the shot's damage.
                if (chara.type == 0) {
                    this.battleScreen.spawnEffect(0, chara.position.x + box.x + (box.width >> 1), chara.position.y + box.y, shot.damage, false);
                } else {
                    this.battleScreen.spawnEffect(1, chara.position.x + box.x + (box.width >> 1), chara.position.y + box.y, shot.damage, false);
                }
            }
        }
    }
}
