package velmevio;

/**
 * Per-frame callbacks of the battle units' state machines.
 *
 * <p>Each group of methods belongs to one kind of unit (the value stored in
 * {@code height}). The enter methods attach the unit's state data, the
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
    private GameSaveManager saveManager;
    private SkillEffects skillEffects;
    private ShotConfigurator shotConfigurator;
    private ScreenPainter screenPainter;

    /** Resolve the cached service references from {@link #game}. */
    public final void bindServices() {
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
        ShakeState state = new ShakeState();
        unit.height = 2;
        unit.owner = state;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        unit.animator.slot = 0;
    }

    public final void beginKind25(Character unit) {
        ShakeState state = new ShakeState();
        unit.height = 2;
        unit.owner = state;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        unit.animator.slot = 0;
    }

    public final void endKind24(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind24(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setCooldownA(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkCooldownScan(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                return applyDamage(unit, (Stats) e.reader);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                break;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                break;
            case 8:
            case 11:
                unit.attackPower = 0;
                applyDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 5) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    public final void resetCooldownA(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            if (unit.y == 25) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            return;
        }
        // try move forward
        if (stageController.canStep(unit, unit.isAlive, (int) stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
            stageController.clampToMap(unit);
            return;
        }
        // blocked, turn around
        unit.isAlive = !unit.isAlive;
        StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
    }

    public final void setCooldownB(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        }
        if (unit.statC.level >= 6) {
            if (stageController.canStep(unit, unit.isAlive, 30)) {
                StageController.applyMoveSpeed(unit, 30);
            }
            if (stageController.tryRangedAttack(unit, 0, 15)) {
                StageController.setRenderLayer(unit, 5);
                return;
            }
        } else {
            unit.motion.x = 0;
        }
    }

    public final void clearCooldownA(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
            return;
        }
        if (unit.statC.level == 7) {
            spriteBehaviors.spawnProjectileB(
                    unit.moveState.x - 10 * (unit.isAlive ? 1 : -1),
                    unit.moveState.y - 32, 1,
                    unit.team, unit.isAlive, 10, 0, 0);
        }
    }

    public final void clearCooldownB(Character unit) {
        if (unit.statC.type == 2) {
            spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
            if (!unit.motion.moving) {
                StageController.setRenderLayer(unit, 3);
            }
        } else if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            battleScreen.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
            battleScreen.addScore(stageController.getUnitAttack(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
            spawnOrbAt(unit.moveState.x, unit.moveState.y);
        }
        if (unit.statC.level > 0) {
            StageController.applyMoveSpeed(unit, 0);
        }
    }

    public final void setCooldownC(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setCooldownD(Character unit) {
        ShakeState timer = (ShakeState) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        timer.value--;
        if (timer.value < 0) {
            timer.value = 0;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    private boolean applyDamage(Character unit, Stats damage) {
        if (unit.attackPower < damage.hp) {
            unit.attackPower = 0;
            unit.dying = true;
        } else {
            unit.attackPower -= damage.hp;
        }
        switch (damage.code) {
            case 10:
            case 11:
            case 12:
            case 19:
                unit.wasHit = true;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
        return true;
    }

    /* === State machine 4 === */
    public final void beginKind12(Character unit) {
        ModifierData modifier = new ModifierData();
        unit.height = 4;
        unit.owner = modifier;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
        unit.animator.slot = 0;
    }

    public final void beginKind13(Character unit) {
        ModifierData modifier = new ModifierData();
        unit.height = 4;
        unit.owner = modifier;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
        unit.animator.slot = 0;
    }

    public final void endKind12(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind12(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setCooldownE(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkCooldownP(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                return handleDamageFlee(unit, (Stats) e.reader);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                break;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
                break;
            case 8:
            case 11:
                unit.attackPower = 0;
                handleDamageFlee(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 9) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    public final void setDashTimer(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            if (unit.y == 13) {
                if (unit.attackPower < stageController.getUnitMaxHp(unit) / 10) {
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
                    return;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
            return;
        }
        if (stageController.canStep(unit, unit.isAlive, (int) stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
            return;
        }
        unit.isAlive = !unit.isAlive;
        StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
    }

    public final void setCooldownK(Character unit) {
        switch (unit.statC.level) {
            case 0:
                CameraPanner.start(unit.motion, unit.isAlive ? 15 : -15, 2, 128);
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
                break;
            case 1:
            case 2:
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
                break;
            case 3:
                if (unit.motion.y <= 0) {
                    spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
                }
                break;
            default:
                if (!unit.motion.moving && spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
                    StageController.faceTarget(unit, unit.target);
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 10);
                }
                break;
        }
        stageController.tryRangedAttack(unit, 0, 15);
    }

    public final void setCooldownL(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setCooldownM(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setCooldownN(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setCooldownO(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setFlagANext(Character unit) {
        StageController.setRenderLayer(unit, 7);
        spawnOrbAt(unit.moveState.x, unit.moveState.y);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setCooldownP(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            battleScreen.addScore(stageController.getUnitAttack(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void setCooldownQ(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
        stageController.tryRangedAttack(unit, 0, 30);
    }

    public final void setMovePointer(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setDashTimer2(Character unit) {
        ModifierData data = (ModifierData) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        data.modifier--;
        if (data.modifier < 0) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    private boolean handleDamageFlee(Character unit, Stats damage) {
        unit.attackPower -= damage.hp;
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                }
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
        return true;
    }

    /* === State machine 7 === */
    public final void beginKind72(Character unit) {
        MonsterData data = new MonsterData();
        unit.height = 7;
        unit.owner = data;
        data.kind = 8;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 0);
        unit.animator.slot = (short) -1;
    }

    public final void endKind72(Character unit) {
        int screenX = unit.moveState.x - mapController.map.atk * mapController.map.sx - mapController.map.scrollX + mapController.map.hp;
        int screenY = unit.moveState.y - mapController.map.def * mapController.map.sy - mapController.map.scrollY + mapController.map.mp + unit.direction;
        spriteManager.drawPoseBlended(stageController.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void updateKind72(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setProjectileDrawA(Character unit) {
        MonsterData v = (MonsterData) unit.owner;
        unit.statC.type = 1;
        v.kind = (byte) game.randomRange(-3, 5);
    }

    public final void setStanceBorder(Character unit) {
        MonsterData v = (MonsterData) unit.owner;
        unit.moveState.y -= v.kind;
        v.kind--;
        if (v.kind < 0) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setProjectileDrawB(Character unit) {
        MonsterData v;
        (v = (MonsterData) unit.owner).kind = 30;
        v.level = 0;
        v.hp = unit.moveState.x;
        v.exp = unit.moveState.y;
        unit.statC.type = 1;
        v.hp = unit.moveState.x - sineTable.sin(v.level) / v.rank;
        v.exp = unit.moveState.y - sineTable.cos(v.level) / v.rank;
    }

    // Spirals the orb in towards the player.
    public final void setStanceBorder2(Character unit) {
        MonsterData v = (MonsterData) unit.owner;
        if (playerController.player.moveState.x != v.hp) {
            v.hp += (playerController.player.moveState.x - v.hp) / v.kind;
        }
        if (playerController.player.moveState.y != v.exp) {
            v.exp += (playerController.player.moveState.y - 10 - v.exp) / v.kind;
        }
        unit.moveState.x = v.hp + sineTable.sin(v.level) / v.rank;
        unit.moveState.y = v.exp + sineTable.cos(v.level) / v.rank;
        v.kind = (byte) (v.kind - 1 - v.slot);
        v.slot++;
        v.rank++;
        v.level += v.group;
        if (v.kind <= 0) {
            v.kind = 1;
            if (playerController.player.moveState.x == v.hp
                    && GameState.abs(playerController.player.moveState.y - v.exp) < 15) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
            }
        }
    }

    public final void setStanceBorder3(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnOrbAt(int x, int y) {
        Character orb;
        MonsterData data = (MonsterData) (orb = stageController.createUnit(72, 0, 0)).owner;
        orb.moveState.x = x;
        orb.moveState.y = y;
        data.hp = x;
        data.exp = y;
        data.level = (byte) game.randomRange(0, 255);
        data.rank = (byte) game.randomRange(5, 8);
        data.group = (byte) game.randomRange(10, 15);
        if (saveManager.chance(50)) {
            data.group = (byte) -data.group;
        }
        stageController.clampToMap(orb);
    }

    /* === State machine 9 === */
    public final void beginKind1(Character unit) {
        ValueState node = new ValueState();
        unit.height = 9;
        unit.owner = node;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        unit.animator.slot = 0;
    }

    public final void beginKind2(Character unit) {
        ValueState node = new ValueState();
        unit.height = 9;
        unit.owner = node;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        unit.animator.slot = 0;
    }

    public final void beginKind3(Character unit) {
        ValueState node = new ValueState();
        unit.height = 9;
        unit.owner = node;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        unit.animator.slot = 0;
    }

    public final void endKind1(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind1(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setTargetTimer(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkCooldownT(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                return handleShieldDamage(unit, (Stats) e.reader);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                break;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
                break;
            case 8:
            case 11:
                unit.attackPower = 0;
                handleShieldDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 8 && unit.y != 3) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    public final void setTargetIndex2(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (stageController.targetInAttackRange(unit) && stageController.canReachRanged(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReachRanged(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            return;
        }
        if (stageController.canStep(unit, unit.isAlive, (int) stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
            stageController.clampToMap(unit);
            return;
        }
        unit.isAlive = !unit.isAlive;
        StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
    }

    public final void setTargetTimer2(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            if (unit.y != 2) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 12);
                return;
            }
            ValueState s = (ValueState) unit.owner;
            // type 2 fires three times before leaving the state
            s.value++;
            if (s.value >= 3) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 12);
                return;
            }
        } else if (unit.statC.level == 1) {
            ValueState n = (ValueState) unit.owner;
            if (unit.y == 3 && !n.ready) {
                spriteBehaviors.spawnCharge(unit.id,
                        unit.moveState.x + 30 * (unit.isAlive ? 1 : -1), unit.moveState.y - 25,
                        0, unit.team, unit.isAlive, 25);
                return;
            }
            spriteBehaviors.spawnCharge(unit.id,
                    unit.moveState.x + 30 * (unit.isAlive ? 1 : -1), unit.moveState.y - 27,
                    0, unit.team, unit.isAlive, (short) (unit.y == 1 ? 12 : 14));
        }
    }

    public final void setTargetTimer3(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setTargetTimer4(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setTargetTimer5(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setTargetTimer6(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        }
    }

    public final void beginTargetTimer7(Character unit) {
        StageController.setRenderLayer(unit, 7);
        spawnOrbAt(unit.moveState.x, unit.moveState.y);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setTargetTimer7(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            battleScreen.addScore(stageController.getUnitAttack(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void setTargetTimer8(Character unit) {
        ValueState data = (ValueState) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            if (unit.y == 3 && !data.ready) {
                if (stageController.targetInAttackRange(unit)) {
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 10);
                    return;
                }
            } else {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
            }
        }
    }

    public final void setTargetTimer9(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        }
    }

    public final void setTargetTimer10(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            if (stageController.targetInAttackRange(unit)) {
                StageController.faceTarget(unit, unit.target);
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
        }
    }

    public final void setTargetTimer11(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setTargetTimer12(Character unit) {
        ValueState data = (ValueState) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        data.extra--;
        if (data.extra < 0) {
            data.extra = 0;
            if (unit.y == 3 && !data.ready) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    private boolean handleShieldDamage(Character unit, Stats damage) {
        if (unit.attackPower < damage.hp) {
            unit.attackPower = 0;
            unit.dying = true;
        } else {
            unit.attackPower -= damage.hp;
        }
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                }
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
        if (unit.y == 3) {
            ((ValueState) unit.owner).ready = true;
        }
        return true;
    }

    public final int spawnShieldUnit(int x, int y, boolean team, boolean facingRight) {
        Character spawned;
        (spawned = stageController.createUnit(1, 0, 0)).isAlive = facingRight;
        spawned.moveState.x = x;
        spawned.moveState.y = y;
        spawned.team = team;
        stageController.clampToMap(spawned);
        opcodeDispatcher.executeOpcode(spawned.height, spawned.animator, 11);
        return spawned.id;
    }

    /* === State machine 20 === */
    public final void beginKind4(Character unit) {
        EmptyEntity empty = new EmptyEntity();
        unit.height = 20;
        unit.owner = empty;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
        unit.animator.slot = 0;
    }

    public final void beginKind5(Character unit) {
        EmptyEntity empty = new EmptyEntity();
        unit.height = 20;
        unit.owner = empty;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
        unit.animator.slot = 0;
    }

    public final void beginKind6(Character unit) {
        EmptyEntity empty = new EmptyEntity();
        unit.height = 20;
        unit.owner = empty;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
        unit.animator.slot = 0;
    }

    public final void endKind4(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind4(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setDirWest(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkPosition(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                return handleAuraDamage(unit, (Stats) e.reader);
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                return handleAuraDamage(unit, (Stats) e.reader);
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 7) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void setDirEast(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
            return;
        }
        if (stageController.canStep(unit, unit.isAlive, (int) stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
            stageController.clampToMap(unit);
            return;
        }
        unit.isAlive = !unit.isAlive;
        StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
    }

    public final boolean checkPosition2(Character unit, Cursor event) {
        Cursor e = event;
        if (e.offset == 0 && unit.y == 6) {
            return checkCooldown5(unit, event);
        }
        return false;
    }

    public final void setDirNorth(Character unit) {
        int limit = 0;
        switch (unit.y) {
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
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        }
        stageController.tryRangedAttack(unit, 0, limit);
    }

    public final void setDirSouth(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setDirUp(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        }
    }

    public final void setDirDown(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void beginDirJump(Character unit) {
        StageController.setRenderLayer(unit, 6);
        spawnOrbAt(unit.moveState.x, unit.moveState.y);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setDirJump(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            battleScreen.addScore(stageController.getUnitAttack(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void setDirFall(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setDirFly(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            if (unit.y == 5 || unit.y == 6) {
                if (saveManager.chance(50)) {
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
                    return;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setDirHover(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final boolean checkCooldown5(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 10);
                return false;
            default:
                return false;
        }
    }

    public final void setDirTeleport(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final boolean checkCooldown6(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 10);
                return false;
            default:
                return false;
        }
    }

    private boolean handleAuraDamage(Character unit, Stats damage) {
        if (unit.animator.x != 10 && unit.animator.x != 9) {
            unit.attackPower -= damage.hp;
            unit.wasHit = true;
            switch (damage.code) {
                case 10:
                    if (unit.attackPower <= 0) {
                        unit.dying = true;
                        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                        break;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                    break;
                case 11:
                case 12:
                case 19:
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
                    break;
                case 21:
                    if (unit.attackPower <= 0) {
                        unit.dying = true;
                        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                    }
                    break;
                default:
                    break;
            }
            if (damage.defense > 0) {
                CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
            }
            return true;
        }
        return false;
    }

    public final int spawnEffectUnit(int x, int y, boolean team, boolean facingRight) {
        Character c;
        (c = stageController.createUnit(4, 0, 0)).isAlive = facingRight;
        c.moveState.x = x;
        c.moveState.y = y;
        c.team = team;
        stageController.clampToMap(c);
        opcodeDispatcher.executeOpcode(c.height, c.animator, 7);
        return c.id;
    }

    /* === State machine 24 === */
    public final void beginKind9(Character unit) {
        CounterState animState = new CounterState();
        unit.height = 24;
        unit.owner = animState;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        unit.animator.slot = 0;
    }

    public final void beginKind10(Character unit) {
        CounterState animState = new CounterState();
        unit.height = 24;
        unit.owner = animState;
        unit.layer = (short) unit.moveState.y;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        unit.animator.slot = 0;
    }

    public final void beginKind11(Character unit) {
        CounterState animState = new CounterState();
        unit.height = 24;
        unit.owner = animState;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        unit.animator.slot = 0;
    }

    public final void endKind9(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind9(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setEarlyRange(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkStatCooldownA(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleStatusBurst(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                break;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
                break;
            case 8:
                unit.attackPower = 0;
                handleStatusBurst(unit, (Stats) e.reader);
                return true;
            case 11:
                if (unit.animator.x != 8 || unit.y == 9) {
                    unit.attackPower = 0;
                    if (unit.animator.x != 6) {
                        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                    }
                }
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 8 && unit.y != 11) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    public final void setMidRange(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (saveManager.progress.stage == 14) {
            if (stageController.targetInAttackRange(unit)) {
                StageController.faceTarget(unit, unit.target);
                unit.motion.x = 0;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                return;
            }
        } else {
            if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
                unit.motion.x = 0;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                return;
            }
            if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
                StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
                return;
            }
            if (stageController.canStep(unit, unit.isAlive, (int) stageController.getUnitMove(unit))) {
                StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
                stageController.clampToMap(unit);
                return;
            }
            unit.isAlive = !unit.isAlive;
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
        }
    }

    public final void setLongRange(Character unit) {
        int flag = 0;
        switch (unit.y) {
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
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
        }
        stageController.tryRangedAttack(unit, 0, flag);
    }

    public final void setFarRange(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
        }
    }

    public final void setExtremeRange(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setAdvanceCounter(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void beginAdvanceFlag(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                unit.dying = true;
            } else if (unit.y == 11 && saveManager.chance(90)) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 14);
                return;
            }
            StageController.setRenderLayer(unit, 6);
        }
    }

    public final void setAdvanceFlag(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            if (unit.attackPower <= 0) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
        }
    }

    public final void beginStageLimit(Character unit) {
        StageController.setRenderLayer(unit, 7);
        spawnOrbAt(unit.moveState.x, unit.moveState.y);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setStageLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            battleScreen.addScore(stageController.getUnitAttack(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void setSlotLimit(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        // look for an opposing unit in the same lane, 2 to 9 columns away
        boolean found = false;
        if (stageController.unitTable.stream != null) {
            ListNode units = stageController.unitTable.stream;
            for (int index = 0; index < units.size; index++) {
                Character other = (Character) stageController.unitTable.stream.peekItem(index);
                if (stageController.getUnitClass(other) != 3 && stageController.getUnitClass(other) != 5
                        && unit.team != other.team && unit != other) {
                    byte distance = (byte) GameState.abs(unit.prevState.x - other.prevState.x);
                    if (GameState.abs(unit.layer - other.layer) < 48 && distance >= 2 && distance <= 9) {
                        unit.target = other;
                        found = true;
                        break;
                    }
                }
            }
        }
        if (found) {
            StageController.faceTarget(unit, unit.target);
            if (unit.y == 9) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 10);
                return;
            }
            // jump next to the target, falling back to the old cell if there is no ground
            int gap = 2;
            if (saveManager.progress.stage == 14) {
                gap = 1;
            }
            int oldX = unit.prevState.x;
            int oldY = unit.prevState.y;
            unit.prevState.y = unit.target.prevState.y;
            if (unit.target.prevState.x > unit.prevState.x) {
                unit.prevState.x = unit.target.prevState.x + gap;
                if (unit.prevState.x > mapController.map.sz) {
                    unit.prevState.x = mapController.map.sz;
                }
                unit.isAlive = false;
            } else {
                unit.prevState.x = unit.target.prevState.x - gap;
                if (unit.prevState.x < 0) {
                    unit.prevState.x = 0;
                }
                unit.isAlive = true;
            }
            stageController.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            boolean placed;
            if (stageController.canStep(unit, unit.isAlive, 0)) {
                placed = true;
            } else {
                BoxedInt groundY = new BoxedInt(unit.moveState.y);
                boolean onGround = playerController.findGround(unit, unit.moveState.y, unit.moveState.x, unit.moveState.y + 1, groundY);
                unit.moveState.y = groundY.value;
                if (onGround) {
                    placed = true;
                } else {
                    unit.prevState.x = oldX;
                    unit.prevState.y = oldY;
                    stageController.placeUnit(unit, unit.prevState.x, unit.prevState.y);
                    placed = false;
                }
            }
            if (placed) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 11);
            }
        }
    }

    public final void setUnitLimit(Character unit) {
        CounterState data = (CounterState) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        data.count--;
        if (data.count < 0) {
            data.count = 0;
            if (unit.y != 9) {
                if (unit.y == 10) {
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 13);
                    return;
                }
                if (saveManager.chance(10)) {
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 13);
                    return;
                }
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setWaveLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setPlayerLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 12);
        }
    }

    public final void setPartyLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void beginReserveLimit(Character unit) {
        StageController.setRenderLayer(unit, 11);
        int gap = 2;
        if (saveManager.progress.stage == 14) {
            gap = 1;
        }
        int oldX = unit.prevState.x;
        int oldY = unit.prevState.y;
        if (unit.target.prevState.x > unit.prevState.x) {
            unit.prevState.x = unit.target.prevState.x + gap;
            if (unit.prevState.x > mapController.map.sz) {
                unit.prevState.x = mapController.map.sz;
            }
            unit.isAlive = false;
        } else {
            unit.prevState.x = unit.target.prevState.x - gap;
            if (unit.prevState.x < 0) {
                unit.prevState.x = 0;
            }
            unit.isAlive = true;
        }
        stageController.placeUnit(unit, unit.prevState.x, unit.prevState.y);
        if (!stageController.canStep(unit, unit.isAlive, 0)) {
            BoxedInt groundY = new BoxedInt(unit.moveState.y);
            boolean onGround = playerController.findGround(unit, unit.moveState.y, unit.moveState.x, unit.target.moveState.y, groundY);
            unit.moveState.y = groundY.value;
            if (!onGround) {
                unit.prevState.x = oldX;
                unit.prevState.y = oldY;
                stageController.placeUnit(unit, unit.prevState.x, unit.prevState.y);
            }
        }
    }

    public final void setReserveLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 12);
        }
    }

    public final void setRosterLimit(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 12);
        }
    }

    private boolean handleStatusBurst(Character unit, Stats damage) {
        unit.attackPower -= damage.hp;
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                }
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
        return true;
    }

    /* === State machine 25 === */
    public final void beginKind22(Character unit) {
        EffectData state = new EffectData();
        unit.height = 25;
        unit.owner = state;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        unit.animator.slot = 0;
    }

    public final void beginKind23(Character unit) {
        EffectData state = new EffectData();
        unit.height = 25;
        unit.owner = state;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        unit.animator.slot = 0;
    }

    public final void endKind22(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind22(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setHitCount(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkBlastState(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleWaveDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                handleWaveDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 1) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                }
                return true;
            default:
                return false;
        }
    }

    public final void setActiveUnit(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
        }
    }

    public final void setActiveFlag(Character unit) {
        EffectData v = (EffectData) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        v.value--;
        if (v.value < 0) {
            v.value = 0;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
        }
    }

    public final void setCritCount(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
        } else if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
        }
        if (unit.statC.level == 0) {
            if (stageController.canStep(unit, unit.isAlive, 20)) {
                CameraPanner.start(unit.motion, unit.isAlive ? 5 : -5, 8, 128);
            } else {
                unit.isAlive = !unit.isAlive;
                StageController.applyMoveSpeed(unit, 0);
            }
        }
        if (!unit.motion.moving) {
            unit.motion.x = 0;
        }
    }

    public final void setSkillUseCount(Character unit) {
        if (unit.statC.type == 6) {
            if (unit.statC.level == 6) {
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
                CameraPanner.start(unit.motion, unit.isAlive ? 5 : -5, 7, 256);
            } else if (unit.statC.level == 7) {
                int limit = 6;
                if (unit.y == 23) {
                    limit = 13;
                }
                if (stageController.tryRangedAttack(unit, 0, limit)) {
                    StageController.setRenderLayer(unit, 8);
                    CameraPanner.start(unit.motion, !unit.isAlive ? 5 : -5, 7, 256);
                } else if (!unit.motion.moving) {
                    StageController.setRenderLayer(unit, 7);
                    spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
                }
            } else {
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
            }
        } else if (unit.statC.type == 8) {
            if (unit.statC.level == 1) {
                if (!unit.motion.moving) {
                    spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
                }
            } else if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
            }
        } else if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
        }
        if (!unit.motion.moving) {
            unit.motion.x = 0;
        }
    }

    public final void setItemRecovery(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
        }
    }

    public final void setRecoveryActive(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        }
    }

    public final void setMoveFlag(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        }
    }

    public final void setUnitFlag(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void beginCooldownActive(Character unit) {
        StageController.setRenderLayer(unit, 9);
        spawnOrbAt(unit.moveState.x, unit.moveState.y);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setCooldownActive(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            battleScreen.addScore(stageController.getUnitAttack(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    private void handleWaveDamage(Character unit, Stats damage) {
        unit.attackPower -= damage.hp;
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    unit.attackPower = 0;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    unit.attackPower = 0;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
                }
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
    }

    /* === State machine 26 === */
    public final void beginKind20(Character unit) {
        enterPulseState(unit);
    }

    public final void beginKind21(Character unit) {
        enterPulseState(unit);
    }

    private void enterPulseState(Character unit) {
        unit.height = 26;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        unit.animator.slot = 0;
    }

    public final void endKind20(Character unit) {
        stageController.drawUnit(unit);
    }

    public final void updateKind20(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setPhaseA(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkPhase(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleStrikeDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                handleStrikeDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 5) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void setPhaseB(Character unit) {
        if (unit.statC.level == 1) {
            if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
            }
            if (stageController.canStep(unit, unit.isAlive, 30)) {
                CameraPanner.start(unit.motion, unit.isAlive ? 12 : -12, 8, 256);
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
                return;
            }
            unit.isAlive = !unit.isAlive;
            StageController.applyMoveSpeed(unit, 0);
            return;
        }
        if (unit.statC.level == 2) {
            int limit = 7;
            if (!unit.motion.moving) {
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
            }
            if (unit.y == 21) {
                limit = 9;
            }
            if (stageController.tryRangedAttack(unit, 0, limit) && unit.y == 21) {
                skillEffects.applyEffect(unit.target, 0);
                return;
            }
        } else if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setPhaseC(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        }
    }

    public final void setPhaseD(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
        }
    }

    public final void beginPhaseE(Character unit) {
        StageController.setRenderLayer(unit, 4);
        spawnOrbAt(unit.moveState.x, unit.moveState.y);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setPhaseE(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void setPhaseF(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            if (game.frozen) {
                return;
            }
            if (stageController.findTarget(unit)) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
            }
        }
    }

    public final void setPhaseG(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    private void handleStrikeDamage(Character unit, Stats damage) {
        if (unit.attackPower < damage.hp) {
            unit.attackPower = 0;
            unit.dying = true;
        } else {
            unit.attackPower -= damage.hp;
        }
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
            case 11:
            case 12:
            case 19:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                }
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
    }

    /* === State machine 28 === */
    public final void beginKind18(Character unit) {
        FadeState state = new FadeState();
        unit.height = 28;
        unit.owner = state;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        unit.animator.slot = 0;
    }

    public final void beginKind19(Character unit) {
        FadeState state = new FadeState();
        unit.height = 28;
        unit.owner = state;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        unit.animator.slot = 0;
    }

    public final void endKind18(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind18(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setStanceTimerA(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkEndTimerA(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handlePatrolDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                handlePatrolDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 6) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void setStanceTimerB(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            byte distance = (byte) GameState.abs(unit.prevState.x - unit.target.prevState.x);
            StageController.faceTarget(unit, unit.target);
            if (distance > 3) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
            return;
        }
        if (stageController.canStep(unit, unit.isAlive, (int) stageController.getUnitMove(unit))) {
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
            stageController.clampToMap(unit);
            return;
        }
        unit.isAlive = !unit.isAlive;
        StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
    }

    public final void setStanceTimerC(Character unit) {
        int limit = 0;
        switch (unit.y) {
            case 18:
                limit = 12;
                break;
            case 19:
                limit = 14;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
        }
        stageController.tryRangedAttack(unit, 0, limit);
    }

    public final void setStanceTimerD(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
            return;
        }
        if (unit.statC.level == 5 || unit.statC.level == 7) {
            int power = 0;
            switch (unit.y) {
                case 18:
                    power = 19;
                    break;
                case 19:
                    power = 19;
                    break;
                default:
                    break;
            }
            spriteBehaviors.spawnBolt(unit.moveState.x - 10, unit.moveState.y - 28, unit.team, unit.isAlive, (short) power);
        }
    }

    public final void setStanceTimerE(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setStanceTimerF(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                unit.dying = true;
                unit.isVisible = false;
                spawnOrbAt(unit.moveState.x, unit.moveState.y);
            } else {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
            }
        }
        if (unit.statC.level == 5 || unit.statC.level == 10) {
            saveManager.chance(50);
        }
    }

    public final void setStanceTimerG(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setStanceTimerH(Character unit) {
        FadeState data = (FadeState) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        data.value--;
        if (data.value < 0) {
            data.value = 0;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    private void handlePatrolDamage(Character unit, Stats damage) {
        unit.attackPower -= damage.hp;
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
            case 11:
            case 12:
            case 19:
                ShotConfigurator.applyShotConfig(damage, 10, damage.hp, damage.mp <= 0);
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                }
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
    }

    /* === State machine 30 === */
    public final void beginKind47(Character unit) {
        PauseState state = new PauseState();
        unit.height = 30;
        unit.owner = state;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
        unit.animator.slot = 0;
    }

    public final void endKind47(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind47(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setTimer1(Character unit) {
        unit.isAlive = false;
        if (unit.animator.x != 2) {
            unit.moveState.x++;
            stageController.clampToMap(unit);
            if (stageController.tryRangedAttack(unit, 0, 10)) {
                unit.isVisible = false;
                battleScreen.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
            }
        }
    }

    public final boolean checkCooldownAF(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                unit.isVisible = false;
                battleScreen.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
                battleScreen.addScore(stageController.getUnitAttack(unit));
                return true;
            default:
                return false;
        }
    }

    public final void setTimer2(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
            return;
        }
        if (unit.statC.level == 2) {
            spriteBehaviors.spawnProjectileB(unit.moveState.x + 5 * (unit.isAlive ? 1 : -1), unit.moveState.y, 1,
                    unit.team, unit.isAlive, 10, 0, 0);
            spriteBehaviors.spawnProjectileB(unit.moveState.x + 5 * (unit.isAlive ? 1 : -1), unit.moveState.y, 0,
                    unit.team, unit.isAlive, 10, 0, 0);
            spriteBehaviors.spawnProjectileB(unit.moveState.x + 5 * (unit.isAlive ? 1 : -1), unit.moveState.y, 2,
                    unit.team, unit.isAlive, 10, 0, 0);
        }
    }

    public final void setTimer3(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        // act only while well inside the visible columns; units left behind are removed
        boolean ready;
        if (!game.frozen) {
            if (playerController.player != null && unit.isVisible
                    && unit.prevState.x > mapController.map.atk + 1
                    && unit.prevState.x < mapController.map.atk + mapController.map.id - 3) {
                ready = true;
            } else {
                if (unit.prevState.x < mapController.map.atk - 1) {
                    unit.isVisible = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setTimer4(Character unit) {
        PauseState data = (PauseState) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        data.value--;
        if (data.value < 0) {
            data.value = 0;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    /* === State machine 31 === */
    public final void beginKind53(Character unit) {
        StateByte state = new StateByte();
        unit.height = 31;
        unit.owner = state;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
        unit.animator.slot = 0;
    }

    public final void endKind53(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind53(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setTimer5(Character unit) {
        unit.isAlive = false;
        if (unit.animator.x != 2) {
            unit.moveState.x++;
            stageController.clampToMap(unit);
            if (stageController.tryRangedAttack(unit, 0, 10)) {
                unit.isVisible = false;
                battleScreen.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
            }
        }
    }

    public final boolean checkTimerJ2(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                unit.isVisible = false;
                battleScreen.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
                battleScreen.addScore(stageController.getUnitAttack(unit));
                return true;
            default:
                return false;
        }
    }

    public final void setTimer6(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
            return;
        }
        if (unit.statC.level == 2 || unit.statC.level == 6 || unit.statC.level == 10) {
            spriteBehaviors.spawnProjectileB(unit.moveState.x + 5 * (unit.isAlive ? 1 : -1), unit.moveState.y, 3,
                    unit.team, unit.isAlive, 10, playerController.player.moveState.x, playerController.player.moveState.y);
        }
    }

    public final void setTimer7(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        boolean ready;
        if (stageController.unitTable.stream != null && !game.frozen) {
            if (unit != null && unit.isVisible
                    && unit.prevState.x > mapController.map.atk + 1
                    && unit.prevState.x < mapController.map.atk + mapController.map.id - 3) {
                ready = true;
            } else {
                if (unit.prevState.x < mapController.map.atk - 1) {
                    unit.isVisible = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setTimer8(Character unit) {
        StateByte data = (StateByte) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        data.value--;
        if (data.value < 0) {
            data.value = 0;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    /* === State machine 32 === */
    public final void beginKind60(Character unit) {
        ValueRecord data = new ValueRecord();
        unit.height = 32;
        unit.owner = data;
        if (saveManager.chance(50)) {
            data.key = 0;
        } else {
            data.key = 128;
        }
        data.amount = unit.moveState.y;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        unit.animator.slot = 0;
    }

    public final void endKind60(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind60(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setTimer9(Character unit) {
        ValueRecord data = (ValueRecord) unit.owner;
        unit.isAlive = false;
        if (unit.animator.x != 1) {
            unit.moveState.x--;
            unit.moveState.y = data.amount + sineTable.sin(data.key) / 5;
            data.key += 8;
            if (stageController.tryRangedAttack(unit, 0, 10)) {
                unit.isVisible = false;
                battleScreen.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
            }
        }
    }

    public final boolean checkErrorHandler(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                unit.isVisible = false;
                battleScreen.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
                battleScreen.addScore(stageController.getUnitAttack(unit));
                return true;
            default:
                return false;
        }
    }

    public final void setTimer10(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        boolean ready;
        if (stageController.unitTable.stream != null && !game.frozen) {
            if (unit != null && unit.isVisible
                    && unit.prevState.x > mapController.map.atk + 1
                    && unit.prevState.x < mapController.map.atk + mapController.map.id - 1) {
                ready = true;
            } else {
                if (unit.prevState.x < mapController.map.atk - 1) {
                    unit.isVisible = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
        }
    }

    public final void setTimer11(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
    }

    /* === State machine 33 === */
    public final void beginKind73(Character unit) {
        TimedRecord data = new TimedRecord();
        unit.height = 33;
        unit.owner = data;
        if (saveManager.chance(50)) {
            data.step = 0;
        } else {
            data.step = 128;
        }
        data.elapsed = unit.moveState.y;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
        unit.animator.slot = 0;
    }

    public final void endKind73(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind73(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setTimer12(Character unit) {
        TimedRecord data = (TimedRecord) unit.owner;
        unit.isAlive = false;
        if (unit.animator.x != 2) {
            unit.moveState.x--;
            unit.moveState.y = data.elapsed + sineTable.sin(data.step) / 5;
            data.step += 8;
            stageController.clampToMap(unit);
            if (stageController.tryRangedAttack(unit, 0, 10)) {
                unit.isVisible = false;
                battleScreen.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
            }
        }
    }

    public final boolean checkStageComplete(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                unit.isVisible = false;
                battleScreen.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
                battleScreen.addScore(stageController.getUnitAttack(unit));
                return true;
            default:
                return false;
        }
    }

    public final void setTimer13(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
            return;
        }
        if (unit.statC.level == 2) {
            spriteBehaviors.spawnProjectileB(unit.moveState.x + 5 * (unit.isAlive ? 1 : -1), unit.moveState.y, 3,
                    unit.team, unit.isAlive, 10, playerController.player.moveState.x, playerController.player.moveState.y);
        }
    }

    public final void setTimer14(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        boolean ready;
        if (stageController.unitTable.stream != null && !game.frozen) {
            if (unit != null && unit.isVisible
                    && unit.prevState.x > mapController.map.atk + 1
                    && unit.prevState.x < mapController.map.atk + mapController.map.id - 3) {
                ready = true;
            } else {
                if (unit.prevState.x < mapController.map.atk - 1) {
                    unit.isVisible = false;
                }
                ready = false;
            }
        } else {
            ready = false;
        }
        if (ready) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void beginTimer15(Character unit) {
        TimedRecord data;
        (data = (TimedRecord) unit.owner).value = 30;
        StageController.setRenderLayer(unit, 0);
    }

    public final void setTimer15(Character unit) {
        TimedRecord data = (TimedRecord) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        data.value--;
        if (data.value < 0) {
            data.value = 0;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    /* === State machine 35 === */
    public final void beginKind7(Character unit) {
        SizeState data = new SizeState();
        for (int i = 0; i < 2; i++) {
            data.pair[i] = -1;
        }
        unit.height = 35;
        unit.owner = data;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        unit.animator.slot = 0;
    }

    public final void beginKind8(Character unit) {
        SizeState data = new SizeState();
        for (int i = 0; i < 2; i++) {
            data.pair[i] = -1;
        }
        unit.height = 35;
        unit.owner = data;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        unit.animator.slot = 0;
    }

    public final void endKind7(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind7(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setPushCooldown(Character unit) {
        SizeState data;
        if ((data = (SizeState) unit.owner).dir >= 0) {
            data.dir--;
        }
        playerController.moveActor(unit);
    }

    public final boolean checkWave(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                handleSummonerDamage(unit, (Stats) e.reader);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                handleSummonerDamage(unit, (Stats) e.reader);
                return true;
            default:
                return false;
        }
    }

    public final void setBlowDir(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void setPushRecoil(Character unit) {
        int limit = 0;
        switch (unit.y) {
            case 7:
                limit = 10;
                break;
            case 8:
                limit = 20;
                break;
            default:
                break;
        }
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        }
        if (stageController.tryRangedAttack(unit, 0, limit)) {
            screenPainter.tryLock(1, 4);
        }
    }

    public final void setBlowSpeed(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void setPullCooldown(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
            return;
        }
        if (unit.statC.level == 3) {
            SizeState data = (SizeState) unit.owner;
            int power = 0;
            switch (unit.y) {
                case 7:
                    power = 15;
                    break;
                case 8:
                    power = 20;
                    break;
                default:
                    break;
            }
            spriteBehaviors.spawnLob(unit.moveState.x, unit.moveState.y, data.posX, data.posY, unit.team, unit.isAlive, (short) power);
        }
    }

    public final void setBlowDelay(Character unit) {
        StageController.setRenderLayer(unit, 6);
    }

    public final void setPullRecoil(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            if (unit.statC.type == 6) {
                StageController.setRenderLayer(unit, 8);
                return;
            }
            if (unit.statC.type == 7) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                return;
            }
            if (unit.statC.type == 8) {
                SizeState data = (SizeState) unit.owner;
                StageController.setRenderLayer(unit, 7);
                for (int i = 0; i < 2; i++) {
                    if (data.pair[i] == -1) {
                        data.dir = 100;
                        data.pair[i] = spawnShieldUnit(unit.moveState.x, unit.moveState.y, unit.team, unit.isAlive);
                        return;
                    }
                }
                return;
            }
        }
    }

    public final void setBlowHit(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void setSpinCooldown(Character unit) {
        unit.motion.x = 0;
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            if (unit.attackPower < 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        }
    }

    public final void setStateA(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void setChargeCooldown(Character unit) {
        SizeState data = (SizeState) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        if (unit.attackPower < 0) {
            unit.dying = true;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
            return;
        }
        // pick the first opposing unit within 17 columns
        boolean found = false;
        if (stageController.unitTable.stream != null && !game.frozen) {
            ListNode units = stageController.unitTable.stream;
            for (int index = 0; index < units.size; index++) {
                Character other = (Character) stageController.unitTable.stream.peekItem(index);
                if (stageController.getUnitClass(other) != 3 && stageController.getUnitClass(other) != 5
                        && unit.team != other.team && unit != other
                        && (byte) GameState.abs(unit.prevState.x - other.prevState.x) <= 17) {
                    unit.target = other;
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            byte distance = (byte) GameState.abs(unit.prevState.x - unit.target.prevState.x);
            StageController.faceTarget(unit, unit.target);
            if (distance <= 7 && (distance <= 7 || GameState.abs(unit.prevState.y - unit.target.prevState.y) <= 5)) {
                if (distance < 7 && GameState.abs(unit.prevState.y - unit.target.prevState.y) <= 0) {
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
            } else if (data.dir < 0) {
                if (unit.y == 8 && saveManager.chance(30)) {
                    boolean freeSlot = false;
                    for (int slot = 0; slot < 2; slot++) {
                        if (data.pair[slot] == -1 || stageController.findUnitById(data.pair[slot]) == null) {
                            data.pair[slot] = -1;
                            freeSlot = true;
                            break;
                        }
                    }
                    if (freeSlot && saveManager.chance(60)) {
                        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                        return;
                    }
                    data.posX = unit.target.prevState.x;
                    data.posY = unit.target.prevState.y;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                    return;
                }
                data.posX = unit.target.prevState.x;
                data.posY = unit.target.prevState.y;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                return;
            }
        }
    }

    private void handleSummonerDamage(Character unit, Stats damage) {
        unit.attackPower -= damage.hp;
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
            case 11:
            case 12:
            case 19:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    skillEffects.clearFlags(unit);
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                }
                break;
            default:
                break;
        }
    }

    public final void noStateBlink(Character unit) {
        SpriteManager.resetState(unit.timer);
        unit.timer.type = 5;
        StageController.setRenderLayer(unit, 4);
    }

    public final void setChargeRecoil(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            spawnOrbAt(unit.moveState.x, unit.moveState.y);
        }
        if (unit.statC.level == 5 || unit.statC.level == 10) {
            saveManager.chance(50);
        }
    }

    /* === State machine 39 === */
    public final void beginKind14(Character unit) {
        Collider data = new Collider();
        unit.height = 39;
        unit.owner = data;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
        unit.animator.slot = 0;
        for (int i = 0; i < 3; i++) {
            data.coords[i] = -1;
        }
    }

    public final void endKind14(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind14(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setStatTimerIdle(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkWaveCounter2(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleCasterDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 9);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                handleCasterDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 9) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void setFlagU(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void setItemCooldown(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (stageController.targetInAttackRange(unit) && stageController.canReachRanged(unit, unit.target) && !unit.slots[6].active) {
            StageController.faceTarget(unit, unit.target);
            unit.motion.x = 0;
            if (unit.y == 15) {
                boolean freeSlot = false;
                Collider data = (Collider) unit.owner;
                for (int slot = 0; slot < 3; slot++) {
                    if (data.coords[slot] == -1 || stageController.findUnitById(data.coords[slot]) == null) {
                        data.coords[slot] = -1;
                        freeSlot = true;
                    }
                }
                if (freeSlot) {
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                    return;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                return;
            }
            if (unit.y != 16) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                return;
            }
            if (unit.target != null && !unit.target.slots[7].active) {
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
                return;
            }
        } else {
            if (stageController.targetInSight(unit) && stageController.canReachRanged(unit, unit.target) && !unit.slots[6].active) {
                StageController.faceTarget(unit, unit.target);
                StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
                return;
            }
            if (stageController.canStep(unit, unit.isAlive, (int) stageController.getUnitMove(unit))) {
                StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
                stageController.clampToMap(unit);
                return;
            }
            unit.isAlive = !unit.isAlive;
            StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
        }
    }

    public final void setFlagV(Character unit) {
        StageController.setRenderLayer(unit, 7);
        SpriteManager.resetState(unit.timer);
        unit.timer.type = 8;
    }

    public final void setStatTimerA(Character unit) {
        Collider data = (Collider) unit.owner;
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 10);
            return;
        }
        if (unit.y == 14 && unit.statC.level == 7) {
            data.solid = !data.solid;
            spriteBehaviors.spawnLink(unit.id, unit.target.moveState.x,
                    mapController.findRowFrom(unit.target.prevState.x, unit.target.prevState.y) * mapController.map.sy,
                    unit.team, unit.isAlive, 20, data.solid);
            return;
        }
        if (unit.y == 15 && unit.statC.extra == 1) {
            if (unit.statC.level == 5 || unit.statC.level == 6 || unit.statC.level == 7) {
                for (int i = 0; i < 3; i++) {
                    if (data.coords[i] == -1) {
                        int offset = 30;
                        if (unit.statC.level == 6) {
                            offset = 50;
                        } else if (unit.statC.level == 7) {
                            offset = 70;
                        }
                        int minionX = unit.moveState.x + offset * (unit.isAlive ? 1 : -1);
                        int minionY = unit.moveState.y;
                        Character minion;
                        (minion = stageController.createUnit(74, 0, 0)).isAlive = unit.isAlive;
                        minion.moveState.x = minionX;
                        minion.moveState.y = minionY;
                        minion.team = unit.team;
                        stageController.clampToMap(minion);
                        opcodeDispatcher.executeOpcode(minion.height, minion.animator, 4);
                        data.coords[i] = minion.id;
                        return;
                    }
                }
                return;
            }
        } else if (unit.y == 16 && unit.statC.level == 3 && unit.target != null) {
            spriteBehaviors.spawnDive(unit.id, unit.target.moveState.x, unit.target.moveState.y, unit.team, unit.isAlive, 15);
        }
    }

    public final void setFlagW(Character unit) {
        StageController.setRenderLayer(unit, 9);
        SpriteManager.resetState(unit.timer);
        unit.timer.type = 10;
    }

    public final void setStatTimerB(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 10);
            return;
        }
        if (unit.statC.level == 9) {
            spriteBehaviors.spawnRush(unit.id, unit.moveState.x + 39 * (unit.isAlive ? 1 : -1), unit.moveState.y - 35,
                    unit.team, unit.isAlive, (short) 15);
        }
    }

    public final void setFlagX(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void setStatTimerC(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setFlagY(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void setStatTimerD(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
        }
    }

    public final void setFlagZ(Character unit) {
        StageController.setRenderLayer(unit, 5);
    }

    public final void setStatTimerE(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
        }
    }

    public final void setFlagAA(Character unit) {
        StageController.setRenderLayer(unit, 4);
    }

    public final void setStatTimerF(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                unit.dying = true;
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setFlagAB(Character unit) {
        StageController.setRenderLayer(unit, 6);
        spawnOrbAt(unit.moveState.x, unit.moveState.y);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setStatTimerG(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            battleScreen.addScore(stageController.getUnitAttack(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void setFlagAC(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void setStatTimerH(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setFlagAD(Character unit) {
        Collider data = (Collider) unit.owner;
        StageController.setRenderLayer(unit, 0);
        data.face = 25;
    }

    public final void setStatTimerJ(Character unit) {
        Collider data = (Collider) unit.owner;
        data.face--;
        if (data.face < 0 && spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            data.face = 0;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    private void handleCasterDamage(Character unit, Stats damage) {
        unit.attackPower -= damage.hp;
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
                    break;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
                break;
            case 11:
            case 19:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
                break;
            case 12:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
                }
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
    }

    /* === State machine 43 === */
    public final void beginKind74(Character unit) {
        unit.height = 43;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
        unit.animator.slot = 0;
    }

    public final void endKind74(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind74(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setCooldownActiveC(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkExpGain(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
            case 14:
                handleCrawlerDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                handleCrawlerDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                return true;
            default:
                return false;
        }
    }

    public final void setStateL(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void setCooldownActiveD(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (unit.statC.level == 1) {
            if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
                StageController.faceTarget(unit, unit.target);
            }
            if (stageController.canStep(unit, unit.isAlive, 30)) {
                int speed = game.randomRange(8, 14);
                CameraPanner.start(unit.motion, unit.isAlive ? speed : -speed, 15, 128);
                spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
                return;
            }
            int speed = game.randomRange(8, 14);
            unit.isAlive = !unit.isAlive;
            CameraPanner.start(unit.motion, unit.isAlive ? speed : -speed, 15, 128);
            spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
            return;
        }
        if (unit.statC.level == 2) {
            stageController.tryRangedAttack(unit, 0, 7);
        }
    }

    public final void setStateM(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void setCooldownActiveE(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            if (unit.attackPower <= 0) {
                unit.isVisible = false;
                return;
            }
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setStateN(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void setCooldownActiveF(Character unit) {
        spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
        }
    }

    public final void setStateO(Character unit) {
        StageController.setRenderLayer(unit, 4);
    }

    public final void setCooldownActiveG(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    private void handleCrawlerDamage(Character unit, Stats damage) {
        if (unit.attackPower < damage.hp) {
            unit.attackPower = 0;
            unit.dying = true;
        } else {
            unit.attackPower -= damage.hp;
        }
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
            case 11:
            case 12:
            case 19:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                break;
            case 21:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                }
                break;
            default:
                break;
        }
        if (damage.defense > 0) {
            CameraPanner.start(unit.motion, damage.mp, damage.attack, damage.defense);
        }
    }

    /* === State machine 44 === */
    public final void beginKind17(Character unit) {
        TimerState2 state = new TimerState2();
        unit.height = 44;
        unit.owner = state;
        opcodeDispatcher.executeOpcode(unit.height, unit.animator, 7);
        unit.animator.slot = 0;
    }

    public final void endKind17(Character unit) {
        stageController.drawUnitFlipped(unit);
    }

    public final void updateKind17(Character unit) {
        opcodeDispatcher.runSlots(unit.height, unit.animator);
    }

    public final void setCooldownActiveIdle(Character unit) {
        playerController.moveActor(unit);
    }

    public final boolean checkLevelUp(Character unit, Cursor event) {
        Cursor e = event;
        switch (e.offset) {
            case 0:
                handleAmbusherDamage(unit, (Stats) e.reader);
                return true;
            case 3:
                unit.targetColumn = (short) ((BoxedInt) e.reader).value;
                if (unit.prevState.x > unit.targetColumn) {
                    unit.isAlive = false;
                } else {
                    unit.isAlive = true;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                return true;
            case 4:
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
                return true;
            case 8:
            case 11:
                unit.attackPower = 0;
                handleAmbusherDamage(unit, (Stats) e.reader);
                return true;
            case 12:
                StageController.setRenderLayer(unit, (byte) ((BoxedInt) e.reader).value);
                unit.statC.level = 0;
                unit.statC.type = (byte) ((BoxedInt) e.reader).value;
                return true;
            case 13:
                if (unit.animator.x == 7) {
                    if (((BoxedInt) e.reader).value == 0) {
                        unit.isAlive = false;
                    } else {
                        unit.isAlive = true;
                    }
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
                }
                return true;
            default:
                return false;
        }
    }

    public final void setStateP(Character unit) {
        StageController.setRenderLayer(unit, 4);
    }

    public final void setCooldownActiveH(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (stageController.targetInAttackRange(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 2);
            return;
        }
        if (stageController.targetInSight(unit) && stageController.canReach(unit, unit.target)) {
            StageController.faceTarget(unit, unit.target);
            if (unit.statC.count == 7) {
                StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
                return;
            }
            unit.motion.x = 0;
            return;
        }
        if (stageController.canStep(unit, unit.isAlive, (int) stageController.getUnitMove(unit))) {
            if (unit.statC.count == 7) {
                StageController.applyMoveSpeed(unit, (int) stageController.getUnitMove(unit));
                return;
            }
            unit.motion.x = 0;
            return;
        }
        unit.isAlive = !unit.isAlive;
    }

    public final void setStateQ(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void setCooldownActiveI(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 8);
        }
        stageController.tryRangedAttack(unit, 0, 15);
    }

    public final void setStateR(Character unit) {
        StageController.setRenderLayer(unit, 5);
    }

    public final void setCooldownActiveJ(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setStateS(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void setCooldownActiveK(Character unit) {
        if (spriteManager.advancePose(stageController.unitTable.spriteSets[unit.y], unit.statC) && !unit.motion.moving) {
            unit.dying = true;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 5);
        }
    }

    public final void setStateT(Character unit) {
        StageController.setRenderLayer(unit, 9);
        spawnOrbAt(unit.moveState.x, unit.moveState.y);
        battleScreen.spawnEffect(7, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final void setCooldownActiveL(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            battleScreen.addScore(stageController.getUnitAttack(unit));
            battleScreen.resolveAction(unit);
            achievementManager.onEvent(0, 0);
        }
    }

    public final void setStateU(Character unit) {
        StageController.setRenderLayer(unit, 3);
    }

    public final void setCooldownActiveM(Character unit) {
        if (spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC)) {
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setStateV(Character unit) {
        StageController.setRenderLayer(unit, 8);
    }

    public final void setCooldownActiveN(Character unit) {
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        if (stageController.findTarget(unit)) {
            StageController.faceTarget(unit, unit.target);
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 6);
        }
    }

    public final void setStateW(Character unit) {
        TimerState2 data;
        (data = (TimerState2) unit.owner).elapsed = 15;
        StageController.setRenderLayer(unit, 0);
    }

    public final void setCooldownActiveO(Character unit) {
        TimerState2 data = (TimerState2) unit.owner;
        spriteManager.advanceFrame(stageController.unitTable.spriteSets[unit.y], unit.statC);
        if (game.frozen) {
            return;
        }
        data.elapsed--;
        if (data.elapsed < 0) {
            data.elapsed = 0;
            opcodeDispatcher.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    private void handleAmbusherDamage(Character unit, Stats damage) {
        unit.attackPower -= damage.hp;
        unit.wasHit = true;
        switch (damage.code) {
            case 10:
            case 11:
            case 12:
            case 19:
                if (unit.attackPower <= 0) {
                    unit.dying = true;
                    opcodeDispatcher.executeOpcode(unit.height, unit.animator, 4);
                    return;
                }
                opcodeDispatcher.executeOpcode(unit.height, unit.animator, 3);
                break;
            default:
                break;
        }
    }

    public final int spawnAmbusher(int x, int y, boolean team, boolean facingRight) {
        Character spawned;
        (spawned = stageController.createUnit(17, 0, 0)).isAlive = facingRight;
        spawned.moveState.x = x;
        spawned.moveState.y = y;
        spawned.team = team;
        stageController.clampToMap(spawned);
        opcodeDispatcher.executeOpcode(spawned.height, spawned.animator, 6);
        StageController.setRenderLayer(spawned, 6);
        SpriteManager.resetState(spawned.timer);
        spawned.timer.type = 7;
        return spawned.id;
    }
}
