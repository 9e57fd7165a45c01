/*
 * Runs the per-frame logic for a family of short-lived attack and effect units, each driven by the
 * OpcodeDispatcher as a small numbered state machine. A spawn method creates the unit through
 * StageController.createUnit, sets its position, team, facing and speed, and fills fields of the
 * unit's data record, whose type is the one the matching start method installs along with the
 * machine id and first state. Each step method only calls runStates with the unit's machine id and
 * state cell; the update, enter and on methods move between numbered states through changeState.
 * Draw methods turn world coordinates into screen coordinates from the map's scroll values. A unit
 * ends when alive is cleared, usually after leaving the map or zone, striking something, or
 * finishing its last animation.
 */
package velmevio;

/**
 * State callbacks for projectile and effect units: state entry, drawing,
 * per-frame movement and hit handling, and spawning.
 */
public final class SpriteBehaviors {
    /**
     * game is captured from GameState.instance in the constructor; every other field stays null
     * until bindSubsystems copies it, so that call must come before any callback here runs.
     */
    private GameState game;
    private OpcodeDispatcher dispatcher;
    private MapController mapController;
    private StageController stage;
    private SpriteManager sprites;
    private PlayerController player;
    private MapLoader mapLoader;
    private BattleScreen battleScreen;
    private ScreenPainter screen;
    private SkillEffects skills;
    private CameraPanner cameraPanner;

    public SpriteBehaviors() {
        this.game = GameState.instance;
    }

    /**
     * Copies the subsystem references as they stand at call time, so GameState must already hold
     * them; if it does not yet, nulls are copied and later callbacks would dereference null.
     */
    public final void bindSubsystems() {
        this.dispatcher = this.game.dispatcher;
        this.mapController = this.game.mapController;
        this.stage = this.game.stage;
        this.sprites = this.game.sprites;
        this.player = this.game.player;
        this.mapLoader = this.game.mapLoader;
        this.battleScreen = this.game.battleScreen;
        this.screen = this.game.screen;
        this.skills = this.game.skills;
        this.cameraPanner = this.game.cameraPanner;
    }

    /**
     * Installs a fresh DelayState, selects machine 0 and enters state 0; globalState is set to -1
     * only after changeState has run.
     */
    public final void startProjectileA(Character unit) {
        DelayState delayState = new DelayState();
        unit.machine = 0;
        unit.data = delayState;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawProjectileA(Character unit) {
        // world position to screen position
        int screenX = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int screenY = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        // The flip argument is the inverse of facingRight, so a left-facing unit is drawn
        // mirrored; the trailing 0, 32, 64 are the same in every blended draw in this class.
        this.sprites.drawPoseBlended(this.stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !unit.facingRight, 0, 32, 64);
    }

    public final void stepProjectileA(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateProjectileAState0(Character unit) {
        DelayState delayState = (DelayState) unit.data;
        // stepX already carries the sign chosen at spawn, so adding it moves the shot forward
        // whichever way it faces.
        unit.position.x += delayState.stepX;
        // Leaving the map or zone removes the unit before any hit test, so a shot that exits
        // cannot strike on that frame.
        if (this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight)) {
            unit.alive = false;
            return;
        }
        this.stage.clampToMap(unit);
        // Any of three conditions removes the shot: a ranged attack at fixed power 100 lands,
        // hitsObstacle reports a collision, or isBlocked is false for the attribute of the unit's
        // current cell. The checks short-circuit, so a landed attack skips the obstacle and tile
        // tests.
        if (this.stage.tryRangedAttack(unit, 0, 100)
                || this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                || !MapController.isBlocked(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
            unit.alive = false;
        }
    }

    /**
     * An event of kind 0 moves the unit to state 1 and reports it handled with true; any other
     * kind returns false and changes nothing.
     */
    public final boolean onProjectileAState0(Character unit, Cursor op) {
        if (op.kind == 0) {
            this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
            return true;
        }
        return false;
    }

    public final void updateProjectileAState1(Character unit) {
        // State 1 only plays the animation and clears alive on the frame advanceFrame returns
        // true.
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    /**
     * The cast relies on unit.data already being a DelayState, which startProjectileA installs.
     * The shot travels 20 per frame: stepX drives position in state 0 and motion.x is set to the
     * same value. Facing left negates both after clampToMap, so stepX 20 becomes -20.
     */
    public final void spawnProjectileA(int x, int y, boolean team, boolean facingRight, short power) {
        Character unit = this.stage.createUnit(51, 0, 0);
        DelayState delayState = (DelayState) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        delayState.stepX = 20;
        unit.motion.x = 20;
        this.stage.clampToMap(unit);
        if (!unit.facingRight) {
            unit.motion.x = -unit.motion.x;
            delayState.stepX = (short) -delayState.stepX;
        }
    }

    /**
     * Same setup as startProjectileA, with a TrapData record and machine 1.
     */
    public final void startProjectileB(Character unit) {
        TrapData trapData = new TrapData();
        unit.machine = 1;
        unit.data = trapData;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawProjectileB(Character unit) {
        this.stage.drawUnitFlipped(unit);
    }

    public final void stepProjectileB(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateProjectileBState0(Character unit) {
        TrapData trapData = (TrapData) unit.data;
        // Moves on both axes every frame; mode 0 of spawnProjectileB never writes stepY, so that
        // mode keeps the record's initial stepY.
        unit.position.x += trapData.stepX;
        unit.position.y += trapData.stepY;
        if (this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight)) {
            unit.alive = false;
            return;
        }
        // The animation advances each frame but its result is ignored, so the shot lives until it
        // leaves or strikes, not until the animation ends.
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        // Same three end conditions as projectile A, but power comes from trapData.power and every
        // ending here also spawns effect 4 at the final position.
        if (this.stage.tryRangedAttack(unit, 0, trapData.power)
                || this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                || !MapController.isBlocked(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
            unit.alive = false;
            this.battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
        }
    }

    /**
     * Kind 0 removes the unit at once with the same effect 4 burst used on impact, instead of
     * switching to another state.
     */
    public final boolean onProjectileBState0(Character unit, Cursor op) {
        if (op.kind == 0) {
            unit.alive = false;
            this.battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
            return true;
        }
        return false;
    }

    /**
     * mode picks the path: 0 is level at 6 per frame, 1 adds stepY 2, 2 adds stepY -2, and 3 aims
     * at a point; any other value leaves both steps as the record had them. Only modes 0 to 2
     * mirror stepX for left facing, while mode 3 takes its sign from dx. power is fixed at 10.
     */
    public final void spawnProjectileB(int x, int y, int mode, boolean team, boolean facingRight, int unused, int targetX, int targetY) {
        Character unit = this.stage.createUnit(65, 0, 0);
        TrapData trapData = (TrapData) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        trapData.power = 10;
        this.stage.clampToMap(unit);
        if (mode == 0) {
            trapData.stepX = 6;
            if (!unit.facingRight) {
                trapData.stepX = (byte) -trapData.stepX;
            }
        } else if (mode == 1) {
            trapData.stepX = 6;
            trapData.stepY = 2;
            if (!unit.facingRight) {
                trapData.stepX = (byte) -trapData.stepX;
            }
        } else if (mode == 2) {
            trapData.stepX = 6;
            trapData.stepY = -2;
            if (!unit.facingRight) {
                trapData.stepX = (byte) -trapData.stepX;
            }
        } else if (mode == 3) {
            // aim at the target point with speed 6
            int dx = targetX + 10 - x;
            int dy = targetY - y;
            // dx includes a +10 shift of targetX. The step is dx*6/length and dy*6/length with
            // integer division, so dx = 30, dy = 40 with a length of 50 give (3, 4), truncated
            // from (3.6, 4.8); the (byte) casts wrap anything outside -128..127.
            int length = GameState.sqrt(dx * dx + dy * dy);
            trapData.stepX = (byte) (dx * 6 / length);
            trapData.stepY = (byte) (dy * 6 / length);
        }
        // Animation 0 is queued whichever mode was chosen.
        StageController.queueAnimation(unit, 0);
    }

    /**
     * Machine 6 keeps its mode, target tile and step values in a Color record.
     */
    public final void startHoming(Character unit) {
        Color homing = new Color();
        unit.machine = 6;
        unit.data = homing;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawHoming(Character unit) {
        this.stage.drawUnit(unit);
    }

    public final void stepHoming(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateHomingState0(Character unit) {
        Color homing = (Color) unit.data;
        // mode 1 is the aimed flight set up by spawnHomingA and moves on both axes; any other mode
        // moves on x only.
        if (homing.mode == 1) {
            unit.position.x += homing.stepX;
            unit.position.y += homing.stepY;
            if (this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight)) {
                unit.alive = false;
                return;
            }
            this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
            // In mode 1, a landed attack at power 50, an obstacle, or a cell whose attribute is
            // not blocked each switch to state 1 instead of clearing alive, so removal waits for
            // state 1's animation.
            if (this.stage.tryRangedAttack(unit, 0, 50)) {
                this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
                return;
            }
            if (this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                    || !MapController.isBlocked(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
                this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
                return;
            }
        } else {
            unit.position.x += homing.stepX;
            if (this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight)) {
                unit.alive = false;
                return;
            }
            this.stage.clampToMap(unit);
            this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
            // The straight mode tests the tile before attacking: any attribute above 0 ends the
            // flight, and only an attribute of 0 or less lets the attack check run.
            short attribute = MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y);
            if (attribute > 0) {
                this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
                return;
            }
            if (this.stage.tryRangedAttack(unit, 0, 50)) {
                this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
            }
        }
    }

    /**
     * Kind 0 ends the flight early by moving to state 1; other kinds return false.
     */
    public final boolean onHomingState0(Character unit, Cursor op) {
        if (op.kind == 0) {
            this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
            return true;
        }
        return false;
    }

    /**
     * Removes the unit on the frame advanceFrame returns true.
     */
    public final void updateHomingState1(Character unit) {
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    /**
     * tileX, tileY and mode are narrowed to bytes, so values outside -128..127 wrap before they
     * are used.
     */
    public final void spawnHomingA(int x, int y, int tileX, int tileY, int mode, boolean team, boolean facingRight) {
        Character unit = this.stage.createUnit(49, 0, 0);
        Color homing = (Color) unit.data;
        homing.tileX = (byte) tileX;
        homing.tileY = (byte) tileY;
        homing.mode = (byte) mode;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        this.stage.clampToMap(unit);
        if (mode == 1) {
            // head for the target tile with speed 10
            int dx = homing.tileX * this.mapController.map.tileWidth - unit.position.x;
            int dy = homing.tileY * this.mapController.map.tileHeight - unit.position.y;
            // The target is the tile's top-left corner in world units. For tileX = 10, tileY = 5
            // on 16-unit tiles from (40, 20): dx = 120, dy = 60, and a length of 134 gives steps
            // of 1200/134 = 8 and 600/134 = 4 after truncation.
            int length = GameState.sqrt(dx * dx + dy * dy);
            homing.stepX = (byte) (dx * 10 / length);
            homing.stepY = (byte) (dy * 10 / length);
            unit.motion.x = dx * 10 / length;
            unit.motion.y = dy * 10 / length;
            // Facing follows the sign of stepX, so a vertical shot or one whose x step truncates
            // to 0 faces left.
            if (homing.stepX > 0) {
                unit.facingRight = true;
            } else {
                unit.facingRight = false;
            }
            // The aimed flight uses pose 2 and returns here, skipping the straight setup below.
            SpriteManager.setPose(this.stage.unitTable.spriteSets[unit.type], unit.animation, 2);
            return;
        }
        // Any mode other than 1 flies level at 20 per frame in the facing direction with pose 1;
        // tileX and tileY are stored but not read on this path.
        unit.motion.x = unit.facingRight ? 20 : -20;
        homing.stepX = (byte) (unit.facingRight ? 20 : -20);
        SpriteManager.setPose(this.stage.unitTable.spriteSets[unit.type], unit.animation, 1);
    }

    /**
     * Machine 10 keeps its owner id, power and steps in an ItemData record.
     */
    public final void startCharge(Character unit) {
        ItemData shot = new ItemData();
        unit.machine = 10;
        unit.data = shot;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawCharge(Character unit) {
        int screenX = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int screenY = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        this.sprites.drawPoseBlended(this.stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !unit.facingRight, 0, 32, 64);
    }

    public final void stepCharge(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateChargeState0(Character unit) {
        ItemData shot = (ItemData) unit.data;
        // The owner is looked up by id on every frame, and whether it exists and its type decide
        // which attack and tile test apply below.
        Character owner = this.stage.findUnitById(shot.ownerId);
        // Here the animation advances before the move and before the map checks.
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        unit.position.x += shot.stepX;
        unit.position.y += shot.stepY;
        if (this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight)) {
            unit.alive = false;
            return;
        }
        if (owner != null) {
            // An owner of type 0 makes the shot use tryChainAttack; any other owner uses
            // tryRangedAttack. In both branches a missed attack keeps the shot in state 0 only
            // while there is no obstacle and the cell is blocked, and a landed attack falls
            // through to the final changeState.
            if (owner.type == 0) {
                if (!this.stage.tryChainAttack(unit, 0, shot.power)) {
                    if (!this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                            && MapController.isBlocked(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
                        return;
                    }
                    this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
                    return;
                }
            } else if (!this.stage.tryRangedAttack(unit, 0, shot.power)) {
                if (!this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                        && MapController.isBlocked(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
                    return;
                }
                this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
                return;
            }
        } else if (!this.stage.tryRangedAttack(unit, 0, shot.power)
                && !this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                && !MapController.isWalkable(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
            // Without an owner the tile test is isWalkable rather than isBlocked: the shot stays
            // in state 0 only when the attack misses, no obstacle is hit and the cell is not
            // walkable.
            return;
        }
        // Reached after a landed attack in either owner branch and after any owner-less ending, so
        // every strike leads to state 1's animation rather than immediate removal.
        this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
    }

    public final boolean onChargeState0(Character unit, Cursor op) {
        if (op.kind == 0) {
            this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
            return true;
        }
        return false;
    }

    public final void updateChargeState1(Character unit) {
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    /**
     * mode 0 flies level at 15 and queues animation 0; mode 1 climbs at (15, -9) with pose 1; any
     * other mode sets no speed. The left-facing flip runs for every mode, so mode 1 facing left
     * moves at (-15, -9). power is narrowed to short, wrapping above 32767.
     */
    public final void spawnCharge(int ownerId, int x, int y, int mode, boolean team, boolean facingRight, int power) {
        Character unit = this.stage.createUnit(55, 0, 0);
        ItemData shot = (ItemData) unit.data;
        shot.ownerId = ownerId;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        shot.power = (short) power;
        this.stage.clampToMap(unit);
        if (mode == 0) {
            unit.motion.x = 15;
            shot.stepX = 15;
            StageController.queueAnimation(unit, 0);
        } else if (mode == 1) {
            unit.motion.x = 15;
            unit.motion.y = -9;
            shot.stepX = 15;
            shot.stepY = -9;
            SpriteManager.setPose(this.stage.unitTable.spriteSets[unit.type], unit.animation, 1);
        }
        if (!unit.facingRight) {
            unit.motion.x = -unit.motion.x;
            shot.stepX = (byte) -shot.stepX;
        }
    }

    /**
     * Here globalState is set to -1 before changeState rather than after it.
     */
    public final void startWave(Character unit) {
        ActorAttributes actorAttributes = new ActorAttributes();
        unit.machine = 12;
        unit.data = actorAttributes;
        unit.stateCell.globalState = -1;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
    }

    public final void drawWave(Character unit) {
        this.sprites.getPoseBox(this.stage.unitTable.spriteSets[unit.type], 0, 0, false);
        int screenX = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int screenY = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        // State 0 draws pose 1 and every other state draws pose 2, both through drawPoseParts at
        // the current animation frame.
        if (unit.stateCell.state == 0) {
            this.sprites.drawPoseParts(this.stage.unitTable.spriteSets[unit.type], 1, unit.animation.frame, screenX, screenY, !unit.facingRight);
            return;
        }
        this.sprites.drawPoseParts(this.stage.unitTable.spriteSets[unit.type], 2, unit.animation.frame, screenX, screenY, !unit.facingRight);
    }

    public final void stepWave(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateWaveState0(Character unit) {
        ActorAttributes actorAttributes = (ActorAttributes) unit.data;
        // lifetime counts down once per frame: from 3 the wave attacks at 2, 1 and 0, and the
        // fourth update drops it to -1, resets it to 0 and enters state 1. A lifetime of 0 gives
        // no attack frames at all.
        actorAttributes.lifetime--;
        if (actorAttributes.lifetime < 0) {
            actorAttributes.lifetime = 0;
            this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
            return;
        }
        this.sprites.advancePose(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        // The attack is tried on every frame the wave lasts and its result is ignored, so a hit
        // does not end the wave.
        this.stage.tryRangedAttack(unit, 0, actorAttributes.power);
    }

    public final void updateWaveState1(Character unit) {
        // State 1 no longer attacks and uses advancePose, not advanceFrame, to decide when to
        // clear alive.
        if (this.sprites.advancePose(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    /**
     * Stores power on the data record; lifetime is not written here, so it keeps whatever value
     * the record already holds.
     */
    public final void spawnWave(int x, int y, boolean team, boolean facingRight, short power) {
        Character unit = this.stage.createUnit(54, 0, 0);
        ActorAttributes actorAttributes = (ActorAttributes) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        actorAttributes.power = power;
        this.stage.clampToMap(unit);
    }

    /**
     * Machine 13 enters state 1, the melee phase, rather than state 0.
     */
    public final void startSlash(Character unit) {
        Shot slash = new Shot();
        unit.machine = 13;
        unit.data = slash;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
        unit.stateCell.globalState = -1;
    }

    public final void drawSlash(Character unit) {
        // pose is the bounding box of pose 0, frame 0; its width is the spacing between repeated
        // segments and its height the hit box height.
        Rect pose = this.sprites.getPoseBox(this.stage.unitTable.spriteSets[unit.type], 0, 0, false);
        int offset = 0;
        Point segmentEnd;
        // segmentEnd starts at (0, 0) and only drawUnitPart can move it, so each loop below ends
        // only once that call advances it past its bound.
        GameState.setPoint(segmentEnd = new Point(), 0, 0);
        // Outside state 1, and with no animation queued (nextType below 0), the slash is one
        // blended sprite and the hit box is left as it was.
        if (unit.stateCell.state != 1 && unit.animation.nextType < 0) {
            int screenX = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
            int screenY = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
            this.sprites.drawPoseBlended(this.stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !unit.facingRight, 0, 32, 64);
            return;
        }
        // repeat the segment until it reaches the edge of the visible area
        if (unit.facingRight) {
            // Facing right, offset grows by pose.width per segment until segmentEnd.x reaches
            // (viewColumns - 1) * tileWidth; three 32-wide segments leave offset at 96.
            Shot slash;
            do {
                slash = (Shot) unit.data;
                this.stage.drawUnitPart(unit, 0, offset, 0, segmentEnd, 0, 32, 64);
                offset += pose.width;
            } while (segmentEnd.x < (this.mapController.map.viewColumns - 1) * this.mapController.map.tileWidth);
            // The hit box spans every drawn segment: it starts at the unit's x and
            // offsetY-adjusted y, is offset wide and pose.height tall, and is written only by this
            // draw method.
            GameState.setRect(slash.hitBox, unit.position.x, unit.position.y + unit.offsetY, offset, pose.height);
            return;
        }
        Shot slash;
        do {
            slash = (Shot) unit.data;
            this.stage.drawUnitPart(unit, 0, offset, 0, segmentEnd, 0, 32, 64);
            // Facing left, offset becomes more negative with each segment and drawing continues
            // until segmentEnd.x is at or below -pose.width.
            offset -= pose.width;
        } while (segmentEnd.x > -pose.width);
        // The box is shifted left by the total length: with three 32-wide segments offset is -96,
        // so the box starts at x - 96 and is 96 wide.
        GameState.setRect(slash.hitBox, unit.position.x + offset, unit.position.y + unit.offsetY, -offset, pose.height);
    }

    public final void stepSlash(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateSlashState0(Character unit) {
        Shot slash = (Shot) unit.data;
        // State 0 slides the slash by stepX each frame and clears alive once it leaves the map or
        // zone; no attack is tried in this state.
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        unit.position.x += slash.stepX;
        if (!(this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight))) {
            return;
        }
        unit.alive = false;
    }

    public final void updateSlashState1(Character unit) {
        Shot slash = (Shot) unit.data;
        // ticks counts frames spent in the melee phase and is reset when the cycle returns to
        // state 0.
        slash.ticks++;
        this.sprites.advancePose(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        // The melee power comes from getAttackPower(28), looked up on every frame.
        this.stage.tryMeleeAttack(unit, 0, this.player.getAttackPower(28));
        // Animation frame 2 ends the melee phase and hands over to the sliding state 0.
        if (unit.animation.frame == 2) {
            slash.ticks = 0;
            this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        }
    }

    /**
     * stepX starts at 40 and is negated after clampToMap when facing left.
     */
    public final void spawnSlash(int x, int y, boolean team, boolean facingRight, short power) {
        Character unit = this.stage.createUnit(59, 0, 0);
        Shot slash = (Shot) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        slash.stepX = 40;
        this.stage.clampToMap(unit);
        if (!unit.facingRight) {
            slash.stepX = -slash.stepX;
        }
    }

    /**
     * Sets up machine 16 with an ActorStats record; no globalState assignment follows here.
     */
    public final void startBeam(Character unit) {
        ActorStats actorStats = new ActorStats();
        unit.machine = 16;
        unit.data = actorStats;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
    }

    public final void drawBeam(Character unit) {
        int screenX = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int screenY = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        this.sprites.drawPoseBlended(this.stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !unit.facingRight, 0, 32, 64);
    }

    public final void stepBeam(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateBeamState0(Character unit) {
        ActorStats actorStats = (ActorStats) unit.data;
        unit.position.x += actorStats.stepX;
        if (this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight)) {
            unit.alive = false;
            return;
        }
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        // The beam keeps flying while no obstacle is hit and the cell is blocked; otherwise it
        // goes straight to state 1.
        if (!this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
            // A landed attack also acts on unit.target when one is set: a target of type 17 has
            // alive cleared, while a target of unit class 2 passes effect 6 to its own target.
            // Either way the beam then enters state 1; a miss keeps it flying.
            if (this.stage.tryRangedAttack(unit, 0, actorStats.power)) {
                if (unit.target != null) {
                    if (unit.target.type == 17) {
                        unit.target.alive = false;
                    } else if (this.stage.getUnitClass(unit.target) == 2) {
                        this.skills.applyEffect(unit.target.target, 6);
                    }
                }
                this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
            }
            return;
        }
        this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
    }

    public final void updateBeamState1(Character unit) {
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    /**
     * Speed 12 goes into both stepX and motion.x, and both are negated after clampToMap when
     * facing left.
     */
    public final void spawnBeam(int x, int y, boolean team, boolean facingRight, short power) {
        Character unit = this.stage.createUnit(56, 0, 0);
        ActorStats actorStats = (ActorStats) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        actorStats.stepX = 12;
        unit.motion.x = 12;
        actorStats.power = power;
        this.stage.clampToMap(unit);
        if (!unit.facingRight) {
            unit.motion.x = -unit.motion.x;
            actorStats.stepX = -actorStats.stepX;
        }
    }

    /**
     * Machine 17 installs no data record of its own.
     */
    public final void startPulse(Character unit) {
        unit.machine = 17;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawPulse(Character unit) {
        int screenX = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int screenY = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        this.sprites.drawPoseBlended(this.stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !unit.facingRight, 0, 32, 64);
    }

    public final void stepPulse(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updatePulseState0(Character unit) {
        // Movement comes from updateMotion on the motion started by spawnPulse, and state 1 begins
        // on the first frame that motion reports not moving.
        this.player.updateMotion(unit);
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        if (!unit.motion.moving) {
            this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    public final void updatePulseState1(Character unit) {
        // While motion is still active in state 1 it is stopped and the unit clamped to the map
        // again, on each such frame.
        if (unit.motion.moving) {
            CameraPanner.stop(unit.motion);
            this.stage.clampToMap(unit);
        }
        // When the animation ends, each unit in the table whose class is 1, 2 or 4 receives effect
        // 4 with no team check, and then the pulse clears alive.
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            // A null unit list returns before alive is cleared, so the end check repeats on the
            // next frame.
            if (this.stage.unitTable.units == null) {
                return;
            }
            ListNode units = this.stage.unitTable.units;
            // units is re-read from the table after each pass and the bound uses its size, so the
            // loop follows the list as it stands after each effect.
            for (int index = 0; index < units.size; units = this.stage.unitTable.units, index++) {
                Character other = (Character) this.stage.unitTable.units.peekItem(index);
                if (this.stage.getUnitClass(other) == 1 || this.stage.getUnitClass(other) == 4 || this.stage.getUnitClass(other) == 2) {
                    this.skills.applyEffect(other, 4);
                }
            }
            unit.alive = false;
        }
    }

    public final void spawnPulse(int x, int y, boolean team, boolean facingRight) {
        Character unit = this.stage.createUnit(57, 0, 0);
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        this.stage.clampToMap(unit);
        // The motion starts with 10 or -10 by facing plus the fixed 50 and 64; this is the motion
        // that updatePulseState0 advances.
        CameraPanner.start(unit.motion, unit.facingRight ? 10 : -10, 50, 64);
    }

    /**
     * Machine 18 keeps speed and power in an ActorStats record and leaves globalState untouched.
     */
    public final void startThrow(Character unit) {
        ActorStats throwState = new ActorStats();
        unit.machine = 18;
        unit.data = throwState;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
    }

    public final void drawThrow(Character unit) {
        int screenX = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int screenY = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        this.sprites.drawPoseBlended(this.stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !unit.facingRight, 0, 32, 64);
    }

    public final void stepThrow(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateThrowState0(Character unit) {
        ActorStats throwState = (ActorStats) unit.data;
        unit.position.x += throwState.stepX;
        if (this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight)) {
            unit.alive = false;
            return;
        }
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        // While flying clear, a miss keeps the throw in state 0. A hit on a target whose team flag
        // is true applies effect 5 and clears alive at once; a hit on any other target keeps
        // unit.target and goes to state 1, where the throw follows it.
        if (!this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
            if (!this.stage.tryRangedAttack(unit, 0, throwState.power)) {
                return;
            }
            if (unit.target.team) {
                this.skills.applyEffect(unit.target, 5);
                unit.alive = false;
                return;
            }
        } else {
            // An obstacle or a non-blocked cell clears the target, so state 1 finds none and moves
            // on to state 3 at its next update.
            unit.target = null;
        }
        this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
    }

    /**
     * Plays out the animation and clears alive when advanceFrame returns true.
     */
    public final void updateThrowState3(Character unit) {
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    public final void updateThrowState1(Character unit) {
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        // State 1 pins the throw to its target's position each frame while the target exists and
        // is alive, and switches to state 3 as soon as it does not.
        if (unit.target != null && unit.target.alive) {
            unit.position.x = unit.target.position.x;
            unit.position.y = unit.target.position.y;
            return;
        }
        this.dispatcher.changeState(unit.machine, unit.stateCell, 3);
    }

    /**
     * State 2 follows the target like state 1, but ends by clearing alive when the animation
     * finishes and simply stays put once the target is gone.
     */
    public final void updateThrowState2(Character unit) {
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
            return;
        }
        if (unit.target != null && unit.target.alive) {
            unit.position.x = unit.target.position.x;
            unit.position.y = unit.target.position.y;
        }
    }

    /**
     * Speed 12 goes into stepX and motion.x, and both are negated after clampToMap when facing
     * left.
     */
    public final void spawnThrow(int x, int y, boolean team, boolean facingRight, short power) {
        Character unit = this.stage.createUnit(58, 0, 0);
        ActorStats throwState = (ActorStats) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        throwState.stepX = 12;
        unit.motion.x = 12;
        throwState.power = power;
        this.stage.clampToMap(unit);
        if (!unit.facingRight) {
            unit.motion.x = -unit.motion.x;
            throwState.stepX = -throwState.stepX;
        }
    }

    public final void startBolt(Character unit) {
        ActorStats boltState = new ActorStats();
        unit.machine = 27;
        unit.data = boltState;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawBolt(Character unit) {
        this.stage.drawUnit(unit);
    }

    public final void stepBolt(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateBoltState0(Character unit) {
        ActorStats boltState = (ActorStats) unit.data;
        unit.position.x += boltState.stepX;
        Point position = unit.position;
        position.y = position.y;
        if (this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight)) {
            unit.alive = false;
            return;
        }
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        // An obstacle, a non-blocked cell or a landed attack each clear alive and spawn effect 4
        // at the bolt's position; a miss in clear space keeps it flying.
        if (!this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
            if (this.stage.tryRangedAttack(unit, 0, boltState.power)) {
                unit.alive = false;
                this.battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
            }
            return;
        }
        unit.alive = false;
        this.battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
    }

    /**
     * Kind 0 ends the bolt at once with the same effect 4 burst used on impact.
     */
    public final boolean onBoltState0(Character unit, Cursor op) {
        if (op.kind == 0) {
            unit.alive = false;
            this.battleScreen.spawnEffect(4, unit.position.x, unit.position.y, 0, false);
            return true;
        }
        return false;
    }

    /**
     * Here clampToMap runs before the speed is set; stepX 15 and motion.x are negated together
     * when facing left.
     */
    public final void spawnBolt(int x, int y, boolean team, boolean facingRight, short power) {
        Character unit = this.stage.createUnit(63, 0, 0);
        ActorStats boltState = (ActorStats) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        boltState.power = power;
        this.stage.clampToMap(unit);
        boltState.stepX = 15;
        unit.motion.x = 15;
        if (!unit.facingRight) {
            unit.motion.x = -unit.motion.x;
            boltState.stepX = (byte) -boltState.stepX;
        }
    }

    /**
     * The lob enters state 1 first and sets globalState to 0, not the -1 set by most start methods
     * here.
     */
    public final void startLob(Character unit) {
        FlagState lobState = new FlagState();
        unit.machine = 34;
        unit.data = lobState;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
        unit.stateCell.globalState = 0;
    }

    public final void drawLob(Character unit) {
        this.stage.drawUnit(unit);
    }

    public final void stepLob(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void updateLobState0(Character unit) {
        // State 0 only advances motion through updateMotion.
        this.player.updateMotion(unit);
    }

    public final void enterLobState1(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    public final void updateLobState1(Character unit) {
        FlagState lobState = (FlagState) unit.data;
        // In state 1 the unit moves only through cameraPanner.step on unit.motion; the labeled
        // block decides whether a step with argument 1 runs this frame.
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        check: {
            // With no obstacle and a cell attribute other than 2, the motion is stepped only if
            // the attack lands, which also clears knockedBack; an obstacle or attribute 2 steps it
            // unconditionally.
            if (!this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)) {
                short attribute = MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y);
                if (attribute != 2) {
                    if (this.stage.tryRangedAttack(unit, 0, lobState.power)) {
                        this.cameraPanner.step(unit.motion, 1);
                        lobState.knockedBack = false;
                    }
                    break check;
                }
            }
            this.cameraPanner.step(unit.motion, 1);
        }
        // Once motion has stopped, a true result from step with argument 0 moves the lob to state
        // 2.
        if (!unit.motion.moving) {
            if (this.cameraPanner.step(unit.motion, 0)) {
                this.dispatcher.changeState(unit.machine, unit.stateCell, 2);
            }
        }
    }

    public final boolean onLobState1(Character unit, Cursor op) {
        if (op.kind == 0) {
            // The payload is cast to Stats, so a kind 0 event must carry a Stats object or the
            // cast throws. The unit re-enters state 1 before its new motion is started.
            Stats hit = (Stats) op.payload;
            this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
            // knock back twice as hard while still in flight
            if (hit.kind != 19 && unit.motion.moving) {
                // Only the x value and speed are doubled by the shift, y is not: knockbackX 6 and
                // speed 8 become 12 and 16. Hits of kind 19, or a unit at rest, use the values
                // unchanged.
                CameraPanner.start(unit.motion, hit.knockbackX << 1, hit.knockbackY, hit.knockbackSpeed << 1);
            } else {
                CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
            }
            return true;
        }
        return false;
    }

    public final void enterLobState2(Character unit) {
        StageController.queueAnimation(unit, 1);
    }

    public final void updateLobState2(Character unit) {
        FlagState lobState = (FlagState) unit.data;
        // State 2 switches to state 3 when its animation ends, and clears knockedBack on any frame
        // the motion is stopped.
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            this.dispatcher.changeState(unit.machine, unit.stateCell, 3);
        }
        if (!unit.motion.moving) {
            lobState.knockedBack = false;
        }
    }

    public final void enterLobState3(Character unit) {
        StageController.queueAnimation(unit, 2);
    }

    public final void updateLobState3(Character unit) {
        FlagState lobState = (FlagState) unit.data;
        // State 3 attacks every frame, including the frame on which advancePose returns true and
        // alive is cleared.
        if (this.sprites.advancePose(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
        this.stage.tryRangedAttack(unit, 0, lobState.power);
    }

    public final void spawnLob(int originX, int originY, int tileX, int tileY, boolean team, boolean facingRight, short power) {
        Character unit = this.stage.createUnit(62, 0, 0);
        FlagState lobState = (FlagState) unit.data;
        // The lob appears 43 units ahead of the origin in the facing direction and 58 above it.
        unit.position.x = originX + 43 * (facingRight ? 1 : -1);
        unit.position.y = originY - 58;
        unit.team = team;
        unit.facingRight = facingRight;
        lobState.power = power;
        this.stage.clampToMap(unit);
        // Tile coordinates are scaled by 16 with << 4. The horizontal speed spreads the distance
        // over 11: target tile 20 from x = 100 gives |320 - 100| / 11 = 20.
        int speedX = GameState.abs((tileX << 4) - unit.position.x) / 11;
        int rise = GameState.abs((tileY << 4) - unit.position.y);
        // When the unit starts above the target row (smaller y), the vertical value is half the
        // rise: tileY 10 from y = 100 gives 60, halved to 30; otherwise the full rise is passed.
        if (unit.position.y < (tileY << 4)) {
            CameraPanner.start(unit.motion, unit.facingRight ? speedX : -speedX, rise / 2, 64);
            return;
        }
        CameraPanner.start(unit.motion, unit.facingRight ? speedX : -speedX, rise, 64);
    }

    public final void startBlast(Character unit) {
        Viewport blastState = new Viewport();
        unit.machine = 37;
        unit.data = blastState;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawBlast(Character unit) {
        int screenX = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int screenY = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        // Unlike the other blended draws, the blast is always drawn unmirrored.
        this.sprites.drawPoseBlended(this.stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, false, 0, 32, 64);
    }

    public final void stepBlast(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void enterBlastState0(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    public final void updateBlastState0(Character unit) {
        // The attack at fixed power 100 is tried after the end check, so it still runs on the
        // frame the blast clears alive.
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
        this.stage.tryRangedAttack(unit, 0, 100);
    }

    public final void spawnBlast(int x, int y, boolean team, boolean facingRight, short power) {
        Character unit = this.stage.createUnit(50, 0, 0);
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        this.stage.clampToMap(unit);
    }

    public final void startRush(Character unit) {
        ActorStats rushState = new ActorStats();
        unit.machine = 38;
        unit.data = rushState;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawRush(Character unit) {
        this.stage.drawUnitFlipped(unit);
    }

    public final void stepRush(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void enterRushState0(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    public final void updateRushState0(Character unit) {
        ActorStats rushState = (ActorStats) unit.data;
        // The animation advances before the move.
        this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        unit.position.x += rushState.stepX;
        if (this.stage.clampToMap(unit) || this.stage.isOutsideZone(unit, unit.facingRight)) {
            unit.alive = false;
            return;
        }
        // A landed attack sends the rush to state 1 and applies effect 1 to unit.target; an
        // obstacle or a non-blocked cell clears alive at once, skipping state 1.
        if (!this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))) {
            if (this.stage.tryRangedAttack(unit, 0, rushState.power)) {
                this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
                this.skills.applyEffect(unit.target, 1);
            }
            return;
        }
        unit.alive = false;
    }

    public final boolean onRushState0(Character unit, Cursor op) {
        if (op.kind == 0) {
            this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
            return true;
        }
        return false;
    }

    public final void enterRushState1(Character unit) {
        StageController.queueAnimation(unit, 1);
    }

    public final void updateRushState1(Character unit) {
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    /**
     * power is fixed at 15 and stepX at 20, and stepX is negated after clampToMap when facing
     * left.
     */
    public final void spawnRush(int unused, int x, int y, boolean team, boolean facingRight, short power) {
        Character unit = this.stage.createUnit(75, 0, 0);
        ActorStats rushState = (ActorStats) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        rushState.power = 15;
        this.stage.clampToMap(unit);
        rushState.stepX = 20;
        if (!unit.facingRight) {
            rushState.stepX = (byte) -rushState.stepX;
            unit.motion.x = -unit.motion.x;
        }
    }

    public final void startLink(Character unit) {
        ValueState linkState = new ValueState();
        unit.machine = 40;
        unit.data = linkState;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawLink(Character unit) {
        int screenX = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int screenY = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        this.sprites.drawPoseBlended(this.stage.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, screenX, screenY, !unit.facingRight, 0, 32, 64);
    }

    public final void stepLink(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void enterLinkState0(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    public final void updateLinkState0(Character unit) {
        ValueState linkState = (ValueState) unit.data;
        // The link lives only as long as its animation, and the attack below still runs on the
        // final frame.
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
        Character owner;
        // Only a landed attack looks up the owner, using the extra field as power; the owner is
        // sent to state 4 when it exists, is of type 36, is not moving, and ready was set at
        // spawn.
        if (this.stage.tryRangedAttack(unit, 0, linkState.extra) && (owner = this.stage.findUnitById(linkState.value)) != null
                && owner.type == 36 && !owner.motion.moving && linkState.ready) {
            this.dispatcher.changeState(owner.machine, owner.stateCell, 4);
        }
    }

    /**
     * ownerId is kept in value, power in extra (narrowed to short) and triggerOwner in ready.
     */
    public final void spawnLink(int ownerId, int x, int y, boolean team, boolean facingRight, int power, boolean triggerOwner) {
        Character unit = this.stage.createUnit(66, 0, 0);
        ValueState linkState = (ValueState) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        linkState.extra = (short) power;
        linkState.value = ownerId;
        linkState.ready = triggerOwner;
        this.stage.clampToMap(unit);
    }

    public final void startDive(Character unit) {
        TimedRecord diveState = new TimedRecord();
        unit.machine = 41;
        unit.data = diveState;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawDive(Character unit) {
        this.stage.drawUnitFlipped(unit);
    }

    public final void stepDive(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void enterDiveState0(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    public final void updateDiveState0(Character unit) {
        TimedRecord diveState = (TimedRecord) unit.data;
        // step holds the attack power, 15 from spawnDive, and elapsed holds the owner id.
        if (this.stage.tryRangedAttack(unit, 0, diveState.step)) {
            // Each landed attack applies effect 7 to the target, then sends the owner to state 4
            // when it is of class 4 and neither moving nor airborne.
            this.skills.applyEffect(unit.target, 7);
            Character owner;
            if ((owner = this.stage.findUnitById(diveState.elapsed)) != null && this.stage.getUnitClass(owner) == 4
                    && !owner.motion.moving && !owner.motion.airborne) {
                this.dispatcher.changeState(owner.machine, owner.stateCell, 4);
            }
        }
        // Removal depends only on the animation, so the attack is tried on every frame until
        // advanceFrame returns true.
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    public final void spawnDive(int ownerId, int x, int y, boolean team, boolean facingRight, int unused) {
        Character unit = this.stage.createUnit(64, 0, 0);
        TimedRecord diveState = (TimedRecord) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        diveState.step = 15;
        diveState.elapsed = ownerId;
        this.stage.clampToMap(unit);
        // motion is set to (45, 27) and value holds the x speed; both x values are negated for
        // left facing, and 45 fits the (byte) cast without wrapping.
        unit.motion.x = 45;
        unit.motion.y = 27;
        diveState.value = 45;
        if (!unit.facingRight) {
            diveState.value = (byte) -diveState.value;
            unit.motion.x = -unit.motion.x;
        }
    }

    public final void startGuard(Character unit) {
        AngleState guardState = new AngleState();
        unit.machine = 42;
        unit.data = guardState;
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    public final void drawGuard(Character unit) {
        this.stage.drawUnit(unit);
    }

    public final void stepGuard(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    public final void enterGuardState0(Character unit) {
        StageController.queueAnimation(unit, 0);
    }

    public final void updateGuardState0(Character unit) {
        AngleState guardState = (AngleState) unit.data;
        // Movement comes from updateMotion, and state 1 begins on a landed attack, an obstacle, a
        // walkable cell, or once motion stops.
        this.player.updateMotion(unit);
        if (this.stage.tryRangedAttack(unit, 0, guardState.power)
                || this.player.hitsObstacle(unit, unit.position.x, unit.position.y, null)
                || MapController.isWalkable(MapLoader.getTileAttribute(this.mapController.map, unit.cell.x, unit.cell.y))
                || !unit.motion.moving) {
            this.dispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    public final void updateGuardState1(Character unit) {
        if (this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation)) {
            unit.alive = false;
        }
    }

    public final void spawnGuard(int x, int y, boolean team, boolean facingRight, int unused) {
        Character unit = this.stage.createUnit(67, 0, 0);
        AngleState guardState = (AngleState) unit.data;
        unit.facingRight = facingRight;
        unit.position.x = x;
        unit.position.y = y;
        unit.team = team;
        // power is fixed at 100.
        guardState.power = 100;
        this.stage.clampToMap(unit);
    }
}
