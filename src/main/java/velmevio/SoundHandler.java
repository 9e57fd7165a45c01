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

    public final void initUnit(Character unit) {
        PhaseState phaseState = new PhaseState();
        unit.actionId = 14;
        unit.state = phaseState;
        this.dispatcher.applyOpcode(unit.actionId, unit.anim, 0);
        unit.anim.slot = -1;
    }

    // ---- draw the unit's sprite relative to the map viewport ----

    public final void drawUnit(Character unit) {
        this.sprites.drawPoseOrMarker(
                this.stage.unitData.unitTypes[unit.typeIndex],
                unit.frame, this.map.mapViewport.x + 120, this.map.mapViewport.y + 160, !unit.flipped);
    }

    public final void endUnit(Character unit) {
        this.dispatcher.applyFollowUp(unit.actionId, unit.anim);
    }

    // ---- clear the screen; remove the unit after its third finished pass ----

    public final void updateUnit(Character unit) {
        PhaseState phaseState = (PhaseState) unit.state;
        this.battle.fillScreen(this.screen.rgb(0, 0, 0));
        boolean finished = this.sprites.checkHit(this.stage.unitData.unitTypes[unit.typeIndex], unit.frame);
        if (finished) {
            phaseState.phase++;
            if (phaseState.phase > 2) {
                unit.alive = false;
            }
        } else {
            this.stage.setFacing(unit, 0, this.player.getSkillLevel(29));
        }
    }

    // ---- create unit 61 at the centre of the map area ----

    public final void placeUnit(boolean attackable) {
        Character unit = this.stage.createUnit(61, 0, 0);
        unit.attackable = attackable;
        this.stage.placeUnit(unit,
                this.map.mapViewport.boundsX + (this.map.mapViewport.boundsWidth >> 1),
                this.map.mapViewport.boundsY + (this.map.mapViewport.boundsHeight >> 1));
    }

}
