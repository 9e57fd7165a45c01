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
        this.animator = this.constants.opcodeDispatcher;
        this.map = this.constants.mapController;
        this.objects = this.constants.stageController;
        this.renderer = this.constants.spriteManager;
        this.terrain = this.constants.playerController;
        this.tileLookup = this.constants.mapLoader;
        this.effects = this.constants.battleScreen;
        this.sequencer = this.constants.screenPainter;
        this.damage = this.constants.skillEffects;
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
        cell.nextOpcode = (short) reset;
    }

    public final void drawObject(Character unit) {
        // world position to screen position
        int screenX = unit.moveState.x - this.map.map.firstCol * this.map.map.tileWidth - this.map.map.scrollX + this.map.map.originX;
        int screenY = unit.moveState.y - this.map.map.firstRow * this.map.map.tileHeight - this.map.map.scrollY + this.map.map.originY + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.anim, unit.statC.frame, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void idleAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void moveAndCollide(Character unit) {
        DelayState delayState = (DelayState) unit.owner;
        unit.moveState.x += delayState.delay;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.objects.clampToMap(unit);
        if (!this.objects.tryRangedAttack(unit, 0, 100)
                && this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && !MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            unit.isVisible = false;
        }
    }

    public final boolean idleEndCheck(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return true;
        }
        return false;
    }

    public final void drawIdle(Character unit) {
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
        unit.isGrounded = grounded;
        delayState.delay = 20;
        unit.controller.y = 20;
        this.objects.clampToMap(unit);
        if (!unit.isAlive) {
            unit.controller.y = -unit.controller.y;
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
        cell.nextOpcode = (short) reset;
    }

    public final void updateProjectile(Character unit) {
        this.objects.drawUnitFlipped(unit);
    }

    public final void projectileAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void moveProjectile(Character unit) {
        TrapData trapData = (TrapData) unit.owner;
        unit.moveState.x += trapData.velX;
        unit.moveState.y += trapData.velY;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (this.objects.tryRangedAttack(unit, 0, trapData.power)
                || this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                || !MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            unit.isVisible = false;
            this.effects.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
        }
    }

    public final boolean projectileHitCheck(Character unit, Cursor op) {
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
        unit.isGrounded = grounded;
        trapData.power = 10;
        this.objects.clampToMap(unit);
        if (mode == 0) {
            trapData.velX = 6;
            if (!unit.isAlive) {
                trapData.velX = (byte) -trapData.velX;
            }
        } else if (mode == 1) {
            trapData.velX = 6;
            trapData.velY = 2;
            if (!unit.isAlive) {
                trapData.velX = (byte) -trapData.velX;
            }
        } else if (mode == 2) {
            trapData.velX = 6;
            trapData.velY = -2;
            if (!unit.isAlive) {
                trapData.velX = (byte) -trapData.velX;
            }
        } else if (mode == 3) {
            // aim at the target point with speed 6
            int dx = targetX + 10 - x;
            int dy = targetY - y;
            int length = GameState.sqrt(dx * dx + dy * dy);
            trapData.velX = (byte) (dx * 6 / length);
            trapData.velY = (byte) (dy * 6 / length);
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
        cell.nextOpcode = (short) reset;
    }

    public final void updateHoming(Character unit) {
        this.objects.drawUnit(unit);
    }

    public final void homingAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void moveHoming(Character unit) {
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

    public final boolean homingHitCheck(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return true;
        }
        return false;
    }

    public final void drawHoming(Character unit) {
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
        unit.isGrounded = grounded;
        this.objects.clampToMap(unit);
        if (mode == 1) {
            // head for the target tile with speed 10
            int dx = color.red * this.map.map.tileWidth - unit.moveState.x;
            int dy = color.green * this.map.map.tileHeight - unit.moveState.y;
            int length = GameState.sqrt(dx * dx + dy * dy);
            color.blue = (byte) (dx * 10 / length);
            color.alpha = (byte) (dy * 10 / length);
            unit.controller.y = dx * 10 / length;
            unit.controller.width = dy * 10 / length;
            if (color.blue > 0) {
                unit.isAlive = true;
            } else {
                unit.isAlive = false;
            }
            SpriteManager.setFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC, 2);
            return;
        }
        unit.controller.y = 20;
        color.blue = 20;
        SpriteManager.setFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC, 1);
    }

    public final void enterChargeState(Character unit) {
        Shot shot = new Shot();
        unit.height = 10;
        unit.owner = shot;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawCharge(Character unit) {
        int screenX = unit.moveState.x - this.map.map.firstCol * this.map.map.tileWidth - this.map.map.scrollX + this.map.map.originX;
        int screenY = unit.moveState.y - this.map.map.firstRow * this.map.map.tileHeight - this.map.map.scrollY + this.map.map.originY + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.anim, unit.statC.frame, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void chargeAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void moveCharge(Character unit) {
        Shot shot = (Shot) unit.owner;
        Character target = this.objects.findUnitById(shot.target);
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        unit.moveState.x += shot.startX;
        unit.moveState.y += shot.startY;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        if (target != null) {
            if (target.y == 0) {
                if (!this.objects.tryChainAttack(unit, 0, shot.power)) {
                    if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                            && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
                        return;
                    }
                    this.animator.executeOpcode(unit.height, unit.animator, 1);
                    return;
                }
            } else if (!this.objects.tryRangedAttack(unit, 0, shot.power)) {
                if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                        && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
                    return;
                }
                this.animator.executeOpcode(unit.height, unit.animator, 1);
                return;
            }
        } else if (!this.objects.tryRangedAttack(unit, 0, shot.power)
                && !this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && !MapController.isWalkable((int) MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            return;
        }
        this.animator.executeOpcode(unit.height, unit.animator, 1);
    }

    public final boolean chargeHitCheck(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return true;
        }
        return false;
    }

    public final void drawChargeHit(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void spawnCharge(int targetId, int x, int y, int mode, boolean grounded, boolean alive, int power) {
        Character unit = this.objects.createUnit(55, 0, 0);
        Shot shot = (Shot) unit.owner;
        shot.target = targetId;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.isGrounded = grounded;
        shot.power = (short) power;
        this.objects.clampToMap(unit);
        if (mode == 0) {
            unit.controller.y = 15;
            shot.startX = 15;
            StageController.setRenderLayer(unit, 0);
        } else if (mode == 1) {
            unit.controller.y = 15;
            unit.controller.width = -9;
            shot.startX = 15;
            shot.startY = -9;
            SpriteManager.setFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC, 1);
        }
        if (!unit.isAlive) {
            unit.controller.y = -unit.controller.y;
            shot.startX = (byte) -shot.startX;
        }
    }

    public final void enterWaveState(Character unit) {
        ActorAttributes actorAttributes = new ActorAttributes();
        unit.height = 12;
        unit.owner = actorAttributes;
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
    }

    public final void drawWave(Character unit) {
        this.renderer.getPoseBox(this.objects.unitTable.spriteSets[unit.y], 0, 0, false);
        int screenX = unit.moveState.x - this.map.map.firstCol * this.map.map.tileWidth - this.map.map.scrollX + this.map.map.originX;
        int screenY = unit.moveState.y - this.map.map.firstRow * this.map.map.tileHeight - this.map.map.scrollY + this.map.map.originY + unit.direction;
        if (unit.animator.phase == 0) {
            this.renderer.drawPoseParts(this.objects.unitTable.spriteSets[unit.y], 1, unit.statC.frame, screenX, screenY, !unit.isAlive);
            return;
        }
        this.renderer.drawPoseParts(this.objects.unitTable.spriteSets[unit.y], 2, unit.statC.frame, screenX, screenY, !unit.isAlive);
    }

    public final void waveAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void updateWave(Character unit) {
        ActorAttributes actorAttributes = (ActorAttributes) unit.owner;
        actorAttributes.ticks--;
        if (actorAttributes.ticks < 0) {
            actorAttributes.ticks = 0;
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return;
        }
        this.renderer.advancePose(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        this.objects.tryRangedAttack(unit, 0, actorAttributes.power);
    }

    public final void drawWaveEnd(Character unit) {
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
        unit.isGrounded = grounded;
        actorAttributes.power = power;
        this.objects.clampToMap(unit);
    }

    public final void enterSlashState(Character unit) {
        BaseRecord baseRecord = new BaseRecord();
        unit.height = 13;
        unit.owner = baseRecord;
        this.animator.executeOpcode(unit.height, unit.animator, 1);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawSlash(Character unit) {
        Rect pose = this.renderer.getPoseBox(this.objects.unitTable.spriteSets[unit.y], 0, 0, false);
        int offset = 0;
        Point segmentEnd;
        GameState.setPoint(segmentEnd = new Point(), 0, 0);
        if (unit.animator.phase != 1 && unit.statC.timer < 0) {
            int screenX = unit.moveState.x - this.map.map.firstCol * this.map.map.tileWidth - this.map.map.scrollX + this.map.map.originX;
            int screenY = unit.moveState.y - this.map.map.firstRow * this.map.map.tileHeight - this.map.map.scrollY + this.map.map.originY + unit.direction;
            this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.anim, unit.statC.frame, screenX, screenY, !unit.isAlive, 0, 32, 64);
            return;
        }
        // repeat the segment until it reaches the edge of the visible area
        if (unit.isAlive) {
            BaseRecord baseRecord;
            do {
                baseRecord = (BaseRecord) unit.owner;
                this.objects.drawSegment(unit, 0, offset, 0, segmentEnd, 0, 32, 64);
                offset += pose.width;
            } while (segmentEnd.x < this.map.map.firstCol * this.map.map.tileWidth + (this.map.map.firstCol + this.map.map.visibleCols - 1) * this.map.map.tileWidth);
            GameState.setBounds(baseRecord.hitBox, unit.moveState.x, unit.moveState.y + unit.direction, offset, pose.height);
            return;
        }
        BaseRecord baseRecord;
        do {
            baseRecord = (BaseRecord) unit.owner;
            this.objects.drawSegment(unit, 0, offset, 0, segmentEnd, 0, 32, 64);
            offset -= pose.width;
        } while (segmentEnd.x > -pose.width);
        GameState.setBounds(baseRecord.hitBox, unit.moveState.x + offset, unit.moveState.y + unit.direction, -offset, pose.height);
    }

    public final void slashAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void moveSlash(Character unit) {
        BaseRecord baseRecord = (BaseRecord) unit.owner;
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        unit.moveState.x += baseRecord.speed;
        if (!(this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive))) {
            return;
        }
        unit.isVisible = false;
    }

    public final void updateSlashTimer(Character unit) {
        BaseRecord baseRecord = (BaseRecord) unit.owner;
        baseRecord.frameCount++;
        this.renderer.advancePose(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        this.objects.tryMeleeAttack(unit, 0, this.terrain.getAttackPower(28));
        if (unit.statC.frame == 2) {
            baseRecord.frameCount = 0;
            this.animator.executeOpcode(unit.height, unit.animator, 0);
        }
    }

    public final void spawnSlash(int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(59, 0, 0);
        BaseRecord baseRecord = (BaseRecord) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.isGrounded = grounded;
        baseRecord.speed = 40;
        this.objects.clampToMap(unit);
        if (!unit.isAlive) {
            baseRecord.speed = -baseRecord.speed;
        }
    }

    public final void enterBeamState(Character unit) {
        ActorStats actorStats = new ActorStats();
        unit.height = 16;
        unit.owner = actorStats;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
    }

    public final void drawBeam(Character unit) {
        int screenX = unit.moveState.x - this.map.map.firstCol * this.map.map.tileWidth - this.map.map.scrollX + this.map.map.originX;
        int screenY = unit.moveState.y - this.map.map.firstRow * this.map.map.tileHeight - this.map.map.scrollY + this.map.map.originY + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.anim, unit.statC.frame, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void beamAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void updateBeam(Character unit) {
        ActorStats actorStats = (ActorStats) unit.owner;
        unit.moveState.x += actorStats.speed;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            if (this.objects.tryRangedAttack(unit, 0, actorStats.power)) {
                if (unit.parent != null) {
                    if (unit.parent.y == 17) {
                        unit.parent.isVisible = false;
                    } else if (this.objects.getUnitClass(unit.parent) == 2) {
                        this.damage.applyEffect(unit.parent.target, 6);
                    }
                }
                this.animator.executeOpcode(unit.height, unit.animator, 1);
            }
            return;
        }
        this.animator.executeOpcode(unit.height, unit.animator, 1);
    }

    public final void drawBeamHit(Character unit) {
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
        unit.isGrounded = grounded;
        actorStats.speed = 12;
        unit.controller.y = 12;
        actorStats.power = power;
        this.objects.clampToMap(unit);
        if (!unit.isAlive) {
            unit.controller.y = -unit.controller.y;
            actorStats.speed = -actorStats.speed;
        }
    }

    public final void enterPulseState(Character unit) {
        unit.height = 17;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawPulse(Character unit) {
        int screenX = unit.moveState.x - this.map.map.firstCol * this.map.map.tileWidth - this.map.map.scrollX + this.map.map.originX;
        int screenY = unit.moveState.y - this.map.map.firstRow * this.map.map.tileHeight - this.map.map.scrollY + this.map.map.originY + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.anim, unit.statC.frame, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void pulseAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void updatePulse(Character unit) {
        this.terrain.updateMotion(unit);
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (!unit.controller.active) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void drawPulseEnd(Character unit) {
        if (unit.controller.active) {
            CameraPanner.stop(unit.controller);
            this.objects.clampToMap(unit);
        }
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            if (this.objects.unitTable.units == null) {
                return;
            }
            ListNode units = this.objects.unitTable.units;
            for (int index = 0; index < units.count; units = this.objects.unitTable.units, index++) {
                Character other = (Character) this.objects.unitTable.units.elementAt(index);
                if (this.objects.getUnitType(other) == 1 || this.objects.getUnitType(other) == 4 || this.objects.getUnitType(other) == 2) {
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
        unit.isGrounded = grounded;
        this.objects.clampToMap(unit);
        CameraPanner.launch(unit.controller, unit.isAlive ? 10 : -10, 50, 64);
    }

    public final void enterThrowState(Character unit) {
        ActorStats throwState = new ActorStats();
        unit.height = 18;
        unit.owner = throwState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
    }

    public final void drawThrow(Character unit) {
        int screenX = unit.moveState.x - this.map.map.firstCol * this.map.map.tileWidth - this.map.map.scrollX + this.map.map.originX;
        int screenY = unit.moveState.y - this.map.map.firstRow * this.map.map.tileHeight - this.map.map.scrollY + this.map.map.originY + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.anim, unit.statC.frame, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void throwAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void updateThrow(Character unit) {
        ActorStats throwState = (ActorStats) unit.owner;
        unit.moveState.x += throwState.speed;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            if (!this.objects.tryRangedAttack(unit, 0, throwState.power)) {
                return;
            }
            if (unit.parent.team == 1) {
                this.damage.applyEffect(unit.parent, 5);
                unit.isVisible = false;
                return;
            }
        } else {
            unit.parent = null;
        }
        this.animator.executeOpcode(unit.height, unit.animator, 1);
    }

    public final void drawThrowHit(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
    }

    public final void followThrowTarget(Character unit) {
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (unit.parent != null && unit.parent.isVisible) {
            unit.moveState.x = unit.parent.moveState.x;
            unit.moveState.y = unit.parent.moveState.y;
            return;
        }
        this.animator.executeOpcode(unit.height, unit.animator, 3);
    }

    public final void drawThrowFollow(Character unit) {
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
            return;
        }
        if (unit.parent != null && unit.parent.isVisible) {
            unit.moveState.x = unit.parent.moveState.x;
            unit.moveState.y = unit.parent.moveState.y;
        }
    }

    public final void spawnThrow(int x, int y, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(58, 0, 0);
        ActorStats throwState = (ActorStats) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.isGrounded = grounded;
        throwState.speed = 12;
        unit.controller.y = 12;
        throwState.power = power;
        this.objects.clampToMap(unit);
        if (!unit.isAlive) {
            unit.controller.y = -unit.controller.y;
            throwState.speed = -throwState.speed;
        }
    }

    public final void enterBoltState(Character unit) {
        ActorStats boltState = new ActorStats();
        unit.height = 27;
        unit.owner = boltState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawBolt(Character unit) {
        this.objects.drawUnit(unit);
    }

    public final void boltAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void updateBolt(Character unit) {
        ActorStats boltState = (ActorStats) unit.owner;
        unit.moveState.x += boltState.speed;
        Point position = unit.moveState;
        position.y = position.y;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            if (this.objects.tryRangedAttack(unit, 0, boltState.power)) {
                unit.isVisible = false;
                this.effects.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
            }
            return;
        }
        unit.isVisible = false;
        this.effects.spawnEffect(4, unit.moveState.x, unit.moveState.y, 0, false);
    }

    public final boolean boltHitCheck(Character unit, Cursor op) {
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
        unit.isGrounded = grounded;
        boltState.power = power;
        this.objects.clampToMap(unit);
        boltState.speed = 15;
        unit.controller.y = 15;
        if (!unit.isAlive) {
            unit.controller.y = -unit.controller.y;
            boltState.speed = (byte) -boltState.speed;
        }
    }

    public final void enterLobState(Character unit) {
        FlagState lobState = new FlagState();
        unit.height = 34;
        unit.owner = lobState;
        this.animator.executeOpcode(unit.height, unit.animator, 1);
        ActorAnim cell = unit.animator;
        int reset = 0;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawLob(Character unit) {
        this.objects.drawUnit(unit);
    }

    public final void lobAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void updateLobMotion(Character unit) {
        this.terrain.updateMotion(unit);
    }

    public final void layerLobFlight(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void updateLobFlight(Character unit) {
        FlagState lobState = (FlagState) unit.owner;
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        check: {
            if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)) {
                short tile = MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y);
                if (tile != 2) {
                    if (this.objects.tryRangedAttack(unit, 0, lobState.power)) {
                        this.motion.applyMode(unit.controller, 1);
                        lobState.active = false;
                    }
                    break check;
                }
            }
            this.motion.applyMode(unit.controller, 1);
        }
        if (!unit.controller.active) {
            if (this.motion.applyMode(unit.controller, 0)) {
                this.animator.executeOpcode(unit.height, unit.animator, 2);
            }
        }
    }

    public final boolean lobHitCheck(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            Stats hit = (Stats) alias.data;
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            // knock back twice as hard while still in flight
            if (hit.type != 19 && unit.controller.active) {
                CameraPanner.launch(unit.controller, hit.knockX << 1, hit.knockY, hit.knockTime << 1);
            } else {
                CameraPanner.launch(unit.controller, hit.knockX, hit.knockY, hit.knockTime);
            }
            return true;
        }
        return false;
    }

    public final void layerLobBounce(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void updateLobBounce(Character unit) {
        FlagState lobState = (FlagState) unit.owner;
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            this.animator.executeOpcode(unit.height, unit.animator, 3);
        }
        if (!unit.controller.active) {
            lobState.active = false;
        }
    }

    public final void layerLobBurst(Character unit) {
        StageController.setRenderLayer(unit, 2);
    }

    public final void updateLobBurst(Character unit) {
        FlagState lobState = (FlagState) unit.owner;
        if (this.renderer.advancePose(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
        this.objects.tryRangedAttack(unit, 0, lobState.power);
    }

    public final void spawnLob(int originX, int originY, int tileX, int tileY, boolean grounded, boolean alive, short power) {
        Character unit = this.objects.createUnit(62, 0, 0);
        FlagState lobState = (FlagState) unit.owner;
        unit.moveState.x = originX + 43 * (alive ? 1 : -1);
        unit.moveState.y = originY - 58;
        unit.isGrounded = grounded;
        unit.isAlive = alive;
        lobState.power = power;
        this.objects.clampToMap(unit);
        int speedX = GameState.abs((tileX << 4) - unit.moveState.x) / 11;
        int rise = GameState.abs((tileY << 4) - unit.moveState.y);
        if (unit.moveState.y < tileY) {
            CameraPanner.launch(unit.controller, unit.isAlive ? speedX : -speedX, rise / 2, 64);
            return;
        }
        CameraPanner.launch(unit.controller, unit.isAlive ? speedX : -speedX, rise, 64);
    }

    public final void enterBlastState(Character unit) {
        Viewport blastState = new Viewport();
        unit.height = 37;
        unit.owner = blastState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawBlast(Character unit) {
        int screenX = unit.moveState.x - this.map.map.firstCol * this.map.map.tileWidth - this.map.map.scrollX + this.map.map.originX;
        int screenY = unit.moveState.y - this.map.map.firstRow * this.map.map.tileHeight - this.map.map.scrollY + this.map.map.originY + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.anim, unit.statC.frame, screenX, screenY, false, 0, 32, 64);
    }

    public final void blastAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void layerBlast(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void updateBlast(Character unit) {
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
        unit.isGrounded = grounded;
        this.objects.clampToMap(unit);
    }

    public final void enterRushState(Character unit) {
        ActorStats rushState = new ActorStats();
        unit.height = 38;
        unit.owner = rushState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawRush(Character unit) {
        this.objects.drawUnitFlipped(unit);
    }

    public final void rushAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void layerRush(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void updateRush(Character unit) {
        ActorStats rushState = (ActorStats) unit.owner;
        this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC);
        unit.moveState.x += rushState.speed;
        if (this.objects.clampToMap(unit) || this.objects.isOutsideZone(unit, unit.isAlive)) {
            unit.isVisible = false;
            return;
        }
        if (!this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                && MapController.isBlocked(MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))) {
            if (this.objects.tryRangedAttack(unit, 0, rushState.power)) {
                this.animator.executeOpcode(unit.height, unit.animator, 1);
                this.damage.applyEffect(unit.parent, 1);
            }
            return;
        }
        unit.isVisible = false;
    }

    public final boolean rushHitCheck(Character unit, Cursor op) {
        Cursor alias = op;
        if (op.offset == 0) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
            return true;
        }
        return false;
    }

    public final void layerRushEnd(Character unit) {
        StageController.setRenderLayer(unit, 1);
    }

    public final void drawRushEnd(Character unit) {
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
        unit.isGrounded = grounded;
        rushState.power = 15;
        this.objects.clampToMap(unit);
        rushState.speed = 20;
        if (!unit.isAlive) {
            rushState.speed = (byte) -rushState.speed;
            unit.controller.y = -unit.controller.y;
        }
    }

    public final void enterLinkState(Character unit) {
        ValueState linkState = new ValueState();
        unit.height = 40;
        unit.owner = linkState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawLink(Character unit) {
        int screenX = unit.moveState.x - this.map.map.firstCol * this.map.map.tileWidth - this.map.map.scrollX + this.map.map.originX;
        int screenY = unit.moveState.y - this.map.map.firstRow * this.map.map.tileHeight - this.map.map.scrollY + this.map.map.originY + unit.direction;
        this.renderer.drawPoseBlended(this.objects.unitTable.spriteSets[unit.y], unit.statC.anim, unit.statC.frame, screenX, screenY, !unit.isAlive, 0, 32, 64);
    }

    public final void linkAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void layerLink(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void updateLink(Character unit) {
        ValueState linkState = (ValueState) unit.owner;
        if (this.renderer.advanceFrame(this.objects.unitTable.spriteSets[unit.y], unit.statC)) {
            unit.isVisible = false;
        }
        Character owner;
        if (this.objects.tryRangedAttack(unit, 0, linkState.power) && (owner = this.objects.findUnitById(linkState.ownerId)) != null
                && owner.y == 36 && !owner.controller.active && linkState.triggerOwner) {
            this.animator.executeOpcode(owner.height, owner.animator, 4);
        }
    }

    public final void spawnLink(int ownerId, int x, int y, boolean grounded, boolean alive, int power, boolean triggerOwner) {
        Character unit = this.objects.createUnit(66, 0, 0);
        ValueState linkState = (ValueState) unit.owner;
        unit.isAlive = alive;
        unit.moveState.x = x;
        unit.moveState.y = y;
        unit.isGrounded = grounded;
        linkState.power = (short) power;
        linkState.ownerId = ownerId;
        linkState.triggerOwner = triggerOwner;
        this.objects.clampToMap(unit);
    }

    public final void enterDiveState(Character unit) {
        TimedRecord diveState = new TimedRecord();
        unit.height = 41;
        unit.owner = diveState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawDive(Character unit) {
        this.objects.drawUnitFlipped(unit);
    }

    public final void diveAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void layerDive(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void updateDive(Character unit) {
        TimedRecord diveState = (TimedRecord) unit.owner;
        if (this.objects.tryRangedAttack(unit, 0, diveState.power)) {
            this.damage.applyEffect(unit.parent, 7);
            Character owner;
            if ((owner = this.objects.findUnitById(diveState.ownerId)) != null && this.objects.getUnitType(owner) == 4
                    && !owner.controller.active && !owner.busy) {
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
        unit.isGrounded = grounded;
        diveState.power = 15;
        diveState.ownerId = ownerId;
        this.objects.clampToMap(unit);
        unit.controller.y = 45;
        unit.controller.width = 27;
        diveState.speed = 45;
        if (!unit.isAlive) {
            diveState.speed = (byte) -diveState.speed;
            unit.controller.y = -unit.controller.y;
        }
    }

    public final void enterGuardState(Character unit) {
        AngleState guardState = new AngleState();
        unit.height = 42;
        unit.owner = guardState;
        this.animator.executeOpcode(unit.height, unit.animator, 0);
        ActorAnim cell = unit.animator;
        int reset = -1;
        ActorAnim alias = cell;
        cell.nextOpcode = (short) reset;
    }

    public final void drawGuard(Character unit) {
        this.objects.drawUnit(unit);
    }

    public final void guardAnimationDone(Character unit) {
        this.animator.runSlots(unit.height, unit.animator);
    }

    public final void layerGuard(Character unit) {
        StageController.setRenderLayer(unit, 0);
    }

    public final void updateGuard(Character unit) {
        AngleState guardState = (AngleState) unit.owner;
        this.terrain.updateMotion(unit);
        if (this.objects.tryRangedAttack(unit, 0, guardState.power)
                || this.terrain.hitsObstacle(unit, unit.moveState.x, unit.moveState.y, null)
                || MapController.isWalkable((int) MapLoader.getTileAttribute(this.map.map, unit.prevState.x, unit.prevState.y))
                || !unit.controller.active) {
            this.animator.executeOpcode(unit.height, unit.animator, 1);
        }
    }

    public final void drawGuardEnd(Character unit) {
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
        unit.isGrounded = grounded;
        guardState.power = 100;
        this.objects.clampToMap(unit);
    }
}
