/*
 * Runs four numbered state machines (ids 19, 21, 23 and 36) that drive units each tick through the
 * shared dispatcher. Each init method puts its kind's data object (ActorState, DashState, Collider
 * or BossState) in unit.data, sets unit.machine and enters a starting state. The step method
 * passes the unit to dispatcher.runStates, and the enter, update and leave methods named per state
 * move on only through dispatcher.changeState. The State0 handlers turn incoming messages into
 * damage, movement orders and animation changes, and the render methods convert world positions to
 * screen pixels. Handlers cast unit.data to their kind's type, so they need units set up by the
 * matching init, after bindServices.
 */
package velmevio;

public final class CreatureBehavior {
    /**
     * game is read from GameState.instance when the object is built. Every other service field
     * stays null until bindServices copies it, so calling any other method first fails on its
     * first service access.
     */
    private GameState game = GameState.instance;
    private OpcodeDispatcher dispatcher;
    private StageController stage;
    private SpriteManager sprites;
    private MapController mapController;
    private ScreenPainter painter;
    private PlayerController playerController;
    private CameraPanner cameraPanner;
    private GameSaveManager saveManager;
    private BattleScreen battleScreen;
    private AchievementManager achievements;
    private BattleHandler battleHandler;
    private ShotConfigurator shotConfigurator;
    private SineTable sineTable;
    private SpriteBehaviors spriteBehaviors;

    /**
     * Copies each service reference out of the shared GameState. Call it once GameState has its
     * services assigned and before any init, render or update here. The fields are plain reference
     * copies, so a service later replaced in GameState is not seen until this runs again.
     */
    public final void bindServices() {
        dispatcher = game.dispatcher;
        stage = game.stage;
        sprites = game.sprites;
        mapController = game.mapController;
        painter = game.screen;
        playerController = game.player;
        saveManager = game.saveManager;
        battleScreen = game.battleScreen;
        cameraPanner = game.cameraPanner;
        achievements = game.achievements;
        battleHandler = game.battleHandler;
        shotConfigurator = game.shots;
        sineTable = game.sine;
        spriteBehaviors = game.spriteBehaviors;
    }

    /**
     * Sets up a machine-19 unit facing left in state 6, the decision state. firstPhase starts
     * true, so the first choice comes from the first-phase pattern pair. pattern -1 forces that
     * choice on the first decision tick.
     */
    public final void initKind31(Character unit) {
        ActorState state;
        unit.data = state = new ActorState();
        unit.machine = 19;
        unit.facingRight = false;
        state.firstPhase = true;
        state.pattern = -1;
        // globalState is cleared only after the state change, so it is 0 when the first tick runs.
        dispatcher.changeState(unit.machine, unit.stateCell, 6);
        unit.stateCell.globalState = 0;
    }

    /**
     * Draws in layers: the back effect first so it lies behind the body, then the body, then the
     * beam and its tip, then the state-specific effect over the body.
     */
    public final void renderKind31(Character unit) {
        ActorState state = ((ActorState)unit.data);
        sprites.getPoseBox(stage.unitTable.spriteSets[unit.type], 0, 0, false);
        // The back effect is drawn only in states 1 and 8 and only while backEffectOn is set.
        // Action 10 or 15 in onKind31State0 turns it on, and updateKind31State1 or
        // updateKind31State8 turns it off.
        if (unit.stateCell.state == 8 || unit.stateCell.state == 1) {
            if (state.backEffectOn) {
                drawBackEffect(unit, state);
            }
        }
        // World-to-screen conversion used throughout: subtract the pixel origin of the first
        // visible column or row and the sub-tile scroll, then add the view's left or top edge. For
        // example, tileWidth 16, firstColumn 10, scrollX 4, viewLeft 0 and position.x 200 give 200
        // - 160 - 4 + 0 = 36.
        int screenX = (unit.position.x - (mapController.map.tileWidth * mapController.map.firstColumn) - mapController.map.scrollX) + mapController.map.viewLeft;
        // offsetY is added after the conversion, so it shifts only the drawing and not the world
        // position that checkTargets and the strike checks use.
        int screenY = ((unit.position.y - (mapController.map.tileHeight * mapController.map.firstRow) - mapController.map.scrollY) + mapController.map.viewTop) + unit.offsetY;
        // applyDamage sets hitFlash and this branch clears it on the same draw that uses it, so
        // each hit tints the body red for one rendered frame.
        if (state.hitFlash) {
            state.hitFlash = false;
            sprites.drawPoseTinted(stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, unit.facingRight, painter.toRgb565(255, 0, 0), 0, 268435472);
        } else {
            sprites.drawFrameOrMarker(stage.unitTable.spriteSets[unit.type], unit.animation, screenX, screenY, unit.facingRight);
        }
        // The beam shows in states 4 and 10, and in state 8 while animation 3 or 8 plays. It shows
        // only on animation frame 2, the same frame on which the update methods move the beam end
        // and call checkTargets.
        if (unit.stateCell.state == 4 || unit.stateCell.state == 10 || (unit.stateCell.state == 8 && (unit.animation.type == 3 || unit.animation.type == 8))) {
            if (unit.animation.frame == 2) {
                // beamStart and beamEnd are world points set in updateKind31State8, so they go
                // through the same conversion as the body, offsetY included.
                int startX = (state.beamStart.x - (mapController.map.tileWidth * mapController.map.firstColumn) - mapController.map.scrollX) + mapController.map.viewLeft;
                int startY = ((state.beamStart.y - (mapController.map.tileHeight * mapController.map.firstRow) - mapController.map.scrollY) + mapController.map.viewTop) + unit.offsetY;
                int endX = (state.beamEnd.x - (mapController.map.tileWidth * mapController.map.firstColumn) - mapController.map.scrollX) + mapController.map.viewLeft;
                int endY = ((state.beamEnd.y - (mapController.map.tileHeight * mapController.map.firstRow) - mapController.map.scrollY) + mapController.map.viewTop) + unit.offsetY;
                // beam drawn as stacked lines, white in the middle
                painter.drawLine(startX, startY, endX, endY, painter.toRgb565(255, 0, 0));
                // Each of the eleven lines starts k pixels right and k pixels down from the first
                // (k = 0 to 10), while its end moves only k pixels right. All of them therefore
                // end on the same screen row, endY.
                painter.drawLine(startX + 1, startY + 1, endX + 1, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 2, startY + 2, endX + 2, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 3, startY + 3, endX + 3, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 4, startY + 4, endX + 4, endY, painter.toRgb565(255, 255, 255));
                painter.drawLine(startX + 5, startY + 5, endX + 5, endY, painter.toRgb565(255, 255, 255));
                painter.drawLine(startX + 6, startY + 6, endX + 6, endY, painter.toRgb565(255, 255, 255));
                painter.drawLine(startX + 7, startY + 7, endX + 7, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 8, startY + 8, endX + 8, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 9, startY + 9, endX + 9, endY, painter.toRgb565(255, 0, 0));
                painter.drawLine(startX + 10, startY + 10, endX + 10, endY, painter.toRgb565(255, 0, 0));
                // The tip sprite (pose 4) sits 5 pixels below the beam end and shows only while
                // done is true. checkTargets sets done after a miss and clears it after a hit, and
                // updateKind31State8 sets it when it aims the beam.
                if (state.done) {
                    sprites.drawPoseOrMarker(stage.unitTable.spriteSets[unit.type], 4, state.beamTip.frame, endX, endY + 5, unit.facingRight);
                }
            }
        }
        // bodyX and bodyY repeat the screenX and screenY calculation for the layer drawn on top of
        // the body.
        int bodyX = (unit.position.x - (mapController.map.tileWidth * mapController.map.firstColumn) - mapController.map.scrollX) + mapController.map.viewLeft;
        int bodyY = ((unit.position.y - (mapController.map.tileHeight * mapController.map.firstRow) - mapController.map.scrollY) + mapController.map.viewTop) + unit.offsetY;
        // States 5 and 7 draw pose 14 and state 3 draws pose 7 over the body, whatever
        // backEffect.type holds. Each uses backEffect.frame, which those three states advance
        // every tick.
        if (unit.stateCell.state == 7 || unit.stateCell.state == 5) {
            sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.type], 14, state.backEffect.frame, bodyX, bodyY, unit.facingRight, 0, 32, 64);
        } else if (unit.stateCell.state == 3) {
            sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.type], 7, state.backEffect.frame, bodyX, bodyY, unit.facingRight, 0, 32, 64);
        }
    }

    /**
     * Draws backEffect.type at the body's screen position with the same blend arguments as the
     * overlays in renderKind31. The type is picked by the action in onKind31State0 or by
     * updateKind31State1 and updateKind31State8.
     */
    private void drawBackEffect(Character unit, ActorState state) {
        sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.type], state.backEffect.type, state.backEffect.frame, (unit.position.x - (mapController.map.tileWidth * mapController.map.firstColumn) - mapController.map.scrollX) + mapController.map.viewLeft, ((unit.position.y - (mapController.map.tileHeight * mapController.map.firstRow) - mapController.map.scrollY) + mapController.map.viewTop) + unit.offsetY, unit.facingRight, 0, 32, 64);
    }

    /**
     * Advances the unit by handing its machine id and state cell to dispatcher.runStates.
     */
    public final void stepKind31(Character unit) { dispatcher.runStates(unit.machine, unit.stateCell); }

    /**
     * Movement is skipped while the current state is 8 and animation 3 or 8 plays. moveActor
     * therefore does not run while updateKind31State8 fires the beam from the points it fixed when
     * it aimed.
     */
    public final void updateKind31State0(Character unit) {
        if (unit.stateCell.state == 8 && (unit.animation.type == 3 || unit.animation.type == 8))
            return;
        playerController.moveActor(unit);
    }

    /**
     * Returns true when the message kind is handled and false otherwise. Kinds 0 and 14 carry a
     * Stats hit, and kind 12 carries an action number. Kinds 8 and 11 zero health first, so with
     * non-negative damage a first-phase unit only drops to half health and enters state 3, while a
     * second-phase unit goes to state 5.
     */
    public final boolean onKind31State0(Character unit, Cursor message) {
        switch (message.kind) {
            case 0:
            case 14: applyDamage(unit, (Stats)message.payload); return true;
            case 8:
            case 11: unit.health = 0; applyDamage(unit, (Stats)message.payload); return true;
            // The action is queued here and is also written straight into animation with frame 0
            // at the end of this case, so the pose starts from its first frame at once.
            case 12: byte action = (byte) ((BoxedInt)message.payload).value;
                ActorState state = ((ActorState)unit.data);
                StageController.queueAnimation(unit, action);
                // Every action first drops the back effect to -1. Only the listed actions then
                // reset it (or the beam tip) and pick a new pose, so other actions leave no effect
                // pose selected.
                state.backEffect.type = -1;
                switch (action) {
                    case 6: SpriteManager.resetState(state.backEffect);
                            state.backEffect.type = 7;
                            break;
                    case 8:
                    case 3: SpriteManager.resetState(state.beamTip);
                            state.beamTip.type = 4;
                            break;
                    case 10:
                    // Actions 10 and 15 also switch on backEffectOn, which lets renderKind31 draw
                    // the effect behind the body in states 1 and 8.
                    case 15: state.backEffectOn = true;
                             SpriteManager.resetState(state.backEffect);
                             state.backEffect.type = 1;
                             break;
                    case 11:
                    case 16: SpriteManager.resetState(state.backEffect);
                             state.backEffect.type = 2;
                             break;
                    case 13: SpriteManager.resetState(state.backEffect);
                             state.backEffect.type = 14;
                             break;
                    default: break;
                }
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt)message.payload).value;
                return true;
        }
        return false;
    }

    /**
     * Drives state 1's pose chain whenever advancePose reports true. Pose 15 leads to 16 and pose
     * 10 leads to 11, each starting motion. Poses 16 and 11 advance the effect until motion stops
     * and then lead to 17 and 12. Poses 17 and 12 return to state 6. The 15/16/17 and 10/11/12
     * chains run in parallel, chosen by the action played.
     */
    public final void updateKind31State1(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            ActorState state = ((ActorState)unit.data);
            if (unit.animation.type == 15) {
                SpriteManager.resetState(state.backEffect);
                state.backEffect.type = 2;
                StageController.queueAnimation(unit, 16);
                // Motion uses the same argument order as the knockback calls (x, y, speed). On
                // pattern step 3 it is x 0, y 150 at speed 64, otherwise x 0, y 100 at speed 85.
                // Pattern 2 reaches state 1 with step 3.
                if (state.patternStep == 3)
                    CameraPanner.start(unit.motion, 0, 150, 64);
                else
                    CameraPanner.start(unit.motion, 0, 100, 85);
            }
            else if (unit.animation.type == 10) {
                SpriteManager.resetState(state.backEffect);
                state.backEffect.type = 2;
                StageController.queueAnimation(unit, 11);
                if (state.patternStep == 3)
                    CameraPanner.start(unit.motion, 0, 150, 64);
                else
                    CameraPanner.start(unit.motion, 0, 100, 85);
            }
            else if (unit.animation.type == 16) {
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.backEffect);
                if (!unit.motion.moving) {
                    state.backEffectOn = false;
                    StageController.queueAnimation(unit, 17);
                }
            }
            else if (unit.animation.type == 11) {
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.backEffect);
                if (!unit.motion.moving) {
                    state.backEffectOn = false;
                    StageController.queueAnimation(unit, 12);
                }
            }
            else if (unit.animation.type == 17)
                dispatcher.changeState(unit.machine, unit.stateCell, 6);
            else if (unit.animation.type == 12)
                dispatcher.changeState(unit.machine, unit.stateCell, 6);
        }

        // Strike check on frame 1 of poses 17 and 12. The first unit in table order that is on
        // another team, is not class 3 or 5, and has position.y above groundY - 16 takes one hit.
        // The method then returns, so at most one unit is hit per tick. With groundY 200, only
        // units with y greater than 184 qualify.
        if (unit.animation.type == 17 || unit.animation.type == 12) {
            if (unit.animation.frame == 1) {
                if (stage.unitTable.units != null) {
                    boolean flipped;
                    for (int idx = 0, count = stage.unitTable.units.size; idx < count; ++idx) {
                        Character other = (Character) stage.unitTable.units.peekItem(idx);
                        // flipped is true when facingRight equals the sprite set's facesLeft flag.
                        // It is passed to getFrameBox to choose the frame box for the way the
                        // other unit faces.
                        if (!(other.facingRight))
                            flipped = !stage.unitTable.spriteSets[other.type].facesLeft;
                        else
                            flipped = stage.unitTable.spriteSets[other.type].facesLeft;
                        if (unit.id == other.id || unit.team == other.team) {
                            continue;
                        }
                        if (stage.getUnitClass(other) == 3 || stage.getUnitClass(other) == 5) {
                            continue;
                        } else if (other.position.y > unit.groundY - 16) {
                            Stats info = new Stats();
                            Rect box = sprites.getFrameBox(stage.unitTable.spriteSets[other.type], other.animation, flipped);
                            // Damage is 14, or 20 for unit type 32. It is configured into a fresh
                            // Stats together with the unit's facing.
                            int damage = 14;
                            if (unit.type == 32)
                                damage = 20;
                            painter.tryLock(1, 4);
                            ShotConfigurator.applyShotConfig(info, 12, damage, unit.facingRight);
                            unit.target = other;
                            // unit.target is set to the struck unit before sendEvent. Effect 2 is
                            // then spawned with the damage value at a random point inside the
                            // target's frame box.
                            shotConfigurator.sendEvent(unit, other, 0, info);
                            battleScreen.spawnEffect(2, game.randomRange(other.position.x + box.x, other.position.x + box.x + box.width),
                                    game.randomRange(other.position.y + box.y, other.position.y + box.y + box.height), damage, false);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * State 2 deals contact damage of 33 for type 32 and 14 otherwise. tryRangedAttack runs on
     * every tick, including the tick on which the finished animation sends the unit back to state
     * 6.
     */
    public final void updateKind31State2(Character unit) {
        int damage;
        if (unit.type == 32)
            damage = 33;
        else
            damage = 14;
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation))
            dispatcher.changeState(unit.machine, unit.stateCell, 6);
        stage.tryRangedAttack(unit, 0, damage);
    }

    /**
     * Clearing pattern when the animation finishes makes state 6 choose again. applyDamage cleared
     * firstPhase before entering state 3, so that choice comes from the second-phase patterns 2
     * and 3.
     */
    public final void updateKind31State3(Character unit) {
        ActorState state = ((ActorState)unit.data);
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.backEffect);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            state.pattern = -1;
            dispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    /**
     * State 4 reuses the beamStart and beamEnd last set by updateKind31State8. On every tick of
     * frame 2 it pulls the end 30 pixels left, advances the tip and tests for hits with damage 14
     * (17 for type 32). The finish check comes first, so the tick on which the animation ends does
     * no beam test.
     */
    public final void updateKind31State4(Character unit) {
        ActorState state = ((ActorState)unit.data);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            dispatcher.changeState(unit.machine, unit.stateCell, 6);
            return;
        }
        if (unit.animation.frame == 2) {
            int damage = 14;
            if (unit.type == 32)
                damage = 17;
            state.beamEnd.x -= 30;
            sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.beamTip);
            checkTargets(unit, 0, damage);
        }
    }

    /**
     * applyDamage sends a second-phase unit here once health reaches 0. The finished animation
     * hands over to state 7, which counts down to removal.
     */
    public final void updateKind31State5(Character unit) {
        ActorState state = ((ActorState)unit.data);
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.backEffect);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation))
            dispatcher.changeState(unit.machine, unit.stateCell, 7);
    }

    /**
     * Decision state. The animation keeps advancing while game.frozen is set, but choices happen
     * only when it finishes and findTarget finds an enemy. patternStep is bumped before the checks
     * and reset to 0 when a new pattern is picked. The tick that picks a pattern therefore changes
     * no state, and step 1 runs on the next finish.
     */
    public final void updateKind31State6(Character unit) {
        boolean finished = sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen)
            return;
        if (finished) {
            if (findTarget(unit)) {
                ActorState state = ((ActorState)unit.data);
                byte roll = (byte) game.randomRange(0, 99);
                state.patternStep++;
                // With pattern -1 a new pattern is rolled. In the first phase, roll < 80 picks
                // pattern 1 and any other roll picks pattern 0. In the second phase, roll < 50
                // picks pattern 3 and the rest pick pattern 2.
                if (state.pattern == -1) {
                    state.patternStep = 0;
                    if (state.firstPhase) {
                        if (roll < 80) {
                            state.pattern = 1;
                        } else {
                            state.pattern = 0;
                        }
                        return;
                    } else {
                        if (roll < 50) {
                            state.pattern = 3;
                        } else {
                            state.pattern = 2;
                        }
                        return;
                    }
                } else if (state.pattern == 1) {
                    if (state.firstPhase) {
                        if (state.patternStep == 1) {
                            dispatcher.changeState(unit.machine, unit.stateCell, 4);
                            return;
                        } else if (state.patternStep == 2) {
                            dispatcher.changeState(unit.machine, unit.stateCell, 2);
                            return;
                        } else if (state.patternStep == 3) {
                            dispatcher.changeState(unit.machine, unit.stateCell, 2);
                            state.pattern = -1;
                            return;
                        }
                    }
                } else if (state.pattern == 0) {
                    dispatcher.changeState(unit.machine, unit.stateCell, 1);
                    state.pattern = -1;
                    return;
                } else if (state.pattern == 2) {
                    if (state.patternStep == 1 || state.patternStep == 2) {
                        dispatcher.changeState(unit.machine, unit.stateCell, 1);
                        return;
                    } else if (state.patternStep == 3) {
                        dispatcher.changeState(unit.machine, unit.stateCell, 1);
                        return;
                    } else if (state.patternStep == 4) {
                        dispatcher.changeState(unit.machine, unit.stateCell, 8);
                        state.pattern = -1;
                        return;
                    }
                } else if (state.pattern == 3) {
                    if (state.patternStep == 1 || state.patternStep == 2) {
                        dispatcher.changeState(unit.machine, unit.stateCell, 1);
                        return;
                    } else if (state.patternStep == 3) {
                        dispatcher.changeState(unit.machine, unit.stateCell, 8);
                        state.pattern = -1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Picks the first unit in table order that is not class 3 or 5, not on the unit's team and not
     * the unit itself. It stores that unit in unit.target and reports whether one was found; a
     * null unit list counts as none.
     */
    private boolean findTarget(Character unit) {
        if (stage.unitTable.units == null) {
            return false;
        }
        for (int idx = 0; idx < stage.unitTable.units.size; ++idx) {
            Character other = (Character) stage.unitTable.units.peekItem(idx);
            if (stage.getUnitClass(other) != 3 && stage.getUnitClass(other) != 5
                    && unit.team != other.team && unit != other) {
                unit.target = other;
                return true;
            }
        }
        return false;
    }

    /**
     * State 7 counts completed loops of the back effect in state.frame, the same counter
     * updateKind31State9 uses. On the fourth loop the unit is marked not alive, its score is added
     * and achievement event 1 is sent. While the count is 5, three orbs spawn per tick at x + 5 +
     * randomRange(0, 10) and y - 50 + randomRange(0, 20).
     */
    public final void updateKind31State7(Character unit) {
        ActorState state = ((ActorState)unit.data);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.backEffect)) {
            state.frame++;
            saveManager.chance(50);
            if (state.frame == 4) {
                unit.alive = false;
                battleScreen.addScore(stage.getUnitScore(unit));
                achievements.onEvent(1, 0);
            }
        }
        if (state.frame == 5) {
            battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y - 50 + game.randomRange(0, 20));
            battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y - 50 + game.randomRange(0, 20));
            battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y - 50 + game.randomRange(0, 20));
        }
    }

    /**
     * State 8 fires the beam. While pose 3 or 8 is on frame 2, the end moves 10 pixels left per
     * tick, the effect and tip advance, and checkTargets runs with damage 17, or 20 for type 32.
     */
    public final void updateKind31State8(Character unit) {
        ActorState state = ((ActorState)unit.data);
        if (unit.animation.type == 3 || unit.animation.type == 8) {
            if (unit.animation.frame == 2) {
                int damage;
                if (unit.type == 32)
                    damage = 20;
                else
                    damage = 17;
                state.beamEnd.x -= 10;
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.backEffect);
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.beamTip);
                checkTargets(unit, 0, damage);
            }
        }
        // The pose chain follows updateKind31State1 but with motion y 50, at speed 32 on pattern
        // step 3 and 85 otherwise. During poses 16 and 11, once position.y equals groundY -
        // motion.y the beam is aimed and pose 3 or 8 is queued. If motion stops first, the unit
        // goes on to 17 or 12 and then back to state 6.
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            if (unit.animation.type == 15) {
                SpriteManager.resetState(state.backEffect);
                state.backEffect.type = 2;
                StageController.queueAnimation(unit, 16);
                if (state.patternStep == 3)
                    CameraPanner.start(unit.motion, 0, 50, 32);
                else
                    CameraPanner.start(unit.motion, 0, 50, 85);
            }
            else if (unit.animation.type == 10) {
                SpriteManager.resetState(state.backEffect);
                state.backEffect.type = 2;
                StageController.queueAnimation(unit, 11);
                if (state.patternStep == 3)
                    CameraPanner.start(unit.motion, 0, 50, 32);
                else
                    CameraPanner.start(unit.motion, 0, 50, 85);
            }
            else if (unit.animation.type == 16) {
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.backEffect);
                // The beam runs from 7 pixels left of the unit and 135 pixels above it, down to
                // the ground 40 pixels to its right. With the unit at (300, 150) and groundY 200,
                // it spans (293, 15) to (340, 200). Setting done true shows the tip until a hit
                // clears it.
                if (unit.groundY - unit.motion.y == unit.position.y) {
                    SpriteManager.resetState(state.beamTip);
                    state.beamTip.type = 4;
                    state.done = true;
                    state.beamStart.x = unit.position.x - 7;
                    state.beamStart.y = unit.position.y - 135;
                    state.beamEnd.y = unit.groundY;
                    state.beamEnd.x = unit.position.x + 40;
                    StageController.queueAnimation(unit, 3);
                }
                else if (!unit.motion.moving)
                    StageController.queueAnimation(unit, 17);
            }
            else if (unit.animation.type == 11) {
                sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.backEffect);
                if (unit.groundY - unit.motion.y == unit.position.y) {
                    state.done = true;
                    SpriteManager.resetState(state.beamTip);
                    state.beamTip.type = 4;
                    state.beamStart.x = unit.position.x - 7;
                    state.beamStart.y = unit.position.y - 135;
                    state.beamEnd.y = unit.groundY;
                    state.beamEnd.x = unit.position.x + 40;
                    StageController.queueAnimation(unit, 8);
                }
                else if (!unit.motion.moving)
                    StageController.queueAnimation(unit, 12);
            }
            else if (unit.animation.type == 3 || unit.animation.type == 8) {
                // After the beam pose ends, speed is set to 85, the back effect is hidden, and
                // pose 16 (first phase) or 11 (second phase) is queued, which runs the height
                // check again.
                unit.motion.speed = 85;
                state.backEffectOn = false;
                if (state.firstPhase)
                    StageController.queueAnimation(unit, 16);
                else
                    StageController.queueAnimation(unit, 11);
            }
            else if (unit.animation.type == 17)
                dispatcher.changeState(unit.machine, unit.stateCell, 6);
            else if (unit.animation.type == 12)
                dispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
        // Contact damage (20 for type 32, 14 otherwise) applies on every state 8 tick except while
        // the beam poses 3 and 8 play.
        if (unit.animation.type != 3 && unit.animation.type != 8) {
            if (unit.type == 32) {
                stage.tryRangedAttack(unit, 0, 20);
            } else {
                stage.tryRangedAttack(unit, 0, 14);
            }
        }
    }

    /**
     * Beam hit test against each enemy unit. Each candidate's frame box is moved into world space,
     * with its left and top edges raised to 0 if negative. The beam line y = m·x/256 + intercept
     * is then crossed with the box's four edges, and the first crossing inside the box counts as a
     * hit. Units of type 0 are skipped while in states 52, 56 or 21.
     */
    private void checkTargets(Character unit, int mode, int damage) {
        ActorState state = ((ActorState)unit.data);
        if (stage.unitTable.units == null) {
            return;
        }
        for (int idx = 0, count = stage.unitTable.units.size; idx < count; ++idx) {
            Character other = (Character) stage.unitTable.units.peekItem(idx);
            Rect bounds = new Rect();
            Point hitPoint = new Point();

            boolean flipped;
            if (other.facingRight) {
                flipped = stage.unitTable.spriteSets[other.type].facesLeft;
            } else {
                flipped = !stage.unitTable.spriteSets[other.type].facesLeft;
            }
            if (unit.id != other.id && unit.team != other.team
                    && (other.type != 0 || other.stateCell.state != 52 && other.stateCell.state != 56 && other.stateCell.state != 21)) {
                Rect box = sprites.getFrameBox(stage.unitTable.spriteSets[other.type], other.animation, flipped);
                GameState.setRect(bounds, box.x + other.position.x, box.y + other.position.y, box.width, box.height);
                if (bounds.x < 0) {
                    bounds.x = 0;
                }
                if (bounds.y < 0) {
                    bounds.y = 0;
                }

                int x1 = state.beamStart.x;
                int y1 = state.beamStart.y;
                int x2 = state.beamEnd.x;
                int y2 = state.beamEnd.y;

                // slope of the beam in 8.8 fixed point
                int m = 0;
                // m stays 0 for a horizontal or vertical beam, and a zero m skips the test, so
                // such a beam never hits. The guard also keeps the divisions by m below from
                // dividing by zero. For example, start (293, 15) and end (340, 200) give m = (185
                // << 8) / 47 = 47360 / 47 = 1007.
                if (x2 - x1 != 0 && y2 - y1 != 0) {
                    m = ((y2 - y1) << 8) / (x2 - x1);
                }

                boolean hit = false;
                if (m != 0) {
                    Point[] corners = new Point[4];
                    for (int k = 0; k < corners.length; k++) {
                        corners[k] = new Point();
                    }
                    // The intercept is in whole pixels. Continuing the example, 15 - (1007 · 293
                    // >> 8) = 15 - 1152 = -1137. At x = 340 the line gives (1007 · 340 >> 8) -
                    // 1137 = 1337 - 1137 = 200, which is the beam end.
                    int intercept = y1 - (m * x1 >> 8);
                    hitPoint.reset();
                    // Corners 0 and 1 are where the line crosses the top and bottom rows (x solved
                    // from y). Corners 2 and 3 are where it crosses the left and right columns (y
                    // solved from x). They are tried in that order. The line is unbounded, so
                    // beamStart and beamEnd fix only its slope and offset.
                    corners[0].x = ((bounds.y - intercept) << 8) / m;
                    corners[0].y = bounds.y;
                    corners[1].x = ((bounds.y + bounds.height - intercept) << 8) / m;
                    corners[1].y = bounds.y + bounds.height;
                    corners[2].x = bounds.x;
                    corners[2].y = (m * bounds.x >> 8) + intercept;
                    corners[3].x = bounds.x + bounds.width;
                    corners[3].y = (m * (bounds.x + bounds.width) >> 8) + intercept;
                    for (int k = 0; k < 4; k++) {
                        if (GameState.containsPoint(bounds, corners[k])) {
                            hitPoint.x = corners[k].x;
                            hitPoint.y = corners[k].y;
                            hit = true;
                            break;
                        }
                    }
                }

                // A hit clears done, which hides the tip, and sends a Stats built from 11 and the
                // damage. Effect 0 appears at the top centre of the target's box when sendEvent
                // returns true, and effect 4 appears at the crossing point either way. done is
                // rewritten for every enemy tested, so after the loop it reflects only the last
                // one.
                if (hit) {
                    Stats info = new Stats();
                    ShotConfigurator.applyShotConfig(info, 11, damage, unit.facingRight);
                    state.done = false;
                    if (shotConfigurator.sendEvent(unit, other, 0, info)) {
                        battleScreen.spawnEffect(0, other.position.x + box.x + (box.width >> 1), other.position.y + box.y, damage, false);
                    }
                    battleScreen.spawnEffect(4, hitPoint.x, hitPoint.y, damage, false);
                } else {
                    state.done = true;
                }
            }
        }
    }

    /**
     * Subtracts damage (cast to short) and flags the red flash. The first phase ends when health
     * drops below half of maxHealth: health is set back to exactly half and state 3 plays, so the
     * excess damage is dropped. For example, maxHealth 300, health 160 and a hit of 20 give 140 <
     * 150, so health becomes 150. In the second phase, health at or below 0 marks the unit dying
     * and enters state 5.
     */
    private void applyDamage(Character unit, Stats hit) {
        ActorState state = ((ActorState)unit.data);
        unit.health = (short) (unit.health - hit.damage);
        state.hitFlash = true;
        if (state.firstPhase) {
            if (unit.health < (unit.maxHealth / 2)) {
                state.firstPhase = false;
                unit.health = (short) (unit.maxHealth / 2);
                dispatcher.changeState(unit.machine, unit.stateCell, 3);
            }
        } else if (unit.health <= 0) {
            unit.dying = true;
            dispatcher.changeState(unit.machine, unit.stateCell, 5);
        }
    }

    /**
     * State 9 steps a screen fade by the state.frame counter. It queues black on 0, nothing on 1
     * to 5, white on 6, greys 180, 163, 92, 50 and 20 on 7 to 11, and black on 12 and after. Once
     * the counter passes 50, dead is set and black is queued again on every later tick.
     */
    public final void updateKind31State9(Character unit) {
        ActorState state = ((ActorState)unit.data);
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
        switch (state.frame) {
            case 0:
                battleScreen.queueFade(painter.toRgb565(0, 0, 0));
                break;
            case 6:
                battleScreen.queueFade(painter.toRgb565(255, 255, 255));
                break;
            case 7:
                battleScreen.queueFade(painter.toRgb565(180, 180, 180));
                break;
            case 8:
                battleScreen.queueFade(painter.toRgb565(163, 163, 163));
                break;
            case 9:
                battleScreen.queueFade(painter.toRgb565(92, 92, 92));
                break;
            case 10:
                battleScreen.queueFade(painter.toRgb565(50, 50, 50));
                break;
            case 11:
                battleScreen.queueFade(painter.toRgb565(20, 20, 20));
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                battleScreen.queueFade(painter.toRgb565(0, 0, 0));
                break;
        }
        state.frame++;
        if (state.frame > 50) {
            state.dead = true;
            battleScreen.queueFade(painter.toRgb565(0, 0, 0));
        }
    }

    /**
     * State 10 repeats the beam animation. Each completed loop lowers repeats and pulls the end 60
     * pixels left, and state 6 follows once repeats drops below 0, so a starting value of 2 gives
     * three loops. On frame 2 ticks the tip advances and checkTargets runs with damage 14, or 17
     * for type 32.
     */
    public final void updateKind31State10(Character unit) {
        ActorState state = ((ActorState)unit.data);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            state.repeats--;
            state.beamEnd.x -= 60;
            if (state.repeats < 0)
                dispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
        else if (unit.animation.frame == 2) {
            int damage = 14;
            if (unit.type == 32)
                damage = 17;
            sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], state.beamTip);
            checkTargets(unit, 0, damage);
        }
    }

    /**
     * Sets up a machine-21 unit in state 12, the decision state. Both overlays are reset and set
     * to -1, so renderRanged draws neither until playAction picks them.
     */
    public final void initRanged(Character unit) {
        DashState state;
        unit.data = state = new DashState();
        unit.machine = 21;
        SpriteManager.resetState(state.backOverlay);
        SpriteManager.resetState(state.frontOverlay);
        state.backOverlay.type = -1;
        state.frontOverlay.type = -1;
        dispatcher.changeState(unit.machine, unit.stateCell, 12);
        unit.stateCell.globalState = 0;
    }

    /**
     * Draws the back overlay, the body and the front overlay, in that order, at one screen
     * position. The overlays use the body's animation frame and are skipped while a next animation
     * is queued (nextType >= 0). All three layers are drawn with facing inverted.
     */
    public final void renderRanged(Character unit) {
        DashState state = ((DashState)unit.data);
        sprites.getPoseBox(stage.unitTable.spriteSets[unit.type], 0, 0, false);
        int screenX = ((unit.position.x - (mapController.map.tileWidth * mapController.map.firstColumn) - mapController.map.scrollX) + mapController.map.viewLeft);
        int screenY = ((unit.position.y - (mapController.map.tileHeight * mapController.map.firstRow) - mapController.map.scrollY) + mapController.map.viewTop) + unit.offsetY;
        if (state.backOverlay.type >= 0 && unit.animation.nextType < 0)
            sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.type], state.backOverlay.type, unit.animation.frame, screenX, screenY, !(unit.facingRight), 0, 32, 64);
        // flashOn tints the body red; otherwise drawPoseTinted gets zero tint arguments. An
        // enraged unit toggles flashOn on each render, so the red shows on every other drawn
        // frame.
        if (state.flashOn) {
            sprites.drawPoseTinted(stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !(unit.facingRight), painter.toRgb565(255, 0, 0), 0, 268435472);
        } else {
            sprites.drawPoseTinted(stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !(unit.facingRight), 0, 0, 0);
        }
        if (state.frontOverlay.type >= 0 && unit.animation.nextType < 0)
            sprites.drawPoseBlended(stage.unitTable.spriteSets[unit.type], state.frontOverlay.type, unit.animation.frame, screenX, screenY, !(unit.facingRight), 0, 32, 64);
        if (state.enraged)
            state.flashOn = !state.flashOn;
    }

    public final void stepRanged(Character unit) { dispatcher.runStates(unit.machine, unit.stateCell); }

    public final void updateRangedState0(Character unit) { playerController.moveActor(unit); }

    /**
     * Kinds 0 and 14 apply a hit, and kinds 8 and 11 apply it after zeroing health. Kind 3 takes a
     * target column from the payload, faces toward it and enters state 13, which moves the unit
     * there when its animation ends. Kind 4 returns to state 12, and kind 12 plays an action and
     * restarts the animation from frame 0. Other kinds return false.
     */
    public final boolean onRangedState0(Character unit, Cursor message) {
        switch (message.kind) {
            case 0:
            case 14: applyRangedDamage(unit, (Stats)message.payload); return true;
            case 3: unit.targetColumn = (short) ((BoxedInt)message.payload).value;
                if (unit.cell.x > unit.targetColumn)
                    unit.facingRight = false;
                else
                    unit.facingRight = true;
                dispatcher.changeState(unit.machine, unit.stateCell, 13);
                return true;
            case 4: dispatcher.changeState(unit.machine, unit.stateCell, 12);
                return true;
            case 8:
            case 11: unit.health = 0; applyRangedDamage(unit, (Stats)message.payload); return true;
            case 12: playAction(unit, (byte) ((BoxedInt)message.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt)message.payload).value;
                return true;
        }
        return false;
    }

    /**
     * In pose 10 the unit moves at speed 50 only on frames 5 and 9 and at speed 0 otherwise. When
     * pose 7 finishes, it turns to its target and chains into pose 10 with overlays 11 and 12.
     * When pose 10 finishes, it turns again and returns to state 12. Contact damage 18 is tried
     * every tick.
     */
    public final void updateRangedState1(Character unit) {
        DashState state = ((DashState)unit.data);
        if (unit.animation.type == 10) {
            if (unit.animation.frame != 5 && unit.animation.frame != 9)
                StageController.applyMoveSpeed(unit, 0);
            else
                StageController.applyMoveSpeed(unit, 50);
        }
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation))
            switch (unit.animation.type) {
                case 7: StageController.faceTarget(unit, unit.target);
                        StageController.queueAnimation(unit, 10);
                        state.backOverlay.type = 11;
                        state.frontOverlay.type = 12;
                        break;
                case 10: StageController.faceTarget(unit, unit.target);
                         dispatcher.changeState(unit.machine, unit.stateCell, 12);
                         break;
                default: break;
            }
        stage.tryRangedAttack(unit, 0, 18);
    }

    /**
     * On each tick that frame 6 shows, a blast is spawned at the stored blastX and blastY with the
     * unit's team and facing and 40 as its last argument.
     */
    public final void updateRangedState2(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation))
            dispatcher.changeState(unit.machine, unit.stateCell, 12);
        else if (unit.animation.frame == 6) {
            DashState state = ((DashState)unit.data);
            spriteBehaviors.spawnBlast(state.blastX, state.blastY, unit.team, unit.facingRight, (short) 40);
        }
    }

    /**
     * Order matters here. The finish check stops motion and returns first. Frame 10 moves at speed
     * 15 and spawns a guard at the unit's own position, frame 7 moves at speed 15, and every other
     * frame sets speed 0.
     */
    public final void updateRangedState3(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            CameraPanner.stop(unit.motion);
            dispatcher.changeState(unit.machine, unit.stateCell, 12);
            return;
        }
        if (unit.animation.frame == 10) {
            StageController.applyMoveSpeed(unit, 15);
            spriteBehaviors.spawnGuard(unit.position.x, unit.position.y, unit.team, unit.facingRight, (short) 30);
            return;
        }
        if (unit.animation.frame == 7) {
            StageController.applyMoveSpeed(unit, 15);
            return;
        }
        StageController.applyMoveSpeed(unit, 0);
    }

    /**
     * When the animation finishes, the unit is relocated 15 columns from its target on the side
     * where it already stands. It goes to the right side if the target is within 7 columns of the
     * left edge, and to the left side if the target is within 7 of the right edge. facingRight
     * first selects the side and is then flipped to face the target. With 40 columns and the
     * target at 20, a unit at 10 lands on 5 facing right, and a unit at 30 lands on 35 facing
     * left.
     */
    public final void updateRangedState4(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            int oldX = unit.cell.x;
            int oldY = unit.cell.y;
            if (unit.target.cell.x >= 7) {
                if (unit.target.cell.x > (mapController.map.columns - 7))
                    unit.facingRight = false;
                else if (unit.target.cell.x > unit.cell.x)
                    unit.facingRight = false;
                else
                    unit.facingRight = true;
            }
            else
                unit.facingRight = true;
            if (unit.facingRight) {
                unit.cell.x = unit.target.cell.x + 15;
                if (unit.cell.x > (mapController.map.columns - 1))
                    unit.cell.x = (mapController.map.columns - 1);
                unit.facingRight = false;
            }
            else {
                unit.cell.x = unit.target.cell.x - 15;
                if (unit.cell.x <= 0)
                    unit.cell.x = 1;
                unit.facingRight = true;
            }
            stage.placeUnit(unit, unit.cell.x, unit.cell.y);
            // If canStep refuses the new cell, the old cell is restored and the unit is placed
            // back before state 6 starts.
            if (!(stage.canStep(unit, unit.facingRight, 0))) {
                unit.cell.x = oldX;
                unit.cell.y = oldY;
                stage.placeUnit(unit, unit.cell.x, unit.cell.y);
            }
            dispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    public final void updateRangedState6(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation))
            dispatcher.changeState(unit.machine, unit.stateCell, 12);
    }

    /**
     * Places the unit 2 columns past its target on the far side. For example, a unit at 10 with
     * the target at 20 lands on 22 facing left. The column is clamped to 0 through columns - 1,
     * and the move is reverted as in updateRangedState4 when canStep refuses.
     */
    public final void updateRangedState5(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            int oldX = unit.cell.x;
            int oldY = unit.cell.y;
            if (unit.target.cell.x > unit.cell.x) {
                unit.cell.x = unit.target.cell.x + 2;
                if (unit.cell.x > mapController.map.columns - 1)
                    unit.cell.x = mapController.map.columns - 1;
                unit.facingRight = false;
            }
            else {
                unit.cell.x = unit.target.cell.x - 2;
                if (unit.cell.x < 0)
                    unit.cell.x = 0;
                unit.facingRight = true;
            }
            stage.placeUnit(unit, unit.cell.x, unit.cell.y);
            if (!(stage.canStep(unit, unit.facingRight, 0))) {
                unit.cell.x = oldX;
                unit.cell.y = oldY;
                stage.placeUnit(unit, unit.cell.x, unit.cell.y);
            }
            dispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    /**
     * State 7 waits for the pose to end and motion to stop. An enraged unit then moves to state 4
     * on roll < 60, and every other case returns to state 12.
     */
    public final void updateRangedState7(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            if (!unit.motion.moving) {
                byte roll = (byte) game.randomRange(0, 100);
                DashState state = ((DashState)unit.data);
                if (state.enraged && roll < 60)
                    dispatcher.changeState(unit.machine, unit.stateCell, 4);
                else
                    dispatcher.changeState(unit.machine, unit.stateCell, 12);
            }
        }
    }

    /**
     * States 8 and 9 wait only for motion to stop while the pose keeps advancing. A living enraged
     * unit then goes to state 4 on roll < 60, and every other case goes to state 10, where death
     * and enrage are checked.
     */
    public final void updateRangedState8(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            byte roll = (byte) game.randomRange(0, 100);
            DashState state = ((DashState)unit.data);
            if (unit.health > 0 && state.enraged && roll < 60)
                dispatcher.changeState(unit.machine, unit.stateCell, 4);
            else
                dispatcher.changeState(unit.machine, unit.stateCell, 10);
        }
    }

    public final void updateRangedState9(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            byte roll = (byte) game.randomRange(0, 100);
            DashState state = ((DashState)unit.data);
            if (unit.health > 0 && state.enraged && roll < 60)
                dispatcher.changeState(unit.machine, unit.stateCell, 4);
            else
                dispatcher.changeState(unit.machine, unit.stateCell, 10);
        }
    }

    /**
     * State 10 settles the unit once pose and motion are done, and zero health leads to state 11.
     * Below 40% of maxHealth, computed as (maxHealth << 2) / 10, the unit becomes enraged;
     * maxHealth 250 gives a limit of 1000 / 10 = 100, and nothing here clears the flag again.
     * Enraged units take state 5 on roll < 60 and state 12 otherwise. The roll < 30 branch, which
     * leads to state 4, is only reachable for units that are not enraged.
     */
    public final void updateRangedState10(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            if (!unit.motion.moving) {
                byte roll = (byte) game.randomRange(0, 100);
                DashState state = ((DashState)unit.data);
                if (unit.health <= 0) {
                    unit.dying = true;
                    dispatcher.changeState(unit.machine, unit.stateCell, 11);
                    return;
                }
                else if (!state.enraged && unit.health < (((unit.maxHealth << 2) / 10))) {
                    state.enraged = true;
                }
                if (state.enraged && roll < 60)
                    dispatcher.changeState(unit.machine, unit.stateCell, 5);
                else if (roll < 30)
                    dispatcher.changeState(unit.machine, unit.stateCell, 4);
                else
                    dispatcher.changeState(unit.machine, unit.stateCell, 12);
            }
        }
    }

    /**
     * State 11 starts pose 31 and spawns effect 7 at the unit's position.
     */
    public final void enterRangedState11(Character unit) {
        StageController.queueAnimation(unit, 31);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    /**
     * game.busy and the map target are set on every tick until the pose ends. Then the score and
     * achievement event 1 are sent, the unit is marked not alive and busy is released. Four orbs
     * spawn per tick at x + 5 + randomRange(0, 10) and y + randomRange(0, 20).
     */
    public final void updateRangedState11(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.position.x, unit.position.y);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            battleScreen.addScore(stage.getUnitScore(unit));
            achievements.onEvent(1, 0);
            unit.alive = false;
            game.busy = false;
        }
        battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y + game.randomRange(0, 20));
        battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y + game.randomRange(0, 20));
        battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y + game.randomRange(0, 20));
        battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y + game.randomRange(0, 20));
    }

    /**
     * Decision state that picks by column distance to the first enemy on the same groundY. Over 12
     * columns, it goes to state 5 when enraged or effects[6] is active, and to state 3 otherwise.
     * From 5 to 12 columns, an enraged unit with effects[6] goes to 5, another enraged unit goes
     * to 2 on roll < 50 and to 5 otherwise. A calm unit without effects[6] goes to 2 on roll < 50
     * and to 3 otherwise, and a calm unit with effects[6] falls through to state 1. Within 4
     * columns, an enraged unit without effects[6] goes to state 3 on roll >= 50, and everything
     * else goes to state 1.
     */
    public final void updateRangedState12(Character unit) {
        boolean finished = sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen)
            return;
        if (finished) {
            if (findTargetOnSameGround(unit)) {
                DashState state = ((DashState)unit.data);
                int distance = GameState.abs(unit.cell.x - unit.target.cell.x);
                byte roll = (byte) game.randomRange(0, 100);
                StageController.faceTarget(unit, unit.target);
                if (distance > 12) {
                    if (state.enraged) {
                        dispatcher.changeState(unit.machine, unit.stateCell, 5);
                        return;
                    }
                    if (unit.effects[6].active) {
                        dispatcher.changeState(unit.machine, unit.stateCell, 5);
                        return;
                    }
                    dispatcher.changeState(unit.machine, unit.stateCell, 3);
                    return;
                }
                if (distance > 4) {
                    if (state.enraged) {
                        if (unit.effects[6].active) {
                            dispatcher.changeState(unit.machine, unit.stateCell, 5);
                            return;
                        }
                        if (roll < 50) {
                            dispatcher.changeState(unit.machine, unit.stateCell, 2);
                            return;
                        }
                        dispatcher.changeState(unit.machine, unit.stateCell, 5);
                        return;
                    }
                    if (!unit.effects[6].active) {
                        if (roll < 50) {
                            dispatcher.changeState(unit.machine, unit.stateCell, 2);
                            return;
                        }
                        dispatcher.changeState(unit.machine, unit.stateCell, 3);
                        return;
                    }
                } else if (state.enraged && !unit.effects[6].active && roll >= 50) {
                    dispatcher.changeState(unit.machine, unit.stateCell, 3);
                    return;
                }
                dispatcher.changeState(unit.machine, unit.stateCell, 1);
            }
        }
    }

    /**
     * Same search as findTarget, except the candidate must also share the unit's groundY exactly.
     */
    private boolean findTargetOnSameGround(Character unit) {
        if (stage.unitTable.units == null) {
            return false;
        }
        for (int idx = 0; idx < stage.unitTable.units.size; ++idx) {
            Character other = (Character) stage.unitTable.units.peekItem(idx);
            if (stage.getUnitClass(other) != 3 && stage.getUnitClass(other) != 5
                    && unit.team != other.team && unit.groundY == other.groundY && unit != other) {
                unit.target = other;
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts damage and routes by hit kind. Kind 10 goes to state 7, or marks the unit dying
     * and enters state 10 at zero health. Kinds 11 and 19 go to state 9 and kind 12 to state 8.
     * Kind 21 changes state only when health reaches 0. Other kinds only lower health. Knockback
     * motion starts after the state change whenever knockbackSpeed is positive.
     */
    private void applyRangedDamage(Character unit, Stats hit) {
        unit.health = (short) (unit.health - hit.damage);
        switch (hit.kind) {
            case 10:
                if (unit.health <= 0) {
                    unit.dying = true;
                    dispatcher.changeState(unit.machine, unit.stateCell, 10);
                    break;
                }
                dispatcher.changeState(unit.machine, unit.stateCell, 7);
                break;
            case 11:
            case 19:
                dispatcher.changeState(unit.machine, unit.stateCell, 9);
                break;
            case 12:
                dispatcher.changeState(unit.machine, unit.stateCell, 8);
                break;
            case 21:
                if (unit.health <= 0) {
                    unit.dying = true;
                    dispatcher.changeState(unit.machine, unit.stateCell, 10);
                }
                break;
            default:
                break;
        }
        if (hit.knockbackSpeed > 0) {
            CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
        }
    }

    /**
     * Places the unit at the column stored by the kind-3 message, on its current row, and then
     * enters state 6.
     */
    public final void updateRangedState13(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            stage.placeUnit(unit, unit.targetColumn, unit.cell.y);
            dispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    /**
     * Every action clears both overlays first. Only actions 5, 7, 13 and 21 then reset and select
     * overlay poses, so any other action shows the body alone.
     */
    public final void playAction(Character unit, int action) {
        DashState state = ((DashState)unit.data);
        StageController.queueAnimation(unit, action);
        state.frontOverlay.type = -1;
        state.backOverlay.type = -1;
        switch (action) {
            case 5:
                SpriteManager.resetState(state.frontOverlay);
                state.frontOverlay.type = 6;
                return;
            case 7:
                SpriteManager.resetState(state.backOverlay);
                SpriteManager.resetState(state.frontOverlay);
                state.backOverlay.type = 8;
                state.frontOverlay.type = 9;
                return;
            case 13:
                SpriteManager.resetState(state.backOverlay);
                SpriteManager.resetState(state.frontOverlay);
                state.backOverlay.type = 14;
                state.frontOverlay.type = 15;
                return;
            case 21:
                SpriteManager.resetState(state.frontOverlay);
                state.frontOverlay.type = 22;
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a machine-23 unit in state 12 with all three minion slots empty (-1).
     */
    public final void initSwarm(Character unit) {
        Collider state;
        unit.machine = 23;
        unit.data = state = new Collider();
        dispatcher.changeState(unit.machine, unit.stateCell, 12);
        unit.stateCell.globalState = 0;
        for (int i = 0; i < 3; i++) {
            state.minionIds[i] = -1;
        }
    }

    public final void renderSwarm(Character unit) {
        stage.drawUnit(unit);
    }

    public final void stepSwarm(Character unit) {
        dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateSwarmState0(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Damage kinds return applySummonerDamage's result, which is false when the hit is ignored or
     * dodged. Kinds 8 and 11 zero health before that call, so health stays 0 even when it returns
     * false. Kind 3 faces the target column and enters state 1, kind 4 enters state 12, and kind
     * 12 plays a move.
     */
    public final boolean onSwarmState0(Character unit, Cursor message) {
        switch (message.kind) {
            case 0:
            case 14:
                return applySummonerDamage(unit, (Stats)message.payload);
            case 3:
                unit.targetColumn = (short) ((BoxedInt)message.payload).value;
                if (unit.cell.x > unit.targetColumn)
                    unit.facingRight = false;
                else
                    unit.facingRight = true;
                dispatcher.changeState(unit.machine, unit.stateCell, 1);
                return true;
            case 4:
                dispatcher.changeState(unit.machine, unit.stateCell, 12);
                return true;
            case 8:
            case 11:
                unit.health = 0;
                return applySummonerDamage(unit, (Stats)message.payload);
            case 12:
                playMove(unit, (byte) ((BoxedInt)message.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt)message.payload).value;
                return true;
            default:
                return false;
        }
    }

    public final void updateSwarmState1(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
    }

    /**
     * State 2 spawns a dive at the target's current position on each tick of frame 3, passing the
     * unit's id as the first argument. A null target skips the spawn.
     */
    public final void updateSwarmState2(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            dispatcher.changeState(unit.machine, unit.stateCell, 12);
            return;
        }
        if (unit.animation.frame == 3 && unit.target != null) {
            spriteBehaviors.spawnDive(unit.id, unit.target.position.x, unit.target.position.y, unit.team, unit.facingRight, 15);
        }
    }

    /**
     * Frees the first slot that is empty or whose unit findUnitById no longer finds, then plays
     * move 17. If all three minions still exist, the summon is skipped and the unit goes to state
     * 14. Every slot before the freed one is live, so updateSwarmState3 later fills this same
     * slot.
     */
    public final void enterSwarmState3(Character unit) {
        Collider state = (Collider)unit.data;
        boolean freeSlot = false;
        for (int i = 0; i < 3; i++) {
            if (state.minionIds[i] == -1 || stage.findUnitById(state.minionIds[i]) == null) {
                state.minionIds[i] = -1;
                freeSlot = true;
                break;
            }
        }
        if (freeSlot) {
            playMove(unit, 17);
            return;
        }
        dispatcher.changeState(unit.machine, unit.stateCell, 14);
    }

    public final void updateSwarmState3(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            dispatcher.changeState(unit.machine, unit.stateCell, 14);
            return;
        }
        // On each tick of frame 5, one minion is spawned 20 pixels in front of the unit on its
        // ground line, and its id is stored in the first empty slot. Nothing spawns when no slot
        // is empty.
        if (unit.animation.frame == 5) {
            Collider state = (Collider)unit.data;
            for (int i = 0; i < 3; i++) {
                if (state.minionIds[i] == -1) {
                    state.minionIds[i] = battleHandler.spawnAmbusher(unit.position.x + 20 * (unit.facingRight ? 1 : -1), unit.groundY, unit.team, unit.facingRight);
                    return;
                }
            }
        }
    }

    /**
     * Leaving state 3 hides both overlays and releases game.busy.
     */
    public final void leaveSwarmState3(Character unit) {
        unit.backOverlay.type = -1;
        unit.frontOverlay.type = -1;
        game.busy = false;
    }

    /**
     * On frame 6, triggerOwner flips before each spawnLink, so consecutive links alternate the
     * flag. The link's y is the row that findRowFrom returns for the target's cell, multiplied by
     * tileHeight to give pixels.
     */
    public final void updateSwarmState4(Character unit) {
        Collider state = (Collider)unit.data;
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            dispatcher.changeState(unit.machine, unit.stateCell, 12);
            return;
        }
        if (unit.animation.frame == 6) {
            state.triggerOwner = !state.triggerOwner;
            spriteBehaviors.spawnLink(unit.id, unit.target.position.x,
                    mapController.findRowFrom(unit.target.cell.x, unit.target.cell.y) * mapController.map.tileHeight,
                    unit.team, unit.facingRight, 23, state.triggerOwner);
        }
    }

    /**
     * State 5 advances the animation until motion.drag is positive, then goes to state 6.
     */
    public final void updateSwarmState5(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (unit.motion.drag > 0) {
            dispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    /**
     * Faces toward the map centre: with 40 columns, a unit at column 25 faces left and one at
     * column 20 faces right. Motion is cleared before speed 10 is applied and move 12, which sets
     * both overlays, starts.
     */
    public final void enterSwarmState6(Character unit) {
        if (unit.cell.x > mapController.map.columns / 2) {
            unit.facingRight = false;
        } else {
            unit.facingRight = true;
        }
        unit.motion.moving = false;
        StageController.applyMoveSpeed(unit, 10);
        playMove(unit, 12);
    }

    /**
     * On frame 6, while the animation is not finishing, three guards spawn at offsets (-30, -80),
     * (0, -50) and (+30, -120) from the unit. State 6 ends once the unit is within 5 columns of
     * the edge it faces: column >= columns - 5 when facing right, or <= 4 when facing left. Type
     * 36 then goes to state 3 and other types to state 14.
     */
    public final void updateSwarmState6(Character unit) {
        if (!sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation) && unit.animation.frame == 6) {
            spriteBehaviors.spawnGuard(unit.position.x - 30, unit.position.y - 80, unit.team, unit.facingRight, 100);
            spriteBehaviors.spawnGuard(unit.position.x, unit.position.y - 50, unit.team, unit.facingRight, 100);
            spriteBehaviors.spawnGuard(unit.position.x + 30, unit.position.y - 120, unit.team, unit.facingRight, 100);
        }
        if (unit.facingRight) {
            if (unit.cell.x >= mapController.map.columns - 5) {
                if (unit.type == 36) {
                    dispatcher.changeState(unit.machine, unit.stateCell, 3);
                    return;
                }
                dispatcher.changeState(unit.machine, unit.stateCell, 14);
                return;
            }
        } else if (unit.cell.x <= 4) {
            if (unit.type == 36) {
                dispatcher.changeState(unit.machine, unit.stateCell, 3);
                return;
            }
            dispatcher.changeState(unit.machine, unit.stateCell, 14);
        }
    }

    /**
     * State 7 needs both the pose to end and motion to stop. States 8 and 9 wait for motion only
     * and always move on to state 10.
     */
    public final void updateSwarmState7(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            dispatcher.changeState(unit.machine, unit.stateCell, 12);
        }
    }

    public final void updateSwarmState8(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            dispatcher.changeState(unit.machine, unit.stateCell, 10);
        }
    }

    public final void updateSwarmState9(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            dispatcher.changeState(unit.machine, unit.stateCell, 10);
        }
    }

    /**
     * After pose and motion end, a dead unit is marked dying, every minion that still exists is
     * marked not alive, the achievement and score are sent, and state 11 follows. A living unit
     * goes to state 13, then state 5, then state 6. While health is at or below 0, one orb spawns
     * per tick, even before the pose ends.
     */
    public final void updateSwarmState10(Character unit) {
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                Collider state = (Collider)unit.data;
                unit.dying = true;
                for (int i = 0; i < 3; i++) {
                    Character minion;
                    if ((minion = stage.findUnitById(state.minionIds[i])) != null) {
                        minion.alive = false;
                    }
                }
                achievements.onEvent(1, 0);
                battleScreen.addScore(stage.getUnitScore(unit));
                dispatcher.changeState(unit.machine, unit.stateCell, 11);
            } else {
                dispatcher.changeState(unit.machine, unit.stateCell, 13);
            }
        }
        if (unit.health <= 0) {
            battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y + game.randomRange(0, 20));
        }
    }

    /**
     * State 11 starts pose 21 and spawns effect 7 at the unit's position.
     */
    public final void enterSwarmState11(Character unit) {
        StageController.queueAnimation(unit, 21);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    /**
     * Holds game.busy and the map target on the unit until the pose ends, then releases busy and
     * clears game.alertActive. Score and achievement have already been sent by updateSwarmState10.
     */
    public final void updateSwarmState11(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.position.x, unit.position.y);
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            game.busy = false;
            game.alertActive = false;
        }
    }

    /**
     * The target is always the player unit, whoever attacked last.
     */
    public final void enterSwarmState12(Character unit) {
        unit.target = playerController.player;
        StageController.queueAnimation(unit, 0);
        StageController.faceTarget(unit, playerController.player);
    }

    /**
     * waitTicks counts down on every unfrozen tick and keeps its value across states. When it
     * drops below 0 and the unit is not moving, a target more than 9 columns away leads to state 4
     * with a 20-tick wait; otherwise the unit goes to state 2 with a 10-tick wait. With waitTicks
     * at 10, the check fires on the 11th tick after returning here.
     */
    public final void updateSwarmState12(Character unit) {
        Collider state = (Collider)unit.data;
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen)
            return;
        state.waitTicks--;
        if (state.waitTicks < 0) {
            if (!unit.motion.moving) {
                state.waitTicks = 0;
                if (stage.targetInSight(unit))
                    StageController.faceTarget(unit, unit.target);
                int distance = (unit.cell.x - unit.target.cell.x);
                if (GameState.abs(distance) > 9) {
                    state.waitTicks = 20;
                    dispatcher.changeState(unit.machine, unit.stateCell, 4);
                }
                else {
                    state.waitTicks = 10;
                    dispatcher.changeState(unit.machine, unit.stateCell, 2);
                }
            }
        }
    }

    /**
     * State 13 hands over to state 5 when its animation finishes.
     */
    public final void updateSwarmState13(Character unit) {
        if (sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation))
            dispatcher.changeState(unit.machine, unit.stateCell, 5);
    }

    /**
     * State 14 returns to state 12 as soon as motion stops, whatever the animation frame.
     */
    public final void updateSwarmState14(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving)
            dispatcher.changeState(unit.machine, unit.stateCell, 12);
    }

    /**
     * Hits are ignored, returning false, in states 3, 5, 6 and 13. Otherwise any kind except 21 is
     * dodged when saveManager.chance(10) reports true, sending the unit to state 13 with no
     * damage. Remaining hits lower health, are routed like applyRangedDamage, and return true.
     */
    private boolean applySummonerDamage(Character unit, Stats hit) {
        if (unit.stateCell.state != 13 && unit.stateCell.state != 3 && unit.stateCell.state != 6 && unit.stateCell.state != 5) {
            if (hit.kind != 21 && saveManager.chance(10)) {
                dispatcher.changeState(unit.machine, unit.stateCell, 13);
                return false;
            }
            unit.health = (short) (unit.health - hit.damage);
            switch (hit.kind) {
                case 10:
                    if (unit.health <= 0) {
                        unit.dying = true;
                        dispatcher.changeState(unit.machine, unit.stateCell, 10);
                        break;
                    }
                    dispatcher.changeState(unit.machine, unit.stateCell, 7);
                    break;
                case 11:
                case 19:
                    dispatcher.changeState(unit.machine, unit.stateCell, 9);
                    break;
                case 12:
                    dispatcher.changeState(unit.machine, unit.stateCell, 8);
                    break;
                case 21:
                    if (unit.health <= 0) {
                        unit.dying = true;
                        dispatcher.changeState(unit.machine, unit.stateCell, 10);
                    }
                    break;
                default:
                    break;
            }
            if (hit.knockbackSpeed > 0) {
                CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
            }
            return true;
        }
        return false;
    }

    /**
     * Clears both overlays, queues the action and selects overlay poses for it. Action 12 sets
     * both overlays, the other listed actions set only the front one, and unlisted actions show
     * none.
     */
    public final void playMove(Character unit, int action) {
        StageController.queueAnimation(unit, action);
        unit.frontOverlay.type = -1;
        unit.backOverlay.type = -1;
        switch (action) {
            case 6:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 7;
                return;
            case 8:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 9;
                return;
            case 10:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 11;
                return;
            case 12:
                SpriteManager.resetState(unit.backOverlay);
                SpriteManager.resetState(unit.frontOverlay);
                unit.backOverlay.type = 13;
                unit.frontOverlay.type = 14;
                return;
            case 15:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 16;
                return;
            case 17:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 18;
                return;
            case 19:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 20;
                return;
            case 22:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 23;
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a machine-36 unit in state 9, the idle decision state, with both summon slots empty
     * and the front overlay hidden.
     */
    public final void initBoss(Character unit) {
        BossState state;
        unit.frontOverlay.type = -1;
        unit.data = state = new BossState();
        unit.machine = 36;
        state.summonIds[0] = -1;
        state.summonIds[1] = -1;
        dispatcher.changeState(unit.machine, unit.stateCell, 9);
        unit.stateCell.globalState = 0;
    }

    public final void renderBoss(Character unit) {
        stage.drawUnit(unit);
    }

    public final void stepBoss(Character unit) {
        dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateBossState0(Character unit) { playerController.moveActor(unit); }

    /**
     * Damage kinds record message.source as the target, so runBossAnim turns toward whoever hit
     * last. Kind 3 faces the column and enters state 1, kind 4 returns to state 9, and kind 12
     * sets the action and restarts its animation.
     */
    public final boolean onBossState0(Character unit, Cursor message) {
        switch (message.kind) {
            case 0:
            case 14:
                unit.target = message.source;
                applyBossDamage(unit, (Stats)message.payload);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt)message.payload).value;
                if (unit.cell.x > unit.targetColumn)
                    unit.facingRight = false;
                else
                    unit.facingRight = true;
                dispatcher.changeState(unit.machine, unit.stateCell, 1);
                return true;
            case 4:
                dispatcher.changeState(unit.machine, unit.stateCell, 9);
                return true;
            case 8:
            case 11:
                unit.health = 0;
                applyBossDamage(unit, (Stats)message.payload);
                return true;
            case 12:
                setBossState(unit, (byte) ((BoxedInt)message.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt)message.payload).value;
                return true;
            default:
                return false;
        }
    }

    /**
     * State 1 moves at speed 5 with pose 1, and updateBossState1 only advances the animation.
     */
    public final void enterBossState1(Character unit) {
        StageController.applyMoveSpeed(unit, 5);
        StageController.queueAnimation(unit, 1);
    }

    public final void updateBossState1(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
    }

    public final void enterBossState2(Character unit) {
        setBossState(unit, (byte) 6);
    }

    /**
     * State 2 plays action 6 and tries contact damage of 15, or 30 for type 34, on every tick. It
     * returns to state 9 when the pose ends.
     */
    public final void updateBossState2(Character unit) {
        int damage = 15;
        if (unit.type == 34)
            damage = 30;
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation))
            dispatcher.changeState(unit.machine, unit.stateCell, 9);
        stage.tryRangedAttack(unit, 0, damage);
    }

    public final void enterBossState3(Character unit) {
        setBossState(unit, (byte) 8);
    }

    /**
     * State 3 plays action 8, moving at speed 30 on frames 4 to 9 and at speed 0 on other frames.
     * Contact damage is 22, or 40 for type 34.
     */
    public final void updateBossState3(Character unit) {
        int damage = 22;
        if (unit.type == 34)
            damage = 40;
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation))
            dispatcher.changeState(unit.machine, unit.stateCell, 9);
        else if (unit.animation.frame > 3 && unit.animation.frame < 10)
            StageController.applyMoveSpeed(unit, 30);
        else
            StageController.applyMoveSpeed(unit, 0);
        stage.tryRangedAttack(unit, 0, damage);
    }

    public final void enterBossState4(Character unit) {
        setBossState(unit, (byte) 10);
    }

    /**
     * State 4 flashes every tick. On frame 3 it spawns a pair of units chosen by
     * saveManager.chance(50): one at pixel x 16 facing right and one at (columns - 2) << 4 facing
     * left, which is 608 for 40 columns. Their ids go into summonIds, which runBossAnim checks.
     * Contact damage 100 is tried every tick.
     */
    public final void updateBossState4(Character unit) {
        BossState state = (BossState)unit.data;
        battleScreen.queueFlash(0);
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation))
            dispatcher.changeState(unit.machine, unit.stateCell, 9);
        if (unit.animation.frame == 3) {
            if (saveManager.chance(50)) {
                state.summonIds[0] = battleHandler.spawnEffectUnit(16, unit.position.y, unit.team, true);
                state.summonIds[1] = battleHandler.spawnEffectUnit((mapController.map.columns - 2) << 4, unit.position.y, unit.team, false);
            } else {
                state.summonIds[0] = battleHandler.spawnShieldUnit(16, unit.position.y, unit.team, true);
                state.summonIds[1] = battleHandler.spawnShieldUnit((mapController.map.columns - 2) << 4, unit.position.y, unit.team, false);
            }
        }
        stage.tryRangedAttack(unit, 0, 100);
    }

    public final void enterBossState5(Character unit) {
        StageController.queueAnimation(unit, 3);
    }

    public final void updateBossState5(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving)
            dispatcher.changeState(unit.machine, unit.stateCell, 6);
    }

    public final void enterBossState6(Character unit) {
        StageController.queueAnimation(unit, 4);
    }

    /**
     * State 6 waits for the pose to end and motion to stop. A dead unit then goes to state 7;
     * otherwise phase is set to 7, so runBossAnim sends the unit to state 10.
     */
    public final void updateBossState6(Character unit) {
        BossState state = (BossState)unit.data;
        if (!(sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)))
            return;
        if (unit.motion.moving)
            return;
        if (unit.health <= 0) {
            unit.dying = true;
            dispatcher.changeState(unit.machine, unit.stateCell, 7);
            return;
        }
        state.phase = 7;
        runBossAnim(unit);
    }

    /**
     * Holds game.busy and the map target on the unit and spawns one orb on entry. updateBossState7
     * adds two orbs per tick and, when the pose ends, releases busy, marks the unit not alive and
     * sends score and achievement.
     */
    public final void enterBossState7(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.position.x, unit.position.y);
        StageController.queueAnimation(unit, 14);
        battleHandler.spawnOrbAt(unit.position.x, unit.position.y);
    }

    public final void updateBossState7(Character unit) {
        game.busy = true;
        mapController.setTarget(unit.position.x, unit.position.y);
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            game.busy = false;
            unit.alive = false;
            battleScreen.addScore(stage.getUnitScore(unit));
            achievements.onEvent(1, 0);
        }
        battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y + game.randomRange(0, 20));
        battleHandler.spawnOrbAt(unit.position.x + 5 + game.randomRange(0, 10), unit.position.y + game.randomRange(0, 20));
    }

    public final void enterBossState8(Character unit) {
        StageController.queueAnimation(unit, 3);
    }

    public final void updateBossState8(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving)
            dispatcher.changeState(unit.machine, unit.stateCell, 6);
    }

    public final void enterBossState9(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    /**
     * Idle state: each time the animation finishes while the game is not frozen, runBossAnim picks
     * the next state.
     */
    public final void updateBossState9(Character unit) {
        boolean finished = sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen)
            return;
        if (finished)
            runBossAnim(unit);
    }

    /**
     * State 10 repeats action 10 like state 4 but spawns no summons. When its pose ends it calls
     * runBossAnim directly instead of going through state 9.
     */
    public final void enterBossState10(Character unit) {
        setBossState(unit, (byte) 10);
    }

    public final void updateBossState10(Character unit) {
        battleScreen.queueFlash(0);
        if (sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation)) {
            runBossAnim(unit);
            return;
        }
        stage.tryRangedAttack(unit, 0, 100);
    }

    /**
     * Faces right within 4 columns of the left edge, left beyond columns - 4, and toward the
     * target otherwise. Phases 0, 2, 3, 4, 5 and 6 then lead to states 2, 3, 2, 3, 3 and 3, and
     * phase 6 wraps to 0. Phase 0 skips phase 1 because it increments once before falling into
     * case 1 and once more after the switch. Phase 7 leads to state 10, and phases 8 to 12 each
     * lead to state 3 before wrapping to 0.
     */
    private void runBossAnim(Character unit) {
        BossState state = (BossState)unit.data;
        if (unit.cell.x < 4)
            unit.facingRight = true;
        else if (unit.cell.x > (mapController.map.columns - 4))
            unit.facingRight = false;
        else
            StageController.faceTarget(unit, unit.target);
        switch (state.phase) {
            case 0:
                // For type 34, live summons are counted and stale ids are cleared. With none left,
                // state 4 is entered and the break skips the in-case increment, so phase goes from
                // 0 to 1 and the next call plays state 2.
                if (unit.type == 34) {
                    int aliveSummons = 0;
                    for (int i = 0; i < 2; i++) {
                        if (state.summonIds[i] != -1 && stage.findUnitById(state.summonIds[i]) != null) {
                            aliveSummons++;
                        } else {
                            state.summonIds[i] = -1;
                        }
                    }
                    if (aliveSummons == 0) {
                        dispatcher.changeState(unit.machine, unit.stateCell, 4);
                        break;
                    }
                }
                state.phase++;
                // falls through
            case 1:
            case 3:
                dispatcher.changeState(unit.machine, unit.stateCell, 2);
                break;
            case 2:
            case 4:
            case 5:
            case 6:
                dispatcher.changeState(unit.machine, unit.stateCell, 3);
                break;
            case 7:
                dispatcher.changeState(unit.machine, unit.stateCell, 10);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                dispatcher.changeState(unit.machine, unit.stateCell, 3);
                break;
            default:
                break;
        }
        // Phase 6 wraps straight to 0 after its state 3, so phases 7 to 12 are reached only
        // through updateBossState6 setting phase 7.
        if (state.phase == 6) {
            state.phase = 0;
            return;
        }
        state.phase++;
        if (state.phase > 12)
            state.phase = 0;
    }

    /**
     * Kinds 10 and 21 change state only at zero health, setting dying and entering state 6; kind
     * 10 also pins health to 0. Kinds 11 and 19 go to state 5 and kind 12 to state 8. Both of
     * those lead to state 6 once motion stops, and state 6 checks for death.
     */
    private void applyBossDamage(Character unit, Stats hit) {
        unit.health = (short) (unit.health - hit.damage);
        switch (hit.kind) {
            case 10:
                if (unit.health <= 0) {
                    unit.dying = true;
                    unit.health = 0;
                    dispatcher.changeState(unit.machine, unit.stateCell, 6);
                }
                break;
            case 11:
            case 19:
                dispatcher.changeState(unit.machine, unit.stateCell, 5);
                break;
            case 12:
                dispatcher.changeState(unit.machine, unit.stateCell, 8);
                break;
            case 21:
                if (unit.health <= 0) {
                    unit.dying = true;
                    dispatcher.changeState(unit.machine, unit.stateCell, 6);
                }
                break;
            default:
                break;
        }
        if (hit.knockbackSpeed > 0) {
            CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
        }
    }

    /**
     * Clears both overlays and queues the action. For actions 6, 8 and 10 it also resets the front
     * overlay and selects pose action + 1.
     */
    private void setBossState(Character unit, byte action) {
        unit.frontOverlay.type = -1;
        unit.backOverlay.type = -1;
        StageController.queueAnimation(unit, action);
        switch (action) {
            case 6:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 7;
                return;
            case 8:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 9;
                return;
            case 10:
                SpriteManager.resetState(unit.frontOverlay);
                unit.frontOverlay.type = 11;
                break;
            default:
                break;
        }
    }
}
