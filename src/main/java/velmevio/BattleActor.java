package velmevio;

/**
 * One hero skill as the skill pages show it (LevelState.skills[30], filled by
 * PlayerController.loadSkills from dat.pak entry 4).
 */
final class BattleActor {
    String name;
    String description;
    String lockedHint;
    byte kind;
    ImageSprite icon;
    ImageSprite overlay;
}
