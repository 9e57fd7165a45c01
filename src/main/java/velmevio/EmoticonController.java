package velmevio;

public final class EmoticonController {
    private GameState app = GameState.instance;
    private SpriteManager renderer;
    private StageController rules;
    private MapController camera;

    public final void bindDependencies() {
        renderer = app.sprites;
        rules = app.stage;
        camera = app.mapController;
    }

    public final void showEmoticon(Character character, byte kind) {
        character.actorSlot.active = true;
        character.actorSlot.kind = kind;
        SpriteManager.resetState(character.actorSlot.stats);
        character.actorSlot.stats.level = kind;
        if (!rules.unitTable.open) {
            renderer.loadSprite("emoticon", 0, rules.unitTable.cursor);
            rules.unitTable.open = true;
        }
    }

    public final void drawEmoticon(Character character) {
        if (character.actorSlot.active) {
            boolean flip = character.isAlive
                ? rules.unitTable.spriteSets[character.y].visible
                : !rules.unitTable.spriteSets[character.y].visible;
            Rect info = renderer.getPoseBox(
                rules.unitTable.spriteSets[character.y], 0, 0, flip);
            int screenX = character.moveState.x + info.x + (info.width >> 1)
                - camera.map.atk * camera.map.sx - camera.map.scrollX
                + camera.map.hp;
            int screenY = character.moveState.y + info.y
                - camera.map.def * camera.map.sy - camera.map.scrollY
                + camera.map.mp + character.direction;
            boolean flipSprite = (character.actorSlot.kind == 3 || character.actorSlot.kind == 4)
                ? true
                : (flip ? false : true);
            renderer.drawFrameOrMarker(rules.unitTable.cursor, character.actorSlot.stats, screenX
                + ((character.isAlive ? 1 : -1) * 20), screenY, !flipSprite);
        }
    }
}
