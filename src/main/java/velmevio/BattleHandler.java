/*
 * Drives battle units frame by frame. Each beginKind method stamps a machine number on a
 * Character, usually attaches a fresh per-unit data object, and jumps the unit's stateCell to a
 * start state through opcodeDispatcher.changeState. From then on, updateKind passes that cell to
 * opcodeDispatcher.runStates. The per-state methods advance the unit's sprite animation, ask
 * StageController about targets, reach and footing, and call changeState to move on; the event
 * handlers turn hits and commands into health loss, knockback and state changes. Every service
 * field is null until bindServices has run, so it must be called before any callback.
 */
package velmevio;

/**
 * Per-frame callbacks of the battle units' state machines.
 *
 * <p>Each group of methods belongs to one state machine (the number stored in
 * {@code machine}), shared by one or more kinds of unit. The beginKind methods
 * start a unit's machine and most attach its state data, drawKind and updateKind
 * draw and step it, the methods that take a {@link Cursor} react to incoming
 * events, the enter methods run once on entering a state and the remaining
 * methods run one animation state each.
 */
public final class BattleHandler {

    /**
     * The shared singleton is read once, when the handler is built. Every service reference below
     * is taken from it in bindServices, never directly here.
     */
    private GameState game = GameState.instance;

    /**
     * Cached service references. Each stays null until bindServices copies it from game, so a
     * callback run before that call would fail on its first service access.
     */
    private OpcodeDispatcher opcodeDispatcher;
    private StageController stageController;
    private PlayerController playerController;
    private SpriteManager spriteManager;
    private SpriteBehaviors spriteBehaviors;
    private AchievementManager achievementManager;
    private CameraPanner cameraPanner;
    private BattleScreen battleScreen;
    private MapController mapController;
    private SineTable sineTable;
    private GameSaveManager saveManager;
    private SkillEffects skillEffects;
    private ShotConfigurator shotConfigurator;
    private ScreenPainter screenPainter;

    /** Resolve the cached service references from {@link #game}. */
    public final void bindServices() {
        // Only the references are copied. A service object that GameState replaces later is not
        // seen here until bindServices runs again.
        opcodeDispatcher = game.dispatcher;
        stageController = game.stage;
        playerController = game.player;
        spriteManager = game.sprites;
        spriteBehaviors = game.spriteBehaviors;
        achievementManager = game.achievements;
        cameraPanner = game.cameraPanner;
        battleScreen = game.battleScreen;
        mapController = game.mapController;
        sineTable = game.sine;
        saveManager = game.saveManager;
        skillEffects = game.skills;
        shotConfigurator = game.shots;
        screenPainter = game.screen;
    }

    /* === State machine 2 === */
    public final void beginKind24(Character unit) {
        // Kinds 24 and 25 share machine 2 and differ only where a method tests unit.type. Both
        // begin with a fresh ShakeState and start in state 5, the only state in which event 13
        // below has an effect.
        ShakeState state = new ShakeState();
        unit.machine = 2;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        // This is set after changeState, so 0 is what globalState holds when the first update
        // runs, whatever changeState did to it. The orb machine is the one case that uses -1
        // instead.
        unit.stateCell.globalState = 0;
    }

    public final void beginKind25(Character unit) {
        ShakeState state = new ShakeState();
        unit.machine = 2;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        unit.stateCell.globalState = 0;
    }

    /**
     * Uses the shared mirrored-sprite routine, like every machine here except the orb (drawKind72)
     * and machine 26 (drawKind20).
     */
    public final void drawKind24(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    /**
     * All the per-state logic lives in the state methods. This only hands the machine number and
     * the state cell to the dispatcher each frame.
     */
    public final void updateKind24(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind24(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * The return value reports whether the event was consumed. Commands 3 and 4 break out of the
     * switch, so here they change state but still return false, just like any kind not listed.
     */
    public final boolean handleKind24Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                // Kinds 0 and 14 carry a Stats payload. The result is always true, because
                // applyDamage never returns anything else.
                return applyDamage(unit, (Stats) event.payload);
            case 3:
                // Kind 3 carries a target column and the unit turns toward it before entering
                // state 1. It faces right when the column is equal to or greater than its own: at
                // cell 5, a column of 5 faces right and a column of 4 faces left.
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                break;
            case 4:
                // Kind 4 sends the unit back to its start state 5, and the next frames run that
                // state again.
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                break;
            case 8:
            case 11:
                // Health is zeroed before the hit is applied. Any positive damage therefore makes
                // applyDamage set dying, while a hit of damage 0 leaves health at 0 without dying
                // being set.
                unit.health = 0;
                applyDamage(unit, (Stats) event.payload);
                return true;
            case 12:
                // Kind 12 forces the animation type given in the payload. queueAnimation receives
                // the type, then frame and type are written directly, so the new animation is
                // shown from frame 0 at once.
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                // Kind 13 acts only while the unit is still in its start state. A payload of 0
                // turns it left and any other value turns it right, then it starts state 1; in
                // every other state the event is swallowed and still returns true.
                if (unit.stateCell.state == 5) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Checks run in a fixed order each frame: attack range with reach, then sight with reach, then
     * a free step ahead, and finally the turn-around. The first one that matches returns, so the
     * later ones are skipped.
     */
    public final void walkKind24(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            // From attack range, type 25 enters state 2 and type 24 enters state 3. That is how
            // the two kinds get different attacks from the same machine.
            if (unit.type == 25) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
            return;
        }
        // When the target is in sight but not in range, the unit only turns to face it. This
        // branch applies no move speed.
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            return;
        }
        // try move forward
        if (stageController.canStep(unit, unit.facingRight, stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
            stageController.clampToMap(unit);
            return;
        }
        // blocked, turn around
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
    }

    /**
     * The state change on the last frame does not return. The lunge and strike checks below
     * therefore still run on the frame that finishes the animation.
     */
    public final void attackKind24(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
        // From frame 6 on, the unit lunges at speed 30 when canStep allows it and tries a strike
        // of power 15; a strike that lands queues animation 5. On frames 0 to 5, horizontal motion
        // is held at 0 so the wind-up stays in place.
        if (unit.animation.frame >= 6) {
            if (stageController.canStep(unit, unit.facingRight, 30)) {
                StageController.applyMoveSpeed(unit, 30);
            }
            if (stageController.tryRangedAttack(unit, 0, 15)) {
                StageController.queueAnimation(unit, 5);
                return;
            }
        } else {
            unit.motion.x = 0;
        }
    }

    public final void shootKind24(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
            return;
        }
        // The projectile leaves on frame 7 only. It starts 10 units to the side opposite the
        // facing (x − 10 for a right-facing unit) and 32 less in y than the unit, uses variant 1
        // and power 10, and carries no aim point.
        if (unit.animation.frame == 7) {
            spriteBehaviors.spawnProjectileB(
                    unit.position.x - 10 * (unit.facingRight ? 1 : -1),
                    unit.position.y - 32, 1,
                    unit.team, unit.facingRight, 10, 0, 0);
        }
    }

    /**
     * There are two paths. When animation type 2 is showing, it plays as a pose and is swapped for
     * animation 3 once motion stops. Any other animation runs to its end, which removes the unit
     * and pays out effect 4, score, a drop roll, achievement event 0 and an orb.
     */
    public final void dieKind24(Character unit) {
        if (unit.animation.type == 2) {
            spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
            if (!unit.motion.moving) {
                StageController.queueAnimation(unit, 3);
            }
        } else if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
            battleScreen.addScore(stageController.getUnitScore(unit));
            battleScreen.rollDrop(unit);
            achievementManager.onEvent(0, 0);
            spawnOrbAt(unit.position.x, unit.position.y);
        }
        // From frame 1 on, move speed is forced to 0 every frame, so a dying body stays where it
        // fell.
        if (unit.animation.frame > 0) {
            StageController.applyMoveSpeed(unit, 0);
        }
    }

    /**
     * The animation keeps running while game.frozen is set, but the target search is skipped. A
     * target that is found turns the unit toward it and starts state 1.
     */
    public final void idleKind24(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * ShakeState.timer drops by one per frame. When it goes below 0 it is pinned back to 0 and the
     * unit returns to state 1, so a timer of 3 holds the unit here for four frames (2, 1, 0, -1).
     */
    public final void waitKind24(Character unit) {
        ShakeState data = (ShakeState) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Health saturates at 0. Health 8 hit for 10 becomes 0 with dying set, while health 10 hit for
     * 10 becomes 0 without dying, because only a strictly larger hit counts as lethal here.
     */
    private boolean applyDamage(Character unit, Stats hit) {
        if (unit.health < hit.damage) {
            unit.health = 0;
            unit.dying = true;
        } else {
            unit.health -= hit.damage;
        }
        // Only hit kinds 10, 11, 12 and 19 set wasHit and interrupt the unit into state 4. Any
        // other kind costs health and may knock the unit back, but leaves its current state
        // running.
        switch (hit.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                unit.wasHit = true;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
                break;
            default:
                break;
        }
        // Knockback is started on the unit's motion whenever the hit has a positive speed,
        // whatever its kind. The knockback X and Y values are passed through unchanged.
        if (hit.knockbackSpeed > 0) {
            CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
        }
        return true;
    }

    /* === State machine 4 === */
    public final void beginKind12(Character unit) {
        // Kinds 12 and 13 run machine 4 with a fresh ModifierData and start in state 9. State 9 is
        // the only state in which event 13 turns the unit and starts it walking.
        ModifierData modifier = new ModifierData();
        unit.machine = 4;
        unit.data = modifier;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind13(Character unit) {
        ModifierData modifier = new ModifierData();
        unit.machine = 4;
        unit.data = modifier;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind12(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind12(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind12(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Command handling matches machine 2, with state 9 as the start state. Commands 3 and 4 still
     * report false, and the kill events always report true.
     */
    public final boolean handleKind12Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                return handleKind12Damage(unit, (Stats) event.payload);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                break;
            case 4:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
                break;
            case 8:
            case 11:
                unit.health = 0;
                // Health is zeroed first, so handleKind12Damage sees health at 0 or below after
                // subtracting. For hit kinds 10 and 21 it then takes the dying path into state 6,
                // even with damage 0.
                handleKind12Damage(unit, (Stats) event.payload);
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                if (unit.stateCell.state == 9) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Unlike machine 2, a target in sight keeps the unit walking toward it at its move speed.
     * Neither stepping branch calls clampToMap.
     */
    public final void walkKind12(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            // Type 13 below a tenth of its max HP enters state 8 instead of attacking. The
            // division is integer and the test strict: with max HP 100 the limit is 10, so health
            // 9 or less triggers it; with max HP 25 only health 1 or less does.
            if (unit.type == 13) {
                if (unit.health < stageController.getUnitMaxHp(unit) / 10) {
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
                    return;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
            return;
        }
        if (stageController.canStep(unit, unit.facingRight, stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
            return;
        }
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
    }

    /**
     * A leap driven by animation frame. Frame 0 launches the unit (±15 horizontally, 2 vertically,
     * speed 128) and advances. Frames 1 and 2 advance freely. Frame 3 holds until motion.y is 0 or
     * less. Later frames wait for the unit to stop moving before the animation may finish.
     */
    public final void attackKind12(Character unit) {
        switch (unit.animation.frame) {
            case 0:
                CameraPanner.start(unit.motion, unit.facingRight ? 15 : -15, 2, 128);
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
                break;
            case 1:
            case 2:
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
                break;
            case 3:
                if (unit.motion.y <= 0) {
                    spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
                }
                break;
            default:
                // Because of the short-circuit &&, advanceFrame is not called while the unit is
                // still moving, so the animation cannot end mid-air. When it does end, the unit
                // faces its target again and goes to state 10.
                if (!unit.motion.moving && spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
                    StageController.faceTarget(unit, unit.target);
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 10);
                }
                break;
        }
        // The strike of power 15 is tried on every frame of the leap, including the frame that
        // changes state, not just on one set frame.
        stageController.tryRangedAttack(unit, 0, 15);
    }

    /**
     * The hurt pose must finish and the knockback must have stopped before the unit returns to
     * state 1. While either is still true, it stays here.
     */
    public final void hurtKind12(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Holds the pose for as long as knockback motion lasts, then goes to state 6. The knocked-back
     * state below behaves identically.
     */
    public final void launchedKind12(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    public final void knockedBackKind12(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    /**
     * Once the pose has finished and motion has stopped, a unit at 0 health or below is marked
     * dying and enters state 7. Any other unit resumes at state 1.
     */
    public final void getUpKind12(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                unit.dying = true;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Queues death animation 7 and drops the orb and effect 7 as death begins. Score, drop roll
     * and achievement event wait until dieKind12 sees that animation end.
     */
    public final void enterDeathKind12(Character unit) {
        StageController.queueAnimation(unit, 7);
        spawnOrbAt(unit.position.x, unit.position.y);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    /**
     * The unit is removed only when the death animation completes, and the rewards are paid on
     * that same frame.
     */
    public final void dieKind12(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            battleScreen.addScore(stageController.getUnitScore(unit));
            battleScreen.rollDrop(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    /**
     * The unit disappears when the pose ends. Until then, a strike of power 30 is tried every
     * frame, including the last.
     */
    public final void selfDestructKind12(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
        stageController.tryRangedAttack(unit, 0, 30);
    }

    /**
     * Same idle behaviour as machine 2: the animation always runs, and the target search is
     * skipped while frozen.
     */
    public final void idleKind12(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * ModifierData.timer drops by one per frame, and the unit goes to state 1 once it is below 0.
     * Unlike the other wait states, the counter is left negative rather than pinned to 0.
     */
    public final void waitKind12(Character unit) {
        ModifierData data = (ModifierData) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        data.timer--;
        if (data.timer < 0) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Health is subtracted without clamping and can go negative. Hit kind 10 gives state 3, or
     * dying and state 6 at 0 or below; kinds 11 and 19 give state 5; kind 12 gives state 4; kind
     * 21 only acts when it kills, giving state 6. Every hit sets wasHit, whatever its kind.
     */
    private boolean handleKind12Damage(Character unit, Stats hit) {
        unit.health -= hit.damage;
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                    break;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                break;
            case 11:
            case 19:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                break;
            case 12:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
                break;
            case 21:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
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

    /* === State machine 7 === */
    public final void beginKind72(Character unit) {
        // The orb's MonsterData reuses kind as a per-state counter. It is 8 here, then becomes the
        // rise speed in riseOrb and the approach divisor in spiralOrbToPlayer.
        MonsterData data = new MonsterData();
        unit.machine = 7;
        unit.data = data;
        data.kind = 8;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 0);
        // The orb sets globalState to -1, while every other begin method here leaves it at 0.
        unit.stateCell.globalState = (short) -1;
    }

    public final void drawKind72(Character unit) {
        // Converts world to screen coordinates: subtract the pixel start of the first visible
        // column and the scroll, then add the view origin. With x 500, firstColumn 10, tileWidth
        // 32, scrollX 4 and viewLeft 0, the sprite lands at 500 − 320 − 4 = 176. The y line does
        // the same with rows and also adds offsetY.
        int screenX = unit.position.x - mapController.map.firstColumn * mapController.map.tileWidth - mapController.map.scrollX + mapController.map.viewLeft;
        int screenY = unit.position.y - mapController.map.firstRow * mapController.map.tileHeight - mapController.map.scrollY + mapController.map.viewTop + unit.offsetY;
        spriteManager.drawPoseBlended(stageController.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !unit.facingRight, 0, 32, 64);
    }

    public final void updateKind72(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    /**
     * Starts the rise with a random kind between -3 and 5 from game.randomRange, replacing the 8
     * set in beginKind72.
     */
    public final void enterOrbRise(Character unit) {
        MonsterData data = (MonsterData) unit.data;
        unit.animation.type = 1;
        data.kind = (byte) game.randomRange(-3, 5);
    }

    /**
     * Moves up by kind, then decrements it, so the rise slows each frame. With kind 3 the orb
     * climbs 3, 2, 1 and 0 units and leaves for state 1 when kind reaches -1. A negative start
     * such as -2 moves it down 2 units once and leaves immediately.
     */
    public final void riseOrb(Character unit) {
        MonsterData data = (MonsterData) unit.data;
        unit.position.y -= data.kind;
        data.kind--;
        if (data.kind < 0) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Sets kind to 30 as the starting approach divisor and the angle to 0. It then places the
     * spiral centre so that the offset at angle 0 leads back to the orb's current position, and
     * the spiral starts from where the rise ended.
     */
    public final void enterOrbSpiral(Character unit) {
        MonsterData data;
        (data = (MonsterData) unit.data).kind = 30;
        data.angle = 0;
        data.centerX = unit.position.x;
        data.centerY = unit.position.y;
        unit.animation.type = 1;
        data.centerX = unit.position.x - sineTable.sin(data.angle) / data.radiusDivisor;
        data.centerY = unit.position.y - sineTable.cos(data.angle) / data.radiusDivisor;
    }

    // Spirals the orb in towards the player.
    public final void spiralOrbToPlayer(Character unit) {
        MonsterData data = (MonsterData) unit.data;
        // The centre closes 1/kind of its gap to the player each frame, aiming at 10 less than the
        // player's y, so it speeds up as kind falls. The orb sits on a circle around the centre,
        // and that circle's radius shrinks as radiusDivisor grows by one each frame.
        if (playerController.player.position.x != data.centerX) {
            data.centerX += (playerController.player.position.x - data.centerX) / data.kind;
        }
        if (playerController.player.position.y != data.centerY) {
            data.centerY += (playerController.player.position.y - 10 - data.centerY) / data.kind;
        }
        unit.position.x = data.centerX + sineTable.sin(data.angle) / data.radiusDivisor;
        unit.position.y = data.centerY + sineTable.cos(data.angle) / data.radiusDivisor;
        // kind drops by 1 + decay each frame while decay rises by one, so the divisor collapses
        // quickly. Starting at 30 with decay 0, it goes 29, 27, 24, 20, 15, 9, 2 and then below
        // zero, where it is held at 1 so the divisions above never see 0.
        data.kind = (byte) (data.kind - 1 - data.decay);
        data.decay++;
        data.radiusDivisor++;
        data.angle += data.angleStep;
        // Once kind is 1, the next frame moves the centre exactly onto the player's x and to 10
        // less than the player's y. That satisfies the exact-x and under-15 tests, so the orb goes
        // to state 2 then.
        if (data.kind <= 0) {
            data.kind = 1;
            if (playerController.player.position.x == data.centerX
                    && GameState.abs(playerController.player.position.y - data.centerY) < 15) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
            }
        }
    }

    /**
     * The orb is removed when its vanish animation completes. No score or effect is raised for it.
     */
    public final void vanishOrb(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    /**
     * Creates a type-72 unit at the point and seeds its spiral: a random start angle of 0–255, a
     * radius divisor of 5–8 and an angle step of 10–15. The step's sign is flipped when
     * saveManager.chance(50) succeeds, so orbs can turn either way. The MonsterData cast relies on
     * createUnit attaching that data for type 72.
     */
    public final void spawnOrbAt(int x, int y) {
        Character orb;
        MonsterData data = (MonsterData) (orb = stageController.createUnit(72, 0, 0)).data;
        orb.position.x = x;
        orb.position.y = y;
        data.centerX = x;
        data.centerY = y;
        data.angle = (byte) game.randomRange(0, 255);
        data.radiusDivisor = (byte) game.randomRange(5, 8);
        data.angleStep = (byte) game.randomRange(10, 15);
        if (saveManager.chance(50)) {
            data.angleStep = (byte) -data.angleStep;
        }
        stageController.clampToMap(orb);
    }

    /* === State machine 9 === */
    public final void beginKind1(Character unit) {
        // Kinds 1, 2 and 3 share machine 9 with a fresh ValueState and start in state 8.
        // spawnShieldUnit overrides this start by forcing state 11 right after creation.
        ValueState state = new ValueState();
        unit.machine = 9;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind2(Character unit) {
        ValueState state = new ValueState();
        unit.machine = 9;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind3(Character unit) {
        ValueState state = new ValueState();
        unit.machine = 9;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind1(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind1(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind1(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Command handling matches machine 2 with state 8 as the start state. The difference is that
     * type 3 ignores event 13 and must leave its start state by other means.
     */
    public final boolean handleKind1Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                return handleKind1Damage(unit, (Stats) event.payload);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                break;
            case 4:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
                break;
            case 8:
            case 11:
                unit.health = 0;
                handleKind1Damage(unit, (Stats) event.payload);
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                if (unit.stateCell.state == 8 && unit.type != 3) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Uses canReachRanged instead of canReach for both the range and the sight checks. A target in
     * sight only turns the unit; it does not move toward it.
     */
    public final void walkKind1(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (stageController.targetInAttackRange(unit) && stageController.canReachRanged(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReachRanged(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            return;
        }
        if (stageController.canStep(unit, unit.facingRight, stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
            stageController.clampToMap(unit);
            return;
        }
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
    }

    /**
     * When the animation ends, any type other than 2 goes to state 12. Type 2 counts finished
     * cycles in ValueState.value and stays in this state until the count reaches 3.
     */
    public final void shootKind1(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            if (unit.type != 2) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 12);
                return;
            }
            ValueState data = (ValueState) unit.data;
            // type 2 fires three times before leaving the state
            data.value++;
            if (data.value >= 3) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 12);
                return;
            }
        } else if (unit.animation.frame == 1) {
            ValueState data = (ValueState) unit.data;
            if (unit.type == 3 && !data.ready) {
                spriteBehaviors.spawnCharge(unit.id,
                        unit.position.x + 30 * (unit.facingRight ? 1 : -1), unit.position.y - 25,
                        0, unit.team, unit.facingRight, 25);
                return;
            }
            spriteBehaviors.spawnCharge(unit.id,
                    unit.position.x + 30 * (unit.facingRight ? 1 : -1), unit.position.y - 27,
                    0, unit.team, unit.facingRight, (short) (unit.type == 1 ? 12 : 14));
        }
    }

    public final void hurtKind1(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    public final void launchedKind1(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    public final void knockedBackKind1(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    /**
     * Once the pose ends and motion stops, a unit at 0 health or below dies through state 7. A
     * surviving unit returns to its start state 8, where machines 4 and 20 would resume at state
     * 1.
     */
    public final void getUpKind1(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                unit.dying = true;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        }
    }

    /**
     * Queues death animation 7, drops the orb and shows effect 7. The rewards follow when dieKind1
     * completes the animation.
     */
    public final void enterDeathKind1(Character unit) {
        StageController.queueAnimation(unit, 7);
        spawnOrbAt(unit.position.x, unit.position.y);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    public final void dieKind1(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            battleScreen.addScore(stageController.getUnitScore(unit));
            battleScreen.rollDrop(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    /**
     * A type 3 that is not ready never walks. With a target found, it leaves idle for state 10
     * only when the target is already in attack range, and otherwise stays here. Every other unit
     * starts state 1 as soon as any target is found.
     */
    public final void idleKind1(Character unit) {
        ValueState data = (ValueState) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            if (unit.type == 3 && !data.ready) {
                if (stageController.targetInAttackRange(unit)) {
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 10);
                    return;
                }
            } else {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
            }
        }
    }

    /**
     * Plays one animation through to its end, then returns to start state 8.
     */
    public final void setTargetTimer9(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        }
    }

    /**
     * After its animation, a target in attack range makes the unit face it and attack through
     * state 2. Otherwise it goes to state 9.
     */
    public final void setTargetTimer10(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            if (stageController.targetInAttackRange(unit)) {
                StageController.faceTarget(unit, unit.target);
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
        }
    }

    /**
     * Plays one animation through to its end, then starts walking in state 1.
     */
    public final void setTargetTimer11(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Here the countdown is kept in extra and pinned to 0 once it goes negative. A type 3 that is
     * not ready goes to state 9 instead of walking.
     */
    public final void waitKind1(Character unit) {
        ValueState data = (ValueState) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        data.extra--;
        if (data.extra < 0) {
            data.extra = 0;
            if (unit.type == 3 && !data.ready) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Uses the same hit table as handleKind12Damage, but health saturates at 0 as in applyDamage.
     * Any hit at least equal to current health sets dying before the table runs.
     */
    private boolean handleKind1Damage(Character unit, Stats hit) {
        if (unit.health < hit.damage) {
            unit.health = 0;
            unit.dying = true;
        } else {
            unit.health -= hit.damage;
        }
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                    break;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                break;
            case 11:
            case 19:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                break;
            case 12:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
                break;
            case 21:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                }
                break;
            default:
                break;
        }
        if (hit.knockbackSpeed > 0) {
            CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
        }
        // A type 3 becomes ready on its first hit of any kind. From then on the not-ready branches
        // in idle, shoot and wait no longer apply to it.
        if (unit.type == 3) {
            ((ValueState) unit.data).ready = true;
        }
        return true;
    }

    /**
     * Creates a type-1 unit at the given point and team and clamps it into the map. It then forces
     * state 11, overriding whatever state creation left, and returns the new unit's id for the
     * summoner to track.
     */
    public final int spawnShieldUnit(int x, int y, boolean team, boolean facingRight) {
        Character spawned;
        (spawned = stageController.createUnit(1, 0, 0)).facingRight = facingRight;
        spawned.position.x = x;
        spawned.position.y = y;
        spawned.team = team;
        stageController.clampToMap(spawned);
        opcodeDispatcher.changeState(spawned.machine, spawned.stateCell, 11);
        return spawned.id;
    }

    /* === State machine 20 === */
    public final void beginKind4(Character unit) {
        // Kinds 4, 5 and 6 run machine 20 with an EmptyEntity, which holds no counters. They start
        // in state 7.
        EmptyEntity empty = new EmptyEntity();
        unit.machine = 20;
        unit.data = empty;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind5(Character unit) {
        EmptyEntity empty = new EmptyEntity();
        unit.machine = 20;
        unit.data = empty;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind6(Character unit) {
        EmptyEntity empty = new EmptyEntity();
        unit.machine = 20;
        unit.data = empty;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind4(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind4(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind4(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Unlike the earlier machines, commands 3 and 4 return true here. Kill events return the
     * damage handler's result, which is false while the unit is in state 9 or 10.
     */
    public final boolean handleKind4Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                return handleKind4Damage(unit, (Stats) event.payload);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                return true;
            case 4:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
                return true;
            case 8:
            case 11:
                unit.health = 0;
                return handleKind4Damage(unit, (Stats) event.payload);
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                if (unit.stateCell.state == 7) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * A target in sight makes the unit walk toward it. Free steps are clamped to the map, but the
     * turn-around step is not.
     */
    public final void walkKind4(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
            return;
        }
        if (stageController.canStep(unit, unit.facingRight, stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
            stageController.clampToMap(unit);
            return;
        }
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
    }

    /**
     * Only a type 6 reacts to event 0 in this hook, passing it to handleKind4EventInState9, which
     * moves the unit to state 10. Every case, including that one, reports false.
     */
    public final boolean handleKind4EventInState1(Character unit, Cursor event) {
        if (event.kind == 0 && unit.type == 6) {
            return handleKind4EventInState9(unit, event);
        }
        return false;
    }

    /**
     * Strike power by type is 14, 16 or 21 for types 4, 5 and 6, and 0 for any other type.
     */
    public final void attackKind4(Character unit) {
        int power = 0;
        switch (unit.type) {
            case 4:
                power = 14;
                break;
            case 5:
                power = 16;
                break;
            case 6:
                power = 21;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        }
        // The strike is attempted every frame, including the frame on which the animation ends and
        // the state changes to 8.
        stageController.tryRangedAttack(unit, 0, power);
    }

    public final void hurtKind4(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Holds the pose until knockback motion stops, then goes to state 5.
     */
    public final void knockedKind4(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        }
    }

    /**
     * Once the pose ends and motion stops, a unit at 0 health or below is marked dying and enters
     * state 6. Any other unit resumes walking in state 1.
     */
    public final void getUpKind4(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                unit.dying = true;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Queues death animation 6, drops the orb and shows effect 7. The rewards follow in dieKind4.
     */
    public final void enterDeathKind4(Character unit) {
        StageController.queueAnimation(unit, 6);
        spawnOrbAt(unit.position.x, unit.position.y);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    /**
     * The unit is removed when the death animation completes, and score, drop roll and achievement
     * event 0 are raised on that same frame.
     */
    public final void dieKind4(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            battleScreen.addScore(stageController.getUnitScore(unit));
            battleScreen.rollDrop(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void idleKind4(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * After each wait cycle, types 5 and 6 take state 9 when saveManager.chance(50) succeeds and
     * state 1 otherwise. Type 4 always walks on.
     */
    public final void waitKind4(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            if (unit.type == 5 || unit.type == 6) {
                if (saveManager.chance(50)) {
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
                    return;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Plays the pose once and returns to state 1, with no wait for motion to stop.
     */
    public final void guardKind4(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Event 0 sends the unit to state 10 and still returns false. Every other event is ignored.
     */
    public final boolean handleKind4EventInState9(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 10);
                return false;
            default:
                return false;
        }
    }

    /**
     * Plays the pose once and returns to state 1. Until then, handleKind4Damage ignores hits,
     * because the unit is in state 9 or 10.
     */
    public final void blockKind4(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * While in state 10, a further event 0 requests state 10 again through changeState and returns
     * false.
     */
    public final boolean handleKind4EventInState10(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 10);
                return false;
            default:
                return false;
        }
    }

    /**
     * While the unit is in state 9 or 10, a hit is ignored entirely and false is returned, with
     * health and knockback untouched. Otherwise, kind 10 gives state 3 (or dying and state 5 at 0
     * health or below), kinds 11, 12 and 19 give state 4, and kind 21 acts only when it kills.
     */
    private boolean handleKind4Damage(Character unit, Stats hit) {
        if (unit.stateCell.state != 10 && unit.stateCell.state != 9) {
            unit.health -= hit.damage;
            unit.wasHit = true;
            switch (hit.kind) {
                case 10:
                    if (unit.health <= 0) {
                        unit.dying = true;
                        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                        break;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                    break;
                case 11:
                case 12:
                case 19:
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
                    break;
                case 21:
                    if (unit.health <= 0) {
                        unit.dying = true;
                        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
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
     * Creates a type-4 unit at the given point and team, clamps it and forces state 7, the same
     * start state that beginKind4 uses. Returns the new id.
     */
    public final int spawnEffectUnit(int x, int y, boolean team, boolean facingRight) {
        Character c;
        (c = stageController.createUnit(4, 0, 0)).facingRight = facingRight;
        c.position.x = x;
        c.position.y = y;
        c.team = team;
        stageController.clampToMap(c);
        opcodeDispatcher.changeState(c.machine, c.stateCell, 7);
        return c.id;
    }

    /* === State machine 24 === */
    public final void beginKind9(Character unit) {
        // Kinds 9, 10 and 11 run machine 24 with a fresh CounterState and start in state 8.
        CounterState state = new CounterState();
        unit.machine = 24;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind10(Character unit) {
        CounterState state = new CounterState();
        unit.machine = 24;
        unit.data = state;
        // Only kind 10 records its starting y as groundY here. idleKind9 compares groundY between
        // units to find targets in the same lane.
        unit.groundY = (short) unit.position.y;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind11(Character unit) {
        CounterState state = new CounterState();
        unit.machine = 24;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind9(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind9(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind9(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Kills differ by event. Event 8 always zeroes health and runs the damage table. Event 11 acts
     * only out of start state 8 or for type 9, then enters state 6 unless the unit is already
     * there. Both return true.
     */
    public final boolean handleKind9Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                handleKind9Damage(unit, (Stats) event.payload);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                break;
            case 4:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
                break;
            case 8:
                unit.health = 0;
                handleKind9Damage(unit, (Stats) event.payload);
                return true;
            case 11:
                // For types 10 and 11 sitting in state 8, event 11 is swallowed without any
                // effect.
                if (unit.stateCell.state != 8 || unit.type == 9) {
                    unit.health = 0;
                    if (unit.stateCell.state != 6) {
                        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                    }
                }
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                // Type 11 ignores event 13, so it never leaves state 8 on a facing command.
                if (unit.stateCell.state == 8 && unit.type != 11) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    public final void walkKind9(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        // On stage 14 the unit never walks. It only checks attack range, without a reach test, and
        // applies no movement this frame when the target is out of range. Elsewhere it follows the
        // usual range, sight, step and turn order.
        if (saveManager.progress.stage == 14) {
            if (stageController.targetInAttackRange(unit)) {
                StageController.faceTarget(unit, unit.target);
                // Horizontal motion is cleared before entering state 2, so walking speed is not
                // carried into the attack.
                unit.motion.x = 0;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                return;
            }
        } else {
            if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
                unit.motion.x = 0;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                return;
            }
            if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
                StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
                return;
            }
            if (stageController.canStep(unit, unit.facingRight, stageController.getUnitMove(unit))) {
                StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
                stageController.clampToMap(unit);
                return;
            }
            unit.facingRight = !unit.facingRight;
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
        }
    }

    /**
     * Strike power by type is 15 for type 9, 17 for types 10 and 11, and 0 for any other type. The
     * strike is tried every frame, and the end of the animation goes to state 9.
     */
    public final void attackKind9(Character unit) {
        int power = 0;
        switch (unit.type) {
            case 9:
                power = 15;
                break;
            case 10:
                power = 17;
                break;
            case 11:
                power = 17;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
        }
        stageController.tryRangedAttack(unit, 0, power);
    }

    /**
     * Once the pose ends and motion stops, the unit goes to state 9, not to walking state 1 as in
     * most other machines.
     */
    public final void hurtKind9(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
        }
    }

    public final void launchedKind9(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    public final void knockedBackKind9(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    /**
     * Acts only once the pose ends and motion stops. A unit at 0 health or below is marked dying.
     * A living type 11 takes state 14 when saveManager.chance(90) succeeds. Any other case queues
     * animation 6.
     */
    public final void enterGetUpKind9(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                unit.dying = true;
            } else if (unit.type == 11 && saveManager.chance(90)) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 14);
                return;
            }
            StageController.queueAnimation(unit, 6);
        }
    }

    /**
     * When the animation ends, a unit at 0 health or below goes to state 7 and a living one to
     * state 9.
     */
    public final void getUpKind9(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            if (unit.health <= 0) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
        }
    }

    /**
     * Queues death animation 7, drops the orb and shows effect 7. The rewards follow in dieKind9.
     */
    public final void enterDeathKind9(Character unit) {
        StageController.queueAnimation(unit, 7);
        spawnOrbAt(unit.position.x, unit.position.y);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    public final void dieKind9(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            battleScreen.addScore(stageController.getUnitScore(unit));
            battleScreen.rollDrop(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    /**
     * The target search here replaces findTarget, and the unit teleports next to whatever it
     * finds.
     */
    public final void idleKind9(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        // look for an opposing unit in the same lane, 2 to 9 columns away
        boolean found = false;
        if (stageController.unitTable.units != null) {
            ListNode units = stageController.unitTable.units;
            for (int index = 0; index < units.size; index++) {
                Character other = (Character) stageController.unitTable.units.peekItem(index);
                // Units of class 3 or 5, units on the same team and the unit itself are skipped.
                // The first unit whose groundY is within 48 and whose column gap is 2 to 9 becomes
                // the target, so list order decides between equal candidates.
                if (stageController.getUnitClass(other) != 3 && stageController.getUnitClass(other) != 5
                        && unit.team != other.team && unit != other) {
                    byte distance = (byte) GameState.abs(unit.cell.x - other.cell.x);
                    if (GameState.abs(unit.groundY - other.groundY) < 48 && distance >= 2 && distance <= 9) {
                        unit.target = other;
                        found = true;
                        break;
                    }
                }
            }
        }
        if (found) {
            StageController.faceTarget(unit, unit.target);
            // Type 9 does not jump; it goes to state 10 instead.
            if (unit.type == 9) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 10);
                return;
            }
            // jump next to the target, falling back to the old cell if there is no ground
            int gap = 2;
            if (saveManager.progress.stage == 14) {
                gap = 1;
            }
            int oldX = unit.cell.x;
            int oldY = unit.cell.y;
            // The unit takes the target's row and lands gap columns past it, on the far side,
            // facing back. A target at column 20 with the unit at column 12 puts the unit at
            // column 22 facing left, or 21 on stage 14. The new column is clamped to 0..columns.
            unit.cell.y = unit.target.cell.y;
            if (unit.target.cell.x > unit.cell.x) {
                unit.cell.x = unit.target.cell.x + gap;
                if (unit.cell.x > mapController.map.columns) {
                    unit.cell.x = mapController.map.columns;
                }
                unit.facingRight = false;
            } else {
                unit.cell.x = unit.target.cell.x - gap;
                if (unit.cell.x < 0) {
                    unit.cell.x = 0;
                }
                unit.facingRight = true;
            }
            stageController.placeUnit(unit, unit.cell.x, unit.cell.y);
            boolean placed;
            // canStep with distance 0 tests footing at the new cell. When that fails, findGround
            // is given the unit's y and y + 1 and writes its result into the y. If no ground is
            // found, the old cell is restored and the unit stays in its current state.
            if (stageController.canStep(unit, unit.facingRight, 0)) {
                placed = true;
            } else {
                BoxedInt groundY = new BoxedInt(unit.position.y);
                boolean onGround = playerController.findGround(unit, unit.position.y, unit.position.x, unit.position.y + 1, groundY);
                unit.position.y = groundY.value;
                if (onGround) {
                    placed = true;
                } else {
                    unit.cell.x = oldX;
                    unit.cell.y = oldY;
                    stageController.placeUnit(unit, unit.cell.x, unit.cell.y);
                    placed = false;
                }
            }
            if (placed) {
                // Only a successful placement starts state 11.
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 11);
            }
        }
    }

    /**
     * When the timer runs out, type 9 walks on. Type 10 always goes to state 13. Any other type
     * goes to state 13 when saveManager.chance(10) succeeds and walks otherwise.
     */
    public final void waitKind9(Character unit) {
        CounterState data = (CounterState) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            if (unit.type != 9) {
                if (unit.type == 10) {
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 13);
                    return;
                }
                if (saveManager.chance(10)) {
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 13);
                    return;
                }
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Plays one animation through to its end, then walks on in state 1.
     */
    public final void setWaveLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Plays one animation through to its end, then goes to state 12, as teleportKind9 and
     * setRosterLimit also do.
     */
    public final void setPlayerLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 12);
        }
    }

    /**
     * Plays one animation through to its end, then walks on in state 1.
     */
    public final void setPartyLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Queues animation 11 and moves the unit beside its target using the same gap and clamping as
     * idleKind9. Unlike idleKind9, it keeps its own row. unit.target must be set, because its cell
     * is read without a check.
     */
    public final void enterTeleportKind9(Character unit) {
        StageController.queueAnimation(unit, 11);
        int gap = 2;
        if (saveManager.progress.stage == 14) {
            gap = 1;
        }
        int oldX = unit.cell.x;
        int oldY = unit.cell.y;
        // Example: a target at column 20 with the unit at column 25 puts the unit at column 18,
        // facing right (19 on stage 14).
        if (unit.target.cell.x > unit.cell.x) {
            unit.cell.x = unit.target.cell.x + gap;
            if (unit.cell.x > mapController.map.columns) {
                unit.cell.x = mapController.map.columns;
            }
            unit.facingRight = false;
        } else {
            unit.cell.x = unit.target.cell.x - gap;
            if (unit.cell.x < 0) {
                unit.cell.x = 0;
            }
            unit.facingRight = true;
        }
        stageController.placeUnit(unit, unit.cell.x, unit.cell.y);
        // Without footing at the new cell, findGround receives the target's y where idleKind9
        // passes y + 1. If it reports no ground, the unit is put back on its old cell.
        if (!stageController.canStep(unit, unit.facingRight, 0)) {
            BoxedInt groundY = new BoxedInt(unit.position.y);
            boolean onGround = playerController.findGround(unit, unit.position.y, unit.position.x, unit.target.position.y, groundY);
            unit.position.y = groundY.value;
            if (!onGround) {
                unit.cell.x = oldX;
                unit.cell.y = oldY;
                stageController.placeUnit(unit, unit.cell.x, unit.cell.y);
            }
        }
    }

    /**
     * Plays the teleport animation through to its end, then goes to state 12.
     */
    public final void teleportKind9(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 12);
        }
    }

    /**
     * Plays one animation through to its end, then goes to state 12.
     */
    public final void setRosterLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 12);
        }
    }

    /**
     * Same hit table and unclamped health as handleKind12Damage. Kind 10 gives state 3 or, on
     * death, state 6; kinds 11 and 19 give 5; kind 12 gives 4; kind 21 gives 6 only when it kills.
     */
    private boolean handleKind9Damage(Character unit, Stats hit) {
        unit.health -= hit.damage;
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                    break;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                break;
            case 11:
            case 19:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                break;
            case 12:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
                break;
            case 21:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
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

    /* === State machine 25 === */
    public final void beginKind22(Character unit) {
        // Kinds 22 and 23 run machine 25 with a fresh EffectData. Here the start state is 1 and
        // the moving state is 3, so commands, event 13 and found targets all lead to state 3.
        EffectData state = new EffectData();
        unit.machine = 25;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind23(Character unit) {
        EffectData state = new EffectData();
        unit.machine = 25;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind22(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind22(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind22(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Command 3 starts state 3 and command 4 returns to start state 1. Both report true, and event
     * 13 acts only while the unit is in state 1.
     */
    public final boolean handleKind22Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                handleKind22Damage(unit, (Stats) event.payload);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                return true;
            case 4:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                return true;
            case 8:
            case 11:
                unit.health = 0;
                handleKind22Damage(unit, (Stats) event.payload);
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                if (unit.stateCell.state == 1) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * The animation runs even while frozen. A found target turns the unit toward it and starts the
     * hopping state 3.
     */
    public final void idleKind22(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
        }
    }

    /**
     * EffectData.timer counts down and is pinned at 0 when it goes negative, after which the unit
     * goes back to hopping in state 3.
     */
    public final void waitKind22(Character unit) {
        EffectData data = (EffectData) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
        }
    }

    /**
     * The unit hops instead of walking. A target in attack range sends it to state 4, and a target
     * merely in sight only turns it. The hop logic below still runs in the same frame as a change
     * to state 4.
     */
    public final void hopKind22(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
        } else if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
        }
        // On frame 0 of each cycle the unit launches a hop (±5, 8, speed 128) when a 20-unit step
        // is allowed. Otherwise it turns and stops.
        if (unit.animation.frame == 0) {
            if (stageController.canStep(unit, unit.facingRight, 20)) {
                CameraPanner.start(unit.motion, unit.facingRight ? 5 : -5, 8, 128);
            } else {
                unit.facingRight = !unit.facingRight;
                StageController.applyMoveSpeed(unit, 0);
            }
        }
        // Once a hop has landed, horizontal motion is zeroed so the unit does not keep sliding.
        if (!unit.motion.moving) {
            unit.motion.x = 0;
        }
    }

    public final void attackKind22(Character unit) {
        // Animation 6 drives a lunge. Frame 6 launches it (±5, 7, speed 256). Frame 7 tries the
        // strike, power 6 or 13 for type 23: a hit queues animation 8 with a bounce back the other
        // way, and a miss that has landed queues animation 7 and advances. Every other frame
        // simply advances.
        if (unit.animation.type == 6) {
            if (unit.animation.frame == 6) {
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
                CameraPanner.start(unit.motion, unit.facingRight ? 5 : -5, 7, 256);
            } else if (unit.animation.frame == 7) {
                int power = 6;
                if (unit.type == 23) {
                    power = 13;
                }
                if (stageController.tryRangedAttack(unit, 0, power)) {
                    StageController.queueAnimation(unit, 8);
                    CameraPanner.start(unit.motion, !unit.facingRight ? 5 : -5, 7, 256);
                } else if (!unit.motion.moving) {
                    StageController.queueAnimation(unit, 7);
                    spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
                }
            } else {
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
            }
        } else if (unit.animation.type == 8) {
            // In animation 8, frame 1 holds until the bounce lands. Any other animation, or the
            // end of animation 8, leads to state 2.
            if (unit.animation.frame == 1) {
                if (!unit.motion.moving) {
                    spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
                }
            } else if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
            }
        } else if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
        }
        if (!unit.motion.moving) {
            unit.motion.x = 0;
        }
    }

    public final void hurtKind22(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
        }
    }

    /**
     * Unlike the other launched states here, this one advances a frame animation rather than a
     * pose. It goes to state 8 once motion stops.
     */
    public final void launchedKind22(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        }
    }

    public final void knockedBackKind22(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        }
    }

    /**
     * Once the pose ends and motion stops, a unit at 0 health or below dies through state 9. Any
     * other unit returns to start state 1.
     */
    public final void getUpKind22(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                unit.dying = true;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Queues death animation 9, drops the orb and shows effect 7. The rewards follow in dieKind22.
     */
    public final void enterDeathKind22(Character unit) {
        StageController.queueAnimation(unit, 9);
        spawnOrbAt(unit.position.x, unit.position.y);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    /**
     * The unit is removed when the death animation completes, and score, drop roll and achievement
     * event 0 are raised on that frame.
     */
    public final void dieKind22(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            battleScreen.addScore(stageController.getUnitScore(unit));
            battleScreen.rollDrop(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    /**
     * Health is subtracted without clamping. Kind 10 gives state 5, or state 8 on death; kinds 11
     * and 19 give 7; kind 12 gives 6; kind 21 gives 8 only when it kills.
     */
    private void handleKind22Damage(Character unit, Stats hit) {
        unit.health -= hit.damage;
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
                if (unit.health <= 0) {
                    unit.dying = true;
                    // The death branches reset negative health to 0; a surviving unit never has
                    // negative health.
                    unit.health = 0;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
                    break;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                break;
            case 11:
            case 19:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
                break;
            case 12:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                break;
            case 21:
                if (unit.health <= 0) {
                    unit.dying = true;
                    unit.health = 0;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
                }
                break;
            default:
                break;
        }
        if (hit.knockbackSpeed > 0) {
            CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
        }
    }

    /* === State machine 26 === */
    public final void beginKind20(Character unit) {
        // Both kinds share one start routine, so they differ only where a method tests unit.type.
        enterPulseState(unit);
    }

    public final void beginKind21(Character unit) {
        enterPulseState(unit);
    }

    /**
     * Kinds 20 and 21 attach no data object, so any earlier unit.data is left untouched. They
     * start in state 5.
     */
    private void enterPulseState(Character unit) {
        unit.machine = 26;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind20(Character unit) {
        // Draws through drawUnit rather than the mirrored routine that every other machine here
        // except the orb uses.
        stageController.drawUnit(unit);
    }

    public final void updateKind20(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind20(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Commands 3 and 4 start state 1 and return to start state 5, and both report true. Event 13
     * acts only in state 5.
     */
    public final boolean handleKind20Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                handleKind20Damage(unit, (Stats) event.payload);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                return true;
            case 4:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                return true;
            case 8:
            case 11:
                unit.health = 0;
                handleKind20Damage(unit, (Stats) event.payload);
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                if (unit.stateCell.state == 5) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Frame 1 turns the unit toward a target in sight. If a 30-unit step is allowed, it leaps
     * (±12, 8, speed 256) and advances. Otherwise it turns and stops without advancing, so frame 1
     * runs again next tick.
     */
    public final void attackKind20(Character unit) {
        if (unit.animation.frame == 1) {
            if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
            }
            if (stageController.canStep(unit, unit.facingRight, 30)) {
                CameraPanner.start(unit.motion, unit.facingRight ? 12 : -12, 8, 256);
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
                return;
            }
            unit.facingRight = !unit.facingRight;
            StageController.applyMoveSpeed(unit, 0);
            return;
        }
        // Frame 2 advances only after landing and tries the strike every tick it is shown: power
        // 7, or 9 for type 21.
        if (unit.animation.frame == 2) {
            int power = 7;
            if (!unit.motion.moving) {
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
            }
            if (unit.type == 21) {
                power = 9;
            }
            // tryRangedAttack runs for every type, and only afterwards is the type tested. So a
            // type 20 strike still resolves, while only a landed type 21 strike applies skill
            // effect 0 to the target.
            if (stageController.tryRangedAttack(unit, 0, power) && unit.type == 21) {
                skillEffects.applyEffect(unit.target, 0);
                return;
            }
        } else if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    /**
     * Once the pose ends and motion stops, a unit at 0 health or below dies through state 4. Any
     * other unit returns to start state 5.
     */
    public final void getUpKind20(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                unit.dying = true;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        }
    }

    /**
     * Holds the pose until motion stops, then goes to state 2.
     */
    public final void knockedKind20(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
        }
    }

    public final void enterDeathKind20(Character unit) {
        StageController.queueAnimation(unit, 4);
        spawnOrbAt(unit.position.x, unit.position.y);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    /**
     * Removes the unit once the pose ends. This machine raises no score, drop roll or achievement
     * event.
     */
    public final void dieKind20(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    /**
     * The target search runs only on the frame the idle animation completes, so the unit reacts at
     * most once per cycle. Unlike the other idle states, it does not turn toward the target.
     */
    public final void idleKind20(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            if (game.frozen) {
                return;
            }
            if (stageController.findTarget(unit)) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
            }
        }
    }

    public final void waitKind20(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Health saturates at 0. Kinds 10, 11, 12 and 19 all go to state 3, lethal or not, and kind 21
     * goes there only when it kills.
     */
    private void handleKind20Damage(Character unit, Stats hit) {
        if (unit.health < hit.damage) {
            unit.health = 0;
            unit.dying = true;
        } else {
            unit.health -= hit.damage;
        }
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                break;
            case 21:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                }
                break;
            default:
                break;
        }
        if (hit.knockbackSpeed > 0) {
            CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
        }
    }

    /* === State machine 28 === */
    public final void beginKind18(Character unit) {
        // Kinds 18 and 19 run machine 28 with a fresh FadeState and start in state 6.
        FadeState state = new FadeState();
        unit.machine = 28;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind19(Character unit) {
        FadeState state = new FadeState();
        unit.machine = 28;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind18(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind18(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind18(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Commands 3 and 4 start state 1 and return to start state 6, and both report true. Event 13
     * acts only in state 6.
     */
    public final boolean handleKind18Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                handleKind18Damage(unit, (Stats) event.payload);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                return true;
            case 4:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                return true;
            case 8:
            case 11:
                unit.health = 0;
                handleKind18Damage(unit, (Stats) event.payload);
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                if (unit.stateCell.state == 6) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void walkKind18(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            // The column gap picks the attack: more than 3 columns takes state 3 and 3 or fewer
            // takes state 2. A unit at column 10 with its target at 14 has a gap of 4 and takes
            // state 3.
            byte distance = (byte) GameState.abs(unit.cell.x - unit.target.cell.x);
            StageController.faceTarget(unit, unit.target);
            if (distance > 3) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
            return;
        }
        if (stageController.canStep(unit, unit.facingRight, stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
            stageController.clampToMap(unit);
            return;
        }
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
    }

    /**
     * Strike power is 12 for type 18, 14 for type 19 and 0 otherwise. It is tried every frame, and
     * the end of the animation goes to state 7.
     */
    public final void attackKind18(Character unit) {
        int power = 0;
        switch (unit.type) {
            case 18:
                power = 12;
                break;
            case 19:
                power = 14;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
        }
        stageController.tryRangedAttack(unit, 0, power);
    }

    /**
     * When the animation ends, the unit goes to state 7 and fires nothing on that frame.
     */
    public final void shootKind18(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
            return;
        }
        if (unit.animation.frame == 5 || unit.animation.frame == 7) {
            int power = 0;
            switch (unit.type) {
                case 18:
                    power = 19;
                    break;
                case 19:
                    power = 19;
                    break;
                default:
                    break;
            }
            spriteBehaviors.spawnBolt(unit.position.x - 10, unit.position.y - 28, unit.team, unit.facingRight, (short) power);
        }
    }

    /**
     * Once the pose ends and motion stops, the unit returns to walking in state 1.
     */
    public final void hurtKind18(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * This state ends two ways once the pose finishes and motion stops. A unit at 0 health or
     * below is removed and drops an orb, without score or drop roll. A living unit returns to
     * state 1.
     */
    public final void dieKind18(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                unit.dying = true;
                unit.alive = false;
                spawnOrbAt(unit.position.x, unit.position.y);
            } else {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
            }
        }
        if (unit.animation.frame == 5 || unit.animation.frame == 10) {
            saveManager.chance(50);
        }
    }

    /**
     * The animation runs even while frozen. A found target turns the unit toward it and starts
     * state 1.
     */
    public final void idleKind18(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * FadeState.timer counts down and is pinned at 0 when it goes negative, after which the unit
     * walks on.
     */
    public final void waitKind18(Character unit) {
        FadeState data = (FadeState) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Health is subtracted without clamping. Kinds 10, 11, 12 and 19 all share one path: dying and
     * state 5 at 0 or below, otherwise state 4.
     */
    private void handleKind18Damage(Character unit, Stats hit) {
        unit.health -= hit.damage;
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                // applyShotConfig receives the hit object itself, so anything it changes in hit is
                // in place before the knockback fields are read at the end of this method.
                ShotConfigurator.applyShotConfig(hit, 10, hit.damage, hit.knockbackX <= 0);
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                    break;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
                break;
            case 21:
                // Kind 21 enters state 5 when it kills, but does not set dying here.
                if (unit.health <= 0) {
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                }
                break;
            default:
                break;
        }
        if (hit.knockbackSpeed > 0) {
            CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
        }
    }

    /* === State machine 30 === */
    public final void beginKind47(Character unit) {
        // Kind 47 runs machine 30 with a fresh PauseState and starts in state 2.
        PauseState state = new PauseState();
        unit.machine = 30;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind47(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind47(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    /**
     * Movement is done here rather than through moveActor. Outside start state 2, x grows by one
     * each frame and the unit is clamped to the map. A successful tryRangedAttack of power 10
     * removes it with effect 4 and no score.
     */
    public final void moveKind47(Character unit) {
        unit.facingRight = false;
        if (unit.stateCell.state != 2) {
            unit.position.x++;
            stageController.clampToMap(unit);
            if (stageController.tryRangedAttack(unit, 0, 10)) {
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
            }
        }
    }

    /**
     * Event 0 removes the unit outright with effect 4 and score, whatever the damage. No other
     * event is consumed.
     */
    public final boolean handleKind47Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
                battleScreen.addScore(stageController.getUnitScore(unit));
                return true;
            default:
                return false;
        }
    }

    /**
     * On frame 2, three projectiles of variants 1, 0 and 2 leave from 5 units toward the facing
     * side, all with power 10. The end of the animation goes to state 3.
     */
    public final void shootKind47(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
            return;
        }
        if (unit.animation.frame == 2) {
            spriteBehaviors.spawnProjectileB(unit.position.x + 5 * (unit.facingRight ? 1 : -1), unit.position.y, 1,
                    unit.team, unit.facingRight, 10, 0, 0);
            spriteBehaviors.spawnProjectileB(unit.position.x + 5 * (unit.facingRight ? 1 : -1), unit.position.y, 0,
                    unit.team, unit.facingRight, 10, 0, 0);
            spriteBehaviors.spawnProjectileB(unit.position.x + 5 * (unit.facingRight ? 1 : -1), unit.position.y, 2,
                    unit.team, unit.facingRight, 10, 0, 0);
        }
    }

    /**
     * Waits in state 2 until the unit is inside the visible window of columns. It returns early
     * while frozen, so the inner frozen tests never see true.
     */
    public final void idleKind47(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        // act only while well inside the visible columns; units left behind are removed
        boolean ready;
        if (!game.frozen) {
            // With firstColumn 10 and viewColumns 15, the unit activates on columns 12 to 21. It
            // waits on columns 9 to 11 and from 22 up, and is removed at column 8 or less.
            if (playerController.player != null && unit.alive
                    && unit.cell.x > mapController.map.firstColumn + 1
                    && unit.cell.x < mapController.map.firstColumn + mapController.map.viewColumns - 3) {
                ready = true;
            } else {
                if (unit.cell.x < mapController.map.firstColumn - 1) {
                    unit.alive = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * PauseState.timer counts down and is pinned at 0 when it goes negative, after which the unit
     * goes to state 1.
     */
    public final void waitKind47(Character unit) {
        PauseState data = (PauseState) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /* === State machine 31 === */
    public final void beginKind53(Character unit) {
        // Kind 53 runs machine 31 with a fresh StateByte and starts in state 2. Its movement and
        // event handling match kind 47.
        StateByte state = new StateByte();
        unit.machine = 31;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind53(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind53(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    /**
     * Outside start state 2, x grows by one each frame and the unit is clamped to the map. A
     * successful tryRangedAttack of power 10 removes it with effect 4 and no score.
     */
    public final void moveKind53(Character unit) {
        unit.facingRight = false;
        if (unit.stateCell.state != 2) {
            unit.position.x++;
            stageController.clampToMap(unit);
            if (stageController.tryRangedAttack(unit, 0, 10)) {
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
            }
        }
    }

    /**
     * Event 0 removes the unit with effect 4 and score. Every other event reports false.
     */
    public final boolean handleKind53Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
                battleScreen.addScore(stageController.getUnitScore(unit));
                return true;
            default:
                return false;
        }
    }

    /**
     * On frames 2, 6 and 10 it fires a variant-3 projectile given the player's current position.
     * playerController.player is read without a check here.
     */
    public final void shootKind53(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
            return;
        }
        if (unit.animation.frame == 2 || unit.animation.frame == 6 || unit.animation.frame == 10) {
            spriteBehaviors.spawnProjectileB(unit.position.x + 5 * (unit.facingRight ? 1 : -1), unit.position.y, 3,
                    unit.team, unit.facingRight, 10, playerController.player.position.x, playerController.player.position.y);
        }
    }

    /**
     * Uses the same visible-column window as idleKind47, but its outer test needs a non-null unit
     * list rather than a player.
     */
    public final void idleKind53(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        boolean ready;
        if (stageController.unitTable.units != null && !game.frozen) {
            if (unit != null && unit.alive
                    && unit.cell.x > mapController.map.firstColumn + 1
                    && unit.cell.x < mapController.map.firstColumn + mapController.map.viewColumns - 3) {
                ready = true;
            } else {
                if (unit.cell.x < mapController.map.firstColumn - 1) {
                    unit.alive = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * StateByte.timer counts down and is pinned at 0 when it goes negative, after which the unit
     * goes to state 1.
     */
    public final void waitKind53(Character unit) {
        StateByte data = (StateByte) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /* === State machine 32 === */
    public final void beginKind60(Character unit) {
        // Picks a sine phase of 0 or 128, using saveManager.chance(50), and records the starting y
        // as the centre of the bob. The unit starts in state 1.
        ValueRecord data = new ValueRecord();
        unit.machine = 32;
        unit.data = data;
        if (saveManager.chance(50)) {
            data.angle = 0;
        } else {
            data.angle = 128;
        }
        data.baseY = unit.position.y;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind60(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind60(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    /**
     * Outside start state 1, the unit moves one unit toward smaller x per frame and bobs at y =
     * baseY + sin(angle)/5, with the angle stepping by 8. A successful tryRangedAttack of power 10
     * removes it. Unlike kind 73, it is not clamped to the map.
     */
    public final void moveKind60(Character unit) {
        ValueRecord data = (ValueRecord) unit.data;
        unit.facingRight = false;
        if (unit.stateCell.state != 1) {
            unit.position.x--;
            unit.position.y = data.baseY + sineTable.sin(data.angle) / 5;
            data.angle += 8;
            if (stageController.tryRangedAttack(unit, 0, 10)) {
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
            }
        }
    }

    /**
     * Event 0 removes the unit with effect 4 and score. Every other event reports false.
     */
    public final boolean handleKind60Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
                battleScreen.addScore(stageController.getUnitScore(unit));
                return true;
            default:
                return false;
        }
    }

    /**
     * The window reaches one column further right than for kinds 47, 53 and 73 (below firstColumn
     * + viewColumns − 1), and activation goes to state 2. With firstColumn 10 and viewColumns 15,
     * that means columns 12 to 23.
     */
    public final void idleKind60(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        boolean ready;
        if (stageController.unitTable.units != null && !game.frozen) {
            if (unit != null && unit.alive
                    && unit.cell.x > mapController.map.firstColumn + 1
                    && unit.cell.x < mapController.map.firstColumn + mapController.map.viewColumns - 1) {
                ready = true;
            } else {
                if (unit.cell.x < mapController.map.firstColumn - 1) {
                    unit.alive = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
        }
    }

    /**
     * Only animates. All motion comes from moveKind60.
     */
    public final void flyKind60(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
    }

    /* === State machine 33 === */
    public final void beginKind73(Character unit) {
        // Kind 73 stores its sine phase in step and its bob centre in elapsed. The phase is chosen
        // as in kind 60, but the unit starts in state 2.
        TimedRecord data = new TimedRecord();
        unit.machine = 33;
        unit.data = data;
        if (saveManager.chance(50)) {
            data.step = 0;
        } else {
            data.step = 128;
        }
        data.elapsed = unit.position.y;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind73(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind73(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    /**
     * Outside start state 2, the unit drifts one unit toward smaller x per frame and bobs at y =
     * elapsed + sin(step)/5, with step rising by 8. It is clamped to the map, and a successful
     * tryRangedAttack of power 10 removes it.
     */
    public final void moveKind73(Character unit) {
        TimedRecord data = (TimedRecord) unit.data;
        unit.facingRight = false;
        if (unit.stateCell.state != 2) {
            unit.position.x--;
            unit.position.y = data.elapsed + sineTable.sin(data.step) / 5;
            data.step += 8;
            stageController.clampToMap(unit);
            if (stageController.tryRangedAttack(unit, 0, 10)) {
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
            }
        }
    }

    public final boolean handleKind73Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
                battleScreen.addScore(stageController.getUnitScore(unit));
                return true;
            default:
                return false;
        }
    }

    /**
     * On frame 2 it fires one variant-3 projectile given the player's position. The end of the
     * animation goes to state 3.
     */
    public final void shootKind73(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
            return;
        }
        if (unit.animation.frame == 2) {
            spriteBehaviors.spawnProjectileB(unit.position.x + 5 * (unit.facingRight ? 1 : -1), unit.position.y, 3,
                    unit.team, unit.facingRight, 10, playerController.player.position.x, playerController.player.position.y);
        }
    }

    /**
     * Uses the same visible-column window as idleKind53 and activates into state 1.
     */
    public final void idleKind73(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        boolean ready;
        if (stageController.unitTable.units != null && !game.frozen) {
            if (unit != null && unit.alive
                    && unit.cell.x > mapController.map.firstColumn + 1
                    && unit.cell.x < mapController.map.firstColumn + mapController.map.viewColumns - 3) {
                ready = true;
            } else {
                if (unit.cell.x < mapController.map.firstColumn - 1) {
                    unit.alive = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * A value of 30 gives 31 frames of waiting in waitKind73 before it goes below 0.
     */
    public final void enterWaitKind73(Character unit) {
        TimedRecord data;
        (data = (TimedRecord) unit.data).value = 30;
        StageController.queueAnimation(unit, 0);
    }

    /**
     * TimedRecord.value counts down and is pinned at 0 when it goes negative, after which the unit
     * goes to state 1.
     */
    public final void waitKind73(Character unit) {
        TimedRecord data = (TimedRecord) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        data.value--;
        if (data.value < 0) {
            data.value = 0;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /* === State machine 35 === */
    public final void beginKind7(Character unit) {
        // Kinds 7 and 8 run machine 35 with a SizeState whose two summon slots start at -1,
        // meaning empty. They start in state 5.
        SizeState data = new SizeState();
        for (int i = 0; i < 2; i++) {
            data.summonIds[i] = -1;
        }
        unit.machine = 35;
        unit.data = data;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        unit.stateCell.globalState = 0;
    }

    public final void beginKind8(Character unit) {
        SizeState data = new SizeState();
        for (int i = 0; i < 2; i++) {
            data.summonIds[i] = -1;
        }
        unit.machine = 35;
        unit.data = data;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind7(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind7(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    /**
     * cooldown drops once per move call and stops at -1: a value of 100 becomes -1 after 101 calls
     * and stays there. idleKind7 allows ranged actions only while it is negative.
     */
    public final void moveKind7(Character unit) {
        SizeState data;
        if ((data = (SizeState) unit.data).cooldown >= 0) {
            data.cooldown--;
        }
        playerController.moveActor(unit);
    }

    /**
     * Only hits and kill events are handled. Commands 3, 4, 12 and 13 are not consumed by this
     * machine.
     */
    public final boolean handleKind7Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
                handleKind7Damage(unit, (Stats) event.payload);
                return true;
            case 8:
            case 11:
                unit.health = 0;
                handleKind7Damage(unit, (Stats) event.payload);
                return true;
            default:
                return false;
        }
    }

    /**
     * Queues animation 2 for the melee strike that attackKind7 then plays.
     */
    public final void enterAttackKind7(Character unit) {
        StageController.queueAnimation(unit, 2);
    }

    /**
     * Strike power is 10 for type 7, 20 for type 8 and 0 otherwise. It is tried every frame, and
     * the end of the animation returns to state 5.
     */
    public final void attackKind7(Character unit) {
        int power = 0;
        switch (unit.type) {
            case 7:
                power = 10;
                break;
            case 8:
                power = 20;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        }
        // A strike that lands also calls screenPainter.tryLock(1, 4).
        if (stageController.tryRangedAttack(unit, 0, power)) {
            screenPainter.tryLock(1, 4);
        }
    }

    public final void enterShootKind7(Character unit) {
        StageController.queueAnimation(unit, 1);
    }

    /**
     * The end of the animation returns to start state 5 without firing on that frame.
     */
    public final void shootKind7(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
            return;
        }
        // On frame 3 a lob is thrown at the target column and row that idleKind7 stored before it
        // chose state 2. Its power is 15 for type 7 and 20 for type 8.
        if (unit.animation.frame == 3) {
            SizeState data = (SizeState) unit.data;
            int power = 0;
            switch (unit.type) {
                case 7:
                    power = 15;
                    break;
                case 8:
                    power = 20;
                    break;
                default:
                    break;
            }
            spriteBehaviors.spawnLob(unit.position.x, unit.position.y, data.targetColumn, data.targetRow, unit.team, unit.facingRight, (short) power);
        }
    }

    /**
     * Queues animation 6, which starts the summon sequence in summonKind7.
     */
    public final void enterSummonKind7(Character unit) {
        StageController.queueAnimation(unit, 6);
    }

    /**
     * The summon runs as a chain of animations. The end of animation 6 queues 8. The end of 8
     * queues 7 and fills the first empty slot through spawnShieldUnit, resetting cooldown to 100.
     * The end of 7 returns to state 5. With both slots taken, nothing is spawned and cooldown is
     * left as it was.
     */
    public final void summonKind7(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            if (unit.animation.type == 6) {
                StageController.queueAnimation(unit, 8);
                return;
            }
            if (unit.animation.type == 7) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                return;
            }
            if (unit.animation.type == 8) {
                SizeState data = (SizeState) unit.data;
                StageController.queueAnimation(unit, 7);
                for (int i = 0; i < 2; i++) {
                    if (data.summonIds[i] == -1) {
                        data.cooldown = 100;
                        data.summonIds[i] = spawnShieldUnit(unit.position.x, unit.position.y, unit.team, unit.facingRight);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Queues animation 3 when the state is entered.
     */
    public final void setBlowHit(Character unit) {
        StageController.queueAnimation(unit, 3);
    }

    /**
     * Horizontal motion is held at 0. When the pose ends, negative health sets dying and gives
     * state 6; zero or positive health returns the unit to state 5.
     */
    public final void setSpinCooldown(Character unit) {
        unit.motion.x = 0;
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            if (unit.health < 0) {
                unit.dying = true;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        }
    }

    /**
     * Queues idle animation 0 when the state is entered.
     */
    public final void enterIdleKind7(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    public final void idleKind7(Character unit) {
        SizeState data = (SizeState) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        // The death check here uses health < 0, so a unit at exactly 0 health keeps acting until
        // something else moves it.
        if (unit.health < 0) {
            unit.dying = true;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
            return;
        }
        // pick the first opposing unit within 17 columns
        boolean found = false;
        if (stageController.unitTable.units != null && !game.frozen) {
            ListNode units = stageController.unitTable.units;
            for (int index = 0; index < units.size; index++) {
                Character other = (Character) stageController.unitTable.units.peekItem(index);
                if (stageController.getUnitClass(other) != 3 && stageController.getUnitClass(other) != 5
                        && unit.team != other.team && unit != other
                        && (byte) GameState.abs(unit.cell.x - other.cell.x) <= 17) {
                    unit.target = other;
                    found = true;
                    break;
                }
            }
        }
        // At a gap of 7 columns or fewer, only a gap under 7 on the same row starts state 1; a gap
        // of exactly 7, or any row difference, does nothing this frame. Gaps of 8 to 17 use the
        // ranged options, and only while cooldown is negative.
        if (found) {
            byte distance = (byte) GameState.abs(unit.cell.x - unit.target.cell.x);
            StageController.faceTarget(unit, unit.target);
            if (distance <= 7 && (distance <= 7 || GameState.abs(unit.cell.y - unit.target.cell.y) <= 5)) {
                if (distance < 7 && GameState.abs(unit.cell.y - unit.target.cell.y) <= 0) {
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
            } else if (data.cooldown < 0) {
                // A type 8 that passes saveManager.chance(30) first frees the first slot that is
                // empty or whose unit no longer exists. With a free slot, a further chance(60)
                // summons through state 3. Every other path records the target's cell and lobs
                // through state 2.
                if (unit.type == 8 && saveManager.chance(30)) {
                    boolean freeSlot = false;
                    for (int slot = 0; slot < 2; slot++) {
                        // The loop stops at the first reusable slot, so at most one stale id is
                        // cleared per call.
                        if (data.summonIds[slot] == -1 || stageController.findUnitById(data.summonIds[slot]) == null) {
                            data.summonIds[slot] = -1;
                            freeSlot = true;
                            break;
                        }
                    }
                    if (freeSlot && saveManager.chance(60)) {
                        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                        return;
                    }
                    data.targetColumn = unit.target.cell.x;
                    data.targetRow = unit.target.cell.y;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                    return;
                }
                data.targetColumn = unit.target.cell.x;
                data.targetRow = unit.target.cell.y;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                return;
            }
        }
    }

    /**
     * Health is subtracted without clamping. Only kinds 10, 11, 12 and 19 can kill: at 0 or below
     * the unit is marked dying, its skill flags are cleared, and it goes to state 6. This machine
     * applies no knockback.
     */
    private void handleKind7Damage(Character unit, Stats hit) {
        unit.health -= hit.damage;
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                if (unit.health <= 0) {
                    unit.dying = true;
                    skillEffects.clearFlags(unit);
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the front overlay and sets it to type 5 as the death animation 4 starts.
     */
    public final void enterDeathKind7(Character unit) {
        SpriteManager.resetState(unit.frontOverlay);
        unit.frontOverlay.type = 5;
        StageController.queueAnimation(unit, 4);
    }

    /**
     * When the animation completes, the unit is removed and drops an orb. No score, drop roll or
     * achievement event is raised.
     */
    public final void dieKind7(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            spawnOrbAt(unit.position.x, unit.position.y);
        }
        if (unit.animation.frame == 5 || unit.animation.frame == 10) {
            saveManager.chance(50);
        }
    }

    /* === State machine 39 === */
    public final void beginKind14(Character unit) {
        // Kinds 14, 15 and 16 run machine 39 with a Collider that tracks up to three minion ids.
        // They start in state 9.
        Collider data = new Collider();
        unit.machine = 39;
        unit.data = data;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
        unit.stateCell.globalState = 0;
        // The slots are marked empty only after changeState, so nothing run by the state change
        // may depend on them.
        for (int i = 0; i < 3; i++) {
            data.minionIds[i] = -1;
        }
    }

    public final void drawKind14(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind14(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind14(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Commands 3 and 4 start state 1 and return to start state 9, and both report true. Event 13
     * acts only in state 9.
     */
    public final boolean handleKind14Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                handleKind14Damage(unit, (Stats) event.payload);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                return true;
            case 4:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 9);
                return true;
            case 8:
            case 11:
                unit.health = 0;
                handleKind14Damage(unit, (Stats) event.payload);
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                if (unit.stateCell.state == 9) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Queues walk animation 1 when the state is entered.
     */
    public final void enterWalkKind14(Character unit) {
        StageController.queueAnimation(unit, 1);
    }

    public final void walkKind14(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        // While the unit's own effect 6 is active, both the attack test and the sight test fail,
        // so the unit only patrols.
        if (stageController.targetInAttackRange(unit) && stageController.canReachRanged(unit, unit.target) && !unit.effects[6].active) {
            StageController.faceTarget(unit, unit.target);
            unit.motion.x = 0;
            if (unit.type == 15) {
                boolean freeSlot = false;
                Collider data = (Collider) unit.data;
                // Every slot whose id is -1, or no longer resolves to a unit, is reset to -1. The
                // loop does not stop early, so all stale slots are cleared in one pass. A free
                // slot leads to casting in state 2; otherwise the unit takes state 3.
                for (int slot = 0; slot < 3; slot++) {
                    if (data.minionIds[slot] == -1 || stageController.findUnitById(data.minionIds[slot]) == null) {
                        data.minionIds[slot] = -1;
                        freeSlot = true;
                    }
                }
                if (freeSlot) {
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                    return;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                return;
            }
            // Type 14 always goes to state 2. Type 16 goes there only when its target lacks an
            // active effect 7; otherwise it stays in walk this frame with motion zeroed.
            if (unit.type != 16) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                return;
            }
            if (unit.target != null && !unit.target.effects[7].active) {
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
                return;
            }
        } else {
            if (stageController.targetInSight(unit) && stageController.canReachRanged(unit, unit.target) && !unit.effects[6].active) {
                StageController.faceTarget(unit, unit.target);
                StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
                return;
            }
            if (stageController.canStep(unit, unit.facingRight, stageController.getUnitMove(unit))) {
                StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
                stageController.clampToMap(unit);
                return;
            }
            unit.facingRight = !unit.facingRight;
            StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
        }
    }

    /**
     * Queues cast animation 7 and resets the front overlay to type 8.
     */
    public final void enterCastKind14(Character unit) {
        StageController.queueAnimation(unit, 7);
        SpriteManager.resetState(unit.frontOverlay);
        unit.frontOverlay.type = 8;
    }

    /**
     * The end of the cast animation goes to state 10, and a spawn scheduled for that frame is
     * skipped.
     */
    public final void castKind14(Character unit) {
        Collider data = (Collider) unit.data;
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 10);
            return;
        }
        // Type 14 toggles triggerOwner and fires a link of power 20 on frame 7, on every tick that
        // frame is shown. The link is placed at the target's x, and its y is the row that
        // mapController.findRowFrom returns for the target's cell times the tile height.
        if (unit.type == 14 && unit.animation.frame == 7) {
            data.triggerOwner = !data.triggerOwner;
            spriteBehaviors.spawnLink(unit.id, unit.target.position.x,
                    mapController.findRowFrom(unit.target.cell.x, unit.target.cell.y) * mapController.map.tileHeight,
                    unit.team, unit.facingRight, 20, data.triggerOwner);
            return;
        }
        // Type 15 spawns only on the first tick of frames 5, 6 and 7, one type-74 minion per
        // frame, placed 30, 50 or 70 units toward its facing side. Each minion goes into the first
        // empty slot; with all three slots filled, nothing spawns.
        if (unit.type == 15 && unit.animation.frameTicks == 1) {
            if (unit.animation.frame == 5 || unit.animation.frame == 6 || unit.animation.frame == 7) {
                for (int i = 0; i < 3; i++) {
                    if (data.minionIds[i] == -1) {
                        int offset = 30;
                        if (unit.animation.frame == 6) {
                            offset = 50;
                        } else if (unit.animation.frame == 7) {
                            offset = 70;
                        }
                        int minionX = unit.position.x + offset * (unit.facingRight ? 1 : -1);
                        int minionY = unit.position.y;
                        Character minion;
                        (minion = stageController.createUnit(74, 0, 0)).facingRight = unit.facingRight;
                        minion.position.x = minionX;
                        minion.position.y = minionY;
                        minion.team = unit.team;
                        stageController.clampToMap(minion);
                        // The minion is forced into state 4 and its id is stored, so walkKind14
                        // can later find whether it still exists.
                        opcodeDispatcher.changeState(minion.machine, minion.stateCell, 4);
                        data.minionIds[i] = minion.id;
                        return;
                    }
                }
                return;
            }
        } else if (unit.type == 16 && unit.animation.frame == 3 && unit.target != null) {
            spriteBehaviors.spawnDive(unit.id, unit.target.position.x, unit.target.position.y, unit.team, unit.facingRight, 15);
        }
    }

    /**
     * Queues shoot animation 9 and resets the front overlay to type 10.
     */
    public final void enterShootKind14(Character unit) {
        StageController.queueAnimation(unit, 9);
        SpriteManager.resetState(unit.frontOverlay);
        unit.frontOverlay.type = 10;
    }

    /**
     * The end of the animation goes to state 10.
     */
    public final void shootKind14(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 10);
            return;
        }
        // On frame 9 a rush of power 15 leaves from 39 units toward the facing side and 35 less in
        // y.
        if (unit.animation.frame == 9) {
            spriteBehaviors.spawnRush(unit.id, unit.position.x + 39 * (unit.facingRight ? 1 : -1), unit.position.y - 35,
                    unit.team, unit.facingRight, (short) 15);
        }
    }

    public final void enterHurtKind14(Character unit) {
        StageController.queueAnimation(unit, 2);
    }

    /**
     * Once the pose ends and motion stops, the unit returns to walking in state 1.
     */
    public final void hurtKind14(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    public final void enterLaunchedKind14(Character unit) {
        StageController.queueAnimation(unit, 3);
    }

    /**
     * The launched and knocked-back states both hold their pose until motion stops and then go to
     * state 7.
     */
    public final void launchedKind14(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
        }
    }

    public final void enterKnockedBackKind14(Character unit) {
        StageController.queueAnimation(unit, 5);
    }

    public final void knockedBackKind14(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
        }
    }

    public final void enterGetUpKind14(Character unit) {
        StageController.queueAnimation(unit, 4);
    }

    /**
     * Once the pose ends and motion stops, a unit at 0 health or below dies through state 8. Any
     * other unit returns to state 1.
     */
    public final void getUpKind14(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                unit.dying = true;
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Queues death animation 6, drops the orb and shows effect 7. The rewards follow in dieKind14.
     */
    public final void enterDeathKind14(Character unit) {
        StageController.queueAnimation(unit, 6);
        spawnOrbAt(unit.position.x, unit.position.y);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    /**
     * Unlike most machines, it waits for a pose to end rather than a frame animation before
     * removing the unit and raising score, drop roll and achievement event 0.
     */
    public final void dieKind14(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            battleScreen.addScore(stageController.getUnitScore(unit));
            battleScreen.rollDrop(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void enterIdleKind14(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    /**
     * The animation runs even while frozen. A found target turns the unit toward it and starts
     * walking in state 1.
     */
    public final void idleKind14(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Sets a wait of 25 ticks and queues idle animation 0.
     */
    public final void enterWaitKind14(Character unit) {
        Collider data = (Collider) unit.data;
        StageController.queueAnimation(unit, 0);
        data.waitTicks = 25;
    }

    public final void waitKind14(Character unit) {
        Collider data = (Collider) unit.data;
        data.waitTicks--;
        // Because of the short-circuit &&, advanceFrame is not called until waitTicks goes
        // negative. The idle animation is therefore held for the first 25 frames, and the state
        // ends on the first completed cycle after that.
        if (data.waitTicks < 0 && spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            data.waitTicks = 0;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Health is subtracted without clamping. Kind 10 gives state 4, or state 7 on death; kinds 11
     * and 19 give 6; kind 12 gives 5; kind 21 gives 7 only when it kills.
     */
    private void handleKind14Damage(Character unit, Stats hit) {
        unit.health -= hit.damage;
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
                    break;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
                break;
            case 11:
            case 19:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
                break;
            case 12:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
                break;
            case 21:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
                }
                break;
            default:
                break;
        }
        if (hit.knockbackSpeed > 0) {
            CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
        }
    }

    /* === State machine 43 === */
    public final void beginKind74(Character unit) {
        // Kind 74 attaches no data and starts in state 4. castKind14 creates these units and also
        // forces state 4.
        unit.machine = 43;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind74(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind74(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind74(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Command 3 starts state 1. Commands 4 and 13 are consumed but do nothing, so this unit
     * ignores return-to-start and facing commands.
     */
    public final boolean handleKind74Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
            case 14:
                handleKind74Damage(unit, (Stats) event.payload);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                return true;
            // Reports the event as handled without changing the state.
            case 4:
                return true;
            case 8:
            case 11:
                unit.health = 0;
                handleKind74Damage(unit, (Stats) event.payload);
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                return true;
            default:
                return false;
        }
    }

    public final void enterHopKind74(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    public final void hopKind74(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        // On frame 1 the unit turns toward a target in sight and then hops with a random speed of
        // 8 to 14 and vertical 15, speed 128. If a 30-unit step is refused, it turns around first
        // and hops the other way.
        if (unit.animation.frame == 1) {
            if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
            }
            if (stageController.canStep(unit, unit.facingRight, 30)) {
                int speed = game.randomRange(8, 14);
                CameraPanner.start(unit.motion, unit.facingRight ? speed : -speed, 15, 128);
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
                return;
            }
            // The blocked path hops as well, only in the reversed direction, so the unit never
            // stands still on frame 1.
            int speed = game.randomRange(8, 14);
            unit.facingRight = !unit.facingRight;
            CameraPanner.start(unit.motion, unit.facingRight ? speed : -speed, 15, 128);
            spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
            return;
        }
        // Frame 2 tries a strike of power 7 on every tick that frame is shown.
        if (unit.animation.frame == 2) {
            stageController.tryRangedAttack(unit, 0, 7);
        }
    }

    public final void enterGetUpKind74(Character unit) {
        StageController.queueAnimation(unit, 3);
    }

    /**
     * Once the pose ends and motion stops, a unit at 0 health or below is removed at once, with no
     * orb, score or drop roll. Any other unit returns to state 1.
     */
    public final void getUpKind74(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            if (unit.health <= 0) {
                unit.alive = false;
                return;
            }
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    public final void enterKnockedKind74(Character unit) {
        StageController.queueAnimation(unit, 2);
    }

    /**
     * Holds the pose until motion stops, then goes to state 2.
     */
    public final void knockedKind74(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
        }
    }

    public final void enterAppearKind74(Character unit) {
        StageController.queueAnimation(unit, 4);
    }

    /**
     * Plays the appear animation through to its end, then starts hopping in state 1.
     */
    public final void appearKind74(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Health saturates at 0. Kinds 10, 11, 12 and 19 go to state 3, and kind 21 goes there only
     * when it kills.
     */
    private void handleKind74Damage(Character unit, Stats hit) {
        if (unit.health < hit.damage) {
            unit.health = 0;
            unit.dying = true;
        } else {
            unit.health -= hit.damage;
        }
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                break;
            case 21:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                }
                break;
            default:
                break;
        }
        if (hit.knockbackSpeed > 0) {
            CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
        }
    }

    /* === State machine 44 === */
    public final void beginKind17(Character unit) {
        // Kind 17 runs machine 44 with a fresh TimerState2 and starts in state 7. spawnAmbusher
        // instead forces state 6.
        TimerState2 state = new TimerState2();
        unit.machine = 44;
        unit.data = state;
        opcodeDispatcher.changeState(unit.machine, unit.stateCell, 7);
        unit.stateCell.globalState = 0;
    }

    public final void drawKind17(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind17(Character unit) {
        opcodeDispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void moveKind17(Character unit) {
        playerController.moveActor(unit);
    }

    /**
     * Only event 0 is treated as damage here; event 14 is not handled. Command 4 goes to state 8,
     * not to start state 7.
     */
    public final boolean handleKind17Event(Character unit, Cursor event) {
        switch (event.kind) {
            case 0:
                handleKind17Damage(unit, (Stats) event.payload);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) event.payload).value;
                if (unit.cell.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                return true;
            // Command 4 sends the unit to state 8 rather than back to its start state.
            case 4:
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
                return true;
            case 8:
            case 11:
                unit.health = 0;
                handleKind17Damage(unit, (Stats) event.payload);
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) event.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) event.payload).value;
                return true;
            case 13:
                if (unit.stateCell.state == 7) {
                    if (((BoxedInt) event.payload).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void enterWalkKind17(Character unit) {
        StageController.queueAnimation(unit, 4);
    }

    /**
     * The usual range, sight and step order applies, but movement is gated by animation ticks.
     */
    public final void walkKind17(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            // Speed is applied only on the tick when animation.ticks is 7, and horizontal motion
            // is zeroed on every other tick. The unit therefore moves in bursts rather than
            // steadily.
            if (unit.animation.ticks == 7) {
                StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
                return;
            }
            unit.motion.x = 0;
            return;
        }
        if (stageController.canStep(unit, unit.facingRight, stageController.getUnitMove(unit))) {
            if (unit.animation.ticks == 7) {
                StageController.applyMoveSpeed(unit, stageController.getUnitMove(unit));
                return;
            }
            unit.motion.x = 0;
            return;
        }
        // A blocked step only turns the unit around. It does not move until a later tick.
        unit.facingRight = !unit.facingRight;
    }

    public final void enterAttackKind17(Character unit) {
        StageController.queueAnimation(unit, 1);
    }

    /**
     * A strike of power 15 is tried every frame, and the end of the animation goes to state 8.
     */
    public final void attackKind17(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 8);
        }
        stageController.tryRangedAttack(unit, 0, 15);
    }

    public final void enterHurtKind17(Character unit) {
        StageController.queueAnimation(unit, 5);
    }

    /**
     * Once the pose ends and motion stops, the unit returns to walking in state 1.
     */
    public final void hurtKind17(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    public final void enterCollapseKind17(Character unit) {
        StageController.queueAnimation(unit, 2);
    }

    /**
     * Collapse always ends in death. Once the pose ends and motion stops, the unit is marked dying
     * and enters state 5.
     */
    public final void collapseKind17(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.type], unit.animation) && !unit.motion.moving) {
            unit.dying = true;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 5);
        }
    }

    /**
     * Queues death animation 9, drops the orb and shows effect 7. The rewards follow in dieKind17.
     */
    public final void enterDeathKind17(Character unit) {
        StageController.queueAnimation(unit, 9);
        spawnOrbAt(unit.position.x, unit.position.y);
        battleScreen.spawnEffect(7, unit.position.x, unit.position.y, 0, false);
    }

    /**
     * The unit is removed when the death animation completes, and score, drop roll and achievement
     * event 0 are raised on that frame.
     */
    public final void dieKind17(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            battleScreen.addScore(stageController.getUnitScore(unit));
            battleScreen.rollDrop(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    /**
     * Queues animation 3 when the state is entered.
     */
    public final void setStateU(Character unit) {
        StageController.queueAnimation(unit, 3);
    }

    /**
     * Plays one animation through to its end, then walks on in state 1.
     */
    public final void setCooldownActiveM(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation)) {
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    public final void enterIdleKind17(Character unit) {
        StageController.queueAnimation(unit, 8);
    }

    /**
     * A found target turns the unit toward it and starts state 6, not the walking state 1.
     */
    public final void idleKind17(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 6);
        }
    }

    /**
     * A timer of 15 holds the unit in waitKind17 for 16 unfrozen frames.
     */
    public final void enterWaitKind17(Character unit) {
        TimerState2 data;
        (data = (TimerState2) unit.data).timer = 15;
        StageController.queueAnimation(unit, 0);
    }

    /**
     * The animation always advances, but the countdown pauses while game.frozen is set.
     */
    public final void waitKind17(Character unit) {
        TimerState2 data = (TimerState2) unit.data;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.type], unit.animation);
        if (game.frozen) {
            return;
        }
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /**
     * Health is subtracted without clamping, and no knockback is applied. Hits of kinds 10, 11, 12
     * and 19 give state 3, or dying and state 4 when health drops to 0 or below. Other kinds only
     * cost health.
     */
    private void handleKind17Damage(Character unit, Stats hit) {
        unit.health -= hit.damage;
        unit.wasHit = true;
        switch (hit.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                if (unit.health <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.changeState(unit.machine, unit.stateCell, 4);
                    return;
                }
                opcodeDispatcher.changeState(unit.machine, unit.stateCell, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Creates a type-17 unit at the given point and team and clamps it into the map. It then
     * forces state 6 with animation 6 and resets the front overlay to type 7. Returns the new
     * unit's id.
     */
    public final int spawnAmbusher(int x, int y, boolean team, boolean facingRight) {
        Character spawned;
        (spawned = stageController.createUnit(17, 0, 0)).facingRight = facingRight;
        spawned.position.x = x;
        spawned.position.y = y;
        spawned.team = team;
        stageController.clampToMap(spawned);
        // The forced state 6 replaces whatever state creation left, so the spawned unit skips
        // start state 7.
        opcodeDispatcher.changeState(spawned.machine, spawned.stateCell, 6);
        StageController.queueAnimation(spawned, 6);
        SpriteManager.resetState(spawned.frontOverlay);
        spawned.frontOverlay.type = 7;
        return spawned.id;
    }
}
