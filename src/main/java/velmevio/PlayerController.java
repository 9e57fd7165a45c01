package velmevio;

/**
 * The hero: the player's unit on a stage (unit kind 0, state machine 11), the keys that move it,
 * its three weapons (0 blade, 1 gun, 2 hand that also pushes and pulls), its skills, the weapon
 * experience, and the elf that follows it (unit kind 26, state machine 15).
 *
 * <p>The hero's record is its LevelState (player.data):
 * weapon = the current weapon, mp/maxMp = MP and its cap, skillSlots = skills on 7/8/9 per weapon,
 * skillLevels = skill levels, weaponSkillPoints = skill points per weapon, weapons = the weapons
 * (level, exp, critChance), skillCooldowns, shotTimer = the flying hero's shot timer, recoverTime,
 * powerTimer, dashWindow = the double-tap window, doubleJumped = the second jump is used.
 *
 * <p>Like the other behaviour classes, state 0 is the cell's global state beside the current state:
 * its follow-up moves the hero every frame and its check answers the messages no state took.
 * On maps 32 and 33 the global state is 59 (the flying hero).
 */
public final class PlayerController {

    private GameState game = GameState.instance;

    private StageController stage;
    private OpcodeDispatcher dispatcher;
    private SpriteManager sprites;
    private GameSaveManager saveManager;
    private BattleScreen battleScreen;
    private MapController mapController;
    private ShotConfigurator shots;
    private ResourceLoader loader;
    private SpriteBehaviors spriteBehaviors;
    private SoundHandler soundHandler;
    private SkillEffects skills;

    Character player;
    MoveTarget[] handSprites = new MoveTarget[3];
    MoveTarget[] effectSprites = new MoveTarget[30];
    TextBlock[] elves = new TextBlock[5];

    /** Per skill and level (1..3): mp cost, power, rate, duration, bonus, cooldown (dat.pak entry 4). */
    private short[][][] skillData = new short[30][3][6];
    private byte[] skillWeaponLevel = new byte[30];
    private short[][] weaponAttack = new short[3][10];
    private short[][] weaponExp = new short[3][10];
    private byte[][] weaponCrit = new byte[3][10];

    /** First state of each skill on 7/8/9; -1 for the passive skills. */
    private static final byte[] SKILL_STATES = {14, 15, 19, -1, -1, 22, -1, -1, -1, -1,
            27, 28, 33, 29, 34, 38, 40, -1, -1, -1,
            47, 48, 49, 50, 51, 52, 53, 54, 55, 56};

    /** Effect sprite copied into the hero's body sprite, -1 while the weapon sprite is there. */
    private int skillSprite = -1;
    private boolean attackQueued;
    private boolean deathShown;
    private int invincibleTime;
    private Rect moverBox = new Rect();
    private Rect otherBox = new Rect();
    private Rect overlapBox = new Rect();

    public PlayerController() {
        for (int i = 0; i < 3; i++) {
            handSprites[i] = new MoveTarget();
        }
        for (int i = 0; i < 30; i++) {
            effectSprites[i] = new MoveTarget();
        }
        for (int i = 0; i < 5; i++) {
            elves[i] = new TextBlock();
        }
    }

    /** Resolve the cached service references from {@link #game}. */
    public final void bindGameRefs() {
        stage = game.stage;
        dispatcher = game.dispatcher;
        sprites = game.sprites;
        saveManager = game.saveManager;
        battleScreen = game.battleScreen;
        mapController = game.mapController;
        shots = game.shots;
        loader = game.loader;
        spriteBehaviors = game.spriteBehaviors;
        soundHandler = game.soundHandler;
        skills = game.skills;
    }

    /* === The hero unit (unit kind 0) === */
    public final void bindPlayer(Character unit) {
        LevelState data = new LevelState();
        unit.machine = 11;
        unit.data = data;
        data.powerTimer = -1;
        data.dashWindow.type = -1;
        player = unit;
        skillSprite = -1;
        dispatcher.changeState(unit.machine, unit.stateCell, 1);
        unit.stateCell.globalState = 0;
    }

    public final void drawPlayer(Character unit) {
        if (invincibleTime > 0 && (invincibleTime & 2) != 0) {
            return;
        }
        stage.drawUnit(unit);
    }

    public final void updatePlayer(Character unit) {
        dispatcher.runStates(unit.machine, unit.stateCell);
    }

    /* === The elf companion (unit kind 26, state machine 15) === */
    public final void bindElf(Character unit) {
        unit.machine = 15;
        unit.invincible = true;
        dispatcher.changeState(unit.machine, unit.stateCell, 1);
        unit.stateCell.globalState = 0;
    }

    public final void drawElf(Character unit) {
        stage.drawUnit(unit);
    }

    public final void updateElf(Character unit) {
        dispatcher.runStates(unit.machine, unit.stateCell);
    }

    // state 0 (global): float beside the hero, a little above its head
    public final void updateElfFollow(Character unit) {
        int goalX = player.position.x + (player.facingRight ? -20 : 20);
        int goalY = player.position.y - 30;
        unit.position.x += (goalX - unit.position.x) / 4;
        unit.position.y += (goalY - unit.position.y) / 4;
        stage.clampToMap(unit);
    }

    // state 1: hover; fly after the hero once it is more than a tile and a half away
    public final void updateElfHover(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
        if (GameState.abs(player.position.x - unit.position.x) > 24) {
            dispatcher.changeState(unit.machine, unit.stateCell, 2);
        }
    }

    // state 2: fly, facing the hero, until it is close again
    public final void updateElfFly(Character unit) {
        sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
        unit.facingRight = player.position.x > unit.position.x;
        if (GameState.abs(player.position.x - unit.position.x) <= 24) {
            dispatcher.changeState(unit.machine, unit.stateCell, 1);
        }
    }

    /* === Motion of a unit on the map (every behaviour's per-frame step) === */

    /**
     * Integrates one frame of a unit's motion: the horizontal speed motion.x (walking, pushed,
     * knocked back), the arc CameraPanner.start/reset set up (jump, knockback, fall), gravity
     * when nothing holds the unit, landing on the first walkable cell, and the clamp to the map.
     */
    public final void moveActor(Character unit) {
        StatusFlags motion = unit.motion;
        Player2 map = mapController.map;
        int remaining = motion.x;
        while (remaining != 0) {
            int step = remaining > 8 ? 8 : (remaining < -8 ? -8 : remaining);
            boolean moved;
            if (motion.moving) {
                moved = tryMoveTo(unit, unit.position.x + step, unit.position.y);
            } else {
                moved = walkTo(unit, unit.position.x + step);
            }
            if (!moved) {
                motion.x = 0;
                break;
            }
            remaining -= step;
        }
        if (motion.moving) {
            motion.airborne = true;
            int dy = CameraPanner.delta(motion);
            if (dy > 0) {
                int ground = groundBetween(unit, unit.position.y + dy);
                if (ground >= 0) {
                    unit.position.y = ground;
                    motion.moving = false;
                    motion.airborne = false;
                    motion.x = 0;
                    motion.drag = 0;
                    stage.clampToMap(unit);
                    return;
                }
            }
            unit.position.y += dy;
        } else if (motion.gravityEnabled && motion.airborne) {
            // a dropped thing: weight pulls, maxFallSpeed caps, bounce keeps a share of the speed
            motion.y += motion.weight >> 5;
            if (motion.y > motion.maxFallSpeed) {
                motion.y = motion.maxFallSpeed;
            }
            int ground = motion.y > 0 ? groundBetween(unit, unit.position.y + motion.y) : -1;
            if (ground >= 0) {
                unit.position.y = ground;
                motion.y = -motion.y * motion.bounce >> 8;
                if (motion.y > -2) {
                    motion.y = 0;
                    motion.x = 0;
                    motion.airborne = false;
                }
            } else {
                unit.position.y += motion.y;
            }
        } else if (unit.position.y % map.tileHeight != 0
                || !MapController.isWalkable(MapLoader.getTileAttribute(map, unit.position.x / map.tileWidth, unit.position.y / map.tileHeight))) {
            // nothing under the unit: fall from the top of an arc
            if (motion.gravityEnabled) {
                motion.airborne = true;
            } else {
                CameraPanner.start(motion, motion.x, 64, 32);
                motion.drag = 0;
                motion.airborne = true;
            }
        } else {
            motion.airborne = false;
        }
        stage.clampToMap(unit);
    }

    // the height of the first walkable cell the unit's feet cross going down to toY, or -1
    private int groundBetween(Character unit, int toY) {
        Player2 map = mapController.map;
        int col = unit.position.x / map.tileWidth;
        for (int row = (unit.position.y + map.tileHeight - 1) / map.tileHeight; row * map.tileHeight <= toY && row < map.rows; row++) {
            if (MapController.isWalkable(MapLoader.getTileAttribute(map, col, row))) {
                return row * map.tileHeight;
            }
        }
        return -1;
    }

    /** Free flight for shots and thrown things: speed and arc, no ground; stops when the arc ends. */
    public final void updateMotion(Character unit) {
        StatusFlags motion = unit.motion;
        unit.position.x += motion.x;
        if (motion.moving) {
            unit.position.y += CameraPanner.delta(motion);
            if (motion.drag >= 256) {
                motion.moving = false;
            }
        }
        stage.clampToMap(unit);
    }

    /** Moves the unit to (x, y) unless an obstacle, a wall or the map edge is there. */
    public final boolean tryMoveTo(Character unit, int x, int y) {
        Player2 map = mapController.map;
        if (x <= 0 || x >= (map.columns - 1) * map.tileWidth) {
            return false;
        }
        if (hitsObstacle(unit, x, y, null)) {
            return false;
        }
        short tile = MapLoader.getTileAttribute(map, x / map.tileWidth, y / map.tileHeight);
        if (tile != 0 && !MapController.isWalkable(tile)) {
            return false;
        }
        unit.position.x = x;
        unit.position.y = y;
        stage.clampToMap(unit);
        return true;
    }

    // one step of walking on the ground: flat, a step up or down, or off the edge
    private boolean walkTo(Character unit, int x) {
        Player2 map = mapController.map;
        if (x <= 0 || x >= (map.columns - 1) * map.tileWidth) {
            return false;
        }
        if (hitsObstacle(unit, x, unit.position.y, null)) {
            return false;
        }
        short tile = MapLoader.getTileAttribute(map, x / map.tileWidth, unit.position.y / map.tileHeight);
        if (MapController.isWalkable(tile)) {
            unit.position.x = x;
            return true;
        }
        BoxedInt ground = new BoxedInt(unit.position.y);
        if (slideTo(unit, unit.position.y, x, unit.position.y, ground)) {
            unit.position.x = x;
            unit.position.y = ground.value;
            return true;
        }
        if (tile == 0) {
            unit.position.x = x;
            return true;
        }
        return false;
    }

    /**
     * Whether the unit, put at pixel (x, y), overlaps a standing obstacle (crates, doors, barriers:
     * StageController.isBuilding); the obstacle goes into hit.source when hit is given.
     */
    public final boolean hitsObstacle(Character unit, int x, int y, Holder hit) {
        if (stage.unitTable.units == null) {
            return false;
        }
        Rect box = sprites.getPoseBox(stage.unitTable.spriteSets[unit.type], 0, 0, flipped(unit));
        GameState.setRect(moverBox, box.x + x, box.y + y, box.width, box.height);
        ListNode list = stage.unitTable.units;
        for (int i = 0; i < list.size; i++) {
            Character other = (Character) stage.unitTable.units.peekItem(i);
            if (other != unit && other.alive && StageController.isBuilding(other)) {
                Rect otherFrame = sprites.getFrameBox(stage.unitTable.spriteSets[other.type], other.animation, flipped(other));
                GameState.setRect(otherBox, otherFrame.x + other.position.x, otherFrame.y + other.position.y, otherFrame.width, otherFrame.height);
                if (game.intersect(overlapBox, moverBox, otherBox)) {
                    if (hit != null) {
                        hit.source = other;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a standing obstacle stands on tile column col (the line-of-sight test). */
    public final boolean isColumnBlocked(int col) {
        if (stage.unitTable.units == null) {
            return false;
        }
        ListNode list = stage.unitTable.units;
        for (int i = 0; i < list.size; i++) {
            Character other = (Character) stage.unitTable.units.peekItem(i);
            if (other.alive && StageController.isBuilding(other) && other.cell.x == col) {
                return true;
            }
        }
        return false;
    }

    /**
     * A walker reaching column x at height fromY finds no plain floor: it may climb one tile, step
     * down one tile, or reach the floor at toY. The new height goes into ground.
     */
    public final boolean slideTo(Character unit, int fromY, int x, int toY, BoxedInt ground) {
        Player2 map = mapController.map;
        int col = x / map.tileWidth;
        int row = fromY / map.tileHeight;
        short tile = MapLoader.getTileAttribute(map, col, row);
        if (row > 0 && !MapController.isWalkable(tile) && MapController.isWalkable(MapLoader.getTileAttribute(map, col, row - 1))) {
            ground.value = (row - 1) * map.tileHeight;
            return true;
        }
        if (tile == 0 && MapController.isWalkable(MapLoader.getTileAttribute(map, col, row + 1))) {
            ground.value = (row + 1) * map.tileHeight;
            return true;
        }
        if (toY / map.tileHeight != row && MapController.isWalkable(MapLoader.getTileAttribute(map, col, toY / map.tileHeight))) {
            ground.value = toY / map.tileHeight * map.tileHeight;
            return true;
        }
        return false;
    }

    /** The first floor of column x at or below the higher of fromY and toY, if not lower than the other. */
    public final boolean findGround(Character unit, int fromY, int x, int toY, BoxedInt ground) {
        Player2 map = mapController.map;
        int top = (fromY < toY ? fromY : toY) / map.tileHeight;
        int bottom = (fromY < toY ? toY : fromY) / map.tileHeight;
        int row = mapController.findRowFrom(x / map.tileWidth, top);
        if (row <= bottom && row < map.rows) {
            ground.value = row * map.tileHeight;
            return true;
        }
        return false;
    }

    private boolean flipped(Character unit) {
        return unit.facingRight ? stage.unitTable.spriteSets[unit.type].facesLeft : !stage.unitTable.spriteSets[unit.type].facesLeft;
    }

    /* === State machine 11: poses === */

    /**
     * Plays a pose of the hero: from the current weapon's sprite, or (skill) from the sprite of
     * skill skillId, which is copied into the hero's body sprite so that the skill's frames also
     * give the hit boxes and the overlay poses.
     */
    public final void playAnimation(Character unit, int pose, boolean skill, int skillId) {
        MoveTarget body = stage.unitTable.spriteSets[unit.type];
        if (skill) {
            if (skillSprite != skillId) {
                SpriteManager.copySprite(effectSprites[skillId], body);
                skillSprite = skillId;
            }
        } else if (skillSprite >= 0) {
            SpriteManager.copySprite(handSprites[((LevelState) unit.data).weapon], body);
            skillSprite = -1;
        }
        SpriteManager.resetState(unit.animation);
        SpriteManager.setPose(body, unit.animation, pose);
    }

    /* === State machine 11: entry and leave actions OpcodeDispatcher hands over === */
    // state 1 (stand)
    public final void enterStand(Character unit) {
        playAnimation(unit, 0, false, 0);
        unit.motion.x = 0;
    }

    // state 3 (push with the hand)
    public final void enterPush(Character unit) {
        playAnimation(unit, 3, false, 0);
    }

    // state 5 (fall)
    public final void enterFall(Character unit) {
        playAnimation(unit, 5, false, 0);
    }

    // state 7 (dead)
    public final void enterDead(Character unit) {
        playAnimation(unit, 10, false, 0);
        unit.motion.x = 0;
        unit.invincible = true;
        attackQueued = false;
        deathShown = false;
    }

    // leaving state 7: revived
    public final void leaveDead() {
        deathShown = false;
        player.invincible = invincibleTime > 0;
    }

    // state 21 (hurt)
    public final void enterHurt(Character unit) {
        playAnimation(unit, 7, false, 0);
        unit.invincible = true;
        attackQueued = false;
    }

    // leaving state 21
    public final void leaveHurt(Character unit) {
        unit.invincible = invincibleTime > 0;
    }

    // state 52 (skill 25: guarded spin)
    public final void enterSkill25(Character unit) {
        playAnimation(unit, 0, true, 25);
        unit.invincible = true;
    }

    // leaving state 52
    public final void leaveSkill25(Character unit) {
        unit.invincible = invincibleTime > 0;
    }

    // state 56 (skill 29: the blast over the whole view)
    public final void enterSkill29(Character unit) {
        playAnimation(unit, 0, true, 29);
        soundHandler.spawnScreenBlast(unit.team);
    }

    // leaving state 56
    public final void leaveSkill29() {
        attackQueued = false;
    }

    // state 61 (get up after a revive, invincible for a while)
    public final void enterGetUp(Character unit) {
        playAnimation(unit, 21, false, 0);
        invincibleTime = 120;
        unit.invincible = true;
    }

    // leaving state 63: the double-tap window closes
    public final void leaveDashWindow(Character unit) {
        ((LevelState) unit.data).dashWindow.type = -1;
    }

    /* === State machine 11: follow-ups (every frame) === */
    // state 0 (global): motion, timers and the pickups the hero touches
    public final void updateGlobal(Character unit) {
        moveActor(unit);
        tickTimers(unit);
        stage.triggerUnitBelow(unit);
    }

    // state 1: stand
    public final void updateStand(Character unit) {
        animate(unit);
        if (unit.motion.airborne) {
            toState(unit, 5);
        }
    }

    // state 2: walk; the hand pushes a crate it meets
    public final void updateWalk(Character unit) {
        LevelState data = (LevelState) unit.data;
        animate(unit);
        if (data.paused) {
            toState(unit, 1);
            return;
        }
        if (unit.motion.airborne) {
            toState(unit, 5);
            return;
        }
        if (data.weapon == 2 && stage.findFacingEnemy(unit, unit.facingRight) && unit.target != null) {
            toState(unit, 3);
            return;
        }
        StageController.applyMoveSpeed(unit, stage.getUnitMove(unit));
    }

    // state 3: push the crate in front
    public final void updatePush(Character unit) {
        animate(unit);
        if (((LevelState) unit.data).paused || !stage.findFacingEnemy(unit, unit.facingRight) || unit.target == null) {
            toState(unit, 2);
            return;
        }
        shove(unit, unit.target, unit.facingRight);
        StageController.applyMoveSpeed(unit, 2);
    }

    // state 4: jump
    public final void updateJump(Character unit) {
        animate(unit);
        land(unit);
    }

    // state 5: fall
    public final void updateFall(Character unit) {
        animate(unit);
        land(unit);
    }

    // state 6: walk to the column a script asked for
    public final void updateWalkToColumn(Character unit) {
        animate(unit);
        if (StageController.inRange(unit, unit.targetColumn)) {
            unit.motion.x = 0;
            return;
        }
        unit.facingRight = unit.cell.x < unit.targetColumn;
        StageController.applyMoveSpeed(unit, stage.getUnitMove(unit));
    }

    // state 7: dead; then revive (while revives remain) or the death scene
    public final void updateDead(Character unit) {
        if (!sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation) || deathShown) {
            return;
        }
        deathShown = true;
        if (saveManager.progress.revives > 0) {
            LevelState data = (LevelState) unit.data;
            saveManager.progress.revives--;
            unit.health = unit.maxHealth;
            data.mp = data.maxMp;
            battleScreen.battleState.mode = 5;
            toState(unit, 61);
            return;
        }
        battleScreen.beginGameOver(unit);
    }

    // state 8: blade, first cut
    public final void updateBladeCut1(Character unit) {
        attackStep(unit, weaponPower(unit), 9);
    }

    // state 9: blade, second cut
    public final void updateBladeCut2(Character unit) {
        attackStep(unit, weaponPower(unit), 10);
    }

    // state 10: blade, last cut
    public final void updateBladeCut3(Character unit) {
        attackStep(unit, weaponPower(unit) * 3 / 2, -1);
    }

    // state 11: gun, first shot
    public final void updateGunShot1(Character unit) {
        shotStep(unit, 12);
    }

    // state 12: gun, second shot
    public final void updateGunShot2(Character unit) {
        shotStep(unit, 13);
    }

    // state 13: gun, last shot
    public final void updateGunShot3(Character unit) {
        shotStep(unit, -1);
    }

    // state 14: skill 0
    public final void updateSkill0(Character unit) {
        skillStep(unit, 0, -1);
    }

    // state 15: skill 1, wind-up
    public final void updateSkill1WindUp(Character unit) {
        if (animate(unit)) {
            toState(unit, 16);
        }
    }

    // state 16: skill 1, rising cut (OpcodeDispatcher started the arc)
    public final void updateSkill1Rise(Character unit) {
        strike(unit, getAttackPower(1));
        animate(unit);
        if (unit.motion.drag > 0) {
            toState(unit, 17);
        }
    }

    // state 17: skill 1, falling cut
    public final void updateSkill1Fall(Character unit) {
        strike(unit, getAttackPower(1));
        animate(unit);
        if (!unit.motion.moving) {
            toState(unit, 18);
        }
    }

    // state 18: skill 1, landing
    public final void updateSkill1Land(Character unit) {
        skillStep(unit, 1, -1);
    }

    // state 19: skill 2, a wave along the ground
    public final void updateSkill2(Character unit) {
        if (firstTick(unit)) {
            spriteBehaviors.spawnWave(front(unit, 16), unit.position.y, unit.team, unit.facingRight, (short) getAttackPower(2));
        }
        if (animate(unit)) {
            toState(unit, 1);
        }
    }

    // state 20: dash
    public final void updateDash(Character unit) {
        if (animate(unit)) {
            toState(unit, 1);
        }
    }

    // state 21: hurt, until the knockback ends on the ground
    public final void updateHurt(Character unit) {
        animate(unit);
        if (!unit.motion.moving && !unit.motion.airborne) {
            toState(unit, 1);
        }
    }

    // state 22: skill 5, the cut that starts the power time
    public final void updateSkill5(Character unit) {
        strike(unit, getAttackPower(5));
        if (animate(unit)) {
            ((LevelState) unit.data).powerTimer = (short) getSkillDuration(5);
            toState(unit, 23);
        }
    }

    // state 23: skill 5, recovery (recoverTime frames)
    public final void updateSkill5Recover(Character unit) {
        LevelState data = (LevelState) unit.data;
        animate(unit);
        data.recoverTime--;
        if (data.recoverTime < 0) {
            toState(unit, 1);
        }
    }

    // state 24: blade in the air
    public final void updateAirBlade(Character unit) {
        airStep(unit, weaponPower(unit));
    }

    // state 25: gun in the air
    public final void updateAirGun(Character unit) {
        if (firstTick(unit)) {
            shoot(unit, weaponPower(unit));
        }
        airStep(unit, 0);
    }

    // state 26: hand in the air
    public final void updateAirHand(Character unit) {
        airStep(unit, weaponPower(unit));
    }

    // state 27: skill 10, a beam
    public final void updateSkill10(Character unit) {
        shotSkill(unit, 10, -1);
    }

    // state 28: skill 11, a blast in front
    public final void updateSkill11(Character unit) {
        if (firstTick(unit)) {
            spriteBehaviors.spawnBlast(front(unit, 40), unit.position.y, unit.team, unit.facingRight, (short) getAttackPower(11));
        }
        skillStep(unit, 11, -1);
    }

    // state 29: skill 13, a grenade; in skill 16 its fourth step
    public final void updateSkill13(Character unit) {
        if (firstTick(unit)) {
            spriteBehaviors.spawnGuard(front(unit, 12), unit.position.y - 24, unit.team, unit.facingRight, getAttackPower(13));
        }
        skillStep(unit, 13, unit.stateCell.previousState == 34 ? 38 : -1);
    }

    // state 30: skill 15, recoil
    public final void updateSkill15Recoil(Character unit) {
        skillStep(unit, 15, -1);
    }

    // state 31: skill 12, the charged beam
    public final void updateSkill12Beam(Character unit) {
        shotSkill(unit, 12, -1);
    }

    // state 32: gun shot while running out of a dash
    public final void updateDashShot(Character unit) {
        shotStep(unit, -1);
    }

    // state 33: skill 12, charging
    public final void updateSkill12Charge(Character unit) {
        if (animate(unit)) {
            toState(unit, 31);
        }
    }

    // state 34: skill 14, first burst; in skill 16 its third step
    public final void updateSkill14Burst1(Character unit) {
        shotSkill(unit, 14, unit.stateCell.previousState == 41 ? 29 : 35);
    }

    // state 35: skill 14, second burst
    public final void updateSkill14Burst2(Character unit) {
        shotSkill(unit, 14, 36);
    }

    // state 36: skill 14, third burst
    public final void updateSkill14Burst3(Character unit) {
        shotSkill(unit, 14, 37);
    }

    // state 37: skill 14, end
    public final void updateSkill14End(Character unit) {
        skillStep(unit, 14, -1);
    }

    // state 38: skill 15, aim; in skill 16 its last step
    public final void updateSkill15Aim(Character unit) {
        skillStep(unit, 15, unit.stateCell.previousState == 29 ? -1 : 39);
    }

    // state 39: skill 15, the blast
    public final void updateSkill15Blast(Character unit) {
        if (firstTick(unit)) {
            spriteBehaviors.spawnBlast(front(unit, 40), unit.position.y, unit.team, unit.facingRight, (short) getAttackPower(15));
        }
        skillStep(unit, 15, 30);
    }

    // state 40: skill 16, first shot
    public final void updateSkill16Shot1(Character unit) {
        shotSkill(unit, 16, 41);
    }

    // state 41: skill 16, second shot
    public final void updateSkill16Shot2(Character unit) {
        shotSkill(unit, 16, 34);
    }

    // state 42: hand, first blow
    public final void updateHandBlow1(Character unit) {
        attackStep(unit, weaponPower(unit), 43);
    }

    // state 43: hand, second blow
    public final void updateHandBlow2(Character unit) {
        attackStep(unit, weaponPower(unit), 44);
    }

    // state 44: hand, last blow
    public final void updateHandBlow3(Character unit) {
        attackStep(unit, weaponPower(unit) * 3 / 2, -1);
    }

    // state 45: hand pulls the crate in front, stepping back
    public final void updatePull(Character unit) {
        if (animate(unit) || !stage.findFacingEnemy(unit, unit.facingRight) || unit.target == null) {
            toState(unit, 46);
            return;
        }
        unit.motion.x = unit.facingRight ? -2 : 2;
        shove(unit, unit.target, !unit.facingRight);
    }

    // state 46: hand lets go
    public final void updateLetGo(Character unit) {
        unit.motion.x = 0;
        if (animate(unit)) {
            toState(unit, 1);
        }
    }

    // state 47: skill 20
    public final void updateSkill20(Character unit) {
        skillStep(unit, 20, -1);
    }

    // state 48: skill 21, a blow that also breaks the things in front
    public final void updateSkill21(Character unit) {
        if (newFrame(unit)) {
            stage.frontHit(unit, 0, getAttackPower(21));
        }
        skillStep(unit, 21, -1);
    }

    // state 49: skill 22, a guard on the hero (status slot 6)
    public final void updateSkill22(Character unit) {
        if (firstTick(unit)) {
            skills.applyEffect(unit, 6);
        }
        skillStep(unit, 22, -1);
    }

    // state 50: skill 23, a thrown pulse that slows every enemy where it lands
    public final void updateSkill23(Character unit) {
        if (firstTick(unit)) {
            spriteBehaviors.spawnPulse(front(unit, 12), unit.position.y - 24, unit.team, unit.facingRight);
        }
        skillStep(unit, 23, -1);
    }

    // state 51: skill 24, a throw
    public final void updateSkill24(Character unit) {
        if (firstTick(unit)) {
            spriteBehaviors.spawnThrow(front(unit, 12), unit.position.y - 24, unit.team, unit.facingRight, (short) getAttackPower(24));
        }
        skillStep(unit, 24, -1);
    }

    // state 52: skill 25, a guarded spin that also strikes the shots in front
    public final void updateSkill25(Character unit) {
        if (newFrame(unit)) {
            stage.hitDefenders(unit, 0, getAttackPower(25));
        }
        skillStep(unit, 25, -1);
    }

    // state 53: skill 26
    public final void updateSkill26(Character unit) {
        skillStep(unit, 26, -1);
    }

    // state 54: skill 27, strikes everything in reach
    public final void updateSkill27(Character unit) {
        if (newFrame(unit)) {
            stage.hitAllInReach(unit, 0, getAttackPower(27));
        }
        if (animate(unit)) {
            toState(unit, 1);
        }
    }

    // state 55: skill 28, a flying slash
    public final void updateSkill28(Character unit) {
        if (firstTick(unit)) {
            spriteBehaviors.spawnSlash(front(unit, 16), unit.position.y, unit.team, unit.facingRight, (short) getAttackPower(28));
        }
        skillStep(unit, 28, -1);
    }

    // state 56: skill 29
    public final void updateSkill29(Character unit) {
        if (animate(unit)) {
            toState(unit, 1);
        }
    }

    // state 57: flying (maps 32, 33)
    public final void updateFly(Character unit) {
        animate(unit);
    }

    // state 58: flying, hit
    public final void updateFlyHit(Character unit) {
        if (animate(unit)) {
            toState(unit, 57);
        }
    }

    // state 59 (global on maps 32, 33): fly at the speed the keys give, shot timer, timers
    public final void updateFlyGlobal(Character unit) {
        LevelState data = (LevelState) unit.data;
        unit.position.x += unit.motion.x;
        unit.position.y += unit.motion.y;
        stage.clampToMap(unit);
        data.shotTimer++;
        tickTimers(unit);
        stage.triggerUnitBelow(unit);
    }

    // state 61: get up after a revive
    public final void updateGetUp(Character unit) {
        if (animate(unit)) {
            toState(unit, 1);
        }
    }

    // state 62: land
    public final void updateLand(Character unit) {
        if (animate(unit)) {
            toState(unit, 1);
        }
    }

    // state 63: a direction key was let go; a second press of it soon after dashes
    public final void updateDashWindow(Character unit) {
        animate(unit);
        if (unit.motion.airborne) {
            toState(unit, 5);
            return;
        }
        if (((LevelState) unit.data).dashWindow.ticks > 6) {
            toState(unit, 1);
        }
    }

    // state 64: hold the pose a script gave
    public final void updateHoldPose(Character unit) {
        sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
    }

    // state 65: loop the pose a script gave
    public final void updateLoopPose(Character unit) {
        animate(unit);
    }

    /* === State machine 11: messages (true = taken) === */
    // state 0 (global): what no state took
    public final boolean onGlobalMessage(Character unit, Cursor msg) {
        switch (msg.kind) {
            case 0:
                hurt(unit, (Stats) msg.payload, true);
                return true;
            case 14:
                hurt(unit, (Stats) msg.payload, false);
                return true;
            case 8:
            case 11:
                if (unit.stateCell.state != 7 && invincibleTime == 0) {
                    unit.health = 0;
                    toState(unit, 7);
                }
                return true;
            case 3:
                walkToColumn(unit, ((BoxedInt) msg.payload).value);
                return true;
            case 4:
                toState(unit, 1);
                return true;
            case 12:
                StageController.queueAnimation(unit, (byte) ((BoxedInt) msg.payload).value);
                unit.animation.frame = 0;
                unit.animation.type = (byte) ((BoxedInt) msg.payload).value;
                return true;
            case 13:
                unit.facingRight = ((BoxedInt) msg.payload).value != 0;
                return true;
            default:
                break;
        }
        return false;
    }

    // state 1: a script sends the standing hero to a column
    public final boolean onStandMessage(Character unit, Cursor msg) {
        if (msg.kind == 3) {
            walkToColumn(unit, ((BoxedInt) msg.payload).value);
            return true;
        }
        return false;
    }

    // state 2: the direction key is let go
    public final boolean onWalkMessage(Character unit, Cursor msg) {
        if (msg.kind == 9) {
            LevelState data = (LevelState) unit.data;
            unit.motion.x = 0;
            toState(unit, 63);
            data.dashWindow.type = (byte) (unit.facingRight ? 1 : 0);
            return true;
        }
        return false;
    }

    // state 3: stop pushing when the key is let go
    public final boolean onPushMessage(Character unit, Cursor msg) {
        if (msg.kind == 9) {
            toState(unit, 1);
            return true;
        }
        return false;
    }

    // state 5: stop drifting when the key is let go
    public final boolean onFallMessage(Character unit, Cursor msg) {
        if (msg.kind == 9) {
            unit.motion.x = 0;
            return true;
        }
        return false;
    }

    // state 6: the script says the column is reached
    public final boolean onWalkToColumnMessage(Cursor msg) {
        if (msg.kind == 4) {
            toState(player, 1);
            return true;
        }
        return false;
    }

    // state 8: fire let go, no next cut
    public final boolean onBladeCut1Message(Cursor msg) {
        return releaseAttack(msg);
    }

    // state 11
    public final boolean onGunShot1Message(Cursor msg) {
        return releaseAttack(msg);
    }

    // state 12
    public final boolean onGunShot2Message(Cursor msg) {
        return releaseAttack(msg);
    }

    // state 14
    public final boolean onSkill0Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 16
    public final boolean onSkill1RiseMessage(Cursor msg) {
        return armored(player, msg);
    }

    // state 18
    public final boolean onSkill1LandMessage(Cursor msg) {
        return armored(player, msg);
    }

    // state 19
    public final boolean onSkill2Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 20: the dash passes through hits
    public final boolean onDashMessage(Cursor msg) {
        return msg.kind == 0 || msg.kind == 14;
    }

    // state 21: no new hit while knocked back
    public final boolean onHurtMessage(Cursor msg) {
        return msg.kind == 0 || msg.kind == 14 || msg.kind == 8 || msg.kind == 11;
    }

    // state 22
    public final boolean onSkill5Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 23
    public final boolean onSkill5RecoverMessage(Character unit, Cursor msg) {
        return armored(unit, msg);
    }

    // state 24
    public final boolean onAirBladeMessage(Cursor msg) {
        return releaseAttack(msg);
    }

    // state 25
    public final boolean onAirGunMessage(Cursor msg) {
        return releaseAttack(msg);
    }

    // state 27
    public final boolean onSkill10Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 29
    public final boolean onSkill13Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 31
    public final boolean onSkill12BeamMessage(Cursor msg) {
        return armored(player, msg);
    }

    // state 32
    public final boolean onDashShotMessage(Character unit, Cursor msg) {
        return releaseAttack(msg);
    }

    // state 33
    public final boolean onSkill12ChargeMessage(Character unit, Cursor msg) {
        return armored(unit, msg);
    }

    // state 34
    public final boolean onSkill14Burst1Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 35
    public final boolean onSkill14Burst2Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 36
    public final boolean onSkill14Burst3Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 37
    public final boolean onSkill14EndMessage(Cursor msg) {
        return armored(player, msg);
    }

    // state 38
    public final boolean onSkill15AimMessage(Cursor msg) {
        return armored(player, msg);
    }

    // state 39
    public final boolean onSkill15BlastMessage(Cursor msg) {
        return armored(player, msg);
    }

    // state 40
    public final boolean onSkill16Shot1Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 41
    public final boolean onSkill16Shot2Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 42
    public final boolean onHandBlow1Message(Cursor msg) {
        return releaseAttack(msg);
    }

    // state 43
    public final boolean onHandBlow2Message(Cursor msg) {
        return releaseAttack(msg);
    }

    // state 44
    public final boolean onHandBlow3Message(Cursor msg) {
        return releaseAttack(msg);
    }

    // state 45: the key let go ends the pull
    public final boolean onPullMessage(Cursor msg) {
        if (msg.kind == 9) {
            toState(player, 46);
            return true;
        }
        return false;
    }

    // state 47
    public final boolean onSkill20Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 48
    public final boolean onSkill21Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 49
    public final boolean onSkill22Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 50
    public final boolean onSkill23Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 51
    public final boolean onSkill24Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 53
    public final boolean onSkill26Message(Cursor msg) {
        return armored(player, msg);
    }

    // state 57: flying, hit
    public final boolean onFlyMessage(Character unit, Cursor msg) {
        if (msg.kind == 0 || msg.kind == 14) {
            hurt(unit, (Stats) msg.payload, false);
            if (unit.health > 0) {
                toState(unit, 58);
            }
            return true;
        }
        return false;
    }

    // state 59 (global on maps 32, 33): the keys let go stop the flight
    public final boolean onFlyGlobalMessage(Character unit, Cursor msg) {
        switch (msg.kind) {
            case 9:
                unit.motion.x = 0;
                unit.motion.y = 0;
                return true;
            case 0:
            case 14:
                hurt(unit, (Stats) msg.payload, false);
                return true;
            default:
                break;
        }
        return false;
    }

    // state 62: a script sends the landing hero to a column
    public final boolean onLandMessage(Character unit, Cursor msg) {
        return onStandMessage(unit, msg);
    }

    /* === State machine 11: helpers === */
    private void toState(Character unit, int state) {
        dispatcher.changeState(unit.machine, unit.stateCell, state);
    }

    private boolean animate(Character unit) {
        return sprites.advanceFrame(stage.unitTable.spriteSets[unit.type], unit.animation);
    }

    // first tick of a frame of the pose (asked before the pose advances)
    private boolean newFrame(Character unit) {
        return unit.animation.frameTicks == 1;
    }

    // first tick of the pose (asked before the pose advances)
    private boolean firstTick(Character unit) {
        return unit.animation.ticks == 0 && unit.animation.frame == 0;
    }

    private int front(Character unit, int distance) {
        return unit.position.x + (unit.facingRight ? distance : -distance);
    }

    // the cooldowns, the power time, the revive's invincibility and the double-tap window
    private void tickTimers(Character unit) {
        LevelState data = (LevelState) unit.data;
        for (int i = 0; i < 30; i++) {
            if (data.skillCooldowns[i] > 0) {
                data.skillCooldowns[i]--;
            }
        }
        if (data.powerTimer >= 0) {
            data.powerTimer--;
        }
        if (invincibleTime > 0) {
            invincibleTime--;
            if (invincibleTime == 0 && unit.stateCell.state != 7 && unit.stateCell.state != 21 && unit.stateCell.state != 52) {
                unit.invincible = false;
            }
        }
        data.dashWindow.ticks++;
    }

    private void land(Character unit) {
        if (!unit.motion.moving && !unit.motion.airborne) {
            ((LevelState) unit.data).doubleJumped = false;
            toState(unit, 62);
        }
    }

    private void walkToColumn(Character unit, int column) {
        unit.targetColumn = (short) column;
        unit.facingRight = unit.cell.x < unit.targetColumn;
        toState(unit, 6);
    }

    // asks the crate to move 2 pixels (StageController message 7)
    private void shove(Character unit, Character crate, boolean right) {
        ToggleState2 push = new ToggleState2();
        push.right = right;
        push.distance = 2;
        shots.sendEvent(unit, crate, 7, push);
    }

    private int weaponPower(Character unit) {
        LevelState data = (LevelState) unit.data;
        return weaponAttack[data.weapon][data.weapons[data.weapon].level];
    }

    private void strike(Character unit, int amount) {
        if (newFrame(unit)) {
            stage.tryChainAttack(unit, 0, amount);
        }
    }

    private void shoot(Character unit, int amount) {
        spriteBehaviors.spawnProjectileA(front(unit, 16), unit.position.y - 24, unit.team, unit.facingRight, (short) amount);
    }

    // a basic blow; fire pressed again during it goes on with the next one
    private void attackStep(Character unit, int amount, int next) {
        strike(unit, amount);
        if (animate(unit)) {
            if (attackQueued && next >= 0) {
                attackQueued = false;
                toState(unit, next);
                return;
            }
            attackQueued = false;
            toState(unit, 1);
        }
    }

    private void shotStep(Character unit, int next) {
        if (firstTick(unit)) {
            shoot(unit, weaponPower(unit));
        }
        if (animate(unit)) {
            if (attackQueued && next >= 0) {
                attackQueued = false;
                toState(unit, next);
                return;
            }
            attackQueued = false;
            toState(unit, 1);
        }
    }

    private void airStep(Character unit, int amount) {
        if (amount > 0) {
            strike(unit, amount);
        }
        sprites.advancePose(stage.unitTable.spriteSets[unit.type], unit.animation);
        land(unit);
    }

    // a skill pose: its blows use the skill's power; then the next step or stand
    private void skillStep(Character unit, int skill, int next) {
        strike(unit, getAttackPower(skill));
        if (animate(unit)) {
            toState(unit, next >= 0 ? next : 1);
        }
    }

    private void shotSkill(Character unit, int skill, int next) {
        if (firstTick(unit)) {
            spriteBehaviors.spawnBeam(front(unit, 16), unit.position.y - 24, unit.team, unit.facingRight, (short) getAttackPower(skill));
        }
        if (animate(unit)) {
            toState(unit, next >= 0 ? next : 1);
        }
    }

    private boolean releaseAttack(Cursor msg) {
        if (msg.kind == 9) {
            attackQueued = false;
            return true;
        }
        return false;
    }

    // a hit during a skill: the damage counts, the skill goes on
    private boolean armored(Character unit, Cursor msg) {
        switch (msg.kind) {
            case 0:
            case 14:
                hurt(unit, (Stats) msg.payload, false);
                return true;
            default:
                break;
        }
        return false;
    }

    /** Takes a hit: damage, the red flash, a knocking hit (kinds 10, 11, 12, 19) into state 21, or state 7 at 0 HP. */
    private void hurt(Character unit, Stats hit, boolean knock) {
        if (unit.stateCell.state == 7 || invincibleTime > 0) {
            return;
        }
        if (hit != null) {
            unit.health -= hit.damage;
        }
        if (unit.health <= 0) {
            unit.health = 0;
            toState(unit, 7);
            return;
        }
        unit.wasHit = true;
        if (hit != null) {
            battleScreen.spawnEffect(0, unit.position.x, unit.position.y - 40, hit.damage, false);
        }
        if (!knock || hit == null) {
            return;
        }
        switch (hit.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                if (hit.knockbackSpeed > 0) {
                    CameraPanner.start(unit.motion, hit.knockbackX, hit.knockbackY, hit.knockbackSpeed);
                }
                toState(unit, 21);
                break;
            default:
                break;
        }
    }

    /* === The controls === */

    /** True while the hero takes no key: held by a script, dead or knocked back. */
    public final boolean isBusy() {
        return ((LevelState) player.data).paused || game.inputLock || player.stateCell.state == 7 || player.stateCell.state == 21;
    }

    /** A key pressed (or held) on the stage. */
    public final void onInput(BoxedInt key) {
        if (isBusy()) {
            return;
        }
        handleKey(key.value);
    }

    /**
     * The hero's keys, as the help pages give them: 4/6 or the arrows move, 1/2/3 jump (again in
     * the air), 44/66 dash, * 0 # change weapon, 7/8/9 use the skills on that weapon's hot slots,
     * fire attacks.
     */
    public final void handleKey(int keyCode) {
        if (player.stateCell.globalState == 59) {
            flyKey(player, keyCode);
            return;
        }
        switch (keyCode) {
            case -3:
            case 52:
                moveKey(player, false);
                break;
            case -4:
            case 54:
                moveKey(player, true);
                break;
            case 49:
                jumpKey(player, -1);
                break;
            case 50:
                jumpKey(player, 0);
                break;
            case 51:
                jumpKey(player, 1);
                break;
            case -5:
            case 53:
                attackKey(player);
                break;
            case 42:
                changeWeapon(player, 0);
                break;
            case 48:
                changeWeapon(player, 1);
                break;
            case 35:
                changeWeapon(player, 2);
                break;
            case 55:
            case 56:
            case 57:
                useSkill(player, keyCode - 55);
                break;
            default:
                break;
        }
    }

    /** Puts weapon w in the hero's hands (ScriptRunner: weapon 0 after the hero is reset). */
    public final void setWeapon(int w) {
        selectWeapon(w);
        SpriteManager.copySprite(handSprites[w], stage.unitTable.spriteSets[player.type]);
        toState(player, 1);
    }

    /** Makes weapon w (0 blade, 1 gun, 2 hand) the current one, with its hot slots. */
    public final void selectWeapon(int w) {
        ((LevelState) player.data).weapon = (short) w;
        skillSprite = -1;
        attackQueued = false;
    }

    private boolean isFree(int state) {
        return state == 1 || state == 2 || state == 62 || state == 63;
    }

    private boolean isAirborne(int state) {
        return state == 4 || state == 5;
    }

    private void moveKey(Character unit, boolean right) {
        LevelState data = (LevelState) unit.data;
        int state = unit.stateCell.state;
        if (state == 63 && data.dashWindow.type == (right ? 1 : 0)) {
            unit.facingRight = right;
            toState(unit, 20);
            return;
        }
        if (isFree(state)) {
            if (state == 2 && unit.facingRight == right) {
                return;
            }
            unit.facingRight = right;
            toState(unit, 2);
            return;
        }
        if (isAirborne(state)) {
            unit.facingRight = right;
            StageController.applyMoveSpeed(unit, 2);
        }
    }

    private void jumpKey(Character unit, int direction) {
        LevelState data = (LevelState) unit.data;
        int state = unit.stateCell.state;
        if (isAirborne(state)) {
            if (data.doubleJumped) {
                return;
            }
            data.doubleJumped = true;
        } else if (!isFree(state) && state != 20) {
            return;
        } else {
            data.doubleJumped = false;
        }
        if (direction != 0) {
            unit.facingRight = direction > 0;
        }
        CameraPanner.start(unit.motion, 0, 48, 48);
        toState(unit, 4);
        if (direction == 0) {
            unit.motion.x = 0;
        }
    }

    private void attackKey(Character unit) {
        LevelState data = (LevelState) unit.data;
        int state = unit.stateCell.state;
        if (state == 3) {
            toState(unit, 45);
            return;
        }
        if (isAirborne(state)) {
            toState(unit, 24 + data.weapon);
            return;
        }
        if (state == 20 && data.weapon == 1) {
            toState(unit, 32);
            return;
        }
        if (isFree(state)) {
            unit.motion.x = 0;
            toState(unit, data.weapon == 0 ? 8 : (data.weapon == 1 ? 11 : 42));
            return;
        }
        attackQueued = true;
    }

    private void changeWeapon(Character unit, int w) {
        if (!isFree(unit.stateCell.state) || ((LevelState) unit.data).weapon == w) {
            return;
        }
        setWeapon(w);
    }

    private void useSkill(Character unit, int slot) {
        LevelState data = (LevelState) unit.data;
        int skill = data.skillSlots[data.weapon][slot];
        if (skill < 0 || data.skillLevels[skill] <= 0 || data.skillCooldowns[skill] > 0 || SKILL_STATES[skill] < 0) {
            return;
        }
        if (!isFree(unit.stateCell.state) && !isAirborne(unit.stateCell.state)) {
            return;
        }
        int cost = skillValue(skill, 0);
        if (data.mp < cost) {
            return;
        }
        data.mp -= cost;
        data.skillCooldowns[skill] = (short) getSkillCooldown(skill);
        attackQueued = false;
        if (isFree(unit.stateCell.state)) {
            unit.motion.x = 0;
        }
        toState(unit, SKILL_STATES[skill]);
    }

    // maps 32, 33: arrows or 2468 fly, fire shoots
    private void flyKey(Character unit, int keyCode) {
        LevelState data = (LevelState) unit.data;
        switch (keyCode) {
            case -3:
            case 52:
                unit.motion.x = -4;
                break;
            case -4:
            case 54:
                unit.motion.x = 4;
                break;
            case -1:
            case 50:
                unit.motion.y = -4;
                break;
            case -2:
            case 56:
                unit.motion.y = 4;
                break;
            case -5:
            case 53:
                if (data.shotTimer >= 6) {
                    data.shotTimer = 0;
                    shoot(unit, weaponAttack[0][data.weapons[0].level]);
                }
                break;
            default:
                break;
        }
    }

    /* === The stage around the hero === */

    /** Before a stage builds its hero: the controller forgets the last stage's hero. */
    public final void prepare() {
        skillSprite = -1;
        attackQueued = false;
        deathShown = false;
        invincibleTime = 0;
    }

    /** After the hero was put on another cell: on the map, on the floor there, at rest. */
    public final void refreshUnit(Character unit) {
        BoxedInt ground = new BoxedInt(unit.position.y);
        stage.clampToMap(unit);
        if (findGround(unit, unit.position.y, unit.position.x, mapController.map.rows * mapController.map.tileHeight, ground)) {
            unit.position.y = ground.value;
        }
        CameraPanner.stop(unit.motion);
        unit.motion.airborne = false;
        stage.clampToMap(unit);
    }

    /** The hero's level and map (LevelState.level, .stage), and each weapon's crit chance at its level. */
    public final void applyLevel(int level, int stageId) {
        LevelState data = (LevelState) player.data;
        data.level = (byte) level;
        data.stage = (byte) stageId;
        for (int w = 0; w < 3; w++) {
            data.weapons[w].critChance = weaponCrit[w][data.weapons[w].level];
        }
    }

    /** Shows what an item gave: stat 0 HP, 1 MP, as a number over the hero. */
    public final void showStatGain(int stat, int amount) {
        battleScreen.spawnEffect(stat == 0 ? 0 : 1, player.position.x, player.position.y - 40, amount, false);
    }

    /* === Weapons, skills and experience === */

    /**
     * Reads dat.pak entry 4: 30 skills {name[20], u8 kind,
     * u8 weapon level needed, u8 n + n bytes description, u8 m + m bytes locked hint, 3 levels x 6 u16
     * (mp, power, rate, duration, bonus, cooldown)}, then 3 weapons x 10 levels {u16 attack,
     * u16 exp needed, u8 crit chance}, then 5 elves {name[20], 6 x (u8 n + n bytes text),
     * 6 x u16 cost, 6 x u16 bonus, u8 success chance}.
     */
    public final void loadSkills() {
        LevelState data = (LevelState) player.data;
        byte[] entry = loader.readDatEntry(4);
        int offset = 2;
        data.skills = new BattleActor[30];
        for (int s = 0; s < 30; s++) {
            BattleActor skill = new BattleActor();
            skill.name = ResourceLoader.readString(entry, offset, 20);
            offset += 20;
            skill.kind = (byte) ResourceLoader.readIntLE(entry, offset, 1);
            offset++;
            skillWeaponLevel[s] = (byte) ResourceLoader.readIntLE(entry, offset, 1);
            offset++;
            int length = ResourceLoader.readIntLE(entry, offset, 1);
            offset++;
            skill.description = ResourceLoader.readString(entry, offset, length);
            offset += length;
            length = ResourceLoader.readIntLE(entry, offset, 1);
            offset++;
            skill.lockedHint = ResourceLoader.readString(entry, offset, length);
            offset += length;
            for (int level = 0; level < 3; level++) {
                for (int column = 0; column < 6; column++) {
                    skillData[s][level][column] = (short) ResourceLoader.readIntLE(entry, offset, 2);
                    offset += 2;
                }
            }
            data.skills[s] = skill;
        }
        for (int w = 0; w < 3; w++) {
            for (int level = 0; level < 10; level++) {
                weaponAttack[w][level] = (short) ResourceLoader.readIntLE(entry, offset, 2);
                offset += 2;
                weaponExp[w][level] = (short) ResourceLoader.readIntLE(entry, offset, 2);
                offset += 2;
                weaponCrit[w][level] = (byte) ResourceLoader.readIntLE(entry, offset, 1);
                offset++;
            }
        }
        for (int e = 0; e < 5; e++) {
            TextBlock elf = elves[e];
            elf.name = ResourceLoader.readString(entry, offset, 20);
            offset += 20;
            for (int level = 0; level < 6; level++) {
                int length = ResourceLoader.readIntLE(entry, offset, 1);
                offset++;
                elf.lines[level] = ResourceLoader.readString(entry, offset, length);
                offset += length;
            }
            for (int level = 0; level < 6; level++) {
                elf.skillIds[level] = (short) ResourceLoader.readIntLE(entry, offset, 2);
                offset += 2;
            }
            for (int level = 0; level < 6; level++) {
                elf.bonus[level] = (short) ResourceLoader.readIntLE(entry, offset, 2);
                offset += 2;
            }
            elf.successChance = (short) ResourceLoader.readIntLE(entry, offset, 1);
            offset++;
        }
    }

    // column 0 mp, 1 power, 2 rate, 3 duration, 4 bonus, 5 cooldown, at the skill's level
    private int skillValue(int skill, int column) {
        byte level = ((LevelState) player.data).skillLevels[skill];
        return skillData[skill][level > 0 ? level - 1 : 0][column];
    }

    /** Whether weapon s/10 is at the level skill s needs. */
    public final boolean canLearn(int skill) {
        LevelState data = (LevelState) player.data;
        return data.weapons[skill / 10].level >= skillWeaponLevel[skill];
    }

    /** The skill's name, for the skill page's title and its "learned" line. */
    public final String getSkillName(int skill) {
        return ((LevelState) player.data).skills[skill].name;
    }

    public final int getSkillValue(int skill) {
        return skillValue(skill, 1);
    }

    public final int getSkillRate(int skill) {
        return skillValue(skill, 2);
    }

    public final int getSkillDuration(int skill) {
        return skillValue(skill, 3);
    }

    /** The frames a skill's status effect lasts (the same column as getSkillDuration). */
    public final int getEffectDuration(int skill) {
        return getSkillDuration(skill);
    }

    public final int getSkillBonus(int skill) {
        return skillValue(skill, 4);
    }

    /** Frames before the skill can be used again (LevelState.skillCooldowns counts them down). */
    public final int getSkillCooldown(int skill) {
        return skillValue(skill, 5);
    }

    /** Damage of a skill's blow or shot: the skill's power plus its weapon's attack. */
    public final int getAttackPower(int skill) {
        LevelState data = (LevelState) player.data;
        return skillValue(skill, 1) + weaponAttack[skill / 10][data.weapons[skill / 10].level];
    }

    /** Damage of the unit skill 29 leaves (SoundHandler's kind 61). */
    public final int getSkillLevel(int skill) {
        return getAttackPower(skill);
    }

    /** BattleScreen2's elf tab: elf e comes as the companion (unit kind 26) at pixel x, beside the hero. */
    public final void summonElf(int x, int elf) {
        sprites.unloadSprite(stage.unitTable.spriteSets[26]);
        sprites.loadSprite("pet", elf, stage.unitTable.spriteSets[26]);
        stage.createUnit(26, x / mapController.map.tileWidth, player.cell.y);
    }

    /** Whether elf e is the one summoned (its bonus then applies). */
    public final boolean isElfSummoned(int elf) {
        return saveManager.progress.unlocked[elf] && saveManager.progress.selectedHero == elf;
    }

    /** Whether status slot i of the unit runs. */
    public static boolean hasEffect(Character unit, int i) {
        return unit.effects[i].active;
    }

    /** Exp weapon w needs to reach its next level. */
    public final short getExpNeeded(short w) {
        LevelState data = (LevelState) player.data;
        return weaponExp[w][data.weapons[w].level];
    }

    /** Exp weapon w still lacks for its next level. */
    public final int getExpLacking(byte w) {
        return getExpNeeded(w) - ((LevelState) player.data).weapons[w].exp;
    }

    /** Adds exp to weapon w; each level reached gives the weapon a skill point. */
    public final void addSkillExp(int amount, int w) {
        LevelState data = (LevelState) player.data;
        Enemy weapon = data.weapons[w];
        weapon.exp += amount;
        while (weapon.level < 9 && weapon.exp >= getExpNeeded((short) w)) {
            weapon.exp -= getExpNeeded((short) w);
            weapon.level++;
            data.weaponSkillPoints[w]++;
        }
        if (weapon.level >= 9 && weapon.exp > getExpNeeded((short) w)) {
            weapon.exp = getExpNeeded((short) w);
        }
        weapon.critChance = weaponCrit[w][weapon.level];
    }
}
