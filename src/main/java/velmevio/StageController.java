package velmevio;

public final class StageController {
    public Pool unitTable;
    private GameSaveManager player;
    public Unit2[] unitTypes;
    private SpriteManager sprites;
    private ScreenPainter notifier;
    private GameState game;
    private MapController map;
    private CreatureBehavior weapons;
    private SkillEffects cursor;
    private SpriteBehaviors specials;
    private PlayerController mover;
    private BattleHandler combat;
    private UnitController skills;
    private EntityStateMachine physics;
    private SoundHandler tactics;
    private OpcodeDispatcher dispatcher;
    private ShotConfigurator damage;
    private EmoticonController interaction;
    private MapLoader effects;
    private ResourceLoader resources;
    private BattleScreen mainCanvas;
    private AchievementManager hud;
    private Rect spriteBounds;
    private Rect actorBounds;
    private Rect opponentBounds;
    private Rect tempIF;

    public StageController() 
    {
        this.unitTable = new Pool();
        this.unitTypes = new Unit2[76];
        this.spriteBounds = new Rect();
        this.actorBounds = new Rect();
        this.opponentBounds = new Rect();
        this.tempIF = new Rect();
        new Rect();
        this.game = GameState.instance;
    }

    public final void bindSubsystems() {
        this.mover = this.game.player;
        this.combat = this.game.battleHandler;
        this.physics = this.game.entityMachine;
        this.skills = this.game.unitController;
        this.specials = this.game.spriteBehaviors;
        this.tactics = this.game.soundHandler;
        this.sprites = this.game.sprites;
        this.player = this.game.saveManager;
        this.damage = this.game.shots;
        this.cursor = this.game.skills;
        this.dispatcher = this.game.dispatcher;
        this.map = this.game.mapController;
        this.notifier = this.game.screen;
        this.effects = this.game.mapLoader;
        this.resources = this.game.loader;
        this.interaction = this.game.emoticons;
        this.mainCanvas = this.game.battleScreen;
        this.hud = this.game.achievements;
    }

    public final void runAction(final int id, final Character c) 
    {
        switch (id) {
            case 0: {
                this.mover.bindPlayer(c);
                break;
            }
            case 26: {
                this.mover.setupSoldier(c);
                break;
            }
            case 31: {
                this.weapons = this.game.getCreatureBehavior();
                this.weapons.initState(c);
                break;
            }
            case 32: {
                this.weapons = this.game.getCreatureBehavior();
                this.weapons.initState(c);
                break;
            }
            case 33: {
                this.weapons = this.game.getCreatureBehavior();
                this.weapons.initBoss(c);
                break;
            }
            case 34: {
                this.weapons = this.game.getCreatureBehavior();
                this.weapons.initBoss(c);
                break;
            }
            case 35: {
                this.weapons = this.game.getCreatureBehavior();
                this.weapons.initSwarm(c);
                break;
            }
            case 36: {
                this.weapons = this.game.getCreatureBehavior();
                this.weapons.initSwarm(c);
                break;
            }
            case 37: {
                this.weapons = this.game.getCreatureBehavior();
                this.weapons.initRanged(c);
                break;
            }
            case 38: {
                this.skills.startIdle(c);
                break;
            }
            case 1: {
                this.combat.beginKind1(c);
                break;
            }
            case 47: {
                this.combat.beginKind47(c);
                break;
            }
            case 39: {
                this.skills.beginAttack(c);
                break;
            }
            case 2: {
                this.combat.beginKind2(c);
                break;
            }
            case 3: {
                this.combat.beginKind3(c);
                break;
            }
            case 4: {
                this.combat.beginKind4(c);
                break;
            }
            case 5: {
                this.combat.beginKind5(c);
                break;
            }
            case 6: {
                this.combat.beginKind6(c);
                break;
            }
            case 7: {
                this.combat.beginKind7(c);
                break;
            }
            case 8: {
                this.combat.beginKind8(c);
                break;
            }
            case 9: {
                this.combat.beginKind9(c);
                break;
            }
            case 10: {
                this.combat.beginKind10(c);
                break;
            }
            case 11: {
                this.combat.beginKind11(c);
                break;
            }
            case 12: {
                this.combat.beginKind12(c);
                break;
            }
            case 13: {
                this.combat.beginKind13(c);
                break;
            }
            case 14: {
                this.combat.beginKind14(c);
                break;
            }
            case 15: {
                this.combat.beginKind14(c);
                break;
            }
            case 16: {
                this.combat.beginKind14(c);
                break;
            }
            case 17: {
                this.combat.beginKind17(c);
                break;
            }
            case 18: {
                this.combat.beginKind18(c);
                break;
            }
            case 19: {
                this.combat.beginKind19(c);
                break;
            }
            case 20: {
                this.combat.beginKind20(c);
                break;
            }
            case 21: {
                this.combat.beginKind21(c);
                break;
            }
            case 22: {
                this.combat.beginKind22(c);
                break;
            }
            case 23: {
                this.combat.beginKind23(c);
                break;
            }
            case 24: {
                this.combat.beginKind24(c);
                break;
            }
            case 25: {
                this.combat.beginKind25(c);
                break;
            }
            case 40: {
                this.skills.startKind40(c);
                break;
            }
            case 41: {
                this.skills.startKind41(c);
                break;
            }
            case 42: {
                this.skills.startKind42(c);
                break;
            }
            case 43: {
                this.skills.beginPatrol(c);
                break;
            }
            case 44: {
                this.skills.startKind44(c);
                break;
            }
            case 45: {
                this.skills.startKind45(c);
                break;
            }
            case 46: {
                this.skills.startKind46(c);
                break;
            }
            case 52: {
                this.physics.beginKnockback(c);
                break;
            }
            case 27: {
                this.physics.beginFall(c);
                break;
            }
            case 60: {
                this.combat.beginKind60(c);
                break;
            }
            case 54: {
                this.specials.enterBurstState(c);
                break;
            }
            case 55: {
                this.specials.enterChargeState(c);
                break;
            }
            case 75: {
                this.specials.enterGuardState(c);
                break;
            }
            case 57: {
                this.specials.enterOrbState(c);
                break;
            }
            case 61: {
                this.tactics.enterTactic(c);
                break;
            }
            case 62: {
                this.specials.enterShieldState(c);
                break;
            }
            case 68: {
                this.skills.startKind68(c);
                break;
            }
            case 69: {
                this.skills.startKind69(c);
                break;
            }
            case 70: {
                this.skills.startKind70(c);
                break;
            }
            case 71: {
                this.skills.startKind71(c);
                break;
            }
            case 73: {
                this.combat.beginKind73(c);
                break;
            }
            case 49: {
                this.specials.enterHomingState(c);
                break;
            }
            case 72: {
                this.combat.beginKind72(c);
                break;
            }
            case 66: {
                this.specials.enterBombState(c);
                break;
            }
            case 64: {
                this.specials.enterPulseState(c);
                break;
            }
            case 67: {
                this.specials.enterBlastState(c);
                break;
            }
            case 48: {
                this.skills.beginCollect(c);
                break;
            }
            case 29: {
                this.physics.beginDefend(c);
                break;
            }
            case 28: {
                this.physics.beginWalk(c);
                break;
            }
            case 58: {
                this.specials.enterMissileState(c);
                break;
            }
            case 65: {
                this.specials.enterProjectileState(c);
                break;
            }
            case 50: {
                this.specials.enterAuraState(c);
                break;
            }
            case 63: {
                this.specials.enterRingState(c);
                break;
            }
            case 51: {
                this.specials.enterIdleState(c);
                break;
            }
            case 53: {
                this.combat.beginKind53(c);
                break;
            }
            case 74: {
                this.combat.beginKind74(c);
                break;
            }
            case 56: {
                this.specials.enterBeamState(c);
                break;
            }
            case 59: {
                this.specials.enterSlashState(c);
                break;
            }
            case 30: {
                c.height = 8;
                break;
            }
        }
    }

    private void runAlternateAction(final int id, final Character c) 
    {
        switch (id) {
            case 0: {
                this.mover.drawPlayer(c);
                break;
            }
            case 26: {
                this.mover.drawNpc(c);
                break;
            }
            case 31: {
                this.weapons.render(c);
                break;
            }
            case 32: {
                this.weapons.render(c);
                break;
            }
            case 33: {
                this.weapons.renderBoss(c);
                break;
            }
            case 34: {
                this.weapons.renderBoss(c);
                break;
            }
            case 35: {
                this.weapons.renderSwarm(c);
                break;
            }
            case 36: {
                this.weapons.renderSwarm(c);
                break;
            }
            case 37: {
                this.weapons.renderRanged(c);
                break;
            }
            case 38: {
                this.skills.render(c);
                break;
            }
            case 1:
            case 2:
            case 3: {
                this.combat.endKind1(c);
                break;
            }
            case 47: {
                this.combat.endKind47(c);
                break;
            }
            case 39: {
                this.skills.attackUpdate(c);
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.combat.endKind4(c);
                break;
            }
            case 7:
            case 8: {
                this.combat.endKind7(c);
                break;
            }
            case 9:
            case 10:
            case 11: {
                this.combat.endKind9(c);
                break;
            }
            case 12:
            case 13: {
                this.combat.endKind12(c);
                break;
            }
            case 14:
            case 15:
            case 16: {
                this.combat.endKind14(c);
                break;
            }
            case 17: {
                this.combat.endKind17(c);
                break;
            }
            case 18:
            case 19: {
                this.combat.endKind18(c);
                break;
            }
            case 20:
            case 21: {
                this.combat.endKind20(c);
                break;
            }
            case 22:
            case 23: {
                this.combat.endKind22(c);
                break;
            }
            case 24:
            case 25: {
                this.combat.endKind24(c);
                break;
            }
            case 40: {
                this.skills.drawKind40(c);
                break;
            }
            case 41: {
                this.skills.drawKind41(c);
                break;
            }
            case 42: {
                this.skills.drawKind42(c);
                break;
            }
            case 43: {
                this.skills.drawKind43(c);
                break;
            }
            case 44:
            case 45: {
                this.skills.drawKind44(c);
                break;
            }
            case 46: {
                this.skills.drawKind46(c);
                break;
            }
            case 52: {
                this.physics.updateKnockback(c);
                break;
            }
            case 27: {
                this.physics.updateCrouch(c);
                break;
            }
            case 60: {
                this.combat.endKind60(c);
                break;
            }
            case 54: {
                this.specials.drawBurst(c);
                break;
            }
            case 55: {
                this.specials.drawCharge(c);
                break;
            }
            case 75: {
                this.specials.guardAnimationDone(c);
                break;
            }
            case 57: {
                this.specials.drawOrb(c);
                break;
            }
            case 61: {
                this.tactics.drawTactic(c);
                break;
            }
            case 62: {
                this.specials.shieldAnimationDone(c);
                break;
            }
            case 68: {
                this.skills.drawKind68(c);
                break;
            }
            case 69: {
                this.skills.drawKind69(c);
                break;
            }
            case 70: {
                this.skills.drawKind70(c);
                break;
            }
            case 71: {
                this.skills.drawKind71(c);
                break;
            }
            case 73: {
                this.combat.endKind73(c);
                break;
            }
            case 48: {
                this.skills.updateUnit(c);
                break;
            }
            case 49: {
                this.specials.updateHoming(c);
                break;
            }
            case 72: {
                this.combat.endKind72(c);
                break;
            }
            case 66: {
                this.specials.drawBomb(c);
                break;
            }
            case 64: {
                this.specials.pulseAnimationDone(c);
                break;
            }
            case 67: {
                this.specials.blastAnimationDone(c);
                break;
            }
            case 29: {
                this.physics.drawEntity(c);
                break;
            }
            case 63: {
                this.specials.ringAnimationDone2(c);
                break;
            }
            case 58: {
                this.specials.drawMissile(c);
                break;
            }
            case 65: {
                this.specials.updateProjectile(c);
                break;
            }
            case 28: {
                this.physics.updateMovement(c);
                break;
            }
            case 59: {
                this.specials.updateSlash(c);
                break;
            }
            case 50: {
                this.specials.drawAura(c);
                break;
            }
            case 56: {
                this.specials.drawBeam(c);
                break;
            }
            case 51: {
                this.specials.drawObject(c);
                break;
            }
            case 53: {
                this.combat.endKind53(c);
                break;
            }
            case 74: {
                this.combat.endKind74(c);
                break;
            }
            case 30: {
                this.physics.drawKind30(c);
                break;
            }
        }
    }

    public final Character createUnit(final int type, final int col, final int row) {
        if (type < 0) {
            return null;
        }
        final Character c = new Character();
        this.registerUnit(c);
        c.parent = c;
        c.width = type;
        c.y = type;
        c.isVisible = true;
        c.motion.airborne = false;
        c.dying = true;
        c.invincible = false;
        c.animator.target = c;
        c.hp = this.getUnitMaxHp(c);
        c.animFrame = this.getUnitClass(c);
        c.hitstun = this.getUnitDefense(c);
        c.team = (this.unitTypes[c.y].defense != 0);
        c.attackPower = c.hp;
        this.placeUnit(c, col, row);
        SpriteManager.resetState(c.altTimer);
        SpriteManager.resetState(c.timer);
        c.timer.type = -1;
        c.altTimer.type = -1;
        if (this.getUnitClass(c) == 3 || this.getUnitClass(c) == 7) {
            c.isAlive = true;
        }
        else {
            c.isAlive = this.player.chance(50);
        }
        SpriteManager.resetState(c.statC);
        this.runAction(c.width, c);
        for (int i = 0; i < 8; ++i) {
            c.slots[i] = new UnitSlot();
            c.slots[i].active = false;
            c.slots[i].team = 0;
            c.slots[i].row = 0;
            c.slots[i].column = 0;
            c.slots[i].health = 0;
            c.slots[i].stats.reset();
        }
        if (type != 0 && type != 26) {
            this.refreshTile(type);
            this.mover.moveActor(c);
        }
        return c;
    }

    private void releaseUnit(final Character c) {
        switch (c.width) {
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 25: 
            case 29: 
            case 39: 
            case 40: 
            case 41: 
            case 42: 
            case 43: 
            case 44: 
            case 45: 
            case 46: 
            case 47: 
            case 48: 
            case 49: 
            case 50: 
            case 51: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: 
            case 58: 
            case 59: 
            case 60: 
            case 61: 
            case 62: 
            case 63: 
            case 64: 
            case 65: 
            case 66: 
            case 67: 
            case 68: 
            case 69: 
            case 70: 
            case 71: 
            case 72: 
            case 73: 
            case 74: 
            case 75: {
                c.owner = null;
                break;
            }
            case 18:
            case 19: {
                c.height = 28;
                break;
            }
            case 0: {
                c.owner = null;
                this.mover.player = null;
                break;
            }
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37: {
                this.game.releaseCreatureBehavior();
                c.owner = null;
                break;
            }
        }
    }

    public final void performAction(final Character c) {
        switch (c.width) {
            case 0: {
                this.mover.updatePlayer(c);
                break;
            }
            case 26: {
                this.mover.onNpcIdle(c);
                break;
            }
            case 31: {
                this.weapons.onIdle(c);
                break;
            }
            case 32: {
                this.weapons.onIdle(c);
                break;
            }
            case 33: {
                this.weapons.onBossIdle(c);
                break;
            }
            case 34: {
                this.weapons.onBossIdle(c);
                break;
            }
            case 35: {
                this.weapons.onSwarmIdle(c);
                break;
            }
            case 36: {
                this.weapons.onSwarmIdle(c);
                break;
            }
            case 37: {
                this.weapons.onRangedIdle(c);
                break;
            }
            case 38: {
                this.skills.finishMove(c);
                break;
            }
            case 1:
            case 2:
            case 3: {
                this.combat.updateKind1(c);
                break;
            }
            case 47: {
                this.combat.updateKind47(c);
                break;
            }
            case 39: {
                this.skills.attackEnd(c);
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.combat.updateKind4(c);
                break;
            }
            case 7:
            case 8: {
                this.combat.updateKind7(c);
                break;
            }
            case 9:
            case 10:
            case 11: {
                this.combat.updateKind9(c);
                break;
            }
            case 12:
            case 13: {
                this.combat.updateKind12(c);
                break;
            }
            case 14:
            case 15:
            case 16: {
                this.combat.updateKind14(c);
                break;
            }
            case 17: {
                this.combat.updateKind17(c);
                break;
            }
            case 18:
            case 19: {
                this.combat.updateKind18(c);
                break;
            }
            case 20:
            case 21: {
                this.combat.updateKind20(c);
                break;
            }
            case 22:
            case 23: {
                this.combat.updateKind22(c);
                break;
            }
            case 24:
            case 25: {
                this.combat.updateKind24(c);
                break;
            }
            case 40: {
                this.skills.stepKind40(c);
                break;
            }
            case 41: {
                this.skills.stepKind41(c);
                break;
            }
            case 42: {
                this.skills.stepKind42(c);
                break;
            }
            case 43: {
                this.skills.stepKind43(c);
                break;
            }
            case 44:
            case 45: {
                this.skills.stepKind44(c);
                break;
            }
            case 46: {
                this.skills.stepKind46(c);
                break;
            }
            case 52: {
                this.physics.updateDeath(c);
                break;
            }
            case 27: {
                this.physics.updateRun(c);
                break;
            }
            case 60: {
                this.combat.updateKind60(c);
                break;
            }
            case 54: {
                this.specials.burstAnimationDone(c);
                break;
            }
            case 55: {
                this.specials.chargeAnimationDone(c);
                break;
            }
            case 75: {
                this.specials.drawGuard(c);
                break;
            }
            case 57: {
                this.specials.orbAnimationDone(c);
                break;
            }
            case 61: {
                this.tactics.updateTactic(c);
                break;
            }
            case 62: {
                this.specials.drawShield(c);
                break;
            }
            case 68: {
                this.skills.stepKind68(c);
                break;
            }
            case 69: {
                this.skills.stepKind69(c);
                break;
            }
            case 70: {
                this.skills.stepKind70(c);
                break;
            }
            case 71: {
                this.skills.stepKind71(c);
                break;
            }
            case 73: {
                this.combat.updateKind73(c);
                break;
            }
            case 48: {
                this.skills.endCollect(c);
                break;
            }
            case 49: {
                this.specials.updateOrb(c);
                break;
            }
            case 72: {
                this.combat.updateKind72(c);
                break;
            }
            case 66: {
                this.specials.bombAnimationDone(c);
                break;
            }
            case 64: {
                this.specials.drawPulse(c);
                break;
            }
            case 67: {
                this.specials.drawBlast(c);
                break;
            }
            case 29: {
                this.physics.updateWait(c);
                break;
            }
            case 63: {
                this.specials.drawRing(c);
                break;
            }
            case 58: {
                this.specials.missileAnimationDone(c);
                break;
            }
            case 65: {
                this.specials.projectileAnimationDone(c);
                break;
            }
            case 28: {
                this.physics.updateJump(c);
                break;
            }
            case 59: {
                this.specials.slashAnimationDone(c);
                break;
            }
            case 50: {
                this.specials.auraAnimationDone(c);
                break;
            }
            case 56: {
                this.specials.beamAnimationDone(c);
                break;
            }
            case 51: {
                this.specials.idleAnimationDone(c);
                break;
            }
            case 53: {
                this.combat.updateKind53(c);
                break;
            }
            case 74: {
                this.combat.updateKind74(c);
                break;
            }
            case 30: {
                this.physics.updateKind30(c);
                break;
            }
        }
    }

    public final boolean handleEvent(final Character self, final Cursor msg) {
        if (self == null) {
            return false;
        }
        switch (msg.offset) {
            case 0: {
                if (self.slots[3].active) {
                    self.slots[3].active = false;
                }
                if (self.slots[5].active) {
                    self.slots[5].active = false;
                }
                if (self.slots[7].active) {
                    self.slots[7].active = false;
                }
                break;
            }
            case 10: {
                self.motion.x = 0;
                self.motion.drag = 0;
                self.moveState.x = ((BoxedInt) msg.reader).value;
                this.clampToMap(self);
                return true;
            }
            case 7: {
                final ToggleState2 toggle = (ToggleState2)msg.reader;
                if (this.getUnitClass(self) == 3) {
                    final int speed = toggle.mode * (toggle.enabled ? 1 : -1);
                    if (!this.mover.tryMoveTo(self, self.moveState.x + speed, self.moveState.y)) {
                        final ShieldData skill;
                        (skill = new ShieldData()).active = toggle.enabled;
                        if (toggle.enabled) {
                            skill.strength = toggle.mode;
                        }
                        else {
                            skill.strength = (byte)(-toggle.mode);
                        }
                        if (this.damage.createAction(self, self, 5, skill)) {
                            applyMoveSpeed(self, 2);
                            this.mover.moveActor(self);
                            applyMoveSpeed(self, 0);
                        }
                    }
                }
                else {
                    if (this.canStep(self, toggle.enabled, toggle.mode)) {
                        self.isAlive = toggle.enabled;
                        if (toggle.enabled) {
                            self.motion.x = toggle.mode;
                        }
                        else {
                            self.motion.x = -toggle.mode;
                        }
                        this.mover.moveActor(self);
                    }
                    self.motion.x = 0;
                    this.cursor.applyEffect(self, 3);
                }
                return true;
            }
        }
        // the current state gets the message first, then the queued one
        if (self.animator.x >= 0 && this.dispatcher.checkCondition(self.height, self.animator.x, self.animator.target, msg)) {
            return true;
        }
        if (self.animator.slot >= 0 && this.dispatcher.checkCondition(self.height, self.animator.slot, self.animator.target, msg)) {
            return true;
        }
        return false;
    }

    public final void drawUnit(final Character unit) {
        Rect box = null;
        box = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.y], unit.statC, unit.isAlive ? this.unitTable.spriteSets[unit.y].visible : (!this.unitTable.spriteSets[unit.y].visible));
        int x = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int y = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        if (unit.altTimer.type >= 0 && unit.statC.flags < 0) {
            this.sprites.drawPoseBlended(this.unitTable.spriteSets[unit.y], unit.altTimer.type, unit.statC.level, x, y, unit.isAlive, 0, 32, 64);
        }
        if (unit.wasHit && this.player.settings.mode < 2) {
            this.sprites.drawPoseTinted(this.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, x, y, !unit.isAlive, this.notifier.toRgb565(255, 0, 0), 0, 268435472);
        }
        else {
            this.sprites.drawFrameOrMarker(this.unitTable.spriteSets[unit.y], unit.statC, x, y, !unit.isAlive);
        }
        if (unit.timer.type >= 0 && unit.statC.flags < 0) {
            this.sprites.drawPoseBlended(this.unitTable.spriteSets[unit.y], unit.timer.type, unit.statC.level, x, y, unit.isAlive, 0, 32, 64);
        }
    }

    public final void drawUnitFlipped(final Character unit) {
        Rect box = null;
        box = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.y], unit.statC, unit.isAlive ? this.unitTable.spriteSets[unit.y].visible : (!this.unitTable.spriteSets[unit.y].visible));
        int x = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int y = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        if (unit.altTimer.type >= 0 && unit.statC.flags < 0) {
            this.sprites.drawPoseBlended(this.unitTable.spriteSets[unit.y], unit.altTimer.type, unit.statC.level, x, y, unit.isAlive, 0, 32, 64);
        }
        if (unit.wasHit && this.player.settings.mode < 2) {
            this.sprites.drawPoseTinted(this.unitTable.spriteSets[unit.y], unit.statC.type, unit.statC.level, x, y, unit.isAlive, this.notifier.toRgb565(255, 0, 0), 0, 268435472);
        }
        else {
            this.sprites.drawFrameOrMarker(this.unitTable.spriteSets[unit.y], unit.statC, x, y, unit.isAlive);
        }
        if (unit.timer.type >= 0 && unit.statC.flags < 0) {
            this.sprites.drawPoseBlended(this.unitTable.spriteSets[unit.y], unit.timer.type, unit.statC.level, x, y, unit.isAlive, 0, 32, 64);
        }
    }

    public final void drawUnitIcon(final Character unit, final short type) {
        int x = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int y = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp + unit.direction;
        this.sprites.drawPoseOrMarker(this.unitTable.spriteSets[unit.y], 3, unit.statC.level, x, y, !unit.isAlive);
    }

    public final void drawUnitPart(final Character unit, final int part, final int offsetX, final int offsetY, final Point buff, final int layer, final int mode, final int flags) {
        int x = unit.moveState.x - this.map.map.atk * this.map.map.sx - this.map.map.scrollX + this.map.map.hp;
        int y = unit.moveState.y - this.map.map.def * this.map.map.sy - this.map.map.scrollY + this.map.map.mp;
        this.sprites.drawPoseTinted(this.unitTable.spriteSets[unit.y], part, unit.statC.level, x + offsetX, y + unit.direction + offsetY, !unit.isAlive, 0, mode, flags);
        buff.x = x + offsetX;
        buff.y = y + unit.direction + offsetY;
    }

    public final void placeUnit(final Character unit, final int col, final int row) {
        unit.prevState.x = col;
        unit.prevState.y = row;
        unit.moveState.x = col * this.map.map.sx + (this.map.map.sx >> 1);
        unit.moveState.y = row * this.map.map.sy;
    }

    public static void setFacing(final Character unit, final boolean flag) {
        unit.isAlive = flag;
    }

    public final boolean clampToMap(final Character unit) {
        boolean changed = false;
        if (unit.moveState.x < 0) {
            unit.moveState.x = 0;
            changed = true;
        }
        if (unit.moveState.x >= (this.map.map.sz - 1) * this.map.map.sx) {
            unit.moveState.x = (this.map.map.sz - 1) * this.map.map.sx;
            changed = true;
        }
        if (unit.moveState.y < 0) {
            unit.moveState.y = 0;
            changed = true;
        }
        if (unit.moveState.y > (this.map.map.dx - 1) * this.map.map.sy) {
            unit.moveState.y = (this.map.map.dx - 1) * this.map.map.sy;
            changed = true;
        }
        unit.prevState.x = unit.moveState.x / this.map.map.sx;
        unit.prevState.y = unit.moveState.y / this.map.map.sy;
        return changed;
    }

    public static void applyMoveSpeed(final Character unit, int spd) {
        if (spd != 0 && unit.slots[4].active) {
            spd >>= 1;
        }
        if (unit.isAlive) {
            unit.motion.x = spd;
        }
        else {
            unit.motion.x = -spd;
        }
    }

    public static boolean inRange(final Character unit, final int column) {
        return (unit.isAlive && column <= unit.prevState.x) || (!unit.isAlive && column >= unit.prevState.x);
    }

    public final boolean canReachRanged(final Character from, final Character to) {
        final MapCell[] tiles = this.map.map.items;
        if (this.game.paused) {
            return false;
        }
        int col;
        int endCol;
        int index;
        // walk the tile row of the left unit toward the right one
        if (from.prevState.x > to.prevState.x) {
            col = to.prevState.x;
            endCol = from.prevState.x;
            index = to.prevState.y * this.map.map.sz + to.prevState.x;
        }
        else {
            col = from.prevState.x;
            endCol = to.prevState.x;
            index = from.prevState.y * this.map.map.sz + from.prevState.x;
        }
        while (true) {
            if (col > endCol) {
                return true;
            }
            if (tiles[index].attribute == 0) {
                return false;
            }
            if (tiles[index].attribute == 2) {
                return false;
            }
            if (tiles[index].attribute == 3) {
                break;
            }
            if (this.mover.isColumnBlocked(col)) {
                return false;
            }
            index++;
            col++;
        }
        return false;
    }

    public final boolean canReach(final Character from, final Character to) {
        final MapCell[] tiles = this.map.map.items;
        if (this.game.paused) {
            return false;
        }
        int col;
        int endCol;
        int index;
        if (from.prevState.x > to.prevState.x) {
            col = to.prevState.x;
            endCol = from.prevState.x;
            index = to.prevState.y * this.map.map.sz + to.prevState.x;
        }
        else {
            col = from.prevState.x;
            endCol = to.prevState.x;
            index = from.prevState.y * this.map.map.sz + from.prevState.x;
        }
        for (; col <= endCol; col++) {
            if (tiles[index].attribute == 2) {
                return false;
            }
            if (this.mover.hitsObstacle(from, col << 4, from.moveState.y, null)) {
                return false;
            }
            index++;
        }
        return true;
    }

    public static void setRenderLayer(final Character unit, final int layer) {
        unit.statC.flags = (byte)layer;
    }

    public static void copyAnimation(final Character unit, final Character from) {
        unit.statC.type = from.statC.type;
        unit.statC.level = from.statC.level;
        unit.statC.count = from.statC.count;
        unit.statC.extra = from.statC.extra;
        unit.statC.flags = from.statC.flags;
    }

    public final boolean canStep(final Character unit, final boolean dir, final int amt) {
        int target = 0;
        if (dir) {
            target = unit.moveState.x + amt;
        }
        else {
            target = unit.moveState.x - amt;
        }
        if (target <= 0 || target >= (this.map.map.sz - 1) * this.map.map.sx) {
            return false;
        }
        if (this.mover.hitsObstacle(unit, target, unit.moveState.y, null)) {
            return false;
        }
        final short tile = MapLoader.getTileAttribute(this.map.map, target / this.map.map.sx, unit.prevState.y);
        if (tile == 1 || tile >= 10000) {
            return true;
        }
        final BoxedInt sides = new BoxedInt(unit.moveState.y);
        final boolean blocked = this.mover.slideTo(unit, unit.moveState.y, target, unit.moveState.y, sides);
        unit.moveState.y = sides.value;
        if (blocked) {
            return true;
        }
        return false;
    }

    public static boolean isBuilding(final Character unit) {
        return unit.y == 38 || unit.y == 45 || unit.y == 44 || unit.y == 41 || unit.y == 40 || unit.y == 54 || unit.y == 68;
    }

    public static void faceTarget(final Character self, final Character target) {
        if (self == null || target == null) {
            return;
        }
        if (self.prevState.x > target.prevState.x) {
            self.isAlive = false;
        }
        else if (self.prevState.x < target.prevState.x) {
            self.isAlive = true;
        }
    }

    public final boolean canAttackAhead(final Character unit) {
        if (unit == null) {
            return false;
        }
        if (unit.y == 0 && (unit.animator.x == 52 || unit.animator.x == 21)) {
            if (unit.isAlive) {
                return this.map.moveToward(unit.moveState.x, unit.moveState.y, 16);
            }
            return this.map.moveToward(unit.moveState.x, unit.moveState.y, 16);
        }
        else {
            if (unit.isAlive) {
                return this.map.moveToward(unit.moveState.x + 1 * this.map.map.sx, unit.moveState.y, 16);
            }
            return this.map.moveToward(unit.moveState.x - 1 * this.map.map.sx, unit.moveState.y, 16);
        }
    }

    public final String getUnitName(final Character unit) {
        return this.unitTypes[unit.y].name;
    }

    public final byte getUnitClass(final Character unit) {
        return this.unitTypes[unit.y].kind;
    }

    public final short getUnitAttack(final Character unit) {
        return this.unitTypes[unit.y].y;
    }

    public final byte getUnitDefense(final Character unit) {
        return this.unitTypes[unit.y].hp;
    }

    public final short getUnitMaxHp(final Character unit) {
        return this.unitTypes[unit.y].x;
    }

    public final byte getUnitMove(final Character unit) {
        return this.unitTypes[unit.y].attack;
    }

    private byte getUnitThreshold(final Character unit) {
        return this.unitTypes[unit.y].level;
    }

    public final boolean isOutsideZone(final Character unit, final boolean flag) {
        if (flag) {
            if (unit.prevState.x > this.map.map.atk + this.map.map.id - 1) {
                return true;
            }
        }
        else if (unit.prevState.x < this.map.map.atk) {
            return true;
        }
        return unit.prevState.y < this.map.map.def || unit.prevState.y > this.map.map.def + this.map.map.xp - 1;
    }

    public final void loadUnitTypes() {
        byte[] dat = null;
        int idx = 2;
        dat = this.resources.readDatEntry(1);
        for (int i = 0; i < 76; ++i) {
            this.unitTypes[i] = new Unit2();
            this.unitTypes[i].name = ResourceLoader.readString(dat, idx, 20);
            idx += 20;
            this.unitTypes[i].kind = (byte)ResourceLoader.readIntLE(dat, idx, 1);
            ++idx;
            this.unitTypes[i].hp = (byte)ResourceLoader.readIntLE(dat, idx, 1);
            ++idx;
            this.unitTypes[i].x = (short)ResourceLoader.readIntLE(dat, idx, 2);
            idx += 2;
            this.unitTypes[i].y = (short)ResourceLoader.readIntLE(dat, idx, 2);
            idx += 2;
            this.unitTypes[i].attack = (byte)ResourceLoader.readIntLE(dat, idx, 1);
            ++idx;
            this.unitTypes[i].defense = (byte)ResourceLoader.readIntLE(dat, idx, 1);
            ++idx;
            this.unitTypes[i].speed = (byte)ResourceLoader.readIntLE(dat, idx, 1);
            ++idx;
            this.unitTypes[i].level = (byte)ResourceLoader.readIntLE(dat, idx, 1);
            ++idx;
            final int flag = ResourceLoader.readIntLE(dat, idx, 1);
            ++idx;
            if (flag == 0) {
                this.unitTypes[i].alive = false;
            }
            else {
                this.unitTypes[i].alive = true;
            }
            ++idx;
        }
    }

    public final boolean canMoveBy(final Character unit, final boolean flag, final byte amt) {
        final int leftX = unit.moveState.x + (flag ? ((int)amt) : (-amt));
        if (this.mover.hitsObstacle(unit, leftX, unit.moveState.y, null)) {
            return false;
        }
        if (leftX <= 0 || leftX >= (this.map.map.sz - 1) * this.map.map.sx) {
            return false;
        }
        final short tile = MapLoader.getTileAttribute(this.map.map, leftX / this.map.map.sx, unit.prevState.y);
        if (tile <= 1 || tile >= 10000) {
            return true;
        }
        return false;
    }

    public final void registerUnit(final Character unit) {
        unit.id = this.unitTable.count;
        this.unitTable.stream = ListNode.appendNode(this.unitTable.stream, unit);
        final Pool units = this.unitTable;
        ++units.count;
    }

    public final void refreshTile(final int type) {
        this.sprites.loadSprite("entity", type, this.unitTable.spriteSets[type]);
        this.unitTable.spriteSets[type].visible = this.unitTypes[type].alive;
    }

    public final void redrawAll() {
        for (int i = 0; i < 76; ++i) {
            this.sprites.unloadSprite(this.unitTable.spriteSets[i]);
        }
    }

    public final void redrawExcept(final int skip) {
        for (int i = 0; i < 76; ++i) {
            if (i != skip) {
                this.sprites.unloadSprite(this.unitTable.spriteSets[i]);
            }
        }
    }

    public final Character findUnitById(final int id) {
        if (this.unitTable.stream == null) {
            return null;
        }
        final ListNode iter = this.unitTable.stream;
        for (int i = 0; i < iter.size; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    private void removeUnitAt(final int index) {
        this.unitTable.stream = this.unitTable.stream.removeAt(index + 1);
    }

    public final void updateUnits() {
        if (this.unitTable.stream == null) {
            return;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.map.map.atk * this.map.map.sx, this.map.map.def * this.map.map.sy, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.stream.peekItem(i);
            if (unit.y == 70) {
                continue;
            }
            if (unit.animator.x == 8 && (unit.y == 11 || unit.y == 10)) {
                continue;
            }
            final boolean flipped = unit.isAlive ? this.unitTable.spriteSets[unit.y].visible : (!this.unitTable.spriteSets[unit.y].visible);
            final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.y], unit.statC, flipped);
            final Rect probe = this.actorBounds;
            final Rect unitBounds = this.opponentBounds;
            GameState.setRect(probe, unit.moveState.x + frameRect.x, unit.moveState.y + frameRect.y, frameRect.width, frameRect.height);
            if (this.game.intersect(unitBounds, probe, viewBounds) && unit.y != 71 && this.getUnitClass(unit) != 3 || unit.y == 31 || unit.y == 32) {
                this.runAlternateAction(unit.width, unit);
                this.cursor.renderEffects(unit);
                this.interaction.drawEmoticon(unit);
            }
            unit.wasHit = false;
        }
    }

    public final void updateHighlights() {
        if (this.unitTable.stream == null) {
            return;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.map.map.atk * this.map.map.sx, this.map.map.def * this.map.map.sy, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.stream.peekItem(i);
            final boolean flipped = unit.isAlive ? this.unitTable.spriteSets[unit.y].visible : (!this.unitTable.spriteSets[unit.y].visible);
            final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.y], unit.statC, flipped);
            final Rect probe = this.actorBounds;
            final Rect unitBounds = this.opponentBounds;
            if (unit.y == 11 || unit.y == 10) {
                if (unit.animator.x != 8) {
                    continue;
                }
                GameState.setRect(probe, unit.moveState.x + frameRect.x, unit.moveState.y + frameRect.y, frameRect.width, frameRect.height);
                if (this.game.intersect(unitBounds, probe, viewBounds) && unit.y != 71 && this.getUnitClass(unit) != 3 || unit.y == 31 || unit.y == 32) {
                    this.runAlternateAction(unit.width, unit);
                }
                unit.wasHit = false;
            }
        }
    }

    public final void processUnitTurns() {
        if (this.unitTable.stream == null) {
            return;
        }
        ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Character unit = (Character)this.unitTable.stream.peekItem(i);
            if (unit.y == 26) {
                GameState.log("정령위치: " + unit.prevState.x + "," + unit.prevState.y);
            }
            this.cursor.updateTimers(unit);
            if (unit.slots[3].active || unit.slots[5].active || unit.slots[7].active) {
                this.mover.moveActor(unit);
            }
            else if (this.game.opcode != 30 || unit != this.game.focusActor) {
                if (this.player.progress.stage == 32 || this.player.progress.stage == 33) {
                    if (unit.prevState.x < this.map.map.atk + this.map.map.id) {
                        this.performAction(unit);
                    }
                }
                else if (unit.y == 26 || (GameState.abs(unit.prevState.x - (this.map.map.atk + this.map.map.id / 2)) < 30 && GameState.abs(unit.prevState.y - (this.map.map.def + this.map.map.xp / 2)) < 30)) {
                    this.performAction(unit);
                }
            }
            if (this.unitTable.stream == null) {
                return;
            }
            if ((size = this.unitTable.stream) == null) {
                break;
            }
        }
        ListNode size2 = this.unitTable.stream;
        int j = 0;
        while (j < size2.size) {
            final Character unit2 = (Character)this.unitTable.stream.peekItem(j);
            if (!unit2.isVisible) {
                this.releaseUnit(unit2);
                this.removeUnitAt(j);
                if (this.unitTable.stream == null) {
                    return;
                }
            }
            else {
                ++j;
            }
            if (this.unitTable.stream == null) {
                return;
            }
            if ((size2 = this.unitTable.stream) == null) {
                break;
            }
        }
    }

    public final void clearAllUnits() {
        if (this.unitTable.stream == null) {
            return;
        }
        for (ListNode stream = this.unitTable.stream; stream.size > 0; stream = this.unitTable.stream) {
            this.releaseUnit((Character)this.unitTable.stream.peekItem(0));
            this.removeUnitAt(0);
            if (this.unitTable.stream == null) {
                break;
            }
        }
        if (this.unitTable.stream != null) {
            this.unitTable.stream = this.unitTable.stream.tail();
        }
    }

    public final void removeUnit(final Character keep) {
        ListNode stream = null;
        if (this.unitTable.stream != null) {
            stream = this.unitTable.stream;
        }
        for (int i = 0; stream != null && i < stream.size; stream = this.unitTable.stream) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (keep == u) {
                ++i;
            }
            else {
                final int iu = u.y;
                this.sprites.unloadSprite(this.unitTable.spriteSets[iu]);
                this.removeUnitAt(i);
            }
            if (this.unitTable.stream == null) {
                break;
            }
        }
    }

    public final boolean targetInAttackRange(final Character self) {
        if (this.unitTable.stream == null) {
            return false;
        }
        if (this.game.paused) {
            return false;
        }
        final ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (this.getUnitClass(u) == 3 || this.getUnitClass(u) == 5 || self.team == u.team || self.layer != u.layer || self == u) {
                continue;
            }
            final byte dist = (byte)GameState.abs(self.prevState.x - u.prevState.x);
            if (dist >= this.getUnitThreshold(self) && dist <= this.unitTypes[self.y].speed) {
                self.target = u;
                return true;
            }
        }
        return false;
    }

    public final boolean targetInSight(final Character self) {
        if (this.unitTable.stream == null) {
            return false;
        }
        if (this.game.paused) {
            return false;
        }
        final ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (this.getUnitClass(u) == 3 || this.getUnitClass(u) == 5 || self.team == u.team || self.layer != u.layer || self == u) {
                continue;
            }
            final byte dist = (byte)GameState.abs(self.prevState.x - u.prevState.x);
            if (dist >= this.getUnitThreshold(self) && dist <= 9) {
                self.target = u;
                return true;
            }
        }
        return false;
    }

    public final boolean findTarget(final Character self) {
        if (this.unitTable.stream == null) {
            return false;
        }
        if (this.game.paused) {
            return false;
        }
        final ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (this.getUnitClass(u) == 3 || this.getUnitClass(u) == 5 || self.team == u.team || self.layer != u.layer || self == u) {
                continue;
            }
            final byte dist = (byte)GameState.abs(self.prevState.x - u.prevState.x);
            if (dist <= 9) {
                self.target = u;
                return true;
            }
        }
        return false;
    }

    public final boolean findFacingEnemy(final Character self, final boolean forward) {
        final Rect hitBounds = this.spriteBounds;
        final Rect selfBounds = this.actorBounds;
        final Rect otherBounds = this.opponentBounds;
        final boolean facing = self.isAlive ? this.unitTable.spriteSets[self.y].visible : (!this.unitTable.spriteSets[self.y].visible);
        final Rect box = this.sprites.getPoseBox(this.unitTable.spriteSets[self.y], self.statC.type, 0, facing);
        GameState.setRect(selfBounds, box.x + self.moveState.x - 3, box.y + self.moveState.y, box.width + 7, box.height);
        if (this.unitTable.stream == null) {
            return true;
        }
        final ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (self.id != u.id && (forward && self.moveState.x < u.moveState.x || !forward && self.moveState.x > u.moveState.x)
                    && (u.y == 38 || u.y == 40) && self.moveState.y == u.moveState.y) {
                final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
                final Rect ubox = this.sprites.getPoseBox(this.unitTable.spriteSets[u.y], u.statC.type, 0, ufacing);
                GameState.setRect(otherBounds, ubox.x + u.moveState.x, ubox.y + u.moveState.y, ubox.width + 1, ubox.height + 1);
                if (this.game.intersect(hitBounds, selfBounds, otherBounds)) {
                    self.target = u;
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean findTouchingObject(final Character self) {
        final Rect hitBounds = this.spriteBounds;
        final Rect selfBounds = this.actorBounds;
        final Rect otherBounds = this.opponentBounds;
        final boolean facing = self.isAlive ? this.unitTable.spriteSets[self.y].visible : (!this.unitTable.spriteSets[self.y].visible);
        final Rect box = this.sprites.getPoseBox(this.unitTable.spriteSets[self.y], 0, 0, facing);
        GameState.setRect(selfBounds, box.x + self.moveState.x, box.y + self.moveState.y, box.width, box.height);
        if (this.unitTable.stream == null) {
            return false;
        }
        final ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (self.id != u.id && this.getUnitClass(u) == 3) {
                final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
                final Rect ubox = this.sprites.getFrameBox(this.unitTable.spriteSets[u.y], u.statC, ufacing);
                GameState.setRect(otherBounds, ubox.x + u.moveState.x, ubox.y + u.moveState.y, ubox.width, ubox.height);
                if (this.game.intersect(hitBounds, selfBounds, otherBounds)) {
                    self.target = u;
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean triggerUnitBelow(final Character self) {
        final Rect hitBounds = this.spriteBounds;
        final Rect selfBounds = this.actorBounds;
        final Rect otherBounds = this.opponentBounds;
        final boolean facing = self.isAlive ? this.unitTable.spriteSets[self.y].visible : (!this.unitTable.spriteSets[self.y].visible);
        final Rect box = this.sprites.getPoseBox(this.unitTable.spriteSets[self.y], 0, 0, facing);
        GameState.setRect(selfBounds, box.x + self.moveState.x, box.y + self.moveState.y, box.width, box.height);
        if (this.unitTable.stream == null) {
            return false;
        }
        final ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (u.y == 70 && u.prevState.y >= self.prevState.y && u.animator.x != 2) {
                final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
                final Rect ubox = this.sprites.getFrameBox(this.unitTable.spriteSets[u.y], u.statC, ufacing);
                GameState.setRect(otherBounds, ubox.x + u.moveState.x, ubox.y + u.moveState.y, ubox.width, ubox.height);
                if (this.game.intersect(hitBounds, selfBounds, otherBounds)) {
                    this.dispatcher.executeOpcode(u.height, u.animator, 2);
                    return true;
                }
            }
        }
        return false;
    }

    public final Character findUnitByName(final String name) {
        if (this.unitTable.stream == null) {
            return null;
        }
        String lookup;
        // this name is stored in the unit table under another one
        if (name.compareTo("\u5c11\u5e74\u9b54\u738b") == 0) {
            lookup = "\u5361\u8fea";
        }
        else {
            lookup = name;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        for (int i = 0; i < count; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (lookup.compareTo(this.getUnitName(u)) == 0) {
                return u;
            }
        }
        return null;
    }

    public final int countCombatants() {
        int total = 0;
        if (this.unitTable.stream == null) {
            return 0;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        for (int i = 0; i < count; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            if (this.getUnitClass(u) == 1 || this.getUnitClass(u) == 2 || this.getUnitClass(u) == 5 || this.getUnitClass(u) == 4) {
                total++;
            }
        }
        return total;
    }

    public final void tryMeleeAttack(final Character attacker, final int action, final int amount) {
        final Shot data = (Shot)attacker.owner;
        if (this.unitTable.stream == null) {
            return;
        }
        final ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            final Rect unitBounds = this.spriteBounds;
            final Rect hitBounds = this.actorBounds;
            final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
            if (!u.invincible && attacker.id != u.id && attacker.team != u.team) {
                if ((u.y == 11 || u.y == 10) && u.animator.x == 8) {
                    continue;
                }
                final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[u.y], u.statC, ufacing);
                GameState.setRect(unitBounds, box.x + u.moveState.x, box.y + u.moveState.y, box.width, box.height);
                if (this.game.intersect(hitBounds, unitBounds, data.target)) {
                    this.applyHit(attacker, u, (short)11, 0, amount, true);
                }
            }
        }
    }

    public final boolean tryRangedAttack(final Character attacker, final int action, final int amount) {
        final boolean facing = attacker.isAlive ? this.unitTable.spriteSets[attacker.y].visible : (!this.unitTable.spriteSets[attacker.y].visible);
        if (this.unitTable.stream == null) {
            return true;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        for (int i = 0; i < count; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
            short hit;
            if (attacker.id != u.id && attacker.team != u.team && this.getUnitClass(u) != 5
                    && (hit = this.sprites.checkHit(this.unitTable.spriteSets[u.y], u.moveState.x, u.moveState.y, u.statC.type, u.statC.level, ufacing,
                    this.unitTable.spriteSets[attacker.y], attacker.moveState.x, attacker.moveState.y, attacker.statC.type, attacker.statC.level, facing, overlap)) > 0) {
                final Stats info = new Stats();
                final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[u.y], u.statC, ufacing);
                ShotConfigurator.applyShotConfig(info, hit, amount, attacker.isAlive);
                attacker.target = u;
                if (this.damage.createAction(attacker, u, 0, info)) {
                    if (u.y != 0) {
                        this.mainCanvas.spawnEffect(0, u.moveState.x + box.x + (box.width >> 1), u.moveState.y + box.y, amount, false);
                    }
                    this.mainCanvas.spawnEffect(2, this.game.randomRange(u.moveState.x + box.x, u.moveState.x + box.x + box.width),
                            this.game.randomRange(u.moveState.y + box.y, u.moveState.y + box.y + box.height), amount, false);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean checkTrigger(final Character attacker, final int action, final int amount) {
        boolean hitAny = false;
        final boolean facing = attacker.isAlive ? this.unitTable.spriteSets[attacker.y].visible : (!this.unitTable.spriteSets[attacker.y].visible);
        if (this.unitTable.stream == null) {
            return true;
        }
        final ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
            short hit;
            if (!u.invincible && attacker.id != u.id && (hit = this.sprites.checkHit(this.unitTable.spriteSets[u.y], u.moveState.x, u.moveState.y, u.statC.type, u.statC.level, ufacing,
                    this.unitTable.spriteSets[attacker.y], attacker.moveState.x, attacker.moveState.y, attacker.statC.type, attacker.statC.level, facing, overlap)) > 0) {
                final Stats info = new Stats();
                final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[u.y], u.statC, ufacing);
                ShotConfigurator.applyShotConfig(info, hit, amount, attacker.isAlive);
                attacker.target = u;
                if (this.damage.createAction(attacker, u, action, info)) {
                    if (attacker.y == 69) {
                        this.mainCanvas.spawnEffect(0, u.moveState.x + box.x + (box.width >> 1), u.moveState.y + box.y, amount, false);
                    }
                    this.mainCanvas.spawnEffect(2, u.moveState.x + this.game.randomRange(box.x, box.x + box.width), u.moveState.y + this.game.randomRange(box.y, box.y + box.height), amount, false);
                    hitAny = true;
                }
            }
        }
        return hitAny;
    }

    public final boolean frontHit(final Character attacker, final int action, final int amount) {
        final boolean facing = attacker.isAlive ? this.unitTable.spriteSets[attacker.y].visible : (!this.unitTable.spriteSets[attacker.y].visible);
        if (this.unitTable.stream == null) {
            return false;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        for (int i = 0; i < count; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
            if (!u.invincible && attacker.id != u.id) {
                if ((u.y == 11 || u.y == 10) && u.animator.x == 8) {
                    continue;
                }
                if (attacker.isAlive ? attacker.moveState.x <= u.moveState.x : attacker.moveState.x >= u.moveState.x) {
                    if (this.getUnitClass(u) == 3) {
                        final Rect selfBounds = this.actorBounds;
                        final Rect otherBounds = this.opponentBounds;
                        final Rect hitBounds = this.tempIF;
                        final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[attacker.y], attacker.statC, facing);
                        GameState.setRect(selfBounds, box.x + attacker.moveState.x, box.y + attacker.moveState.y, box.width, box.height);
                        final Rect ubox = this.sprites.getFrameBox(this.unitTable.spriteSets[u.y], u.statC, ufacing);
                        GameState.setRect(otherBounds, ubox.x + u.moveState.x, ubox.y + u.moveState.y, ubox.width, ubox.height);
                        if (this.game.intersect(hitBounds, selfBounds, otherBounds)) {
                            if (u.y == 70 && u.animator.x != 2) {
                                this.dispatcher.executeOpcode(u.height, u.animator, 2);
                                return false;
                            }
                            attacker.target = u;
                            return true;
                        }
                    }
                    else {
                        short hit;
                        if ((hit = this.sprites.checkHit(this.unitTable.spriteSets[u.y], u.moveState.x, u.moveState.y, u.statC.type, u.statC.level, ufacing, this.unitTable.spriteSets[attacker.y],
                                attacker.moveState.x, attacker.moveState.y, attacker.statC.type, attacker.statC.level, facing, overlap)) > 0) {
                            final Character master = u.parent;
                            if (master.y == 38 || master.y == 40 || this.getUnitClass(master) == 1) {
                                final Stats info = new Stats();
                                final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[u.y], u.statC, ufacing);
                                ShotConfigurator.applyShotConfig(info, hit, amount, attacker.isAlive);
                                attacker.target = u;
                                this.damage.createAction(attacker, u, 0, info);
                                this.mainCanvas.spawnEffect(2, this.game.randomRange(u.moveState.x + box.x, u.moveState.x + box.x + box.width), this.game.randomRange(u.moveState.y + box.y, u.moveState.y + box.y + box.height), 0, false);
                                this.mainCanvas.spawnEffect(1, u.moveState.x + box.x + (box.width >> 1), u.moveState.y + box.y, amount, false);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public final boolean findContactTarget(final Character self) {
        final boolean facing = self.isAlive ? this.unitTable.spriteSets[self.y].visible : (!this.unitTable.spriteSets[self.y].visible);
        if (this.unitTable.stream == null) {
            return false;
        }
        final ListNode size = this.unitTable.stream;
        for (int i = 0; i < size.size; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
            if (!u.invincible && self.id != u.id && self.team != u.team && this.sprites.checkHit(this.unitTable.spriteSets[u.y], u.moveState.x, u.moveState.y,
                    u.statC.type, u.statC.level, ufacing, this.unitTable.spriteSets[self.y], self.moveState.x, self.moveState.y, self.statC.type, self.statC.level, facing, overlap) > 0) {
                final Character master = u.parent;
                if (master.y == 62 || this.getUnitClass(master) == 1 || this.getUnitClass(master) == 4) {
                    self.target = u;
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean tryChainAttack(final Character attacker, final int action, final int amount) {
        boolean hitAny = false;
        final boolean facing = attacker.isAlive ? this.unitTable.spriteSets[attacker.y].visible : (!this.unitTable.spriteSets[attacker.y].visible);
        if (this.unitTable.stream == null) {
            return true;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        for (int i = 0; i < count; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
            if (!u.invincible && attacker.id != u.id) {
                if (u.y == 41) {
                    final ChargeData data = (ChargeData)u.owner;
                    final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[attacker.y], attacker.statC, facing);
                    final Rect selfBounds;
                    GameState.setRect(selfBounds = this.actorBounds, box.x + attacker.moveState.x, box.y + attacker.moveState.y, box.width, box.height);
                    if (this.game.intersect(overlap, selfBounds, data.chargeState)) {
                        attacker.target = u;
                        this.damage.createAction(attacker, u, 0, null);
                        this.mainCanvas.spawnEffect(2, this.game.randomRange(overlap.x, overlap.x + overlap.width), this.game.randomRange(overlap.y, overlap.y + overlap.height), amount, false);
                        return true;
                    }
                }
                else {
                    short hit;
                    if ((attacker.team != u.team || u.y == 41 || u.y == 38) && (hit = this.sprites.checkHit(this.unitTable.spriteSets[u.y], u.moveState.x,
                            u.moveState.y, u.statC.type, u.statC.level, ufacing, this.unitTable.spriteSets[attacker.y], attacker.moveState.x, attacker.moveState.y, attacker.statC.type, attacker.statC.level,
                            facing, overlap)) > 0) {
                        if (hit == 12) {
                            this.hud.onEvent(44, 0);
                        }
                        else if (hit == 11) {
                            this.hud.onEvent(43, 0);
                        }
                        this.applyHit(attacker, u, hit, 0, amount, false);
                        hitAny = true;
                    }
                }
            }
        }
        return hitAny;
    }

    private void applyHit(final Character attacker, final Character victim, final short hitType, final int action, final int amount, final boolean sweep) {
        final Stats info = new Stats();
        final boolean vfacing = victim.isAlive ? this.unitTable.spriteSets[victim.y].visible : (!this.unitTable.spriteSets[victim.y].visible);
        final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[victim.y], victim.statC, vfacing);
        final LevelState data = (LevelState)this.mover.player.owner;
        boolean critical = false;
        ShotConfigurator.applyShotConfig(info, hitType, amount, attacker.isAlive);
        attacker.target = victim;
        if (victim.hitstun == 0 && PlayerController.hasEffect(this.mover.player, 0)) {
            info.hp = this.mover.getSkillValue(6);
        }
        else if (victim.hitstun == 1 && PlayerController.hasEffect(this.mover.player, 1)) {
            info.hp = this.mover.getSkillValue(7);
        }
        if (data.speedY == 0 && victim.hitstun != 1 && (victim.animFrame == 1 || victim.animFrame == 4) && !victim.slots[0].active && data.tags[9] > 0 && this.player.chance(this.mover.getSkillRate((short)9))) {
            this.cursor.applyEffect(victim.parent, 0);
            victim.slots[0].health = (short)this.mover.getSkillDuration(9);
        }
        else if (data.speedY == 0 && data.tags[11] != 0 && this.player.chance(this.mover.getSkillRate((short)8))) {
            critical = true;
            info.hp += this.mover.getSkillBonus(8);
        }
        final LevelState current = (LevelState)this.mover.player.owner;
        if (this.mover.isSkillActive(0)) {
            info.hp += this.mover.skillGroups[0].lineY[this.player.progress.heroLevels[0]];
        }
        if (PlayerController.hasEffect(this.mover.player, 3)) {
            info.hp <<= 1;
        }
        if (this.player.chance(current.enemies[current.speedY].width) && current.bonus >= 0) {
            critical = true;
            info.hp <<= 1;
        }
        if (sweep) {
            this.mainCanvas.spawnEffect(4, this.game.randomRange(victim.moveState.x + box.x, victim.moveState.x + box.x + box.width), this.game.randomRange(victim.moveState.y + box.y, victim.moveState.y + box.y + box.height),
                    amount, critical);
        }
        else if (critical) {
            this.mainCanvas.spawnEffect(3, this.game.randomRange(victim.moveState.x + box.x, victim.moveState.x + box.x + box.width), this.game.randomRange(victim.moveState.y + box.y, victim.moveState.y + box.y + box.height),
                    info.hp, false);
        }
        else {
            this.mainCanvas.spawnEffect(2, this.game.randomRange(victim.moveState.x + box.x, victim.moveState.x + box.x + box.width), this.game.randomRange(victim.moveState.y + box.y, victim.moveState.y + box.y + box.height),
                    info.hp, false);
        }
        if (this.damage.createAction(attacker, victim, action, info)) {
            if (victim.y != 38) {
                this.mainCanvas.spawnEffect(1, victim.moveState.x + box.x + (box.width >> 1), victim.moveState.y + box.y, info.hp, critical);
            }
            switch (info.code) {
                case 11:
                case 12:
                    break;
                default: {
                    this.player.chance(20);
                    break;
                }
            }
            if (critical) {
                this.notifier.tryLock(1, 4);
            }
            this.mainCanvas.advanceWave(critical);
            if (this.mover.isSkillActive(3)) {
                // heal the attacker by a share of the damage dealt
                attacker.attackPower += info.hp * this.mover.skillGroups[3].lineY[this.player.progress.heroLevels[3]] / 100;
                if (attacker.attackPower > attacker.hp) {
                    attacker.attackPower = attacker.hp;
                }
            }
        }
    }

    public final boolean hitDefenders(final Character attacker, final int action, final int amount) {
        final boolean facing = attacker.isAlive ? this.unitTable.spriteSets[attacker.y].visible : (!this.unitTable.spriteSets[attacker.y].visible);
        if (this.unitTable.stream == null) {
            return false;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        for (int i = 0; i < count; ++i) {
            final Character u = (Character)this.unitTable.stream.peekItem(i);
            final boolean ufacing = u.isAlive ? this.unitTable.spriteSets[u.y].visible : (!this.unitTable.spriteSets[u.y].visible);
            if (!u.invincible && attacker.id != u.id && u.animFrame == 5) {
                if ((u.y == 11 || u.y == 10) && u.animator.x == 8) {
                    continue;
                }
                if (u.y == 55 || u.y == 62 || u.y == 63 || u.y == 51 || u.y == 64 || u.y == 49
                        || u.y == 65) {
                    final Rect selfBounds = this.spriteBounds;
                    final Rect otherBounds = this.actorBounds;
                    final Rect overlap = this.opponentBounds;
                    final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[attacker.y], attacker.statC, false);
                    // only the front half of the attacker counts
                    if (facing) {
                        GameState.setRect(selfBounds, (-box.x + attacker.moveState.x) - box.width, box.y + attacker.moveState.y, box.width, box.height);
                        selfBounds.width -= selfBounds.width / 2;
                    }
                    else {
                        GameState.setRect(selfBounds, box.x + attacker.moveState.x, box.y + attacker.moveState.y, box.width, box.height);
                        selfBounds.x += selfBounds.width / 2;
                        selfBounds.width -= selfBounds.width / 2;
                    }
                    final Rect ubox = this.sprites.getFrameBox(this.unitTable.spriteSets[u.y], u.statC, false);
                    if (ufacing) {
                        GameState.setRect(otherBounds, (-ubox.x + u.moveState.x) - ubox.width, ubox.y + u.moveState.y, ubox.width, ubox.height);
                    }
                    else {
                        GameState.setRect(otherBounds, ubox.x + u.moveState.x, ubox.y + u.moveState.y, ubox.width, ubox.height);
                    }
                    if (this.game.intersect(overlap, selfBounds, otherBounds)) {
                        final Stats info;
                        ShotConfigurator.applyShotConfig(info = new Stats(), 10, amount, attacker.isAlive);
                        if (this.damage.createAction(attacker, u, 0, info)) {
                            this.mainCanvas.spawnEffect(2, this.game.randomRange(overlap.x, overlap.x + overlap.width), this.game.randomRange(overlap.y, overlap.y + overlap.height), amount, false);
                            this.mainCanvas.advanceWave(false);
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public final void drawTopUnits() {
        if (this.unitTable.stream == null) {
            return;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.map.map.atk * this.map.map.sx, this.map.map.def * this.map.map.sy, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.stream.peekItem(i);
            final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.y], unit.statC, false);
            final Rect probe = this.actorBounds;
            final Rect unitBounds = this.opponentBounds;
            GameState.setRect(probe, unit.moveState.x + frameRect.x, unit.moveState.y + frameRect.y, frameRect.width, frameRect.height);
            if (this.game.intersect(unitBounds, probe, viewBounds) && unit.y == 71) {
                this.runAlternateAction(unit.width, unit);
            }
        }
    }

    public final void drawObjects() {
        if (this.unitTable.stream == null) {
            return;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.map.map.atk * this.map.map.sx, this.map.map.def * this.map.map.sy, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.stream.peekItem(i);
            if (this.getUnitClass(unit) == 3 && unit.y != 70) {
                final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.y], unit.statC, false);
                final Rect probe = this.actorBounds;
                final Rect unitBounds = this.opponentBounds;
                GameState.setRect(probe, unit.moveState.x + frameRect.x, unit.moveState.y + frameRect.y, frameRect.width, frameRect.height);
                if (this.game.intersect(unitBounds, probe, viewBounds)) {
                    this.runAlternateAction(unit.width, unit);
                }
            }
        }
    }

    public final void drawBottomUnits() {
        if (this.unitTable.stream == null) {
            return;
        }
        final ListNode size = this.unitTable.stream;
        final int count = size.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.map.map.atk * this.map.map.sx, this.map.map.def * this.map.map.sy, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.stream.peekItem(i);
            final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.y], unit.statC, false);
            final Rect probe = this.actorBounds;
            final Rect unitBounds = this.opponentBounds;
            GameState.setRect(probe, unit.moveState.x + frameRect.x, unit.moveState.y + frameRect.y, frameRect.width, frameRect.height);
            if (this.game.intersect(unitBounds, probe, viewBounds) && unit.y == 70) {
                this.runAlternateAction(unit.width, unit);
            }
        }
    }

}
