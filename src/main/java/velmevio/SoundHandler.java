package velmevio;

public final class SoundHandler {

    private GameState game;
    private OpcodeDispatcher dispatcher;
    private StageController stage;
    private MapController map;
    private ScreenPainter screen;
    private SpriteManager sprites;
    private BattleScreen battle;
    private PlayerController player;

    public SoundHandler() {
        this.game = GameState.instance;
    }

    public final void bindServices() {
        this.dispatcher = this.game.dispatcher;
        this.stage = this.game.stage;
        this.map = this.game.mapController;
        this.screen = this.game.screen;
        this.sprites = this.game.sprites;
        this.battle = this.game.battleScreen;
        this.player = this.game.player;
    }

    // ---- attach a phase counter and start action 14 ----

    public final void enterTactic(Character unit) {
        PhaseState phaseState = new PhaseState();
        unit.height = 14;
        unit.owner = phaseState;
        this.dispatcher.executeOpcode(unit.height, unit.animator, 0);
        unit.animator.slot = -1;
    }

    // ---- draw the unit's sprite relative to the map viewport ----

    public final void drawTactic(Character unit) {
        this.sprites.drawFrameOrMarker(
                this.stage.unitTable.spriteSets[unit.y],
                unit.statC, this.map.map.hp + 120, this.map.map.mp + 160, !unit.isAlive);
    }

    public final void updateTactic(Character unit) {
        this.dispatcher.runSlots(unit.height, unit.animator);
    }

    // ---- clear the screen; remove the unit after its third finished pass ----

    public final void setItemAura(Character unit) {
        PhaseState phaseState = (PhaseState) unit.owner;
        this.battle.queueFade(this.screen.toRgb565(0, 0, 0));
        boolean finished = this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.y], unit.statC);
        if (finished) {
            phaseState.mode++;
            if (phaseState.mode > 2) {
                unit.isVisible = false;
            }
        } else {
            this.stage.tryChainAttack(unit, 0, this.player.getSkillLevel(29));
        }
    }

    // ---- create unit 61 at the centre of the map area ----

    public final void placeUnit(boolean attackable) {
        Character unit = this.stage.createUnit(61, 0, 0);
        unit.team = attackable;
        this.stage.placeUnit(unit,
                this.map.map.areaX + (this.map.map.areaWidth >> 1),
                this.map.map.areaY + (this.map.map.areaHeight >> 1));
    }

}
