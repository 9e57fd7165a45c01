/*
 * Keeps the stage's live units and the per-type unit records, and routes each unit to the
 * subsystem that creates, updates and draws its kind. createUnit builds a Character from the
 * record table, registers it and calls initByKind. processUnitTurns runs each unit's behaviour
 * through updateByKind and then removes dead units, while the draw passes filter the same list
 * into layers before calling drawByKind. The targeting and hit methods walk the list, test sprite
 * boxes and send hits through the shot and battle screen handlers. bindSubsystems must run before
 * any of this, and loadUnitTypes must run before units are created. Four Rect fields are scratch
 * space shared by most methods, so a result left in one is overwritten by the next call.
 */
package velmevio;

public final class StageController {
    /**
     * The live unit list, the next id counter and the sprite sets indexed by unit type. Every
     * search, update and draw in this class walks this list by index.
     */
    public Pool unitTable;
    private GameSaveManager saveManager;
    /**
     * One record per unit type, indexed by Character.type, with 76 slots. The slots stay null
     * until loadUnitTypes fills them, so createUnit and the stat getters fail before that call.
     */
    public Unit2[] unitTypes;
    private SpriteManager sprites;
    private ScreenPainter screen;
    private GameState game;
    private MapController mapController;
    /**
     * Set only when initByKind handles kinds 31 to 37. The draw and update paths for those kinds
     * use it without a null check, so a unit of those kinds must be initialised before it is drawn
     * or stepped.
     */
    private CreatureBehavior creatures;
    private SkillEffects skills;
    private SpriteBehaviors spriteBehaviors;
    private PlayerController player;
    private BattleHandler battleHandler;
    private UnitController unitController;
    private EntityStateMachine entityMachine;
    private SoundHandler soundHandler;
    private OpcodeDispatcher dispatcher;
    private ShotConfigurator shots;
    private EmoticonController emoticons;
    private MapLoader mapLoader;
    private ResourceLoader loader;
    private BattleScreen battleScreen;
    private AchievementManager achievements;
    /**
     * Scratch rectangle. The draw passes use it for the view area, and the hit and targeting
     * methods use it as the intersection output, so its value only holds until the next such call.
     */
    private Rect spriteBounds;
    /**
     * Scratch rectangle for the unit being tested. It is shared by several methods and overwritten
     * on each call.
     */
    private Rect actorBounds;
    /**
     * Scratch rectangle for the other unit's box, or for the intersection written by the draw
     * passes.
     */
    private Rect opponentBounds;
    /**
     * Scratch rectangle used only by frontHit, as the intersection output for class 3 contact.
     */
    private Rect overlapBounds;

    /**
     * Only allocates storage and takes the GameState singleton, so GameState.instance must already
     * exist. Subsystem references stay null until bindSubsystems runs.
     */
    public StageController() 
    {
        this.unitTable = new Pool();
        this.unitTypes = new Unit2[76];
        this.spriteBounds = new Rect();
        this.actorBounds = new Rect();
        this.opponentBounds = new Rect();
        this.overlapBounds = new Rect();
        new Rect();
        this.game = GameState.instance;
    }

    /**
     * Copies the subsystem references out of GameState. It has to run after GameState has built
     * them and before any dispatch, draw or hit method, or those methods fail on null fields. The
     * creature behaviour is not bound here because it is fetched per unit in initByKind.
     */
    public final void bindSubsystems() {
        this.player = this.game.player;
        this.battleHandler = this.game.battleHandler;
        this.entityMachine = this.game.entityMachine;
        this.unitController = this.game.unitController;
        this.spriteBehaviors = this.game.spriteBehaviors;
        this.soundHandler = this.game.soundHandler;
        this.sprites = this.game.sprites;
        this.saveManager = this.game.saveManager;
        this.shots = this.game.shots;
        this.skills = this.game.skills;
        this.dispatcher = this.game.dispatcher;
        this.mapController = this.game.mapController;
        this.screen = this.game.screen;
        this.mapLoader = this.game.mapLoader;
        this.loader = this.game.loader;
        this.emoticons = this.game.emoticons;
        this.battleScreen = this.game.battleScreen;
        this.achievements = this.game.achievements;
    }

    /**
     * Runs the kind-specific setup for a new unit. Kinds without a case leave the unit unchanged.
     * Some kinds share a handler: 31 and 32 use initKind31, 33 and 34 use initBoss, 35 and 36 use
     * initSwarm, and 14, 15 and 16 all use beginKind14. The grouping here differs from drawByKind
     * and updateByKind, which merge more kinds.
     */
    public final void initByKind(final int kind, final Character c) 
    {
        switch (kind) {
            case 0: {
                this.player.bindPlayer(c);
                break;
            }
            case 26: {
                this.player.bindElf(c);
                break;
            }
            case 31: {
                // Fetches the creature behaviour afresh for each creature kind. releaseUnit hands
                // it back through releaseCreatureBehavior when such a unit is removed.
                this.creatures = this.game.getCreatureBehavior();
                this.creatures.initKind31(c);
                break;
            }
            case 32: {
                this.creatures = this.game.getCreatureBehavior();
                this.creatures.initKind31(c);
                break;
            }
            case 33: {
                this.creatures = this.game.getCreatureBehavior();
                this.creatures.initBoss(c);
                break;
            }
            case 34: {
                this.creatures = this.game.getCreatureBehavior();
                this.creatures.initBoss(c);
                break;
            }
            case 35: {
                this.creatures = this.game.getCreatureBehavior();
                this.creatures.initSwarm(c);
                break;
            }
            case 36: {
                this.creatures = this.game.getCreatureBehavior();
                this.creatures.initSwarm(c);
                break;
            }
            case 37: {
                this.creatures = this.game.getCreatureBehavior();
                this.creatures.initRanged(c);
                break;
            }
            case 38: {
                this.unitController.startKind38(c);
                break;
            }
            case 1: {
                this.battleHandler.beginKind1(c);
                break;
            }
            case 47: {
                this.battleHandler.beginKind47(c);
                break;
            }
            case 39: {
                this.unitController.startKind39(c);
                break;
            }
            case 2: {
                this.battleHandler.beginKind2(c);
                break;
            }
            case 3: {
                this.battleHandler.beginKind3(c);
                break;
            }
            case 4: {
                this.battleHandler.beginKind4(c);
                break;
            }
            case 5: {
                this.battleHandler.beginKind5(c);
                break;
            }
            case 6: {
                this.battleHandler.beginKind6(c);
                break;
            }
            case 7: {
                this.battleHandler.beginKind7(c);
                break;
            }
            case 8: {
                this.battleHandler.beginKind8(c);
                break;
            }
            case 9: {
                this.battleHandler.beginKind9(c);
                break;
            }
            case 10: {
                this.battleHandler.beginKind10(c);
                break;
            }
            case 11: {
                this.battleHandler.beginKind11(c);
                break;
            }
            case 12: {
                this.battleHandler.beginKind12(c);
                break;
            }
            case 13: {
                this.battleHandler.beginKind13(c);
                break;
            }
            case 14: {
                this.battleHandler.beginKind14(c);
                break;
            }
            case 15: {
                this.battleHandler.beginKind14(c);
                break;
            }
            case 16: {
                this.battleHandler.beginKind14(c);
                break;
            }
            case 17: {
                this.battleHandler.beginKind17(c);
                break;
            }
            case 18: {
                this.battleHandler.beginKind18(c);
                break;
            }
            case 19: {
                this.battleHandler.beginKind19(c);
                break;
            }
            case 20: {
                this.battleHandler.beginKind20(c);
                break;
            }
            case 21: {
                this.battleHandler.beginKind21(c);
                break;
            }
            case 22: {
                this.battleHandler.beginKind22(c);
                break;
            }
            case 23: {
                this.battleHandler.beginKind23(c);
                break;
            }
            case 24: {
                this.battleHandler.beginKind24(c);
                break;
            }
            case 25: {
                this.battleHandler.beginKind25(c);
                break;
            }
            case 40: {
                this.unitController.startKind40(c);
                break;
            }
            case 41: {
                this.unitController.startKind41(c);
                break;
            }
            case 42: {
                this.unitController.startKind42(c);
                break;
            }
            case 43: {
                this.unitController.startKind43(c);
                break;
            }
            case 44: {
                this.unitController.startKind44(c);
                break;
            }
            case 45: {
                this.unitController.startKind45(c);
                break;
            }
            case 46: {
                this.unitController.startKind46(c);
                break;
            }
            case 52: {
                this.entityMachine.beginKind52(c);
                break;
            }
            case 27: {
                this.entityMachine.beginKind27(c);
                break;
            }
            case 60: {
                this.battleHandler.beginKind60(c);
                break;
            }
            case 54: {
                this.spriteBehaviors.startWave(c);
                break;
            }
            case 55: {
                this.spriteBehaviors.startCharge(c);
                break;
            }
            case 75: {
                this.spriteBehaviors.startRush(c);
                break;
            }
            case 57: {
                this.spriteBehaviors.startPulse(c);
                break;
            }
            case 61: {
                this.soundHandler.startScreenBlast(c);
                break;
            }
            case 62: {
                this.spriteBehaviors.startLob(c);
                break;
            }
            case 68: {
                this.unitController.startKind68(c);
                break;
            }
            case 69: {
                this.unitController.startKind69(c);
                break;
            }
            case 70: {
                this.unitController.startKind70(c);
                break;
            }
            case 71: {
                this.unitController.startKind71(c);
                break;
            }
            case 73: {
                this.battleHandler.beginKind73(c);
                break;
            }
            case 49: {
                this.spriteBehaviors.startHoming(c);
                break;
            }
            case 72: {
                this.battleHandler.beginKind72(c);
                break;
            }
            case 66: {
                this.spriteBehaviors.startLink(c);
                break;
            }
            case 64: {
                this.spriteBehaviors.startDive(c);
                break;
            }
            case 67: {
                this.spriteBehaviors.startGuard(c);
                break;
            }
            case 48: {
                this.unitController.startKind48(c);
                break;
            }
            case 29: {
                this.entityMachine.beginKind29(c);
                break;
            }
            case 28: {
                this.entityMachine.beginKind28(c);
                break;
            }
            case 58: {
                this.spriteBehaviors.startThrow(c);
                break;
            }
            case 65: {
                this.spriteBehaviors.startProjectileB(c);
                break;
            }
            case 50: {
                this.spriteBehaviors.startBlast(c);
                break;
            }
            case 63: {
                this.spriteBehaviors.startBolt(c);
                break;
            }
            case 51: {
                this.spriteBehaviors.startProjectileA(c);
                break;
            }
            case 53: {
                this.battleHandler.beginKind53(c);
                break;
            }
            case 74: {
                this.battleHandler.beginKind74(c);
                break;
            }
            case 56: {
                this.spriteBehaviors.startBeam(c);
                break;
            }
            case 59: {
                this.spriteBehaviors.startSlash(c);
                break;
            }
            case 30: {
                // Kind 30 has no init handler. It only selects state machine 8, and
                // entityMachine's kind 30 routines draw and update it.
                c.machine = 8;
                break;
            }
        }
    }

    /**
     * Draws one unit with its kind's renderer. Every kind from 0 to 75 has a case, so any unit
     * created through createUnit is drawn by some handler. Several neighbouring kinds share a
     * renderer, such as 1 to 3, 4 to 6 and 44 to 45. The draw passes below call this only after
     * their own visibility and layer filters.
     */
    private void drawByKind(final int kind, final Character c) 
    {
        switch (kind) {
            case 0: {
                this.player.drawPlayer(c);
                break;
            }
            case 26: {
                this.player.drawElf(c);
                break;
            }
            case 31: {
                this.creatures.renderKind31(c);
                break;
            }
            case 32: {
                this.creatures.renderKind31(c);
                break;
            }
            case 33: {
                this.creatures.renderBoss(c);
                break;
            }
            case 34: {
                this.creatures.renderBoss(c);
                break;
            }
            case 35: {
                this.creatures.renderSwarm(c);
                break;
            }
            case 36: {
                this.creatures.renderSwarm(c);
                break;
            }
            case 37: {
                this.creatures.renderRanged(c);
                break;
            }
            case 38: {
                this.unitController.drawKind38(c);
                break;
            }
            case 1:
            case 2:
            case 3: {
                this.battleHandler.drawKind1(c);
                break;
            }
            case 47: {
                this.battleHandler.drawKind47(c);
                break;
            }
            case 39: {
                this.unitController.drawKind39(c);
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.battleHandler.drawKind4(c);
                break;
            }
            case 7:
            case 8: {
                this.battleHandler.drawKind7(c);
                break;
            }
            case 9:
            case 10:
            case 11: {
                this.battleHandler.drawKind9(c);
                break;
            }
            case 12:
            case 13: {
                this.battleHandler.drawKind12(c);
                break;
            }
            case 14:
            case 15:
            case 16: {
                this.battleHandler.drawKind14(c);
                break;
            }
            case 17: {
                this.battleHandler.drawKind17(c);
                break;
            }
            case 18:
            case 19: {
                this.battleHandler.drawKind18(c);
                break;
            }
            case 20:
            case 21: {
                this.battleHandler.drawKind20(c);
                break;
            }
            case 22:
            case 23: {
                this.battleHandler.drawKind22(c);
                break;
            }
            case 24:
            case 25: {
                this.battleHandler.drawKind24(c);
                break;
            }
            case 40: {
                this.unitController.drawKind40(c);
                break;
            }
            case 41: {
                this.unitController.drawKind41(c);
                break;
            }
            case 42: {
                this.unitController.drawKind42(c);
                break;
            }
            case 43: {
                this.unitController.drawKind43(c);
                break;
            }
            case 44:
            case 45: {
                this.unitController.drawKind44(c);
                break;
            }
            case 46: {
                this.unitController.drawKind46(c);
                break;
            }
            case 52: {
                this.entityMachine.drawKind52(c);
                break;
            }
            case 27: {
                this.entityMachine.drawKind27(c);
                break;
            }
            case 60: {
                this.battleHandler.drawKind60(c);
                break;
            }
            case 54: {
                this.spriteBehaviors.drawWave(c);
                break;
            }
            case 55: {
                this.spriteBehaviors.drawCharge(c);
                break;
            }
            case 75: {
                this.spriteBehaviors.drawRush(c);
                break;
            }
            case 57: {
                this.spriteBehaviors.drawPulse(c);
                break;
            }
            case 61: {
                this.soundHandler.drawScreenBlast(c);
                break;
            }
            case 62: {
                this.spriteBehaviors.drawLob(c);
                break;
            }
            case 68: {
                this.unitController.drawKind68(c);
                break;
            }
            case 69: {
                this.unitController.drawKind69(c);
                break;
            }
            case 70: {
                this.unitController.drawKind70(c);
                break;
            }
            case 71: {
                this.unitController.drawKind71(c);
                break;
            }
            case 73: {
                this.battleHandler.drawKind73(c);
                break;
            }
            case 48: {
                this.unitController.drawKind48(c);
                break;
            }
            case 49: {
                this.spriteBehaviors.drawHoming(c);
                break;
            }
            case 72: {
                this.battleHandler.drawKind72(c);
                break;
            }
            case 66: {
                this.spriteBehaviors.drawLink(c);
                break;
            }
            case 64: {
                this.spriteBehaviors.drawDive(c);
                break;
            }
            case 67: {
                this.spriteBehaviors.drawGuard(c);
                break;
            }
            case 29: {
                this.entityMachine.drawKind29(c);
                break;
            }
            case 63: {
                this.spriteBehaviors.drawBolt(c);
                break;
            }
            case 58: {
                this.spriteBehaviors.drawThrow(c);
                break;
            }
            case 65: {
                this.spriteBehaviors.drawProjectileB(c);
                break;
            }
            case 28: {
                this.entityMachine.drawKind28(c);
                break;
            }
            case 59: {
                this.spriteBehaviors.drawSlash(c);
                break;
            }
            case 50: {
                this.spriteBehaviors.drawBlast(c);
                break;
            }
            case 56: {
                this.spriteBehaviors.drawBeam(c);
                break;
            }
            case 51: {
                this.spriteBehaviors.drawProjectileA(c);
                break;
            }
            case 53: {
                this.battleHandler.drawKind53(c);
                break;
            }
            case 74: {
                this.battleHandler.drawKind74(c);
                break;
            }
            case 30: {
                this.entityMachine.drawKind30(c);
                break;
            }
        }
    }

    /**
     * Builds, registers and sets up a unit of the given type at tile (col, row), and returns it. A
     * negative type returns null before anything is allocated. Example with 16×16 tiles:
     * createUnit(5, 3, 7) puts the unit at pixel (56, 112), registers it with the next id, gives
     * it the type-5 record's maxHp as health, runs initByKind(5) and loads sprite set 5.
     */
    public final Character createUnit(final int type, final int col, final int row) {
        if (type < 0) {
            return null;
        }
        final Character c = new Character();
        // Registers first, so the id is assigned before any kind init that might look the unit up
        // by id.
        this.registerUnit(c);
        // A fresh unit is its own master. The hit code checks u.master, so a unit without a
        // separate owner is judged by its own type and class.
        c.master = c;
        c.kind = type;
        c.type = type;
        c.alive = true;
        c.motion.airborne = false;
        c.dying = true;
        c.invincible = false;
        c.stateCell.unit = c;
        // These stats come from unitTypes, so the record for this type must already be loaded. The
        // record's hp byte is stored in hitstun, and applyHit later reads it as 0 or 1 for damage
        // overrides.
        c.maxHealth = this.getUnitMaxHp(c);
        c.unitClass = this.getUnitClass(c);
        c.hitstun = this.getUnitDefense(c);
        // Any nonzero team byte counts as true, so there are only two sides. The targeting methods
        // compare this flag with == to tell friend from foe.
        c.team = (this.unitTypes[c.type].team != 0);
        c.health = c.maxHealth;
        this.placeUnit(c, col, row);
        SpriteManager.resetState(c.backOverlay);
        SpriteManager.resetState(c.frontOverlay);
        // Type -1 marks an overlay as empty. drawUnit only draws overlays whose type is zero or
        // more.
        c.frontOverlay.type = -1;
        c.backOverlay.type = -1;
        // Units of class 3 or 7 always face right. All others face either way with a 50 percent
        // chance from saveManager.
        if (this.getUnitClass(c) == 3 || this.getUnitClass(c) == 7) {
            c.facingRight = true;
        }
        else {
            c.facingRight = this.saveManager.chance(50);
        }
        SpriteManager.resetState(c.animation);
        // The kind init runs after animation and overlays are reset and before the effect slots
        // are rebuilt. Any effect slot state set inside the init is therefore replaced below.
        this.initByKind(c.kind, c);
        // Puts eight fresh, inactive effect slots on the unit. Other code indexes them directly,
        // for example 0, 3, 4, 5 and 7, so the array must have at least eight entries.
        for (int i = 0; i < 8; ++i) {
            c.effects[i] = new UnitSlot();
            c.effects[i].active = false;
            c.effects[i].ticksLeft = 0;
            c.effects[i].row = 0;
            c.effects[i].kind = 0;
            c.effects[i].timer = 0;
            c.effects[i].animation.reset();
        }
        // Types 0 and 26 go through the player controller's own bind paths. They skip the per-type
        // sprite load and the initial moveActor call that other units get here.
        if (type != 0 && type != 26) {
            this.loadUnitSprite(type);
            this.player.moveActor(c);
        }
        return c;
    }

    /**
     * Frees kind-specific data before a unit is taken out of the list. Most kinds only drop data.
     * Kind 0 also clears the player controller's player reference, which applyHit reads without a
     * check, and kinds 31 to 37 hand back the creature behaviour. Kinds 26, 27, 28, 30, 38 and 52
     * match no case and keep their data.
     */
    private void releaseUnit(final Character c) {
        switch (c.kind) {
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
                c.data = null;
                break;
            }
            case 18:
            case 19: {
                // Kinds 18 and 19 keep their data and only switch to state machine 28 when
                // released.
                c.machine = 28;
                break;
            }
            case 0: {
                c.data = null;
                this.player.player = null;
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
                c.data = null;
                break;
            }
        }
    }

    /**
     * Runs one tick of a unit's behaviour. It uses the same kind grouping as drawByKind, so kinds
     * that share a renderer also share an updater. processUnitTurns calls it only for units that
     * pass its range and effect checks.
     */
    public final void updateByKind(final Character c) {
        switch (c.kind) {
            case 0: {
                this.player.updatePlayer(c);
                break;
            }
            case 26: {
                this.player.updateElf(c);
                break;
            }
            case 31: {
                this.creatures.stepKind31(c);
                break;
            }
            case 32: {
                this.creatures.stepKind31(c);
                break;
            }
            case 33: {
                this.creatures.stepBoss(c);
                break;
            }
            case 34: {
                this.creatures.stepBoss(c);
                break;
            }
            case 35: {
                this.creatures.stepSwarm(c);
                break;
            }
            case 36: {
                this.creatures.stepSwarm(c);
                break;
            }
            case 37: {
                this.creatures.stepRanged(c);
                break;
            }
            case 38: {
                this.unitController.stepKind38(c);
                break;
            }
            case 1:
            case 2:
            case 3: {
                this.battleHandler.updateKind1(c);
                break;
            }
            case 47: {
                this.battleHandler.updateKind47(c);
                break;
            }
            case 39: {
                this.unitController.stepKind39(c);
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.battleHandler.updateKind4(c);
                break;
            }
            case 7:
            case 8: {
                this.battleHandler.updateKind7(c);
                break;
            }
            case 9:
            case 10:
            case 11: {
                this.battleHandler.updateKind9(c);
                break;
            }
            case 12:
            case 13: {
                this.battleHandler.updateKind12(c);
                break;
            }
            case 14:
            case 15:
            case 16: {
                this.battleHandler.updateKind14(c);
                break;
            }
            case 17: {
                this.battleHandler.updateKind17(c);
                break;
            }
            case 18:
            case 19: {
                this.battleHandler.updateKind18(c);
                break;
            }
            case 20:
            case 21: {
                this.battleHandler.updateKind20(c);
                break;
            }
            case 22:
            case 23: {
                this.battleHandler.updateKind22(c);
                break;
            }
            case 24:
            case 25: {
                this.battleHandler.updateKind24(c);
                break;
            }
            case 40: {
                this.unitController.stepKind40(c);
                break;
            }
            case 41: {
                this.unitController.stepKind41(c);
                break;
            }
            case 42: {
                this.unitController.stepKind42(c);
                break;
            }
            case 43: {
                this.unitController.stepKind43(c);
                break;
            }
            case 44:
            case 45: {
                this.unitController.stepKind44(c);
                break;
            }
            case 46: {
                this.unitController.stepKind46(c);
                break;
            }
            case 52: {
                this.entityMachine.updateKind52(c);
                break;
            }
            case 27: {
                this.entityMachine.updateKind27(c);
                break;
            }
            case 60: {
                this.battleHandler.updateKind60(c);
                break;
            }
            case 54: {
                this.spriteBehaviors.stepWave(c);
                break;
            }
            case 55: {
                this.spriteBehaviors.stepCharge(c);
                break;
            }
            case 75: {
                this.spriteBehaviors.stepRush(c);
                break;
            }
            case 57: {
                this.spriteBehaviors.stepPulse(c);
                break;
            }
            case 61: {
                this.soundHandler.stepScreenBlast(c);
                break;
            }
            case 62: {
                this.spriteBehaviors.stepLob(c);
                break;
            }
            case 68: {
                this.unitController.stepKind68(c);
                break;
            }
            case 69: {
                this.unitController.stepKind69(c);
                break;
            }
            case 70: {
                this.unitController.stepKind70(c);
                break;
            }
            case 71: {
                this.unitController.stepKind71(c);
                break;
            }
            case 73: {
                this.battleHandler.updateKind73(c);
                break;
            }
            case 48: {
                this.unitController.stepKind48(c);
                break;
            }
            case 49: {
                this.spriteBehaviors.stepHoming(c);
                break;
            }
            case 72: {
                this.battleHandler.updateKind72(c);
                break;
            }
            case 66: {
                this.spriteBehaviors.stepLink(c);
                break;
            }
            case 64: {
                this.spriteBehaviors.stepDive(c);
                break;
            }
            case 67: {
                this.spriteBehaviors.stepGuard(c);
                break;
            }
            case 29: {
                this.entityMachine.updateKind29(c);
                break;
            }
            case 63: {
                this.spriteBehaviors.stepBolt(c);
                break;
            }
            case 58: {
                this.spriteBehaviors.stepThrow(c);
                break;
            }
            case 65: {
                this.spriteBehaviors.stepProjectileB(c);
                break;
            }
            case 28: {
                this.entityMachine.updateKind28(c);
                break;
            }
            case 59: {
                this.spriteBehaviors.stepSlash(c);
                break;
            }
            case 50: {
                this.spriteBehaviors.stepBlast(c);
                break;
            }
            case 56: {
                this.spriteBehaviors.stepBeam(c);
                break;
            }
            case 51: {
                this.spriteBehaviors.stepProjectileA(c);
                break;
            }
            case 53: {
                this.battleHandler.updateKind53(c);
                break;
            }
            case 74: {
                this.battleHandler.updateKind74(c);
                break;
            }
            case 30: {
                this.entityMachine.updateKind30(c);
                break;
            }
        }
    }

    /**
     * Gives a message to a unit. Kinds 0, 7 and 10 are handled here first, and any message not
     * consumed goes to the unit's state machine. It returns true when some handler consumed the
     * message and false for a null unit.
     */
    public final boolean handleEvent(final Character self, final Cursor msg) {
        if (self == null) {
            return false;
        }
        switch (msg.kind) {
            // Message 0 ends effects 3, 5 and 7, which stop normal updates in processUnitTurns. It
            // then breaks rather than returns, so the state machines still receive it.
            case 0: {
                if (self.effects[3].active) {
                    self.effects[3].active = false;
                }
                if (self.effects[5].active) {
                    self.effects[5].active = false;
                }
                if (self.effects[7].active) {
                    self.effects[7].active = false;
                }
                break;
            }
            case 10: {
                // Message 10 places the unit at the x in the BoxedInt payload, stops horizontal
                // motion and clamps it to the map. It is consumed here, so the state machines
                // never see it.
                self.motion.x = 0;
                self.motion.drag = 0;
                self.position.x = ((BoxedInt) msg.payload).value;
                this.clampToMap(self);
                return true;
            }
            case 7: {
                final ToggleState2 push = (ToggleState2)msg.payload;
                // Message 7 is a push. Class 3 units try to move directly by the signed distance,
                // for example a distance of 6 to the left gives -6. Other units step with canStep
                // and turn to face the push.
                if (this.getUnitClass(self) == 3) {
                    final int speed = push.distance * (push.right ? 1 : -1);
                    if (!this.player.tryMoveTo(self, self.position.x + speed, self.position.y)) {
                        // When a class 3 unit cannot move directly, it sends event 5 to itself
                        // with a ShieldData step. If that event is accepted it moves one actor
                        // step at speed 2, or 1 while effect 4 halves it, and then its speed is
                        // reset to 0.
                        final ShieldData move;
                        (move = new ShieldData()).right = push.right;
                        if (push.right) {
                            move.stepX = push.distance;
                        }
                        else {
                            // The left step is stored negated through a byte cast, so distances
                            // above 128 do not fit in stepX.
                            move.stepX = (byte)(-push.distance);
                        }
                        if (this.shots.sendEvent(self, self, 5, move)) {
                            applyMoveSpeed(self, 2);
                            this.player.moveActor(self);
                            applyMoveSpeed(self, 0);
                        }
                    }
                }
                else {
                    if (this.canStep(self, push.right, push.distance)) {
                        self.facingRight = push.right;
                        if (push.right) {
                            self.motion.x = push.distance;
                        }
                        else {
                            self.motion.x = -push.distance;
                        }
                        this.player.moveActor(self);
                    }
                    // Motion is reset and effect 3 is applied whether or not the step succeeded,
                    // so a blocked push still applies the effect. Message 7 is always reported as
                    // consumed.
                    self.motion.x = 0;
                    this.skills.applyEffect(self, 3);
                }
                return true;
            }
        }
        // the current state gets the message first, then the global one
        if (self.stateCell.state >= 0 && this.dispatcher.handleMessage(self.machine, self.stateCell.state, self.stateCell.unit, msg)) {
            return true;
        }
        // A negative state index means that state level is absent, and it is skipped.
        if (self.stateCell.globalState >= 0 && this.dispatcher.handleMessage(self.machine, self.stateCell.globalState, self.stateCell.unit, msg)) {
            return true;
        }
        return false;
    }

    public final void drawUnit(final Character unit) {
        Rect box = null;
        box = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.type], unit.animation, unit.facingRight ? this.unitTable.spriteSets[unit.type].facesLeft : (!this.unitTable.spriteSets[unit.type].facesLeft));
        // World to screen conversion: subtract the pixel origin of the first visible tile and the
        // sub-tile scroll, then add the viewport's left edge. Example: x 200, firstColumn 5,
        // tileWidth 16, scrollX 4, viewLeft 0 gives 200 - 80 - 4 = 116.
        int x = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int y = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        // Overlays are drawn only when no animation is queued, nextType being negative. While a
        // change is pending only the base frame is drawn. The back overlay goes before the base
        // frame so it appears behind it.
        if (unit.backOverlay.type >= 0 && unit.animation.nextType < 0) {
            this.sprites.drawPoseBlended(this.unitTable.spriteSets[unit.type], unit.backOverlay.type, unit.animation.frame, x, y, unit.facingRight, 0, 32, 64);
        }
        // A unit hit this frame is drawn tinted red at its current pose, unless settings.mode is 2
        // or more. drawUnits clears wasHit after each drawn frame.
        if (unit.wasHit && this.saveManager.settings.mode < 2) {
            // The base frame is drawn with the mirror flag set to !facingRight, while the overlays
            // above get facingRight. drawUnitFlipped passes facingRight for all three layers.
            this.sprites.drawPoseTinted(this.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, x, y, !unit.facingRight, this.screen.toRgb565(255, 0, 0), 0, 268435472);
        }
        else {
            this.sprites.drawFrameOrMarker(this.unitTable.spriteSets[unit.type], unit.animation, x, y, !unit.facingRight);
        }
        if (unit.frontOverlay.type >= 0 && unit.animation.nextType < 0) {
            this.sprites.drawPoseBlended(this.unitTable.spriteSets[unit.type], unit.frontOverlay.type, unit.animation.frame, x, y, unit.facingRight, 0, 32, 64);
        }
    }

    /**
     * Same layering, tint and overlay rules as drawUnit. Here the base frame is drawn with
     * facingRight as the mirror flag, the same flag the overlays use.
     */
    public final void drawUnitFlipped(final Character unit) {
        Rect box = null;
        box = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.type], unit.animation, unit.facingRight ? this.unitTable.spriteSets[unit.type].facesLeft : (!this.unitTable.spriteSets[unit.type].facesLeft));
        int x = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int y = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        if (unit.backOverlay.type >= 0 && unit.animation.nextType < 0) {
            this.sprites.drawPoseBlended(this.unitTable.spriteSets[unit.type], unit.backOverlay.type, unit.animation.frame, x, y, unit.facingRight, 0, 32, 64);
        }
        if (unit.wasHit && this.saveManager.settings.mode < 2) {
            this.sprites.drawPoseTinted(this.unitTable.spriteSets[unit.type], unit.animation.type, unit.animation.frame, x, y, unit.facingRight, this.screen.toRgb565(255, 0, 0), 0, 268435472);
        }
        else {
            this.sprites.drawFrameOrMarker(this.unitTable.spriteSets[unit.type], unit.animation, x, y, unit.facingRight);
        }
        if (unit.frontOverlay.type >= 0 && unit.animation.nextType < 0) {
            this.sprites.drawPoseBlended(this.unitTable.spriteSets[unit.type], unit.frontOverlay.type, unit.animation.frame, x, y, unit.facingRight, 0, 32, 64);
        }
    }

    /**
     * Draws pose 3 of the unit's sprite set at the unit's current frame and screen position,
     * mirrored by !facingRight. The icon pose comes from pose 3, not from the type argument.
     */
    public final void drawUnitIcon(final Character unit, final short type) {
        int x = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int y = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop + unit.offsetY;
        this.sprites.drawPoseOrMarker(this.unitTable.spriteSets[unit.type], 3, unit.animation.frame, x, y, !unit.facingRight);
    }

    /**
     * Draws one pose of the unit's set, given by part, offset from the unit's screen position and
     * tinted by mode and flags. It writes the final screen point into screenPos so the caller can
     * place something relative to the drawn part.
     */
    public final void drawUnitPart(final Character unit, final int part, final int offsetX, final int offsetY, final Point screenPos, final int layer, final int mode, final int flags) {
        int x = unit.position.x - this.mapController.map.firstColumn * this.mapController.map.tileWidth - this.mapController.map.scrollX + this.mapController.map.viewLeft;
        int y = unit.position.y - this.mapController.map.firstRow * this.mapController.map.tileHeight - this.mapController.map.scrollY + this.mapController.map.viewTop;
        this.sprites.drawPoseTinted(this.unitTable.spriteSets[unit.type], part, unit.animation.frame, x + offsetX, y + unit.offsetY + offsetY, !unit.facingRight, 0, mode, flags);
        screenPos.x = x + offsetX;
        screenPos.y = y + unit.offsetY + offsetY;
    }

    /**
     * Puts the unit at the horizontal centre and top edge of a tile. Example with 16-pixel tiles:
     * tile (3, 7) gives pixel (56, 112). Cell and pixel position are set together, so they agree
     * afterwards.
     */
    public final void placeUnit(final Character unit, final int col, final int row) {
        unit.cell.x = col;
        unit.cell.y = row;
        unit.position.x = col * this.mapController.map.tileWidth + (this.mapController.map.tileWidth >> 1);
        unit.position.y = row * this.mapController.map.tileHeight;
    }

    public static void setFacing(final Character unit, final boolean right) {
        unit.facingRight = right;
    }

    /**
     * Clamps x to [0, (columns-1)*tileWidth] and y to [0, (rows-1)*tileHeight], recomputes the
     * cell from the clamped pixels, and returns whether anything was clamped. Example: 20 columns
     * of 16 pixels gives an x limit of 304. An x of exactly 304 already counts as changed, because
     * the test is >=, while y only counts when it is strictly past its limit.
     */
    public final boolean clampToMap(final Character unit) {
        boolean changed = false;
        if (unit.position.x < 0) {
            unit.position.x = 0;
            changed = true;
        }
        if (unit.position.x >= (this.mapController.map.columns - 1) * this.mapController.map.tileWidth) {
            unit.position.x = (this.mapController.map.columns - 1) * this.mapController.map.tileWidth;
            changed = true;
        }
        if (unit.position.y < 0) {
            unit.position.y = 0;
            changed = true;
        }
        if (unit.position.y > (this.mapController.map.rows - 1) * this.mapController.map.tileHeight) {
            unit.position.y = (this.mapController.map.rows - 1) * this.mapController.map.tileHeight;
            changed = true;
        }
        unit.cell.x = unit.position.x / this.mapController.map.tileWidth;
        unit.cell.y = unit.position.y / this.mapController.map.tileHeight;
        return changed;
    }

    /**
     * Sets horizontal motion to spd in the facing direction. A nonzero speed is halved with a
     * right shift while effect 4 is active, for example 3 becomes 1 and 2 becomes 1, and a speed
     * of 0 stays 0.
     */
    public static void applyMoveSpeed(final Character unit, int spd) {
        if (spd != 0 && unit.effects[4].active) {
            spd >>= 1;
        }
        if (unit.facingRight) {
            unit.motion.x = spd;
        }
        else {
            unit.motion.x = -spd;
        }
    }

    /**
     * True when the column is at or behind the unit relative to its facing. For a right-facing
     * unit at column 10, columns 10 and below pass. For a left-facing unit at column 10, columns
     * 10 and up pass.
     */
    public static boolean inRange(final Character unit, final int column) {
        return (unit.facingRight && column <= unit.cell.x) || (!unit.facingRight && column >= unit.cell.x);
    }

    /**
     * Scans tiles from the smaller column to the larger one, both included, along the row of
     * whichever unit sits further left. It returns true only if every tile passes. It returns
     * false while the game is paused, on a tile attribute of 0, 2 or 3, or when the player
     * controller reports the column as blocked. The index steps by one per column, which assumes
     * row-major cells.
     */
    public final boolean canReachRanged(final Character from, final Character to) {
        final MapCell[] tiles = this.mapController.map.cells;
        if (this.game.paused) {
            return false;
        }
        int col;
        int endCol;
        int index;
        // walk the tile row of the left unit toward the right one
        if (from.cell.x > to.cell.x) {
            col = to.cell.x;
            endCol = from.cell.x;
            index = to.cell.y * this.mapController.map.columns + to.cell.x;
        }
        else {
            col = from.cell.x;
            endCol = to.cell.x;
            index = from.cell.y * this.mapController.map.columns + from.cell.x;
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
                // Attribute 3 leaves the loop and reaches the final return false, so it blocks the
                // way just like attributes 0 and 2.
                break;
            }
            if (this.player.isColumnBlocked(col)) {
                return false;
            }
            index++;
            col++;
        }
        return false;
    }

    /**
     * A looser reach test than canReachRanged. Only tile attribute 2 blocks, along with any
     * obstacle found by hitsObstacle at each column. Each obstacle probe uses the pixel x col × 16
     * and from's own y, so it tests obstacles at the attacker's height across the whole span.
     */
    public final boolean canReach(final Character from, final Character to) {
        final MapCell[] tiles = this.mapController.map.cells;
        if (this.game.paused) {
            return false;
        }
        int col;
        int endCol;
        int index;
        if (from.cell.x > to.cell.x) {
            col = to.cell.x;
            endCol = from.cell.x;
            index = to.cell.y * this.mapController.map.columns + to.cell.x;
        }
        else {
            col = from.cell.x;
            endCol = to.cell.x;
            index = from.cell.y * this.mapController.map.columns + from.cell.x;
        }
        for (; col <= endCol; col++) {
            if (tiles[index].attribute == 2) {
                return false;
            }
            if (this.player.hitsObstacle(from, col << 4, from.position.y, null)) {
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * Stores the next animation type as a byte. A negative value means nothing is queued, and
     * drawUnit checks that before drawing overlays.
     */
    public static void queueAnimation(final Character unit, final int type) {
        unit.animation.nextType = (byte)type;
    }

    /**
     * Makes unit show exactly the same animation state as from, including timing and any queued
     * type, so the two stay in step on the next tick.
     */
    public static void copyAnimation(final Character unit, final Character from) {
        unit.animation.type = from.animation.type;
        unit.animation.frame = from.animation.frame;
        unit.animation.ticks = from.animation.ticks;
        unit.animation.frameTicks = from.animation.frameTicks;
        unit.animation.nextType = from.animation.nextType;
    }

    /**
     * Tests a step of step pixels and may also move the unit's y. The target must lie strictly
     * inside (0, (columns-1)*tileWidth) and be free of obstacles. A tile attribute of 1 or 10000
     * and above passes at once. Any other tile is handed to slideTo, which may change the ground
     * y.
     */
    public final boolean canStep(final Character unit, final boolean right, final int step) {
        int targetX = 0;
        if (right) {
            targetX = unit.position.x + step;
        }
        else {
            targetX = unit.position.x - step;
        }
        if (targetX <= 0 || targetX >= (this.mapController.map.columns - 1) * this.mapController.map.tileWidth) {
            return false;
        }
        if (this.player.hitsObstacle(unit, targetX, unit.position.y, null)) {
            return false;
        }
        // The tile is read at the target column but on the unit's current row.
        final short tile = MapLoader.getTileAttribute(this.mapController.map, targetX / this.mapController.map.tileWidth, unit.cell.y);
        if (tile == 1 || tile >= 10000) {
            return true;
        }
        final BoxedInt ground = new BoxedInt(unit.position.y);
        final boolean stepped = this.player.slideTo(unit, unit.position.y, targetX, unit.position.y, ground);
        // The adjusted ground y is written back even when the slide fails, so a false result can
        // still leave position.y changed.
        unit.position.y = ground.value;
        if (stepped) {
            return true;
        }
        return false;
    }

    /**
     * Types 38, 40, 41, 44, 45, 54 and 68 count here. findFacingEnemy and frontHit also treat 38
     * and 40 specially.
     */
    public static boolean isBuilding(final Character unit) {
        return unit.type == 38 || unit.type == 45 || unit.type == 44 || unit.type == 41 || unit.type == 40 || unit.type == 54 || unit.type == 68;
    }

    /**
     * Turns self toward target by column. Equal columns leave the facing unchanged, and a null
     * argument does nothing.
     */
    public static void faceTarget(final Character self, final Character target) {
        if (self == null || target == null) {
            return;
        }
        if (self.cell.x > target.cell.x) {
            self.facingRight = false;
        }
        else if (self.cell.x < target.cell.x) {
            self.facingRight = true;
        }
    }

    /**
     * Moves the camera toward the unit at speed 16 and returns moveToward's result. Type 0 in
     * state 52 or 21 is followed at its exact position. Other units are led by one tile in the
     * direction they face, so the camera shows more of what is ahead.
     */
    public final boolean panCameraTo(final Character unit) {
        if (unit == null) {
            return false;
        }
        if (unit.type == 0 && (unit.stateCell.state == 52 || unit.stateCell.state == 21)) {
            if (unit.facingRight) {
                return this.mapController.moveToward(unit.position.x, unit.position.y, 16);
            }
            return this.mapController.moveToward(unit.position.x, unit.position.y, 16);
        }
        else {
            if (unit.facingRight) {
                return this.mapController.moveToward(unit.position.x + 1 * this.mapController.map.tileWidth, unit.position.y, 16);
            }
            return this.mapController.moveToward(unit.position.x - 1 * this.mapController.map.tileWidth, unit.position.y, 16);
        }
    }

    public final String getUnitName(final Character unit) {
        return this.unitTypes[unit.type].name;
    }

    /**
     * Returns the class byte of the type record. Most of this class keys its behaviour on it:
     * class 3 gets its own draw pass and contact rules, and class 5 is excluded from targeting.
     */
    public final byte getUnitClass(final Character unit) {
        return this.unitTypes[unit.type].kind;
    }

    public final short getUnitScore(final Character unit) {
        return this.unitTypes[unit.type].score;
    }

    /**
     * Returns the record's hp byte. createUnit stores it as hitstun, and applyHit treats 0 and 1
     * as the cases for its damage overrides.
     */
    public final byte getUnitDefense(final Character unit) {
        return this.unitTypes[unit.type].hp;
    }

    public final short getUnitMaxHp(final Character unit) {
        return this.unitTypes[unit.type].maxHp;
    }

    public final byte getUnitMove(final Character unit) {
        return this.unitTypes[unit.type].moveSpeed;
    }

    private byte getUnitMinRange(final Character unit) {
        return this.unitTypes[unit.type].minRange;
    }

    /**
     * True when the unit's cell is past the visible edge on the given side, or above or below the
     * visible rows. Example: firstColumn 10 and viewColumns 15 make 24 the last visible column, so
     * cell.x 25 with right true returns true.
     */
    public final boolean isOutsideZone(final Character unit, final boolean right) {
        if (right) {
            if (unit.cell.x > this.mapController.map.firstColumn + this.mapController.map.viewColumns - 1) {
                return true;
            }
        }
        else if (unit.cell.x < this.mapController.map.firstColumn) {
            return true;
        }
        return unit.cell.y < this.mapController.map.firstRow || unit.cell.y > this.mapController.map.firstRow + this.mapController.map.viewRows - 1;
    }

    /**
     * Reads data entry 1 into all 76 type records. It skips a 2-byte header, then reads fixed
     * 32-byte little-endian records: a 20-byte name, kind, hp, a 2-byte maxHp, a 2-byte score,
     * moveSpeed, team, maxRange, minRange, a facing flag and one unread byte. Record i therefore
     * starts at 2 + 32·i, so type 3 starts at byte 98.
     */
    public final void loadUnitTypes() {
        byte[] entry = null;
        int offset = 2;
        entry = this.loader.readDatEntry(1);
        for (int i = 0; i < 76; ++i) {
            this.unitTypes[i] = new Unit2();
            this.unitTypes[i].name = ResourceLoader.readString(entry, offset, 20);
            offset += 20;
            this.unitTypes[i].kind = (byte)ResourceLoader.readIntLE(entry, offset, 1);
            ++offset;
            this.unitTypes[i].hp = (byte)ResourceLoader.readIntLE(entry, offset, 1);
            ++offset;
            this.unitTypes[i].maxHp = (short)ResourceLoader.readIntLE(entry, offset, 2);
            offset += 2;
            this.unitTypes[i].score = (short)ResourceLoader.readIntLE(entry, offset, 2);
            offset += 2;
            this.unitTypes[i].moveSpeed = (byte)ResourceLoader.readIntLE(entry, offset, 1);
            ++offset;
            this.unitTypes[i].team = (byte)ResourceLoader.readIntLE(entry, offset, 1);
            ++offset;
            this.unitTypes[i].maxRange = (byte)ResourceLoader.readIntLE(entry, offset, 1);
            ++offset;
            this.unitTypes[i].minRange = (byte)ResourceLoader.readIntLE(entry, offset, 1);
            ++offset;
            final int flag = ResourceLoader.readIntLE(entry, offset, 1);
            ++offset;
            if (flag == 0) {
                this.unitTypes[i].facesLeft = false;
            }
            else {
                this.unitTypes[i].facesLeft = true;
            }
            // Skips the last byte of each record so that offset lands on the next 32-byte record.
            ++offset;
        }
    }

    /**
     * Tests a move of amt pixels without changing position. The obstacle check runs before the
     * bounds check. Tile attributes 0, 1, and 10000 or more pass, and unlike canStep there is no
     * slide for other tiles.
     */
    public final boolean canMoveBy(final Character unit, final boolean right, final byte amt) {
        final int targetX = unit.position.x + (right ? ((int)amt) : (-amt));
        if (this.player.hitsObstacle(unit, targetX, unit.position.y, null)) {
            return false;
        }
        if (targetX <= 0 || targetX >= (this.mapController.map.columns - 1) * this.mapController.map.tileWidth) {
            return false;
        }
        final short tile = MapLoader.getTileAttribute(this.mapController.map, targetX / this.mapController.map.tileWidth, unit.cell.y);
        if (tile <= 1 || tile >= 10000) {
            return true;
        }
        return false;
    }

    /**
     * Gives the unit the current count as its id, then appends it. appendNode returns the list
     * head, which is reassigned because the list may have been null. Nothing here lowers count, so
     * removals do not free ids for reuse.
     */
    public final void registerUnit(final Character unit) {
        unit.id = this.unitTable.count;
        this.unitTable.units = ListNode.appendNode(this.unitTable.units, unit);
        ++this.unitTable.count;
    }

    /**
     * Loads the "entity" sprite set for a type into its table slot. It then copies the record's
     * facesLeft flag, which every flip decision in this class reads from the sprite set, so
     * unitTypes must already be loaded.
     */
    public final void loadUnitSprite(final int type) {
        this.sprites.loadSprite("entity", type, this.unitTable.spriteSets[type]);
        this.unitTable.spriteSets[type].facesLeft = this.unitTypes[type].facesLeft;
    }

    public final void unloadAllSprites() {
        for (int i = 0; i < 76; ++i) {
            this.sprites.unloadSprite(this.unitTable.spriteSets[i]);
        }
    }

    /**
     * Unloads every sprite set except the one at index skip. A skip outside 0 to 75 unloads them
     * all.
     */
    public final void unloadSpritesExcept(final int skip) {
        for (int i = 0; i < 76; ++i) {
            if (i != skip) {
                this.sprites.unloadSprite(this.unitTable.spriteSets[i]);
            }
        }
    }

    /**
     * Linear search by id that returns the first match, or null when the list is empty or no unit
     * has that id.
     */
    public final Character findUnitById(final int id) {
        if (this.unitTable.units == null) {
            return null;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /**
     * removeAt receives index + 1 while peekItem takes index itself, so callers pass the
     * zero-based position they peeked at. The head is reassigned because removal can leave the
     * list null.
     */
    private void removeUnitAt(final int index) {
        this.unitTable.units = this.unitTable.units.removeAt(index + 1);
    }

    /**
     * Draws the main layer. The view is a 240×320 pixel box starting at the first visible tile.
     * Type 70 is left to drawBottomUnits, and types 10 and 11 in state 8 are left to
     * updateHighlights. Type 71 and class 3 units fail the visibility test here because
     * drawTopUnits and drawObjects draw them.
     */
    public final void drawUnits() {
        if (this.unitTable.units == null) {
            return;
        }
        final int count = this.unitTable.units.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.mapController.map.firstColumn * this.mapController.map.tileWidth, this.mapController.map.firstRow * this.mapController.map.tileHeight, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.units.peekItem(i);
            if (unit.type == 70) {
                continue;
            }
            if (unit.stateCell.state == 8 && (unit.type == 11 || unit.type == 10)) {
                continue;
            }
            // The mirror flag is facesLeft when facing right and its inverse otherwise, so a
            // sprite set drawn facing left is flipped when the unit faces right.
            final boolean flipped = unit.facingRight ? this.unitTable.spriteSets[unit.type].facesLeft : (!this.unitTable.spriteSets[unit.type].facesLeft);
            final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.type], unit.animation, flipped);
            final Rect unitBounds = this.actorBounds;
            final Rect overlap = this.opponentBounds;
            GameState.setRect(unitBounds, unit.position.x + frameRect.x, unit.position.y + frameRect.y, frameRect.width, frameRect.height);
            // By operator precedence this reads as (visible and not type 71 and not class 3) or
            // type 31 or type 32. Types 31 and 32 are therefore drawn even when off screen.
            if (this.game.intersect(overlap, unitBounds, viewBounds) && unit.type != 71 && this.getUnitClass(unit) != 3 || unit.type == 31 || unit.type == 32) {
                this.drawByKind(unit.kind, unit);
                this.skills.renderEffects(unit);
                this.emoticons.drawEmoticon(unit);
            }
            // The hit tint lasts one frame, since wasHit is cleared whether or not the unit was
            // drawn. Units skipped by the continues above keep their flag.
            unit.wasHit = false;
        }
    }

    /**
     * Draws only types 10 and 11 in state 8, the units drawUnits skips, using the same view test,
     * and clears their hit flag. The frame box is fetched for every unit, but only these types use
     * it.
     */
    public final void updateHighlights() {
        if (this.unitTable.units == null) {
            return;
        }
        final int count = this.unitTable.units.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.mapController.map.firstColumn * this.mapController.map.tileWidth, this.mapController.map.firstRow * this.mapController.map.tileHeight, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.units.peekItem(i);
            final boolean flipped = unit.facingRight ? this.unitTable.spriteSets[unit.type].facesLeft : (!this.unitTable.spriteSets[unit.type].facesLeft);
            final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.type], unit.animation, flipped);
            final Rect unitBounds = this.actorBounds;
            final Rect overlap = this.opponentBounds;
            if (unit.type == 11 || unit.type == 10) {
                if (unit.stateCell.state != 8) {
                    continue;
                }
                GameState.setRect(unitBounds, unit.position.x + frameRect.x, unit.position.y + frameRect.y, frameRect.width, frameRect.height);
                if (this.game.intersect(overlap, unitBounds, viewBounds) && unit.type != 71 && this.getUnitClass(unit) != 3 || unit.type == 31 || unit.type == 32) {
                    this.drawByKind(unit.kind, unit);
                }
                unit.wasHit = false;
            }
        }
    }

    /**
     * One game tick in two passes. The first pass updates timers and runs behaviour for units in
     * range. The second removes every unit whose alive flag is false. Both passes re-read the list
     * head after each unit, because behaviour and removal can replace or empty the list while it
     * is being walked.
     */
    public final void processUnitTurns() {
        if (this.unitTable.units == null) {
            return;
        }
        ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Character unit = (Character)this.unitTable.units.peekItem(i);
            if (unit.type == 26) {
                // Logs the cell of each type 26 unit every tick.
                GameState.log("정령위치: " + unit.cell.x + "," + unit.cell.y);
            }
            this.skills.updateTimers(unit);
            // While effect 3, 5 or 7 is active, the unit is only moved by the player controller
            // and its behaviour does not run. handleEvent message 0 clears these effects.
            if (unit.effects[3].active || unit.effects[5].active || unit.effects[7].active) {
                this.player.moveActor(unit);
            }
            else if (this.game.opcode != 30 || unit != this.game.focusActor) {
                // Stages 32 and 33 update every unit left of the view's right edge, however far to
                // the left it is. Other stages update units within 29 cells of the view centre on
                // both axes, plus type 26 always. Example: firstColumn 10 and viewColumns 15 put
                // the centre at column 17, so a unit at column 47 is 30 away and is not updated.
                if (this.saveManager.progress.stage == 32 || this.saveManager.progress.stage == 33) {
                    if (unit.cell.x < this.mapController.map.firstColumn + this.mapController.map.viewColumns) {
                        this.updateByKind(unit);
                    }
                }
                else if (unit.type == 26 || (GameState.abs(unit.cell.x - (this.mapController.map.firstColumn + this.mapController.map.viewColumns / 2)) < 30 && GameState.abs(unit.cell.y - (this.mapController.map.firstRow + this.mapController.map.viewRows / 2)) < 30)) {
                    this.updateByKind(unit);
                }
            }
            if (this.unitTable.units == null) {
                return;
            }
            if ((list = this.unitTable.units) == null) {
                break;
            }
        }
        // Removal pass. After a removal j is not advanced, because the next unit has moved into
        // position j. releaseUnit runs before removal so kind data and the player and creature
        // references are cleared first.
        ListNode list2 = this.unitTable.units;
        int j = 0;
        while (j < list2.size) {
            final Character unit2 = (Character)this.unitTable.units.peekItem(j);
            if (!unit2.alive) {
                this.releaseUnit(unit2);
                this.removeUnitAt(j);
                if (this.unitTable.units == null) {
                    return;
                }
            }
            else {
                ++j;
            }
            if (this.unitTable.units == null) {
                return;
            }
            if ((list2 = this.unitTable.units) == null) {
                break;
            }
        }
    }

    /**
     * Releases and removes the head unit until the list is empty or null. If an empty list node
     * remains, removeAll takes its result as the new head. Unlike removeAllExcept, this runs
     * releaseUnit for each unit.
     */
    public final void clearAllUnits() {
        if (this.unitTable.units == null) {
            return;
        }
        for (ListNode list = this.unitTable.units; list.size > 0; list = this.unitTable.units) {
            this.releaseUnit((Character)this.unitTable.units.peekItem(0));
            this.removeUnitAt(0);
            if (this.unitTable.units == null) {
                break;
            }
        }
        if (this.unitTable.units != null) {
            this.unitTable.units = this.unitTable.units.removeAll();
        }
    }

    /**
     * Removes every unit except keep and unloads the sprite set of each removed unit's type.
     * releaseUnit is not called. i only advances past keep, so each removal brings the next unit
     * into the same index.
     */
    public final void removeAllExcept(final Character keep) {
        ListNode list = null;
        if (this.unitTable.units != null) {
            list = this.unitTable.units;
        }
        for (int i = 0; list != null && i < list.size; list = this.unitTable.units) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (keep == u) {
                ++i;
            }
            else {
                this.sprites.unloadSprite(this.unitTable.spriteSets[u.type]);
                this.removeUnitAt(i);
            }
            if (this.unitTable.units == null) {
                break;
            }
        }
    }

    /**
     * Picks the first unit in list order that is on the other team, on the same groundY and not
     * class 3 or 5, with a column distance from minRange to maxRange of self's type, both
     * included. It stores that unit in self.target. Example: minRange 2, maxRange 5 and a distance
     * of 4 pick the unit. Nothing is targeted while paused or when the list is empty.
     */
    public final boolean targetInAttackRange(final Character self) {
        if (this.unitTable.units == null) {
            return false;
        }
        if (this.game.paused) {
            return false;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (this.getUnitClass(u) == 3 || this.getUnitClass(u) == 5 || self.team == u.team || self.groundY != u.groundY || self == u) {
                continue;
            }
            final byte dist = (byte)GameState.abs(self.cell.x - u.cell.x);
            if (dist >= this.getUnitMinRange(self) && dist <= this.unitTypes[self.type].maxRange) {
                self.target = u;
                return true;
            }
        }
        return false;
    }

    /**
     * Same filters as targetInAttackRange, but the upper limit is a fixed 9 columns instead of the
     * type's maxRange, with minRange still applied.
     */
    public final boolean targetInSight(final Character self) {
        if (this.unitTable.units == null) {
            return false;
        }
        if (this.game.paused) {
            return false;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (this.getUnitClass(u) == 3 || this.getUnitClass(u) == 5 || self.team == u.team || self.groundY != u.groundY || self == u) {
                continue;
            }
            final byte dist = (byte)GameState.abs(self.cell.x - u.cell.x);
            if (dist >= this.getUnitMinRange(self) && dist <= 9) {
                self.target = u;
                return true;
            }
        }
        return false;
    }

    /**
     * Same filters again, with no minimum distance: the first foe within 9 columns becomes the
     * target.
     */
    public final boolean findTarget(final Character self) {
        if (this.unitTable.units == null) {
            return false;
        }
        if (this.game.paused) {
            return false;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (this.getUnitClass(u) == 3 || this.getUnitClass(u) == 5 || self.team == u.team || self.groundY != u.groundY || self == u) {
                continue;
            }
            final byte dist = (byte)GameState.abs(self.cell.x - u.cell.x);
            if (dist <= 9) {
                self.target = u;
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a type 38 or 40 unit at exactly the same y and ahead in the forward direction,
     * whose box overlaps self's. The direction comes from forward, not from facing. Self's box
     * uses frame 0 of its current pose, widened by 3 pixels on the left and 4 on the right, and
     * the other box grows by one pixel each way. An empty list returns true.
     */
    public final boolean findFacingEnemy(final Character self, final boolean forward) {
        final Rect hitBounds = this.spriteBounds;
        final Rect selfBounds = this.actorBounds;
        final Rect otherBounds = this.opponentBounds;
        final boolean flipped = self.facingRight ? this.unitTable.spriteSets[self.type].facesLeft : (!this.unitTable.spriteSets[self.type].facesLeft);
        final Rect box = this.sprites.getPoseBox(this.unitTable.spriteSets[self.type], self.animation.type, 0, flipped);
        GameState.setRect(selfBounds, box.x + self.position.x - 3, box.y + self.position.y, box.width + 7, box.height);
        if (this.unitTable.units == null) {
            return true;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (self.id != u.id && (forward && self.position.x < u.position.x || !forward && self.position.x > u.position.x)
                    && (u.type == 38 || u.type == 40) && self.position.y == u.position.y) {
                final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
                final Rect ubox = this.sprites.getPoseBox(this.unitTable.spriteSets[u.type], u.animation.type, 0, uflipped);
                GameState.setRect(otherBounds, ubox.x + u.position.x, ubox.y + u.position.y, ubox.width + 1, ubox.height + 1);
                if (this.game.intersect(hitBounds, selfBounds, otherBounds)) {
                    self.target = u;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first class 3 unit whose current frame box overlaps self's box from pose 0, frame
     * 0, and stores it as self.target.
     */
    public final boolean findTouchingObject(final Character self) {
        final Rect hitBounds = this.spriteBounds;
        final Rect selfBounds = this.actorBounds;
        final Rect otherBounds = this.opponentBounds;
        final boolean flipped = self.facingRight ? this.unitTable.spriteSets[self.type].facesLeft : (!this.unitTable.spriteSets[self.type].facesLeft);
        final Rect box = this.sprites.getPoseBox(this.unitTable.spriteSets[self.type], 0, 0, flipped);
        GameState.setRect(selfBounds, box.x + self.position.x, box.y + self.position.y, box.width, box.height);
        if (this.unitTable.units == null) {
            return false;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (self.id != u.id && this.getUnitClass(u) == 3) {
                final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
                final Rect ubox = this.sprites.getFrameBox(this.unitTable.spriteSets[u.type], u.animation, uflipped);
                GameState.setRect(otherBounds, ubox.x + u.position.x, ubox.y + u.position.y, ubox.width, ubox.height);
                if (this.game.intersect(hitBounds, selfBounds, otherBounds)) {
                    self.target = u;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds a type 70 unit on self's row or below that is not yet in state 2 and overlaps self's
     * pose 0 box. It switches that unit to state 2 through the dispatcher and returns true at the
     * first one, so only one is triggered per call.
     */
    public final boolean triggerUnitBelow(final Character self) {
        final Rect hitBounds = this.spriteBounds;
        final Rect selfBounds = this.actorBounds;
        final Rect otherBounds = this.opponentBounds;
        final boolean flipped = self.facingRight ? this.unitTable.spriteSets[self.type].facesLeft : (!this.unitTable.spriteSets[self.type].facesLeft);
        final Rect box = this.sprites.getPoseBox(this.unitTable.spriteSets[self.type], 0, 0, flipped);
        GameState.setRect(selfBounds, box.x + self.position.x, box.y + self.position.y, box.width, box.height);
        if (this.unitTable.units == null) {
            return false;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (u.type == 70 && u.cell.y >= self.cell.y && u.stateCell.state != 2) {
                final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
                final Rect ubox = this.sprites.getFrameBox(this.unitTable.spriteSets[u.type], u.animation, uflipped);
                GameState.setRect(otherBounds, ubox.x + u.position.x, ubox.y + u.position.y, ubox.width, ubox.height);
                if (this.game.intersect(hitBounds, selfBounds, otherBounds)) {
                    this.dispatcher.changeState(u.machine, u.stateCell, 2);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first unit whose type record name equals the lookup. Every unit of a type shares
     * that name, so only the earliest unit of that type in the list can be found.
     */
    public final Character findUnitByName(final String name) {
        if (this.unitTable.units == null) {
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
        final int count = this.unitTable.units.size;
        for (int i = 0; i < count; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (lookup.compareTo(this.getUnitName(u)) == 0) {
                return u;
            }
        }
        return null;
    }

    /**
     * Counts units of classes 1, 2, 4 and 5, and ignores every other class.
     */
    public final int countCombatants() {
        int total = 0;
        if (this.unitTable.units == null) {
            return 0;
        }
        final int count = this.unitTable.units.size;
        for (int i = 0; i < count; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            if (this.getUnitClass(u) == 1 || this.getUnitClass(u) == 2 || this.getUnitClass(u) == 5 || this.getUnitClass(u) == 4) {
                total++;
            }
        }
        return total;
    }

    /**
     * Applies a sweep hit to every foe that is not invincible and whose current frame box overlaps
     * the attacker's shot.hitBox, using hit type 11, action 0 and sweep true. attacker.data must
     * hold a Shot. All overlapping foes are hit, not just the first.
     */
    public final void tryMeleeAttack(final Character attacker, final int action, final int amount) {
        final Shot shot = (Shot)attacker.data;
        if (this.unitTable.units == null) {
            return;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            final Rect unitBounds = this.spriteBounds;
            final Rect hitBounds = this.actorBounds;
            final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
            if (!u.invincible && attacker.id != u.id && attacker.team != u.team) {
                if ((u.type == 11 || u.type == 10) && u.stateCell.state == 8) {
                    continue;
                }
                final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[u.type], u.animation, uflipped);
                GameState.setRect(unitBounds, box.x + u.position.x, box.y + u.position.y, box.width, box.height);
                if (this.game.intersect(hitBounds, unitBounds, shot.hitBox)) {
                    this.applyHit(attacker, u, (short)11, 0, amount, true);
                }
            }
        }
    }

    /**
     * Hits the first foe that is not class 5 and whose sprite hit test is positive, by sending
     * event 0 with a Stats built from the hit type. It returns true as soon as one event is
     * accepted, and a refused event moves on to the next unit. It also returns true when the list
     * is empty.
     */
    public final boolean tryRangedAttack(final Character attacker, final int action, final int amount) {
        final boolean flipped = attacker.facingRight ? this.unitTable.spriteSets[attacker.type].facesLeft : (!this.unitTable.spriteSets[attacker.type].facesLeft);
        if (this.unitTable.units == null) {
            return true;
        }
        final int count = this.unitTable.units.size;
        for (int i = 0; i < count; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.units.peekItem(i);
            final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
            short hit;
            if (attacker.id != u.id && attacker.team != u.team && this.getUnitClass(u) != 5
                    && (hit = this.sprites.checkHit(this.unitTable.spriteSets[u.type], u.position.x, u.position.y, u.animation.type, u.animation.frame, uflipped,
                    this.unitTable.spriteSets[attacker.type], attacker.position.x, attacker.position.y, attacker.animation.type, attacker.animation.frame, flipped, overlap)) > 0) {
                final Stats info = new Stats();
                final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[u.type], u.animation, uflipped);
                ShotConfigurator.applyShotConfig(info, hit, amount, attacker.facingRight);
                attacker.target = u;
                if (this.shots.sendEvent(attacker, u, 0, info)) {
                    // Effect 0 appears over the victim's head except for type 0. Effect 2 always
                    // appears at a random point inside the victim's box.
                    if (u.type != 0) {
                        this.battleScreen.spawnEffect(0, u.position.x + box.x + (box.width >> 1), u.position.y + box.y, amount, false);
                    }
                    this.battleScreen.spawnEffect(2, this.game.randomRange(u.position.x + box.x, u.position.x + box.x + box.width),
                            this.game.randomRange(u.position.y + box.y, u.position.y + box.y + box.height), amount, false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like tryRangedAttack, but it hits every unit that is not invincible with a positive sprite
     * hit, of either team, sends the caller's action and keeps going. It returns whether any event
     * was accepted, or true for an empty list.
     */
    public final boolean hitAllInReach(final Character attacker, final int action, final int amount) {
        boolean hitAny = false;
        final boolean flipped = attacker.facingRight ? this.unitTable.spriteSets[attacker.type].facesLeft : (!this.unitTable.spriteSets[attacker.type].facesLeft);
        if (this.unitTable.units == null) {
            return true;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.units.peekItem(i);
            final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
            short hit;
            if (!u.invincible && attacker.id != u.id && (hit = this.sprites.checkHit(this.unitTable.spriteSets[u.type], u.position.x, u.position.y, u.animation.type, u.animation.frame, uflipped,
                    this.unitTable.spriteSets[attacker.type], attacker.position.x, attacker.position.y, attacker.animation.type, attacker.animation.frame, flipped, overlap)) > 0) {
                final Stats info = new Stats();
                final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[u.type], u.animation, uflipped);
                ShotConfigurator.applyShotConfig(info, hit, amount, attacker.facingRight);
                attacker.target = u;
                if (this.shots.sendEvent(attacker, u, action, info)) {
                    // Only a type 69 attacker also shows effect 0 over each victim.
                    if (attacker.type == 69) {
                        this.battleScreen.spawnEffect(0, u.position.x + box.x + (box.width >> 1), u.position.y + box.y, amount, false);
                    }
                    this.battleScreen.spawnEffect(2, u.position.x + this.game.randomRange(box.x, box.x + box.width), u.position.y + this.game.randomRange(box.y, box.y + box.height), amount, false);
                    hitAny = true;
                }
            }
        }
        return hitAny;
    }

    /**
     * Front contact check that stops at the first match. Only units in front of the attacker, same
     * x included, are tested, and types 10 and 11 in state 8 are skipped. Class 3 units are tested
     * by box overlap, and other units by the sprite hit test.
     */
    public final boolean frontHit(final Character attacker, final int action, final int amount) {
        final boolean flipped = attacker.facingRight ? this.unitTable.spriteSets[attacker.type].facesLeft : (!this.unitTable.spriteSets[attacker.type].facesLeft);
        if (this.unitTable.units == null) {
            return false;
        }
        final int count = this.unitTable.units.size;
        for (int i = 0; i < count; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.units.peekItem(i);
            final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
            if (!u.invincible && attacker.id != u.id) {
                if ((u.type == 11 || u.type == 10) && u.stateCell.state == 8) {
                    continue;
                }
                if (attacker.facingRight ? attacker.position.x <= u.position.x : attacker.position.x >= u.position.x) {
                    if (this.getUnitClass(u) == 3) {
                        final Rect selfBounds = this.actorBounds;
                        final Rect otherBounds = this.opponentBounds;
                        final Rect hitBounds = this.overlapBounds;
                        final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[attacker.type], attacker.animation, flipped);
                        GameState.setRect(selfBounds, box.x + attacker.position.x, box.y + attacker.position.y, box.width, box.height);
                        final Rect ubox = this.sprites.getFrameBox(this.unitTable.spriteSets[u.type], u.animation, uflipped);
                        GameState.setRect(otherBounds, ubox.x + u.position.x, ubox.y + u.position.y, ubox.width, ubox.height);
                        if (this.game.intersect(hitBounds, selfBounds, otherBounds)) {
                            // A type 70 unit not yet in state 2 is switched to state 2 and the
                            // call returns false. Any other overlapping class 3 unit becomes the
                            // target with no damage sent, and the call returns true.
                            if (u.type == 70 && u.stateCell.state != 2) {
                                this.dispatcher.changeState(u.machine, u.stateCell, 2);
                                return false;
                            }
                            attacker.target = u;
                            return true;
                        }
                    }
                    else {
                        short hit;
                        if ((hit = this.sprites.checkHit(this.unitTable.spriteSets[u.type], u.position.x, u.position.y, u.animation.type, u.animation.frame, uflipped, this.unitTable.spriteSets[attacker.type],
                                attacker.position.x, attacker.position.y, attacker.animation.type, attacker.animation.frame, flipped, overlap)) > 0) {
                            final Character master = u.master;
                            // Damage is sent only when the victim's master is type 38 or 40 or of
                            // class 1. The result of sendEvent is ignored, so effects 2 and 1 are
                            // spawned and true is returned even when the event is refused.
                            if (master.type == 38 || master.type == 40 || this.getUnitClass(master) == 1) {
                                final Stats info = new Stats();
                                final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[u.type], u.animation, uflipped);
                                ShotConfigurator.applyShotConfig(info, hit, amount, attacker.facingRight);
                                attacker.target = u;
                                this.shots.sendEvent(attacker, u, 0, info);
                                this.battleScreen.spawnEffect(2, this.game.randomRange(u.position.x + box.x, u.position.x + box.x + box.width), this.game.randomRange(u.position.y + box.y, u.position.y + box.y + box.height), 0, false);
                                this.battleScreen.spawnEffect(1, u.position.x + box.x + (box.width >> 1), u.position.y + box.y, amount, false);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the first foe that is not invincible, touches self in the sprite hit test, and has a
     * master of type 62 or of class 1 or 4. That unit becomes self.target. It sends no event.
     */
    public final boolean findContactTarget(final Character self) {
        final boolean flipped = self.facingRight ? this.unitTable.spriteSets[self.type].facesLeft : (!this.unitTable.spriteSets[self.type].facesLeft);
        if (this.unitTable.units == null) {
            return false;
        }
        final ListNode list = this.unitTable.units;
        for (int i = 0; i < list.size; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.units.peekItem(i);
            final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
            if (!u.invincible && self.id != u.id && self.team != u.team && this.sprites.checkHit(this.unitTable.spriteSets[u.type], u.position.x, u.position.y,
                    u.animation.type, u.animation.frame, uflipped, this.unitTable.spriteSets[self.type], self.position.x, self.position.y, self.animation.type, self.animation.frame, flipped, overlap) > 0) {
                final Character master = u.master;
                if (master.type == 62 || this.getUnitClass(master) == 1 || this.getUnitClass(master) == 4) {
                    self.target = u;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Type 41 units are tested first, whatever their team, against the beam box in their
     * ChargeData. An overlap sends event 0 with no Stats and returns true at once. All other units
     * that pass take a full applyHit with the detected hit type. It returns whether any hit
     * landed, or true for an empty list.
     */
    public final boolean tryChainAttack(final Character attacker, final int action, final int amount) {
        boolean hitAny = false;
        final boolean flipped = attacker.facingRight ? this.unitTable.spriteSets[attacker.type].facesLeft : (!this.unitTable.spriteSets[attacker.type].facesLeft);
        if (this.unitTable.units == null) {
            return true;
        }
        final int count = this.unitTable.units.size;
        for (int i = 0; i < count; ++i) {
            final Rect overlap = this.spriteBounds;
            final Character u = (Character)this.unitTable.units.peekItem(i);
            final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
            if (!u.invincible && attacker.id != u.id) {
                if (u.type == 41) {
                    final ChargeData data = (ChargeData)u.data;
                    final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[attacker.type], attacker.animation, flipped);
                    final Rect selfBounds;
                    GameState.setRect(selfBounds = this.actorBounds, box.x + attacker.position.x, box.y + attacker.position.y, box.width, box.height);
                    if (this.game.intersect(overlap, selfBounds, data.beamBox)) {
                        attacker.target = u;
                        // The effect position uses the overlap rectangle that intersect wrote into
                        // the shared scratch Rect.
                        this.shots.sendEvent(attacker, u, 0, null);
                        this.battleScreen.spawnEffect(2, this.game.randomRange(overlap.x, overlap.x + overlap.width), this.game.randomRange(overlap.y, overlap.y + overlap.height), amount, false);
                        return true;
                    }
                }
                else {
                    short hit;
                    if ((attacker.team != u.team || u.type == 41 || u.type == 38) && (hit = this.sprites.checkHit(this.unitTable.spriteSets[u.type], u.position.x,
                            u.position.y, u.animation.type, u.animation.frame, uflipped, this.unitTable.spriteSets[attacker.type], attacker.position.x, attacker.position.y, attacker.animation.type, attacker.animation.frame,
                            flipped, overlap)) > 0) {
                        // Hit types 12 and 11 each report their own achievement event before the
                        // damage is applied.
                        if (hit == 12) {
                            this.achievements.onEvent(44, 0);
                        }
                        else if (hit == 11) {
                            this.achievements.onEvent(43, 0);
                        }
                        this.applyHit(attacker, u, hit, 0, amount, false);
                        hitAny = true;
                    }
                }
            }
        }
        return hitAny;
    }

    /**
     * Builds the final damage for one hit and sends it. Player skills and effects can replace or
     * raise the base value, critical rolls double it, and on acceptance the effects, combo count
     * and healing follow. It reads player.player.data as a LevelState, so the player unit must
     * exist. Example: base 10, elf 0 bonus 5 gives 15, player effect 3 doubles it to 30, and a
     * weapon critical makes 60.
     */
    private void applyHit(final Character attacker, final Character victim, final short hitType, final int action, final int amount, final boolean sweep) {
        final Stats info = new Stats();
        final boolean vflipped = victim.facingRight ? this.unitTable.spriteSets[victim.type].facesLeft : (!this.unitTable.spriteSets[victim.type].facesLeft);
        final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[victim.type], victim.animation, vflipped);
        final LevelState data = (LevelState)this.player.player.data;
        boolean critical = false;
        ShotConfigurator.applyShotConfig(info, hitType, amount, attacker.facingRight);
        attacker.target = victim;
        // Player effects 0 and 1 replace the damage with skill values 6 or 7, but only against
        // victims whose hitstun is 0 or 1 respectively.
        if (victim.hitstun == 0 && PlayerController.hasEffect(this.player.player, 0)) {
            info.damage = this.player.getSkillValue(6);
        }
        else if (victim.hitstun == 1 && PlayerController.hasEffect(this.player.player, 1)) {
            info.damage = this.player.getSkillValue(7);
        }
        // With weapon 0, a chance roll may put effect 0 on the victim's master with skill 9's
        // duration as timer. This needs a victim of class 1 or 4, hitstun not 1, effect 0 not
        // already active and skill 9 learned. Only when that branch is not taken can the skill 8
        // bonus make the hit critical.
        if (data.weapon == 0 && victim.hitstun != 1 && (victim.unitClass == 1 || victim.unitClass == 4) && !victim.effects[0].active && data.skillLevels[9] > 0 && this.saveManager.chance(this.player.getSkillRate((short)9))) {
            this.skills.applyEffect(victim.master, 0);
            victim.effects[0].timer = (short)this.player.getSkillDuration(9);
        }
        else if (data.weapon == 0 && data.skillLevels[11] != 0 && this.saveManager.chance(this.player.getSkillRate((short)8))) {
            critical = true;
            info.damage += this.player.getSkillBonus(8);
        }
        final LevelState current = (LevelState)this.player.player.data;
        if (this.player.isElfSummoned(0)) {
            info.damage += this.player.elves[0].bonus[this.saveManager.progress.heroLevels[0]];
        }
        if (PlayerController.hasEffect(this.player.player, 3)) {
            info.damage <<= 1;
        }
        // Weapon critical: it needs a chance roll at the current weapon's critChance and a
        // powerTimer of zero or more, and doubles the damage already built up.
        if (this.saveManager.chance(current.weapons[current.weapon].critChance) && current.powerTimer >= 0) {
            critical = true;
            info.damage <<= 1;
        }
        // The first effect is a sweep effect carrying the caller's amount, or a critical number
        // effect, or a normal one, both of which show the final damage.
        if (sweep) {
            this.battleScreen.spawnEffect(4, this.game.randomRange(victim.position.x + box.x, victim.position.x + box.x + box.width), this.game.randomRange(victim.position.y + box.y, victim.position.y + box.y + box.height),
                    amount, critical);
        }
        else if (critical) {
            this.battleScreen.spawnEffect(3, this.game.randomRange(victim.position.x + box.x, victim.position.x + box.x + box.width), this.game.randomRange(victim.position.y + box.y, victim.position.y + box.y + box.height),
                    info.damage, false);
        }
        else {
            this.battleScreen.spawnEffect(2, this.game.randomRange(victim.position.x + box.x, victim.position.x + box.x + box.width), this.game.randomRange(victim.position.y + box.y, victim.position.y + box.y + box.height),
                    info.damage, false);
        }
        // The rest only runs when the victim accepts the hit. Type 38 victims get no damage number
        // over their heads.
        if (this.shots.sendEvent(attacker, victim, action, info)) {
            if (victim.type != 38) {
                this.battleScreen.spawnEffect(1, victim.position.x + box.x + (box.width >> 1), victim.position.y + box.y, info.damage, critical);
            }
            switch (info.kind) {
                case 11:
                case 12:
                    break;
                default: {
                    this.saveManager.chance(20);
                    break;
                }
            }
            if (critical) {
                this.screen.tryLock(1, 4);
            }
            this.battleScreen.addComboHit(critical);
            if (this.player.isElfSummoned(3)) {
                // heal the attacker by a share of the damage dealt
                attacker.health += info.damage * this.player.elves[3].bonus[this.saveManager.progress.heroLevels[3]] / 100;
                if (attacker.health > attacker.maxHealth) {
                    attacker.health = attacker.maxHealth;
                }
            }
        }
    }

    /**
     * Hits the first class 5 unit of types 49, 51, 55, 62, 63, 64 or 65 whose box overlaps the
     * front half of the attacker's box. It uses hit type 10 and event 0, adds a combo hit on
     * acceptance, and returns whether that one event was accepted. Later units are not tried even
     * when the event is refused. Types 10 and 11 in state 8 are skipped.
     */
    public final boolean hitDefenders(final Character attacker, final int action, final int amount) {
        final boolean flipped = attacker.facingRight ? this.unitTable.spriteSets[attacker.type].facesLeft : (!this.unitTable.spriteSets[attacker.type].facesLeft);
        if (this.unitTable.units == null) {
            return false;
        }
        final int count = this.unitTable.units.size;
        for (int i = 0; i < count; ++i) {
            final Character u = (Character)this.unitTable.units.peekItem(i);
            final boolean uflipped = u.facingRight ? this.unitTable.spriteSets[u.type].facesLeft : (!this.unitTable.spriteSets[u.type].facesLeft);
            if (!u.invincible && attacker.id != u.id && u.unitClass == 5) {
                if ((u.type == 11 || u.type == 10) && u.stateCell.state == 8) {
                    continue;
                }
                if (u.type == 55 || u.type == 62 || u.type == 63 || u.type == 51 || u.type == 64 || u.type == 49
                        || u.type == 65) {
                    final Rect selfBounds = this.spriteBounds;
                    final Rect otherBounds = this.actorBounds;
                    final Rect overlap = this.opponentBounds;
                    // Boxes are fetched unflipped and mirrored by hand: a flipped box starts at
                    // position - box.x - width. Example: box.x -10, width 20, position 100 gives
                    // 90 to 110 unflipped, and then the front half is 100 to 110. Flipped, it
                    // gives 90 to 110 again, and the front half is 90 to 100.
                    final Rect box = this.sprites.getFrameBox(this.unitTable.spriteSets[attacker.type], attacker.animation, false);
                    // only the front half of the attacker counts
                    if (flipped) {
                        GameState.setRect(selfBounds, (-box.x + attacker.position.x) - box.width, box.y + attacker.position.y, box.width, box.height);
                        selfBounds.width -= selfBounds.width / 2;
                    }
                    else {
                        GameState.setRect(selfBounds, box.x + attacker.position.x, box.y + attacker.position.y, box.width, box.height);
                        selfBounds.x += selfBounds.width / 2;
                        selfBounds.width -= selfBounds.width / 2;
                    }
                    final Rect ubox = this.sprites.getFrameBox(this.unitTable.spriteSets[u.type], u.animation, false);
                    if (uflipped) {
                        GameState.setRect(otherBounds, (-ubox.x + u.position.x) - ubox.width, ubox.y + u.position.y, ubox.width, ubox.height);
                    }
                    else {
                        GameState.setRect(otherBounds, ubox.x + u.position.x, ubox.y + u.position.y, ubox.width, ubox.height);
                    }
                    if (this.game.intersect(overlap, selfBounds, otherBounds)) {
                        final Stats info;
                        ShotConfigurator.applyShotConfig(info = new Stats(), 10, amount, attacker.facingRight);
                        if (this.shots.sendEvent(attacker, u, 0, info)) {
                            this.battleScreen.spawnEffect(2, this.game.randomRange(overlap.x, overlap.x + overlap.width), this.game.randomRange(overlap.y, overlap.y + overlap.height), amount, false);
                            this.battleScreen.addComboHit(false);
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws only type 71 units whose unflipped frame box is within the 240×320 view. drawUnits
     * leaves these units out.
     */
    public final void drawTopUnits() {
        if (this.unitTable.units == null) {
            return;
        }
        final int count = this.unitTable.units.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.mapController.map.firstColumn * this.mapController.map.tileWidth, this.mapController.map.firstRow * this.mapController.map.tileHeight, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.units.peekItem(i);
            final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.type], unit.animation, false);
            final Rect unitBounds = this.actorBounds;
            final Rect overlap = this.opponentBounds;
            GameState.setRect(unitBounds, unit.position.x + frameRect.x, unit.position.y + frameRect.y, frameRect.width, frameRect.height);
            if (this.game.intersect(overlap, unitBounds, viewBounds) && unit.type == 71) {
                this.drawByKind(unit.kind, unit);
            }
        }
    }

    /**
     * Draws the class 3 units that drawUnits leaves out, except type 70, using the same unflipped
     * view test.
     */
    public final void drawObjects() {
        if (this.unitTable.units == null) {
            return;
        }
        final int count = this.unitTable.units.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.mapController.map.firstColumn * this.mapController.map.tileWidth, this.mapController.map.firstRow * this.mapController.map.tileHeight, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.units.peekItem(i);
            if (this.getUnitClass(unit) == 3 && unit.type != 70) {
                final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.type], unit.animation, false);
                final Rect unitBounds = this.actorBounds;
                final Rect overlap = this.opponentBounds;
                GameState.setRect(unitBounds, unit.position.x + frameRect.x, unit.position.y + frameRect.y, frameRect.width, frameRect.height);
                if (this.game.intersect(overlap, unitBounds, viewBounds)) {
                    this.drawByKind(unit.kind, unit);
                }
            }
        }
    }

    /**
     * Draws only type 70 units within the view. drawUnits skips this type, and triggerUnitBelow
     * and frontHit move it into state 2.
     */
    public final void drawBottomUnits() {
        if (this.unitTable.units == null) {
            return;
        }
        final int count = this.unitTable.units.size;
        final Rect viewBounds = this.spriteBounds;
        GameState.setRect(viewBounds, this.mapController.map.firstColumn * this.mapController.map.tileWidth, this.mapController.map.firstRow * this.mapController.map.tileHeight, 240, 320);
        for (int i = 0; i < count; ++i) {
            final Character unit = (Character)this.unitTable.units.peekItem(i);
            final Rect frameRect = this.sprites.getFrameBox(this.unitTable.spriteSets[unit.type], unit.animation, false);
            final Rect unitBounds = this.actorBounds;
            final Rect overlap = this.opponentBounds;
            GameState.setRect(unitBounds, unit.position.x + frameRect.x, unit.position.y + frameRect.y, frameRect.width, frameRect.height);
            if (this.game.intersect(overlap, unitBounds, viewBounds) && unit.type == 70) {
                this.drawByKind(unit.kind, unit);
            }
        }
    }

}
