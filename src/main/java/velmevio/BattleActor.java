package velmevio;

/**
 * One hero skill as the skill pages show it (LevelState.layers[30], filled by
 * PlayerController.loadSkills from dat.pak entry 4).
 */
final class BattleActor {
    String name;
    String title;
    String lockedHint;
    byte level;
    ImageSprite icon;
    ImageSprite overlay;
}
