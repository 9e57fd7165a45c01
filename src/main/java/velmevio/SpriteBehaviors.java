package velmevio;

/**
 * State callbacks for projectile and effect units: state entry, drawing,
 * per-frame movement and hit handling, and spawning.
 */
public final class SpriteBehaviors {
    private GameState constants;
    private OpcodeDispatcher animator;
    private MapController map;
    private StageController objects;
    private SpriteManager renderer;
    private PlayerController terrain;
    private MapLoader tileLookup;
    private BattleScreen effects;
    private ScreenPainter sequencer;
    private SkillEffects damage;
    private CameraPanner motion;

    public SpriteBehaviors() {
        this.constants = GameState.instance;
    }

    public final void bindSubsystems() {
        this.animator = this.constants.dispatcher;
        this.map = this.constants.mapController;
        this.objects = this.constants.stage;
        this.renderer = this.constants.sprites;
        this.terrain = this.constants.player;
        this.tileLookup = this.constants.mapLoader;
        this.effects = this.constants.battleScreen;
        this.sequencer = this.constants.screen;
        this.damage = this.constants.skills;
        this.motion = this.constants.cameraPanner;
    }

    public final void enterIdleState(Character unit) {
        DelayState delayState = new DelayState();
        unit.height = 0;
        unit.owner = delayState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void drawObject(Character unit) {
        // world position to screen position
        int screenX = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int screenY = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void idleAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setIdleFrameTimer(Character unit) {
        DelayState delayState = (DelayState) unit.owner;
        unit.moveState.x += delayState.delay;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.objects.clampToMap(unit);
        if (this.objects.tryRangedAttack(unit, 0, 100)
                || this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                || !MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            unit.isVisible = false;
        }
    }

    public final boolean checkItemDebuff(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return true;
        }
        return false;
    }

    public final void setItemActive(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnProjectileA(int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(51, 0, 0);
        DelayState delayState = (DelayState) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        delayState.delay = 20;
        unit.motion.x = 20;
        this.objects.clampToMap(unit);
        if (!unit.isAlive) {
            unit.motion.x = -unit.motion.x;
            delayState.delay = (short) -delayState.delay;
        }
    }

    public final void enterProjectileState(Character unit) {
        TrapData trapData = new TrapData();
        unit.height = 1;
        unit.owner = trapData;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void updateProjectile(Character unit) {
        this.objects.drawUnitFlipped(unit);
    }

    public final void projectileAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setItemCooldownAliasA(Character unit) {
        TrapData trapData = (TrapData) unit.owner;
        unit.moveState.x += trapData.damage;
        unit.moveState.y += trapData.radius;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (this.objects.tryRangedAttack(unit, 0, trapData.duration)
                || this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                || !MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            unit.isVisible = false;
            this.effects.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
        }
    }

    public final boolean checkProjectileHit(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            unit.isVisible = false;
            this.effects.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
            return true;
        }
        return false;
    }

    public final void spawnProjectileB(int x, int y, int mode, boolean grounded, boolean alive, int unused, int targetX, int targetY) {
        Character unit = this.objects.createUnit(65, 0, 0);
        TrapData trapData = (TrapData) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        trapData.duration = 10;
        this.objects.clampToMap(unit);
        if (mode == 0) {
            trapData.damage = 6;
            if (!unit.isAlive) {
                trapData.damage = (byte) -trapData.damage;
            }
        } else if (mode == 1) {
            trapData.damage = 6;
            trapData.radius = 2;
            if (!unit.isAlive) {
                trapData.damage = (byte) -trapData.damage;
            }
        } else if (mode == 2) {
            trapData.damage = 6;
            trapData.radius = -2;
            if (!unit.isAlive) {
                trapData.damage = (byte) -trapData.damage;
            }
        } else if (mode == 3) {
            // aim at the target point with speed 6
            int dx = targetX + 10 - x;
            int dy = targetY - y;
            int length = GameState.sqrt(dx * dx + dy * dy);
            trapData.damage = (byte) (dx * 6 / length);
            trapData.radius = (byte) (dy * 6 / length);
        }
        StageController.setRenderLayer(unit, 0);
    }

    public final void enterHomingState(Character unit) {
        Color color = new Color();
        unit.height = 6;
        unit.owner = color;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void updateHoming(Character unit) {
        this.objects.drawUnit(unit);
    }

    public final void updateOrb(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setItemCooldownAliasB(Character unit) {
        Color color = (Color) unit.owner;
        if (color.spare == 1) {
            unit.moveState.x += color.blue;
            unit.moveState.y += color.alpha;
            if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
                unit.isVisible = false;
                return;
            }
            this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
            if (this.objects.tryRangedAttack(unit, 0, 50)) {
                this.animator.executeOpcode(unit.height, unit.animator, 1);
                return;
            }
            if (this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                    || !MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
                this.animator.executeOpcode(unit.height, unit.animator, 1);
                return;
            }
        } else {
            unit.moveState.x += color.blue;
            if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
                unit.isVisible = false;
                return;
            }
            this.objects.clampToMap(unit);
            this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
            short tile = MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y);
            if (tile > 0) {
                this.animator.executeOpcode(unit.height, unit.animator, 1);
                return;
            }
            if (this.objects.tryRangedAttack(unit, 0, 50)) {
                this.animator.executeOpcode(unit.height, unit.animator, 1);
            }
        }
    }

    public final boolean checkHit(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return true;
        }
        return false;
    }

    public final void setItemCooldownAliasC(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnHomingA(int x, int y, int tileX, int tileY, int mode, boolean grounded, boolean alive) {
        Character unit = this.objects.createUnit(49, 0, 0);
        Color color = (Color) unit.owner;
        color.red = (byte) tileX;
        color.green = (byte) tileY;
        color.spare = (byte) mode;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        this.objects.clampToMap(unit);
        if (mode == 1) {
            // head for the target tile with speed 10
            int dx = color.red * this.map.map.sx - unit.moveState.x;
            int dy = color.green * this.map.map.sy - unit.moveState.y;
            int length = GameState.sqrt(dx * dx + dy * dy);
            color.blue = (byte) (dx * 10 / length);
            color.alpha = (byte) (dy * 10 / length);
            unit.motion.x = dx * 10 / length;
            unit.motion.y = dy * 10 / length;
            if (color.blue > 0) {
                unit.isAlive = true;
            } else {
                unit.isAlive = false;
            }
            SpriteManager.setFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC, 2);
            return;
        }
        unit.motion.x = unit.isAlive ? 20 : -20;
        color.blue = (byte) (unit.isAlive ? 20 : -20);
        SpriteManager.setFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC, 1);
    }

    public final void enterChargeState(Character unit) {
        ItemData shot = new ItemData();
        unit.height = 10;
        unit.owner = shot;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void drawCharge(Character unit) {
        int screenX = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int screenY = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void chargeAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setRingRadius(Character unit) {
        ItemData shot = (ItemData) unit.owner;
        Character target = this.objects.findUnitById(shot.price);
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        unit.moveState.x += shot.itemType;
        unit.moveState.y += shot.rarity;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        if (target != null) {
            if (target.y == 0) {
                if (!this.objects.tryChainAttack(unit, 0, shot.iconIndex)) {
                    if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                            && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
                        return;
                    }
                    this.animator.executeOpcode(unit.height, unit.animator, 1);
                    return;
                }
            } else if (!this.objects.tryRangedAttack(unit, 0, shot.iconIndex)) {
                if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                        && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
                    return;
                }
                this.animator.executeOpcode(unit.height, unit.animator, 1);
                return;
            }
        } else if (!this.objects.tryRangedAttack(unit, 0, shot.iconIndex)
                && !this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && !MapController.isWalkable((int) MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            return;
        }
        this.animator.executeOpcode(unit.height, unit.animator, 1);
    }

    public final boolean checkHit3(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return true;
        }
        return false;
    }

    public final void setRingPhase(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnCharge(int targetId, int x, int y, int mode, boolean grounded, boolean alive, int power) {
        Character unit = this.objects.createUnit(55, 0, 0);
        ItemData shot = (ItemData) unit.owner;
        shot.price = targetId;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        shot.iconIndex = (short) power;
        this.objects.clampToMap(unit);
        if (mode == 0) {
            unit.motion.x = 15;
            shot.itemType = 15;
            StageController.setRenderLayer(unit, 0);
        } else if (mode == 1) {
            unit.motion.x = 15;
            unit.motion.y = -9;
            shot.itemType = 15;
            shot.rarity = -9;
            SpriteManager.setFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC, 1);
        }
        if (!unit.isAlive) {
            unit.motion.x = -unit.motion.x;
            shot.itemType = (byte) -shot.itemType;
        }
    }

    public final void enterBurstState(Character unit) {
        ActorAttributes actorAttributes = new ActorAttributes();
        unit.height = 12;
        unit.owner = actorAttributes;
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
    }

    public final void drawBurst(Character unit) {
        this.renderer.getPoseBox(this.objects.unitTable.spriteSets[unit.y], 0, 0, false);
        int screenX = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int screenY = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        if (unit.animator.x == 0) {
            this.renderer.drawPoseParts(this.objects.unitTable.spriteSets[unit.y], 1, unit.statC.level, screenX, screenY, !unit.isAlive);
            return;
        }
        this.renderer.drawPoseParts(this.objects.unitTable.spriteSets[unit.y], 2, unit.statC.level, screenX, screenY, !unit.isAlive);
    }

    public final void burstAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setSlashCooldown(Character unit) {
        ActorAttributes actorAttributes = (ActorAttributes) unit.owner;
        actorAttributes.level--;
        if (actorAttributes.level < 0) {
            actorAttributes.level = 0;
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return;
        }
        this.renderer.advancePose(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        this.objects.tryRangedAttack(unit, 0, actorAttributes.duration);
    }

    public final void setSlashDrawTimer(Character unit) {
        if (this.renderer.advancePose(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnWave(int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(54, 0, 0);
        ActorAttributes actorAttributes = (ActorAttributes) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        actorAttributes.duration = power;
        this.objects.clampToMap(unit);
    }

    public final void enterSlashState(Character unit) {
        Shot baseRecord = new Shot();
        unit.height = 13;
        unit.owner = baseRecord;
        this.animator.executeOpcode(unit.height, unit.animator, 1);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void updateSlash(Character unit) {
        Rect pose = this.renderer.getPoseBox(this.objects.unitTable.spriteSets[unit.y], 0, 0, false);
        int offset = 0;
        Point segmentEnd;
        GameState.setPoint(segmentEnd = new Point(), 0, 0);
        if (unit.animator.x != 1 && unit.statC.flags < 0) {
            int screenX = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
            int screenY = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
            this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !unit.isAlive, 0, 32, 64);
            return;
        }
        // repeat the segment until it reaches the edge of the visible area
        if (unit.isAlive) {
            Shot baseRecord;
            do {
                baseRecord = (Shot) unit.owner;
                this.objects.drawUnitPart(unit, 0, offset, 0, segmentEnd, 0, 32, 64);
                offset += pose.width;
            } while (segmentEnd.x < (this.map.map.id - 1) * this.map.map.sx);
            GameState.setRect(baseRecord.target, unit.moveState.x, unit.moveState.y + unit.direction, offset, pose.height);
            return;
        }
        Shot baseRecord;
        do {
            baseRecord = (Shot) unit.owner;
            this.objects.drawUnitPart(unit, 0, offset, 0, segmentEnd, 0, 32, 64);
            offset -= pose.width;
        } while (segmentEnd.x > -pose.width);
        GameState.setRect(baseRecord.target, unit.moveState.x + offset, unit.moveState.y + unit.direction, -offset, pose.height);
    }

    public final void slashAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setSlashTimer(Character unit) {
        Shot baseRecord = (Shot) unit.owner;
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        unit.moveState.x += baseRecord.startX;
        if (!(this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive))) {
            return;
        }
        unit.isVisible = false;
    }

    public final void setSlashTimer2(Character unit) {
        Shot baseRecord = (Shot) unit.owner;
        baseRecord.startY++;
        this.renderer.advancePose(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        this.objects.tryMeleeAttack(unit, 0, this.terrain.getAttackPower(28));
        if (unit.statC.level == 2) {
            baseRecord.startY = 0;
            this.animator.executeOpcode(unit.height, unit.animator, 0);
        }
    }

    public final void spawnSlash(int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(59, 0, 0);
        Shot baseRecord = (Shot) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        baseRecord.startX = 40;
        this.objects.clampToMap(unit);
        if (!unit.isAlive) {
            baseRecord.startX = -baseRecord.startX;
        }
    }

    public final void enterBeamState(Character unit) {
        ActorStats actorStats = new ActorStats();
        unit.height = 16;
        unit.owner = actorStats;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
    }

    public final void drawBeam(Character unit) {
        int screenX = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int screenY = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void beamAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setBeamTimer(Character unit) {
        ActorStats actorStats = (ActorStats) unit.owner;
        unit.moveState.x += actorStats.count;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            if (this.objects.tryRangedAttack(unit, 0, actorStats.timer)) {
                if (unit.target != null) {
                    if (unit.target.y == 17) {
                        unit.target.isVisible = false;
                    } else if (this.objects.getUnitClass(unit.target) == 2) {
                        this.damage.applyEffect(unit.target.target, 6);
                    }
                }
                this.animator.executeOpcode(unit.height, unit.animator, 1);
            }
            return;
        }
        this.animator.executeOpcode(unit.height, unit.animator, 1);
    }

    public final void setBeamTimer2(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnBeam(int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(56, 0, 0);
        ActorStats actorStats = (ActorStats) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        actorStats.count = 12;
        unit.motion.x = 12;
        actorStats.timer = power;
        this.objects.clampToMap(unit);
        if (!unit.isAlive) {
            unit.motion.x = -unit.motion.x;
            actorStats.count = -actorStats.count;
        }
    }

    public final void enterOrbState(Character unit) {
        unit.height = 17;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void drawOrb(Character unit) {
        int screenX = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int screenY = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void orbAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setOrbAnim(Character unit) {
        this.terrain.updateMotion(unit);
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.motion.moving) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setOrbRadius(Character unit) {
        if (unit.motion.moving) {
            CameraPanner.stop(unit.motion);
            this.objects.clampToMap(unit);
        }
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            if (this.objects.unitTable.stream == null) {
                return;
            }
            ListNode units = this.objects.unitTable.stream;
            for (int index = 0; index < units.size; units = this.objects.unitTable.stream, index++) {
                Character other = (Character) this.objects.unitTable.stream.peekItem(index);
                if (this.objects.getUnitClass(other) == 1 || this.objects.getUnitClass(other) == 4 || this.objects.getUnitClass(other) == 2) {
                    this.damage.applyEffect(other, 4);
                }
            }
            unit.isVisible = false;
        }
    }

    public final void spawnPulse(int x, int y, boolean grounded, boolean alive) {
        Character unit = this.objects.createUnit(57, 0, 0);
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        this.objects.clampToMap(unit);
        CameraPanner.start(unit.motion, unit.isAlive ? 10 : -10, 50, 64);
    }

    public final void enterMissileState(Character unit) {
        ActorStats throwState = new ActorStats();
        unit.height = 18;
        unit.owner = throwState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
    }

    public final void drawMissile(Character unit) {
        int screenX = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int screenY = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void missileAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setHomingDuration(Character unit) {
        ActorStats throwState = (ActorStats) unit.owner;
        unit.moveState.x += throwState.count;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            if (!this.objects.tryRangedAttack(unit, 0, throwState.timer)) {
                return;
            }
            if (unit.target.team) {
                this.damage.applyEffect(unit.target, 5);
                unit.isVisible = false;
                return;
            }
        } else {
            unit.target = null;
        }
        this.animator.executeOpcode(unit.height, unit.animator, 1);
    }

    public final void setHomingAngle(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void setHomingTarget(Character unit) {
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (unit.target != null && unit.target.isVisible) {
            unit.moveState.x = unit.target.moveState.x;
            unit.moveState.y = unit.target.moveState.y;
            return;
        }
        this.animator.executeOpcode(unit.height, unit.animator, 3);
    }

    public final void setHomingSpeed(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            return;
        }
        if (unit.target != null && unit.target.isVisible) {
            unit.moveState.x = unit.target.moveState.x;
            unit.moveState.y = unit.target.moveState.y;
        }
    }

    public final void spawnThrow(int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(58, 0, 0);
        ActorStats throwState = (ActorStats) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        throwState.count = 12;
        unit.motion.x = 12;
        throwState.timer = power;
        this.objects.clampToMap(unit);
        if (!unit.isAlive) {
            unit.motion.x = -unit.motion.x;
            throwState.count = -throwState.count;
        }
    }

    public final void enterRingState(Character unit) {
        ActorStats boltState = new ActorStats();
        unit.height = 27;
        unit.owner = boltState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void ringAnimationDone2(Character unit) {
        this.objects.drawUnit(unit);
    }

    public final void drawRing(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setRingDuration(Character unit) {
        ActorStats boltState = (ActorStats) unit.owner;
        unit.moveState.x += boltState.count;
        Point position = unit.moveState;
        position.y = position.y;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            if (this.objects.tryRangedAttack(unit, 0, boltState.timer)) {
                unit.isVisible = false;
                this.effects.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
            }
            return;
        }
        unit.isVisible = false;
        this.effects.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final boolean checkHit7(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            unit.isVisible = false;
            this.effects.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
            return true;
        }
        return false;
    }

    public final void spawnBolt(int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(63, 0, 0);
        ActorStats boltState = (ActorStats) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        boltState.timer = power;
        this.objects.clampToMap(unit);
        boltState.count = 15;
        unit.motion.x = 15;
        if (!unit.isAlive) {
            unit.motion.x = -unit.motion.x;
            boltState.count = (byte) -boltState.count;
        }
    }

    public final void enterShieldState(Character unit) {
        FlagState lobState = new FlagState();
        unit.height = 34;
        unit.owner = lobState;
        this.animator.executeOpcode(unit.height, unit.animator, 1);
        ActorAnim cell = unit.animator;
        int reset = 0;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void shieldAnimationDone(Character unit) {
        this.objects.drawUnit(unit);
    }

    public final void drawShield(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setShieldDuration(Character unit) {
        this.terrain.updateMotion(unit);
    }

    public final void setItemCooldownD(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void setShieldRadius(Character unit) {
        FlagState lobState = (FlagState) unit.owner;
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        check: {
            if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)) {
                short tile = MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y);
                if (tile != 2) {
                    if (this.objects.tryRangedAttack(unit, 0, lobState.value)) {
                        this.motion.step(unit.motion, 1);
                        lobState.enabled = false;
                    }
                    break check;
                }
            }
            this.motion.step(unit.motion, 1);
        }
        if (!unit.motion.moving) {
            if (this.motion.step(unit.motion, 0)) {
                this.animator.executeOpcode(unit.height, unit.animator, 2);
            }
        }
    }

    public final boolean checkShieldHit(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            Stats hit = (Stats) alias.reader;
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            // knock back twice as hard while still in flight
            if (hit.code != 19 && unit.motion.moving) {
                CameraPanner.start(unit.motion, hit.mp << 1, hit.attack, hit.defense << 1);
            } else {
                CameraPanner.start(unit.motion, hit.mp, hit.attack, hit.defense);
            }
            return true;
        }
        return false;
    }

    public final void setItemCooldownE(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void setShieldPhase(Character unit) {
        FlagState lobState = (FlagState) unit.owner;
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            this.animator.executeOpcode(unit.height, unit.animator, 3);
        }
        if (!unit.motion.moving) {
            lobState.enabled = false;
        }
    }

    public final void setItemCooldownF(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void setShieldTimer(Character unit) {
        FlagState lobState = (FlagState) unit.owner;
        if (this.renderer.advancePose(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
        this.objects.tryRangedAttack(unit, 0, lobState.value);
    }

    public final void spawnLob(int originX, int originY, int tileX, int tileY, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(62, 0, 0);
        FlagState lobState = (FlagState) unit.owner;
        unit.moveState.x = originX + 43 * (alive ? 1 : -1);
        unit.moveState.y = originY - 58;
        unit.team = grounded;
        unit.isAlive = alive;
        lobState.value = power;
        this.objects.clampToMap(unit);
        int speedX = GameState.abs((tileX << 4) - unit.moveState.x) / 11;
        int rise = GameState.abs((tileY << 4) - unit.moveState.y);
        if (unit.moveState.y < (tileY << 4)) {
            CameraPanner.start(unit.motion, unit.isAlive ? speedX : -speedX, rise / 2, 64);
            return;
        }
        CameraPanner.start(unit.motion, unit.isAlive ? speedX : -speedX, rise, 64);
    }

    public final void enterAuraState(Character unit) {
        Viewport blastState = new Viewport();
        unit.height = 37;
        unit.owner = blastState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void drawAura(Character unit) {
        int screenX = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int screenY = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, false, 0, 32, 64);
    }

    public final void auraAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void beginAnimOpcode(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void endAnimOpcode(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
        this.objects.tryRangedAttack(unit, 0, 100);
    }

    public final void spawnBlast(int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(50, 0, 0);
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        this.objects.clampToMap(unit);
    }

    public final void enterGuardState(Character unit) {
        ActorStats rushState = new ActorStats();
        unit.height = 38;
        unit.owner = rushState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void guardAnimationDone(Character unit) {
        this.objects.drawUnitFlipped(unit);
    }

    public final void drawGuard(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setFlagS(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void endChargeAnim(Character unit) {
        ActorStats rushState = (ActorStats) unit.owner;
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        unit.moveState.x += rushState.count;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            if (this.objects.tryRangedAttack(unit, 0, rushState.timer)) {
                this.animator.executeOpcode(unit.height, unit.animator, 1);
                this.damage.applyEffect(unit.target, 1);
            }
            return;
        }
        unit.isVisible = false;
    }

    public final boolean checkEventState(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return true;
        }
        return false;
    }

    public final void setFlagT(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void setChargeBurst(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnRush(int unused, int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(75, 0, 0);
        ActorStats rushState = (ActorStats) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        rushState.timer = 15;
        this.objects.clampToMap(unit);
        rushState.count = 20;
        if (!unit.isAlive) {
            rushState.count = (byte) -rushState.count;
            unit.motion.x = -unit.motion.x;
        }
    }

    public final void enterBombState(Character unit) {
        ValueState linkState = new ValueState();
        unit.height = 40;
        unit.owner = linkState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void drawBomb(Character unit) {
        int screenX = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int screenY = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void bombAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setItemCooldown(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void setBombTimer(Character unit) {
        ValueState linkState = (ValueState) unit.owner;
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
        Character owner;
        if (this.objects.tryRangedAttack(unit, 0, linkState.extra) && (owner = this.objects.findUnitById(linkState.value)) != null
                && owner.y == 36 && !owner.motion.moving && linkState.ready) {
            this.animator.executeOpcode(owner.height, owner.animator, 4);
        }
    }

    public final void spawnLink(int ownerId, int x, int y, boolean grounded, boolean alive, int power, boolean triggerOwner) {
        Character unit = this.objects.createUnit(66, 0, 0);
        ValueState linkState = (ValueState) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        linkState.extra = (short) power;
        linkState.value = ownerId;
        linkState.ready = triggerOwner;
        this.objects.clampToMap(unit);
    }

    public final void enterPulseState(Character unit) {
        TimedRecord diveState = new TimedRecord();
        unit.height = 41;
        unit.owner = diveState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void pulseAnimationDone(Character unit) {
        this.objects.drawUnitFlipped(unit);
    }

    public final void drawPulse(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setBeamContinue(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void setPulseSpeed(Character unit) {
        TimedRecord diveState = (TimedRecord) unit.owner;
        if (this.objects.tryRangedAttack(unit, 0, diveState.step)) {
            this.damage.applyEffect(unit.target, 7);
            Character owner;
            if ((owner = this.objects.findUnitById(diveState.elapsed)) != null && this.objects.getUnitClass(owner) == 4
                    && !owner.motion.moving && !owner.motion.airborne) {
                this.animator.executeOpcode(owner.height, owner.animator, 4);
            }
        }
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnDive(int ownerId, int x, int y, boolean grounded, boolean alive, int unused) {
        Character unit = this.objects.createUnit(64, 0, 0);
        TimedRecord diveState = (TimedRecord) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        diveState.step = 15;
        diveState.elapsed = ownerId;
        this.objects.clampToMap(unit);
        unit.motion.x = 45;
        unit.motion.y = 27;
        diveState.value = 45;
        if (!unit.isAlive) {
            diveState.value = (byte) -diveState.value;
            unit.motion.x = -unit.motion.x;
        }
    }

    public final void enterBlastState(Character unit) {
        AngleState guardState = new AngleState();
        unit.height = 42;
        unit.owner = guardState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.slot = (short) reset;
    }

    public final void blastAnimationDone(Character unit) {
        this.objects.drawUnit(unit);
    }

    public final void drawBlast(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void setDrawOffset(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void setBlastSpeed(Character unit) {
        AngleState guardState = (AngleState) unit.owner;
        this.terrain.updateMotion(unit);
        if (this.objects.tryRangedAttack(unit, 0, guardState.angle)
                || this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                || MapController.isWalkable((int) MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))
                || !unit.motion.moving) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void setBlastDrawTimer(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnGuard(int x, int y, boolean grounded, boolean alive, int unused) {
        Character unit = this.objects.createUnit(67, 0, 0);
        AngleState guardState = (AngleState) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.team = grounded;
        guardState.angle = 100;
        this.objects.clampToMap(unit);
    }
}
