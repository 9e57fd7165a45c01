package velmevio;

/**
 * Per-frame callbacks of the battle units' state machines.
 *
 * <p>Each group of methods belongs to one kind of unit (the value stored in
 * {@code fsmId}). The enter methods attach the unit's state data, the
 * handle*Event methods react to incoming events and the remaining methods run
 * one animation state each.
 */
public final class BattleHandler {

    private GameState game = GameState.instance;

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
    private GameSaveManager chance;
    private SkillEffects skillEffects;
    private ShotConfigurator shotConfigurator;
    private ScreenPainter screenPainter;

    /** Resolve the cached service references from {@link #game}. */
    public final void bindServices() {
        opcodeDispatcher = game.dispatcher;
        stageController = game.stage;
        playerController = game.player;
        spriteManager = game.sprites;
        spriteBehaviors = game.behaviors;
        achievementManager = game.achievements;
        cameraPanner = game.camera;
        battleScreen = game.screen;
        mapController = game.map;
        sineTable = game.sine;
        chance = game.chance;
        skillEffects = game.skills;
        shotConfigurator = game.shots;
        screenPainter = game.painter;
    }

    /* === State machine 2 === */
    public final void enterWalk(Character unit) {
        ShakeState state = new ShakeState();
        unit.fsmId = 2;
        unit.stateData = state;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        unit.stateCell.tick = 0;
    }

    public final void enterRun(Character unit) {
        ShakeState state = new ShakeState();
        unit.fsmId = 2;
        unit.stateData = state;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        unit.stateCell.tick = 0;
    }

    public final void drawUnitFlipped(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void applyIdle(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void resetUnit(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleWalkEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                return applyDamage(unit, (Stats) e.reader);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                break;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                break;
            case 8:
            case 11:
                unit.hp = 0;
                applyDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 5) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    public final void updateWalk(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            if (unit.type == 25) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            return;
        }
        // try move forward
        if (stageController.canAdvance(unit, unit.facingRight, (int) stageController.walkSpeed(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
            stageController.updatePosition(unit);
            return;
        }
        // blocked, turn around
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
    }

    public final void updateRun(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        }
        if (unit.anim.phase >= 6) {
            if (stageController.canAdvance(unit, unit.facingRight, 30)) {
                StageController.applyMoveSpeed(unit, 30);
            }
            if (stageController.checkLanding(unit, 0, 15)) {
                StageController.setRenderLayer(unit, 5);
                return;
            }
        } else {
            unit.motion.velocityX = 0;
        }
    }

    public final void handleRunFrame(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
            return;
        }
        if (unit.anim.phase == 7) {
            spriteBehaviors.spawnProjectileA(
                    unit.pos.x - 10 * (unit.facingRight ? 1 : -1),
                    unit.pos.y - 32, 1,
                    unit.team, unit.facingRight, 10, 0, 0);
        }
    }

    public final void updateGuard(Character unit) {
        if (unit.anim.kind == 2) {
            spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
            if (!unit.motion.moving) {
                StageController.setRenderLayer(unit, 3);
            }
        } else if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
            battleScreen.spawnEffect(4, unit.pos.x, unit.pos.y, 0, false);
            battleScreen.addScore(stageController.scoreOf(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
            spawnOrbAt(unit.pos.x, unit.pos.y);
        }
        if (unit.anim.phase > 0) {
            StageController.applyMoveSpeed(unit, 0);
        }
    }

    public final void updateHit(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void updateHurt(Character unit) {
        ShakeState timer = (ShakeState) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        timer.timer--;
        if (timer.timer < 0) {
            timer.timer = 0;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    private boolean applyDamage(Character unit, Stats damage) {
        if (unit.hp < damage.amount) {
            unit.hp = 0;
            unit.dying = true;
        } else {
            unit.hp -= damage.amount;
        }
        switch (damage.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                unit.wasHit = true;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
                break;
            default:
                break;
        }
        if (damage.duration > 0) {
            CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
        }
        return true;
    }

    /* === State machine 4 === */
    public final void enterFlee(Character unit) {
        ModifierData modifier = new ModifierData();
        unit.fsmId = 4;
        unit.stateData = modifier;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
        unit.stateCell.tick = 0;
    }

    public final void enterHide(Character unit) {
        ModifierData modifier = new ModifierData();
        unit.fsmId = 4;
        unit.stateData = modifier;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
        unit.stateCell.tick = 0;
    }

    public final void idleFlee(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateFlee(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void endFlee(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleFleeEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                return handleDamageFlee(unit, (Stats) e.reader);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                break;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
                break;
            case 8:
            case 11:
                unit.hp = 0;
                handleDamageFlee(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 9) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    public final void walkFlee(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            if (unit.type == 13) {
                if (unit.hp < stageController.maxHpOf(unit) / 10) {
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
                    return;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
            return;
        }
        if (stageController.canAdvance(unit, unit.facingRight, (int) stageController.walkSpeed(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
            return;
        }
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
    }

    public final void updateFleeing(Character unit) {
        switch (unit.anim.phase) {
            case 0:
                CameraPanner.pan(unit.motion, unit.facingRight ? 15 : -15, 2, 128);
                spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
                break;
            case 1:
            case 2:
                spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
                break;
            case 3:
                if (unit.motion.velocityY <= 0) {
                    spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
                }
                break;
            default:
                if (!unit.motion.moving && spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
                    StageController.faceTarget(unit, unit.target);
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 10);
                }
                break;
        }
        stageController.checkLanding(unit, 0, 15);
    }

    public final void endFleeLoop(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void stopFleeLoop(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        }
    }

    public final void stopFleeLoop2(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        }
    }

    public final void checkFleeEnd(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            if (unit.hp <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void dieFlee(Character unit) {
        StageController.setRenderLayer(unit, 7);
        spawnOrbAt(unit.pos.x, unit.pos.y);
        battleScreen.spawnEffect(7, unit.pos.x, unit.pos.y, 0, false);
    }

    public final void vanishFlee(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
            battleScreen.addScore(stageController.scoreOf(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void landFlee(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
        }
        stageController.checkLanding(unit, 0, 30);
    }

    public final void seekFlee(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void waitFlee(Character unit) {
        ModifierData data = (ModifierData) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        data.timer--;
        if (data.timer < 0) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    private boolean handleDamageFlee(Character unit, Stats damage) {
        unit.hp -= damage.amount;
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
                break;
            case 21:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                }
                break;
            default:
                break;
        }
        if (damage.duration > 0) {
            CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
        }
        return true;
    }

    /* === State machine 7 === */
    public final void enterCast(Character unit) {
        MonsterData data = new MonsterData();
        unit.fsmId = 7;
        unit.stateData = data;
        data.counter = 8;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 0);
        unit.stateCell.tick = (short) -1;
    }

    public final void drawCast(Character unit) {
        int screenX = unit.pos.x - mapController.view.firstColumn * mapController.view.tileWidth - mapController.view.scrollX + mapController.view.originX;
        int screenY = unit.pos.y - mapController.view.firstRow * mapController.view.tileHeight - mapController.view.scrollY + mapController.view.originY + unit.drawOffsetY;
        spriteManager.drawPoseDefault(stageController.world.spriteSets[unit.type], unit.anim.kind, unit.anim.phase, screenX, screenY, !unit.facingRight, 0, 32, 64);
    }

    public final void endCast(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void startCast(Character unit) {
        MonsterData v = (MonsterData) unit.stateData;
        unit.anim.kind = 1;
        v.counter = (byte) game.randomRange(-3, 5);
    }

    public final void updateCast(Character unit) {
        MonsterData v = (MonsterData) unit.stateData;
        unit.pos.y -= v.counter;
        v.counter--;
        if (v.counter < 0) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void enterOrb(Character unit) {
        MonsterData v;
        (v = (MonsterData) unit.stateData).counter = 30;
        v.angle = 0;
        v.centerX = unit.pos.x;
        v.centerY = unit.pos.y;
        unit.anim.kind = 1;
        v.centerX = unit.pos.x - sineTable.sin(v.angle) / v.radiusDivisor;
        v.centerY = unit.pos.y - sineTable.cos(v.angle) / v.radiusDivisor;
    }

    // Spirals the orb in towards the player.
    public final void updateOrb(Character unit) {
        MonsterData v = (MonsterData) unit.stateData;
        if (playerController.player.pos.x != v.centerX) {
            v.centerX += (playerController.player.pos.x - v.centerX) / v.counter;
        }
        if (playerController.player.pos.y != v.centerY) {
            v.centerY += (playerController.player.pos.y - 10 - v.centerY) / v.counter;
        }
        unit.pos.x = v.centerX + sineTable.sin(v.angle) / v.radiusDivisor;
        unit.pos.y = v.centerY + sineTable.cos(v.angle) / v.radiusDivisor;
        v.counter = (byte) (v.counter - 1 - v.decay);
        v.decay++;
        v.radiusDivisor++;
        v.angle += v.angleStep;
        if (v.counter <= 0) {
            v.counter = 1;
            if (playerController.player.pos.x == v.centerX
                    && GameState.abs(playerController.player.pos.y - v.centerY) < 15) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
            }
        }
    }

    public final void endOrb(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
        }
    }

    public final void spawnOrbAt(int x, int y) {
        Character orb;
        MonsterData data = (MonsterData) (orb = stageController.spawnUnit(72, 0, 0)).stateData;
        orb.pos.x = x;
        orb.pos.y = y;
        data.centerX = x;
        data.centerY = y;
        data.angle = (byte) game.randomRange(0, 255);
        data.radiusDivisor = (byte) game.randomRange(5, 8);
        data.angleStep = (byte) game.randomRange(10, 15);
        if (chance.rollChance(50)) {
            data.angleStep = (byte) -data.angleStep;
        }
        stageController.updatePosition(orb);
    }

    /* === State machine 9 === */
    public final void enterPulse(Character unit) {
        ListNode node = new ListNode();
        unit.fsmId = 9;
        unit.stateData = node;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        unit.stateCell.tick = 0;
    }

    public final void enterBlast(Character unit) {
        ListNode node = new ListNode();
        unit.fsmId = 9;
        unit.stateData = node;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        unit.stateCell.tick = 0;
    }

    public final void enterShield(Character unit) {
        ListNode node = new ListNode();
        unit.fsmId = 9;
        unit.stateData = node;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        unit.stateCell.tick = 0;
    }

    public final void idleShield(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endShield(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveShield(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleShieldEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                return handleShieldDamage(unit, (Stats) e.reader);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                break;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
                break;
            case 8:
            case 11:
                unit.hp = 0;
                handleShieldDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 8 && unit.type != 3) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    public final void updateShield(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (stageController.targetInAttackRange(unit) && stageController.canReachRanged(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReachRanged(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            return;
        }
        if (stageController.canAdvance(unit, unit.facingRight, (int) stageController.walkSpeed(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
            stageController.updatePosition(unit);
            return;
        }
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
    }

    public final void updateShieldHeld(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            if (unit.type != 2) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 12);
                return;
            }
            ListNode s = (ListNode) unit.stateData;
            // type 2 fires three times before leaving the state
            s.shotCount++;
            if (s.shotCount >= 3) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 12);
                return;
            }
        } else if (unit.anim.phase == 1) {
            ListNode n = (ListNode) unit.stateData;
            if (unit.type == 3 && !n.wasHit) {
                spriteBehaviors.spawnProjectileB(unit.id,
                        unit.pos.x + 30 * (unit.facingRight ? 1 : -1), unit.pos.y - 25,
                        0, unit.team, unit.facingRight, 25);
                return;
            }
            spriteBehaviors.spawnProjectileB(unit.id,
                    unit.pos.x + 30 * (unit.facingRight ? 1 : -1), unit.pos.y - 27,
                    0, unit.team, unit.facingRight, (short) (unit.type == 1 ? 12 : 14));
        }
    }

    public final void endShieldHold(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void stopShieldHold(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        }
    }

    public final void stopShieldHold2(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        }
    }

    public final void checkShieldEnd(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            if (unit.hp <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        }
    }

    public final void dieShield(Character unit) {
        StageController.setRenderLayer(unit, 7);
        spawnOrbAt(unit.pos.x, unit.pos.y);
        battleScreen.spawnEffect(7, unit.pos.x, unit.pos.y, 0, false);
    }

    public final void vanishShield(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
            battleScreen.addScore(stageController.scoreOf(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void seekShield(Character unit) {
        ListNode data = (ListNode) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            if (unit.type == 3 && !data.wasHit) {
                if (stageController.targetInAttackRange(unit)) {
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 10);
                    return;
                }
            } else {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
            }
        }
    }

    public final void recoverShield(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        }
    }

    public final void retreatShield(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            if (stageController.targetInAttackRange(unit)) {
                StageController.faceTarget(unit, unit.target);
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
        }
    }

    public final void finishShield(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void waitShield(Character unit) {
        ListNode data = (ListNode) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            if (unit.type == 3 && !data.wasHit) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    private boolean handleShieldDamage(Character unit, Stats damage) {
        if (unit.hp < damage.amount) {
            unit.hp = 0;
            unit.dying = true;
        } else {
            unit.hp -= damage.amount;
        }
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
                break;
            case 21:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                }
                break;
            default:
                break;
        }
        if (damage.duration > 0) {
            CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
        }
        if (unit.type == 3) {
            ((ListNode) unit.stateData).wasHit = true;
        }
        return true;
    }

    public final int spawnShieldUnit(int x, int y, boolean team, boolean facingRight) {
        Character spawned;
        (spawned = stageController.spawnUnit(1, 0, 0)).facingRight = facingRight;
        spawned.pos.x = x;
        spawned.pos.y = y;
        spawned.team = team;
        stageController.updatePosition(spawned);
        opcodeDispatcher.executeOpcode(spawned.fsmId, spawned.stateCell, 11);
        return spawned.id;
    }

    /* === State machine 20 === */
    public final void enterAura(Character unit) {
        EmptyEntity empty = new EmptyEntity();
        unit.fsmId = 20;
        unit.stateData = empty;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
        unit.stateCell.tick = 0;
    }

    public final void enterGuardAura(Character unit) {
        EmptyEntity empty = new EmptyEntity();
        unit.fsmId = 20;
        unit.stateData = empty;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
        unit.stateCell.tick = 0;
    }

    public final void enterBurstAura(Character unit) {
        EmptyEntity empty = new EmptyEntity();
        unit.fsmId = 20;
        unit.stateData = empty;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
        unit.stateCell.tick = 0;
    }

    public final void idleAura(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endAura(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveAura(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleAuraEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                return handleAuraDamage(unit, (Stats) e.reader);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
                return true;
            case 8:
            case 11:
                unit.hp = 0;
                return handleAuraDamage(unit, (Stats) e.reader);
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 7) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void updateAura(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
            return;
        }
        if (stageController.canAdvance(unit, unit.facingRight, (int) stageController.walkSpeed(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
            stageController.updatePosition(unit);
            return;
        }
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
    }

    public final boolean handleAuraDefend(Character unit, Cursor event) {
        Cursor e = event;
        if (e.offset == 0 && unit.type == 6) {
            return handleAuraDamageWrapper(unit, event);
        }
        return false;
    }

    public final void attackAura(Character unit) {
        int limit = 0;
        switch (unit.type) {
            case 4:
                limit = 14;
                break;
            case 5:
                limit = 16;
                break;
            case 6:
                limit = 21;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        }
        stageController.checkLanding(unit, 0, limit);
    }

    public final void endAuraHurt(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void stopAuraHurt(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        }
    }

    public final void checkAuraEnd(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            if (unit.hp <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void dieAura(Character unit) {
        StageController.setRenderLayer(unit, 6);
        spawnOrbAt(unit.pos.x, unit.pos.y);
        battleScreen.spawnEffect(7, unit.pos.x, unit.pos.y, 0, false);
    }

    public final void vanishAura(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
            battleScreen.addScore(stageController.scoreOf(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void seekAura(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void recoverAura(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            if (unit.type == 5 || unit.type == 6) {
                if (chance.rollChance(50)) {
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
                    return;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void endAura2(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final boolean handleAuraDamageWrapper(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 10);
                return false;
            default:
                return false;
        }
    }

    public final void endAura3(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final boolean handleAuraDamageWrapper2(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 10);
                return false;
            default:
                return false;
        }
    }

    private boolean handleAuraDamage(Character unit, Stats damage) {
        if (unit.stateCell.state != 10 && unit.stateCell.state != 9) {
            unit.hp -= damage.amount;
            unit.wasHit = true;
            switch (damage.kind) {
                case 10:
                    if (unit.hp <= 0) {
                        unit.dying = true;
                        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                        break;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                    break;
                case 11:
                case 12:
                case 19:
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
                    break;
                case 21:
                    if (unit.hp <= 0) {
                        unit.dying = true;
                        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                    }
                    break;
                default:
                    break;
            }
            if (damage.duration > 0) {
                CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
            }
            return true;
        }
        return false;
    }

    public final int spawnEffectUnit(int x, int y, boolean team, boolean facingRight) {
        Character c;
        (c = stageController.spawnUnit(4, 0, 0)).facingRight = facingRight;
        c.pos.x = x;
        c.pos.y = y;
        c.team = team;
        stageController.updatePosition(c);
        opcodeDispatcher.executeOpcode(c.fsmId, c.stateCell, 7);
        return c.id;
    }

    /* === State machine 24 === */
    public final void enterBurst(Character unit) {
        CounterState animState = new CounterState();
        unit.fsmId = 24;
        unit.stateData = animState;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        unit.stateCell.tick = 0;
    }

    public final void enterBurst2(Character unit) {
        CounterState animState = new CounterState();
        unit.fsmId = 24;
        unit.stateData = animState;
        unit.baseY = (short) unit.pos.y;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        unit.stateCell.tick = 0;
    }

    public final void enterBurst3(Character unit) {
        CounterState animState = new CounterState();
        unit.fsmId = 24;
        unit.stateData = animState;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        unit.stateCell.tick = 0;
    }

    public final void idleBurst(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endBurst(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveBurst(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleBurstEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleStatusBurst(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                break;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
                break;
            case 8:
                unit.hp = 0;
                handleStatusBurst(unit, (Stats) e.reader);
                return true;
            case 11:
                if (unit.stateCell.state != 8 || unit.type == 9) {
                    unit.hp = 0;
                    if (unit.stateCell.state != 6) {
                        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                    }
                }
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 8 && unit.type != 11) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    public final void updateBurst(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (chance.config.mode == 14) {
            if (stageController.targetInAttackRange(unit)) {
                StageController.faceTarget(unit, unit.target);
                unit.motion.velocityX = 0;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                return;
            }
        } else {
            if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
                unit.motion.velocityX = 0;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                return;
            }
            if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
                StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
                return;
            }
            if (stageController.canAdvance(unit, unit.facingRight, (int) stageController.walkSpeed(unit))) {
                StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
                stageController.updatePosition(unit);
                return;
            }
            unit.facingRight = !unit.facingRight;
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
        }
    }

    public final void enterBlastHit(Character unit) {
        int flag = 0;
        switch (unit.type) {
            case 9:
                flag = 15;
                break;
            case 10:
                flag = 17;
                break;
            case 11:
                flag = 17;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
        }
        stageController.checkLanding(unit, 0, flag);
    }

    public final void drawBlastHit(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
        }
    }

    public final void endBlastHit(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        }
    }

    public final void stopBlastHit(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        }
    }

    public final void checkBlastEnd(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            if (unit.hp <= 0) {
                unit.dying = true;
            } else if (unit.type == 11 && chance.rollChance(90)) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 14);
                return;
            }
            StageController.setRenderLayer(unit, 6);
        }
    }

    public final void blastDeath(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            if (unit.hp <= 0) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
        }
    }

    public final void dieBurst(Character unit) {
        StageController.setRenderLayer(unit, 7);
        spawnOrbAt(unit.pos.x, unit.pos.y);
        battleScreen.spawnEffect(7, unit.pos.x, unit.pos.y, 0, false);
    }

    public final void vanishBurst(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
            battleScreen.addScore(stageController.scoreOf(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void seekBurst(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        // look for an opposing unit in the same lane, 2 to 9 columns away
        boolean found = false;
        if (stageController.world.units != null) {
            ListNode units = stageController.world.units;
            for (int index = 0; index < units.size; index++) {
                Character other = (Character) stageController.world.units.get(index);
                if (stageController.stateOf(other) != 3 && stageController.stateOf(other) != 5
                        && unit.team != other.team && unit != other) {
                    byte distance = (byte) GameState.abs(unit.gridPos.x - other.gridPos.x);
                    if (GameState.abs(unit.baseY - other.baseY) < 48 && distance >= 2 && distance <= 9) {
                        unit.target = other;
                        found = true;
                        break;
                    }
                }
            }
        }
        if (found) {
            StageController.faceTarget(unit, unit.target);
            if (unit.type == 9) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 10);
                return;
            }
            // jump next to the target, falling back to the old cell if there is no ground
            int gap = 2;
            if (chance.config.mode == 14) {
                gap = 1;
            }
            int oldX = unit.gridPos.x;
            int oldY = unit.gridPos.y;
            unit.gridPos.y = unit.target.gridPos.y;
            if (unit.target.gridPos.x > unit.gridPos.x) {
                unit.gridPos.x = unit.target.gridPos.x + gap;
                if (unit.gridPos.x > mapController.view.lastColumn) {
                    unit.gridPos.x = mapController.view.lastColumn;
                }
                unit.facingRight = false;
            } else {
                unit.gridPos.x = unit.target.gridPos.x - gap;
                if (unit.gridPos.x < 0) {
                    unit.gridPos.x = 0;
                }
                unit.facingRight = true;
            }
            stageController.placeAtCell(unit, unit.gridPos.x, unit.gridPos.y);
            boolean placed;
            if (stageController.canAdvance(unit, unit.facingRight, 0)) {
                placed = true;
            } else {
                BoxedInt groundY = new BoxedInt(unit.pos.y);
                boolean onGround = playerController.findGround(unit, unit.pos.y, unit.pos.x, unit.pos.y + 1, groundY);
                unit.pos.y = groundY.value;
                if (onGround) {
                    placed = true;
                } else {
                    unit.gridPos.x = oldX;
                    unit.gridPos.y = oldY;
                    stageController.placeAtCell(unit, unit.gridPos.x, unit.gridPos.y);
                    placed = false;
                }
            }
            if (placed) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 11);
            }
        }
    }

    public final void waitBurst(Character unit) {
        CounterState data = (CounterState) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            if (unit.type != 9) {
                if (unit.type == 10) {
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 13);
                    return;
                }
                if (chance.rollChance(10)) {
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 13);
                    return;
                }
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void finishBurst(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void recoverBurst(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 12);
        }
    }

    public final void finishBurst2(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void teleportBurst(Character unit) {
        StageController.setRenderLayer(unit, 11);
        int gap = 2;
        if (chance.config.mode == 14) {
            gap = 1;
        }
        int oldX = unit.gridPos.x;
        int oldY = unit.gridPos.y;
        if (unit.target.gridPos.x > unit.gridPos.x) {
            unit.gridPos.x = unit.target.gridPos.x + gap;
            if (unit.gridPos.x > mapController.view.lastColumn) {
                unit.gridPos.x = mapController.view.lastColumn;
            }
            unit.facingRight = false;
        } else {
            unit.gridPos.x = unit.target.gridPos.x - gap;
            if (unit.gridPos.x < 0) {
                unit.gridPos.x = 0;
            }
            unit.facingRight = true;
        }
        stageController.placeAtCell(unit, unit.gridPos.x, unit.gridPos.y);
        if (!stageController.canAdvance(unit, unit.facingRight, 0)) {
            BoxedInt groundY = new BoxedInt(unit.pos.y);
            boolean onGround = playerController.findGround(unit, unit.pos.y, unit.pos.x, unit.target.pos.y, groundY);
            unit.pos.y = groundY.value;
            if (!onGround) {
                unit.gridPos.x = oldX;
                unit.gridPos.y = oldY;
                stageController.placeAtCell(unit, unit.gridPos.x, unit.gridPos.y);
            }
        }
    }

    public final void recoverBurst2(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 12);
        }
    }

    public final void recoverBurst3(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 12);
        }
    }

    private boolean handleStatusBurst(Character unit, Stats damage) {
        unit.hp -= damage.amount;
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
                break;
            case 21:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                }
                break;
            default:
                break;
        }
        if (damage.duration > 0) {
            CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
        }
        return true;
    }

    /* === State machine 25 === */
    public final void enterWave(Character unit) {
        EffectData state = new EffectData();
        unit.fsmId = 25;
        unit.stateData = state;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        unit.stateCell.tick = 0;
    }

    public final void enterWave2(Character unit) {
        EffectData state = new EffectData();
        unit.fsmId = 25;
        unit.stateData = state;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        unit.stateCell.tick = 0;
    }

    public final void idleWave(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endWaveSlots(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveWave(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleWaveEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleWaveDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                return true;
            case 8:
            case 11:
                unit.hp = 0;
                handleWaveDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 1) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                }
                return true;
            default:
                return false;
        }
    }

    public final void seekWave(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
        }
    }

    public final void updateWave(Character unit) {
        EffectData v = (EffectData) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        v.timer--;
        if (v.timer < 0) {
            v.timer = 0;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
        }
    }

    public final void walkWave(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
        } else if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
        }
        if (unit.anim.phase == 0) {
            if (stageController.canAdvance(unit, unit.facingRight, 20)) {
                CameraPanner.pan(unit.motion, unit.facingRight ? 5 : -5, 8, 128);
            } else {
                unit.facingRight = !unit.facingRight;
                StageController.applyMoveSpeed(unit, 0);
            }
        }
        if (!unit.motion.moving) {
            unit.motion.velocityX = 0;
        }
    }

    public final void attackWave(Character unit) {
        if (unit.anim.kind == 6) {
            if (unit.anim.phase == 6) {
                spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
                CameraPanner.pan(unit.motion, unit.facingRight ? 5 : -5, 7, 256);
            } else if (unit.anim.phase == 7) {
                int limit = 6;
                if (unit.type == 23) {
                    limit = 13;
                }
                if (stageController.checkLanding(unit, 0, limit)) {
                    StageController.setRenderLayer(unit, 8);
                    CameraPanner.pan(unit.motion, !unit.facingRight ? 5 : -5, 7, 256);
                } else if (!unit.motion.moving) {
                    StageController.setRenderLayer(unit, 7);
                    spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
                }
            } else {
                spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
            }
        } else if (unit.anim.kind == 8) {
            if (unit.anim.phase == 1) {
                if (!unit.motion.moving) {
                    spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
                }
            } else if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
            }
        } else if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
        }
        if (!unit.motion.moving) {
            unit.motion.velocityX = 0;
        }
    }

    public final void endWaveHurt(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
        }
    }

    public final void stopWaveHurt(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        }
    }

    public final void endWave(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        }
    }

    public final void checkWaveEnd(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            if (unit.hp <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void dieWave(Character unit) {
        StageController.setRenderLayer(unit, 9);
        spawnOrbAt(unit.pos.x, unit.pos.y);
        battleScreen.spawnEffect(7, unit.pos.x, unit.pos.y, 0, false);
    }

    public final void vanishWave(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
            battleScreen.addScore(stageController.scoreOf(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    private void handleWaveDamage(Character unit, Stats damage) {
        unit.hp -= damage.amount;
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    unit.hp = 0;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                break;
            case 21:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    unit.hp = 0;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
                }
                break;
            default:
                break;
        }
        if (damage.duration > 0) {
            CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
        }
    }

    /* === State machine 26 === */
    public final void enterPulse2(Character unit) {
        enterPulseState(unit);
    }

    public final void enterPulse3(Character unit) {
        enterPulseState(unit);
    }

    private void enterPulseState(Character unit) {
        unit.fsmId = 26;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        unit.stateCell.tick = 0;
    }

    public final void updatePulse2(Character unit) {
        stageController.drawUnit(unit);
    }

    public final void drawPulse2(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void updatePulse3(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleStrikeEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleStrikeDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                return true;
            case 8:
            case 11:
                unit.hp = 0;
                handleStrikeDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 5) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void attackStrike(Character unit) {
        if (unit.anim.phase == 1) {
            if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
            }
            if (stageController.canAdvance(unit, unit.facingRight, 30)) {
                CameraPanner.pan(unit.motion, unit.facingRight ? 12 : -12, 8, 256);
                spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
                return;
            }
            unit.facingRight = !unit.facingRight;
            StageController.applyMoveSpeed(unit, 0);
            return;
        }
        if (unit.anim.phase == 2) {
            int limit = 7;
            if (!unit.motion.moving) {
                spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
            }
            if (unit.type == 21) {
                limit = 9;
            }
            if (stageController.checkLanding(unit, 0, limit) && unit.type == 21) {
                skillEffects.applyEffect(unit.target, 0);
                return;
            }
        } else if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        }
    }

    public final void checkStrikeEnd(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            if (unit.hp <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        }
    }

    public final void stopStrikeHurt(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
        }
    }

    public final void dieStrike(Character unit) {
        StageController.setRenderLayer(unit, 4);
        spawnOrbAt(unit.pos.x, unit.pos.y);
        battleScreen.spawnEffect(7, unit.pos.x, unit.pos.y, 0, false);
    }

    public final void vanishStrike(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
        }
    }

    public final void seekStrike(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            if (game.frozen) {
                return;
            }
            if (stageController.findTarget(unit)) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
            }
        }
    }

    public final void finishStrike(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    private void handleStrikeDamage(Character unit, Stats damage) {
        if (unit.hp < damage.amount) {
            unit.hp = 0;
            unit.dying = true;
        } else {
            unit.hp -= damage.amount;
        }
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                break;
            case 21:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                }
                break;
            default:
                break;
        }
        if (damage.duration > 0) {
            CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
        }
    }

    /* === State machine 28 === */
    public final void enterPatrol(Character unit) {
        FadeState state = new FadeState();
        unit.fsmId = 28;
        unit.stateData = state;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        unit.stateCell.tick = 0;
    }

    public final void enterPatrol2(Character unit) {
        FadeState state = new FadeState();
        unit.fsmId = 28;
        unit.stateData = state;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        unit.stateCell.tick = 0;
    }

    public final void idlePatrol(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endPatrol(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void movePatrol(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handlePatrolEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handlePatrolDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                return true;
            case 8:
            case 11:
                unit.hp = 0;
                handlePatrolDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 6) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void walkPatrol(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            byte distance = (byte) GameState.abs(unit.gridPos.x - unit.target.gridPos.x);
            StageController.faceTarget(unit, unit.target);
            if (distance > 3) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
            return;
        }
        if (stageController.canAdvance(unit, unit.facingRight, (int) stageController.walkSpeed(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
            stageController.updatePosition(unit);
            return;
        }
        unit.facingRight = !unit.facingRight;
        StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
    }

    public final void attackPatrol(Character unit) {
        int limit = 0;
        switch (unit.type) {
            case 18:
                limit = 12;
                break;
            case 19:
                limit = 14;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
        }
        stageController.checkLanding(unit, 0, limit);
    }

    public final void shootPatrol(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
            return;
        }
        if (unit.anim.phase == 5 || unit.anim.phase == 7) {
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
            spriteBehaviors.spawnBolt(unit.pos.x - 10, unit.pos.y - 28, unit.team, unit.facingRight, (short) power);
        }
    }

    public final void endPatrolHurt(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void checkPatrolEnd(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            if (unit.hp <= 0) {
                unit.dying = true;
                unit.alive = false;
                spawnOrbAt(unit.pos.x, unit.pos.y);
            } else {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
            }
        }
        if (unit.anim.phase == 5 || unit.anim.phase == 10) {
            chance.rollChance(50);
        }
    }

    public final void seekPatrol(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void waitPatrol(Character unit) {
        FadeState data = (FadeState) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    private void handlePatrolDamage(Character unit, Stats damage) {
        unit.hp -= damage.amount;
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                ShotConfigurator.configure(damage, 10, damage.amount, damage.dx <= 0);
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
                break;
            case 21:
                if (unit.hp <= 0) {
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                }
                break;
            default:
                break;
        }
        if (damage.duration > 0) {
            CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
        }
    }

    /* === State machine 30 === */
    public final void enterDrift(Character unit) {
        PauseState state = new PauseState();
        unit.fsmId = 30;
        unit.stateData = state;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
        unit.stateCell.tick = 0;
    }

    public final void idleDrift(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endDrift(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveDrift(Character unit) {
        unit.facingRight = false;
        if (unit.stateCell.state != 2) {
            unit.pos.x++;
            stageController.updatePosition(unit);
            if (stageController.checkLanding(unit, 0, 10)) {
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.pos.x, unit.pos.y, 0, false);
            }
        }
    }

    public final boolean handleDriftEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.pos.x, unit.pos.y, 0, false);
                battleScreen.addScore(stageController.scoreOf(unit));
                return true;
            default:
                return false;
        }
    }

    public final void shootDrift(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
            return;
        }
        if (unit.anim.phase == 2) {
            spriteBehaviors.spawnProjectileA(unit.pos.x + 5 * (unit.facingRight ? 1 : -1), unit.pos.y, 1,
                    unit.team, unit.facingRight, 10, 0, 0);
            spriteBehaviors.spawnProjectileA(unit.pos.x + 5 * (unit.facingRight ? 1 : -1), unit.pos.y, 0,
                    unit.team, unit.facingRight, 10, 0, 0);
            spriteBehaviors.spawnProjectileA(unit.pos.x + 5 * (unit.facingRight ? 1 : -1), unit.pos.y, 2,
                    unit.team, unit.facingRight, 10, 0, 0);
        }
    }

    public final void seekDrift(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        // act only while well inside the visible columns; units left behind are removed
        boolean ready;
        if (!game.frozen) {
            if (playerController.player != null && unit.alive
                    && unit.gridPos.x > mapController.view.firstColumn + 1
                    && unit.gridPos.x < mapController.view.firstColumn + mapController.view.visibleColumns - 3) {
                ready = true;
            } else {
                if (unit.gridPos.x < mapController.view.firstColumn - 1) {
                    unit.alive = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void waitDrift(Character unit) {
        PauseState data = (PauseState) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    /* === State machine 31 === */
    public final void enterGlide(Character unit) {
        StateByte state = new StateByte();
        unit.fsmId = 31;
        unit.stateData = state;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
        unit.stateCell.tick = 0;
    }

    public final void idleGlide(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endGlide(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveGlide(Character unit) {
        unit.facingRight = false;
        if (unit.stateCell.state != 2) {
            unit.pos.x++;
            stageController.updatePosition(unit);
            if (stageController.checkLanding(unit, 0, 10)) {
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.pos.x, unit.pos.y, 0, false);
            }
        }
    }

    public final boolean handleGlideEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.pos.x, unit.pos.y, 0, false);
                battleScreen.addScore(stageController.scoreOf(unit));
                return true;
            default:
                return false;
        }
    }

    public final void shootGlide(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
            return;
        }
        if (unit.anim.phase == 2 || unit.anim.phase == 6 || unit.anim.phase == 10) {
            spriteBehaviors.spawnProjectileA(unit.pos.x + 5 * (unit.facingRight ? 1 : -1), unit.pos.y, 3,
                    unit.team, unit.facingRight, 10, playerController.player.pos.x, playerController.player.pos.y);
        }
    }

    public final void seekGlide(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        boolean ready;
        if (stageController.world.units != null && !game.frozen) {
            if (unit != null && unit.alive
                    && unit.gridPos.x > mapController.view.firstColumn + 1
                    && unit.gridPos.x < mapController.view.firstColumn + mapController.view.visibleColumns - 3) {
                ready = true;
            } else {
                if (unit.gridPos.x < mapController.view.firstColumn - 1) {
                    unit.alive = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void waitGlide(Character unit) {
        StateByte data = (StateByte) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    /* === State machine 32 === */
    public final void enterWaver(Character unit) {
        ValueRecord data = new ValueRecord();
        unit.fsmId = 32;
        unit.stateData = data;
        if (chance.rollChance(50)) {
            data.angle = 0;
        } else {
            data.angle = 128;
        }
        data.baseY = unit.pos.y;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        unit.stateCell.tick = 0;
    }

    public final void idleWaver(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endWaver(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveWaver(Character unit) {
        ValueRecord data = (ValueRecord) unit.stateData;
        unit.facingRight = false;
        if (unit.stateCell.state != 1) {
            unit.pos.x--;
            unit.pos.y = data.baseY + sineTable.sin(data.angle) / 5;
            data.angle += 8;
            if (stageController.checkLanding(unit, 0, 10)) {
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.pos.x, unit.pos.y, 0, false);
            }
        }
    }

    public final boolean handleWaverEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.pos.x, unit.pos.y, 0, false);
                battleScreen.addScore(stageController.scoreOf(unit));
                return true;
            default:
                return false;
        }
    }

    public final void seekWaver(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        boolean ready;
        if (stageController.world.units != null && !game.frozen) {
            if (unit != null && unit.alive
                    && unit.gridPos.x > mapController.view.firstColumn + 1
                    && unit.gridPos.x < mapController.view.firstColumn + mapController.view.visibleColumns - 1) {
                ready = true;
            } else {
                if (unit.gridPos.x < mapController.view.firstColumn - 1) {
                    unit.alive = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
        }
    }

    public final void animateWaver(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
    }

    /* === State machine 33 === */
    public final void enterBob(Character unit) {
        TimedRecord data = new TimedRecord();
        unit.fsmId = 33;
        unit.stateData = data;
        if (chance.rollChance(50)) {
            data.angle = 0;
        } else {
            data.angle = 128;
        }
        data.baseY = unit.pos.y;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
        unit.stateCell.tick = 0;
    }

    public final void idleBob(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endBob(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveBob(Character unit) {
        TimedRecord data = (TimedRecord) unit.stateData;
        unit.facingRight = false;
        if (unit.stateCell.state != 2) {
            unit.pos.x--;
            unit.pos.y = data.baseY + sineTable.sin(data.angle) / 5;
            data.angle += 8;
            stageController.updatePosition(unit);
            if (stageController.checkLanding(unit, 0, 10)) {
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.pos.x, unit.pos.y, 0, false);
            }
        }
    }

    public final boolean handleBobEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                unit.alive = false;
                battleScreen.spawnEffect(4, unit.pos.x, unit.pos.y, 0, false);
                battleScreen.addScore(stageController.scoreOf(unit));
                return true;
            default:
                return false;
        }
    }

    public final void shootBob(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
            return;
        }
        if (unit.anim.phase == 2) {
            spriteBehaviors.spawnProjectileA(unit.pos.x + 5 * (unit.facingRight ? 1 : -1), unit.pos.y, 3,
                    unit.team, unit.facingRight, 10, playerController.player.pos.x, playerController.player.pos.y);
        }
    }

    public final void seekBob(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        boolean ready;
        if (stageController.world.units != null && !game.frozen) {
            if (unit != null && unit.alive
                    && unit.gridPos.x > mapController.view.firstColumn + 1
                    && unit.gridPos.x < mapController.view.firstColumn + mapController.view.visibleColumns - 3) {
                ready = true;
            } else {
                if (unit.gridPos.x < mapController.view.firstColumn - 1) {
                    unit.alive = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void startBobWait(Character unit) {
        TimedRecord data;
        (data = (TimedRecord) unit.stateData).timer = 30;
        StageController.setRenderLayer(unit, 0);
    }

    public final void waitBob(Character unit) {
        TimedRecord data = (TimedRecord) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    /* === State machine 35 === */
    public final void enterSummoner(Character unit) {
        SizeState data = new SizeState();
        for (int i = 0; i < 2; i++) {
            data.summonIds[i] = -1;
        }
        unit.fsmId = 35;
        unit.stateData = data;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        unit.stateCell.tick = 0;
    }

    public final void enterSummoner2(Character unit) {
        SizeState data = new SizeState();
        for (int i = 0; i < 2; i++) {
            data.summonIds[i] = -1;
        }
        unit.fsmId = 35;
        unit.stateData = data;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        unit.stateCell.tick = 0;
    }

    public final void idleSummoner(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endSummoner(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveSummoner(Character unit) {
        SizeState data;
        if ((data = (SizeState) unit.stateData).cooldown >= 0) {
            data.cooldown--;
        }
        playerController.moveActor(unit);
    }

    public final boolean handleSummonerEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                handleSummonerDamage(unit, (Stats) e.reader);
                return true;
            case 8:
            case 11:
                unit.hp = 0;
                handleSummonerDamage(unit, (Stats) e.reader);
                return true;
            default:
                return false;
        }
    }

    public final void startSummonerAttack(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void attackSummoner(Character unit) {
        int limit = 0;
        switch (unit.type) {
            case 7:
                limit = 10;
                break;
            case 8:
                limit = 20;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        }
        if (stageController.checkLanding(unit, 0, limit)) {
            screenPainter.flash(1, 4);
        }
    }

    public final void startSummonerCast(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void castSummoner(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
            return;
        }
        if (unit.anim.phase == 3) {
            SizeState data = (SizeState) unit.stateData;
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
            spriteBehaviors.spawnHomingShot(unit.pos.x, unit.pos.y, data.targetX, data.targetY, unit.team, unit.facingRight, (short) power);
        }
    }

    public final void startSummonerSummon(Character unit) {
        StageController.setRenderLayer(unit, 6);
    }

    public final void summonSummoner(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            if (unit.anim.kind == 6) {
                StageController.setRenderLayer(unit, 8);
                return;
            }
            if (unit.anim.kind == 7) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                return;
            }
            if (unit.anim.kind == 8) {
                SizeState data = (SizeState) unit.stateData;
                StageController.setRenderLayer(unit, 7);
                for (int i = 0; i < 2; i++) {
                    if (data.summonIds[i] == -1) {
                        data.cooldown = 100;
                        data.summonIds[i] = spawnShieldUnit(unit.pos.x, unit.pos.y, unit.team, unit.facingRight);
                        return;
                    }
                }
                return;
            }
        }
    }

    public final void startSummonerDeath(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void dieSummoner(Character unit) {
        unit.motion.velocityX = 0;
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim)) {
            if (unit.hp < 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        }
    }

    public final void startSummonerIdle(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void seekSummoner(Character unit) {
        SizeState data = (SizeState) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        if (unit.hp < 0) {
            unit.dying = true;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
            return;
        }
        // pick the first opposing unit within 17 columns
        boolean found = false;
        if (stageController.world.units != null && !game.frozen) {
            ListNode units = stageController.world.units;
            for (int index = 0; index < units.size; index++) {
                Character other = (Character) stageController.world.units.get(index);
                if (stageController.stateOf(other) != 3 && stageController.stateOf(other) != 5
                        && unit.team != other.team && unit != other
                        && (byte) GameState.abs(unit.gridPos.x - other.gridPos.x) <= 17) {
                    unit.target = other;
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            byte distance = (byte) GameState.abs(unit.gridPos.x - unit.target.gridPos.x);
            StageController.faceTarget(unit, unit.target);
            if (distance <= 7 && (distance <= 7 || GameState.abs(unit.gridPos.y - unit.target.gridPos.y) <= 5)) {
                if (distance < 7 && GameState.abs(unit.gridPos.y - unit.target.gridPos.y) <= 0) {
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
            } else if (data.cooldown < 0) {
                if (unit.type == 8 && chance.rollChance(30)) {
                    boolean freeSlot = false;
                    for (int slot = 0; slot < 2; slot++) {
                        if (data.summonIds[slot] == -1 || stageController.findById(data.summonIds[slot]) == null) {
                            data.summonIds[slot] = -1;
                            freeSlot = true;
                            break;
                        }
                    }
                    if (freeSlot && chance.rollChance(60)) {
                        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                        return;
                    }
                    data.targetX = unit.target.gridPos.x;
                    data.targetY = unit.target.gridPos.y;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                    return;
                }
                data.targetX = unit.target.gridPos.x;
                data.targetY = unit.target.gridPos.y;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                return;
            }
        }
    }

    private void handleSummonerDamage(Character unit, Stats damage) {
        unit.hp -= damage.amount;
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    skillEffects.clearEffects(unit);
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                }
                break;
            default:
                break;
        }
    }

    public final void startSummonerVanish(Character unit) {
        SpriteManager.resetOverlay(unit.overlay);
        unit.overlay.kind = 5;
        StageController.setRenderLayer(unit, 4);
    }

    public final void vanishSummoner(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
            spawnOrbAt(unit.pos.x, unit.pos.y);
        }
        if (unit.anim.phase == 5 || unit.anim.phase == 10) {
            chance.rollChance(50);
        }
    }

    /* === State machine 39 === */
    public final void enterCaster(Character unit) {
        Collider data = new Collider();
        unit.fsmId = 39;
        unit.stateData = data;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
        unit.stateCell.tick = 0;
        for (int i = 0; i < 3; i++) {
            data.minionIds[i] = -1;
        }
    }

    public final void idleCaster(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endCaster(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveCaster(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleCasterEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleCasterDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 9);
                return true;
            case 8:
            case 11:
                unit.hp = 0;
                handleCasterDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 9) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void startCasterWalk(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void walkCaster(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (stageController.targetInAttackRange(unit) && stageController.canReachRanged(unit, unit.target) && !unit.statuses[6].active) {
            StageController.faceTarget(unit, unit.target);
            unit.motion.velocityX = 0;
            if (unit.type == 15) {
                boolean freeSlot = false;
                Collider data = (Collider) unit.stateData;
                for (int slot = 0; slot < 3; slot++) {
                    if (data.minionIds[slot] == -1 || stageController.findById(data.minionIds[slot]) == null) {
                        data.minionIds[slot] = -1;
                        freeSlot = true;
                    }
                }
                if (freeSlot) {
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                    return;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                return;
            }
            if (unit.type != 16) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                return;
            }
            if (unit.target != null && !unit.target.statuses[7].active) {
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
                return;
            }
        } else {
            if (stageController.targetInSight(unit) && stageController.canReachRanged(unit, unit.target) && !unit.statuses[6].active) {
                StageController.faceTarget(unit, unit.target);
                StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
                return;
            }
            if (stageController.canAdvance(unit, unit.facingRight, (int) stageController.walkSpeed(unit))) {
                StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
                stageController.updatePosition(unit);
                return;
            }
            unit.facingRight = !unit.facingRight;
            StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
        }
    }

    public final void startCasterAttack(Character unit) {
        StageController.setRenderLayer(unit, 7);
        SpriteManager.resetOverlay(unit.overlay);
        unit.overlay.kind = 8;
    }

    public final void attackCaster(Character unit) {
        Collider data = (Collider) unit.stateData;
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 10);
            return;
        }
        if (unit.type == 14 && unit.anim.phase == 7) {
            data.alternate = !data.alternate;
            spriteBehaviors.spawnBeam(unit.id, unit.target.pos.x,
                    mapController.groundRowAt(unit.target.gridPos.x, unit.target.gridPos.y) * mapController.view.tileHeight,
                    unit.team, unit.facingRight, 20, data.alternate);
            return;
        }
        if (unit.type == 15 && unit.anim.cycle == 1) {
            if (unit.anim.phase == 5 || unit.anim.phase == 7) {
                for (int i = 0; i < 3; i++) {
                    if (data.minionIds[i] == -1) {
                        int offset = 30;
                        if (unit.anim.phase == 6) {
                            offset = 50;
                        } else if (unit.anim.phase == 7) {
                            offset = 70;
                        }
                        int minionX = unit.pos.x + offset * (unit.facingRight ? 1 : -1);
                        int minionY = unit.pos.y;
                        Character minion;
                        (minion = stageController.spawnUnit(74, 0, 0)).facingRight = unit.facingRight;
                        minion.pos.x = minionX;
                        minion.pos.y = minionY;
                        minion.team = unit.team;
                        stageController.updatePosition(minion);
                        opcodeDispatcher.executeOpcode(minion.fsmId, minion.stateCell, 4);
                        data.minionIds[i] = minion.id;
                        return;
                    }
                }
                return;
            }
        } else if (unit.type == 16 && unit.anim.phase == 3 && unit.target != null) {
            spriteBehaviors.spawnStrike(unit.id, unit.target.pos.x, unit.target.pos.y, unit.team, unit.facingRight, 15);
        }
    }

    public final void startCasterSpecial(Character unit) {
        StageController.setRenderLayer(unit, 9);
        SpriteManager.resetOverlay(unit.overlay);
        unit.overlay.kind = 10;
    }

    public final void specialCaster(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 10);
            return;
        }
        if (unit.anim.phase == 9) {
            spriteBehaviors.spawnBlast(unit.id, unit.pos.x + 39 * (unit.facingRight ? 1 : -1), unit.pos.y - 35,
                    unit.team, unit.facingRight, (short) 15);
        }
    }

    public final void startCasterHurt(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void hurtCaster(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void startCasterKnock(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void knockCaster(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
        }
    }

    public final void startCasterFreeze(Character unit) {
        StageController.setRenderLayer(unit, 5);
    }

    public final void freezeCaster(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
        }
    }

    public final void startCasterFall(Character unit) {
        StageController.setRenderLayer(unit, 4);
    }

    public final void fallCaster(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            if (unit.hp <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void dieCaster(Character unit) {
        StageController.setRenderLayer(unit, 6);
        spawnOrbAt(unit.pos.x, unit.pos.y);
        battleScreen.spawnEffect(7, unit.pos.x, unit.pos.y, 0, false);
    }

    public final void vanishCaster(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
            battleScreen.addScore(stageController.scoreOf(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void startCasterIdle(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void seekCaster(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void startCasterWait(Character unit) {
        Collider data = (Collider) unit.stateData;
        StageController.setRenderLayer(unit, 0);
        data.timer = 25;
    }

    public final void waitCaster(Character unit) {
        Collider data = (Collider) unit.stateData;
        data.timer--;
        if (data.timer < 0 && spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            data.timer = 0;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    private void handleCasterDamage(Character unit, Stats damage) {
        unit.hp -= damage.amount;
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
                break;
            case 21:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
                }
                break;
            default:
                break;
        }
        if (damage.duration > 0) {
            CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
        }
    }

    /* === State machine 43 === */
    public final void enterCrawler(Character unit) {
        unit.fsmId = 43;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
        unit.stateCell.tick = 0;
    }

    public final void idleCrawler(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endCrawler(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveCrawler(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleCrawlerEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleCrawlerDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                return true;
            case 4:
                return true;
            case 8:
            case 11:
                unit.hp = 0;
                handleCrawlerDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                return true;
            default:
                return false;
        }
    }

    public final void startCrawlerHop(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void hopCrawler(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (unit.anim.phase == 1) {
            if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
            }
            if (stageController.canAdvance(unit, unit.facingRight, 30)) {
                int speed = game.randomRange(8, 14);
                CameraPanner.pan(unit.motion, unit.facingRight ? speed : -speed, 15, 128);
                spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
                return;
            }
            int speed = game.randomRange(8, 14);
            unit.facingRight = !unit.facingRight;
            CameraPanner.pan(unit.motion, unit.facingRight ? speed : -speed, 15, 128);
            spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
            return;
        }
        if (unit.anim.phase == 2) {
            stageController.checkLanding(unit, 0, 7);
        }
    }

    public final void startCrawlerHurt(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void hurtCrawler(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            if (unit.hp <= 0) {
                unit.alive = false;
                return;
            }
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void startCrawlerRecover(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void recoverCrawler(Character unit) {
        spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
        }
    }

    public final void startCrawlerLand(Character unit) {
        StageController.setRenderLayer(unit, 4);
    }

    public final void landCrawler(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    private void handleCrawlerDamage(Character unit, Stats damage) {
        if (unit.hp < damage.amount) {
            unit.hp = 0;
            unit.dying = true;
        } else {
            unit.hp -= damage.amount;
        }
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                break;
            case 21:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                }
                break;
            default:
                break;
        }
        if (damage.duration > 0) {
            CameraPanner.pan(unit.motion, damage.dx, damage.dy, damage.duration);
        }
    }

    /* === State machine 44 === */
    public final void enterAmbusher(Character unit) {
        TimerState2 state = new TimerState2();
        unit.fsmId = 44;
        unit.stateData = state;
        opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 7);
        unit.stateCell.tick = 0;
    }

    public final void idleAmbusher(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void endAmbusher(Character unit) {
        opcodeDispatcher.runSlots(unit.fsmId, unit.stateCell);
    }

    public final void moveAmbusher(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean handleAmbusherEvent(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                handleAmbusherDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.gridPos.x > unit.targetColumn) {
                    unit.facingRight = false;
                } else {
                    unit.facingRight = true;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
                return true;
            case 8:
            case 11:
                unit.hp = 0;
                handleAmbusherDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.anim.phase = 0;
                unit.anim.kind = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.stateCell.state == 7) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.facingRight = false;
                    } else {
                        unit.facingRight = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void startAmbusherWalk(Character unit) {
        StageController.setRenderLayer(unit, 4);
    }

    public final void walkAmbusher(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            if (unit.anim.phaseCount == 7) {
                StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
                return;
            }
            unit.motion.velocityX = 0;
            return;
        }
        if (stageController.canAdvance(unit, unit.facingRight, (int) stageController.walkSpeed(unit))) {
            if (unit.anim.phaseCount == 7) {
                StageController.applyMoveSpeed(unit, (int) stageController.walkSpeed(unit));
                return;
            }
            unit.motion.velocityX = 0;
            return;
        }
        unit.facingRight = !unit.facingRight;
    }

    public final void startAmbusherAttack(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void attackAmbusher(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 8);
        }
        stageController.checkLanding(unit, 0, 15);
    }

    public final void startAmbusherHurt(Character unit) {
        StageController.setRenderLayer(unit, 5);
    }

    public final void hurtAmbusher(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void startAmbusherKnock(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void knockAmbusher(Character unit) {
        if (spriteManager.advancePose(stageController.world.spriteSets[unit.type], unit.anim) && !unit.motion.moving) {
            unit.dying = true;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 5);
        }
    }

    public final void dieAmbusher(Character unit) {
        StageController.setRenderLayer(unit, 9);
        spawnOrbAt(unit.pos.x, unit.pos.y);
        battleScreen.spawnEffect(7, unit.pos.x, unit.pos.y, 0, false);
    }

    public final void vanishAmbusher(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            unit.alive = false;
            battleScreen.addScore(stageController.scoreOf(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void startAmbusherRise(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void riseAmbusher(Character unit) {
        if (spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim)) {
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    public final void startAmbusherSeek(Character unit) {
        StageController.setRenderLayer(unit, 8);
    }

    public final void seekAmbusher(Character unit) {
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 6);
        }
    }

    public final void startAmbusherWait(Character unit) {
        TimerState2 data;
        (data = (TimerState2) unit.stateData).timer = 15;
        StageController.setRenderLayer(unit, 0);
    }

    public final void waitAmbusher(Character unit) {
        TimerState2 data = (TimerState2) unit.stateData;
        spriteManager.advanceFrame(stageController.world.spriteSets[unit.type], unit.anim);
        if (game.frozen) {
            return;
        }
        data.timer--;
        if (data.timer < 0) {
            data.timer = 0;
            opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 1);
        }
    }

    private void handleAmbusherDamage(Character unit, Stats damage) {
        unit.hp -= damage.amount;
        unit.wasHit = true;
        switch (damage.kind) {
            case 10:
            case 11:
            case 12:
            case 19:
                if (unit.hp <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 4);
                    return;
                }
                opcodeDispatcher.executeOpcode(unit.fsmId, unit.stateCell, 3);
                break;
            default:
                break;
        }
    }

    public final int spawnAmbusher(int x, int y, boolean team, boolean facingRight) {
        Character spawned;
        (spawned = stageController.spawnUnit(17, 0, 0)).facingRight = facingRight;
        spawned.pos.x = x;
        spawned.pos.y = y;
        spawned.team = team;
        stageController.updatePosition(spawned);
        opcodeDispatcher.executeOpcode(spawned.fsmId, spawned.stateCell, 6);
        StageController.setRenderLayer(spawned, 6);
        SpriteManager.resetOverlay(spawned.overlay);
        spawned.overlay.kind = 7;
        return spawned.id;
    }
}
