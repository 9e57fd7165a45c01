/*
 * Runs the screen blast unit. spawnScreenBlast places unit type 61 at the map area centre.
 * startScreenBlast attaches a PhaseState and enters machine 14 at state 0, and stepScreenBlast
 * runs that machine each frame. State 0 queues a black fade, advances the animation and removes
 * the unit after three finished passes. Drawing ignores the unit's position and uses the viewport
 * centre.
 */
package velmevio;

public final class SoundHandler {

    private GameState game;
    private OpcodeDispatcher dispatcher;
    private StageController stage;
    private MapController mapController;
    private ScreenPainter screen;
    private SpriteManager sprites;
    private BattleScreen battleScreen;
    private PlayerController player;

    public SoundHandler() {
        this.game = GameState.instance;
    }

    public final void bindServices() {
        this.dispatcher = this.game.dispatcher;
        this.stage = this.game.stage;
        this.mapController = this.game.mapController;
        this.screen = this.game.screen;
        this.sprites = this.game.sprites;
        this.battleScreen = this.game.battleScreen;
        this.player = this.game.player;
    }

    // ---- attach a phase counter and start state machine 14 ----

    public final void startScreenBlast(Character unit) {
        PhaseState phaseState = new PhaseState();
        unit.machine = 14;
        unit.data = phaseState;
        // globalState is written after changeState, so the -1 replaces anything changeState stored
        // there.
        this.dispatcher.changeState(unit.machine, unit.stateCell, 0);
        unit.stateCell.globalState = -1;
    }

    // ---- draw the unit's sprite relative to the map viewport ----

    public final void drawScreenBlast(Character unit) {
        // The fixed offsets 120 and 160 put the sprite at the middle of a 240x320 view. The sprite
        // is mirrored when the unit does not face right.
        this.sprites.drawFrameOrMarker(
                this.stage.unitTable.spriteSets[unit.type],
                unit.animation, this.mapController.map.viewLeft + 120, this.mapController.map.viewTop + 160, !unit.facingRight);
    }

    public final void stepScreenBlast(Character unit) {
        this.dispatcher.runStates(unit.machine, unit.stateCell);
    }

    // ---- clear the screen; remove the unit after its third finished pass ----

    public final void updateScreenBlastState0(Character unit) {
        PhaseState phaseState = (PhaseState) unit.data;
        this.battleScreen.queueFade(this.screen.toRgb565(0, 0, 0));
        boolean finished = this.sprites.advanceFrame(this.stage.unitTable.spriteSets[unit.type], unit.animation);
        if (finished) {
            phaseState.passes++;
            // passes reaches 3 on the third finished loop, which clears alive.
            if (phaseState.passes > 2) {
                unit.alive = false;
            }
        } else {
            // Frames that do not end a pass try a chain attack using the player's level in skill
            // 29.
            this.stage.tryChainAttack(unit, 0, this.player.getSkillLevel(29));
        }
    }

    // ---- create unit 61 at the centre of the map area ----

    public final void spawnScreenBlast(boolean attackable) {
        Character unit = this.stage.createUnit(61, 0, 0);
        unit.team = attackable;
        // The centre uses halved sizes: areaX 0 and areaWidth 240 give x 120.
        this.stage.placeUnit(unit,
                this.mapController.map.areaX + (this.mapController.map.areaWidth >> 1),
                this.mapController.map.areaY + (this.mapController.map.areaHeight >> 1));
    }

}
