package velmevio;

public final class EmoticonController {
    private GameState app = GameState.instance;
    private SpriteManager renderer;
    private StageController rules;
    private MapController camera;

    public final void bindDependencies() {
        renderer = app.spriteManager;
        rules = app.stageController;
        camera = app.mapController;
    }

    public final void showEmoticon(Character character, byte kind) {
        character.actorSlot.shown = true;
        character.actorSlot.kind = kind;
        SpriteManager.unloadSprite(character.actorSlot.sprite);
        character.actorSlot.sprite.frame = kind;
        if (!rules.unitTable.loaded) {
            renderer.loadSprite("emoticon", 0, rules.unitTable.sprite);
            rules.unitTable.loaded = true;
        }
    }

    public final void drawEmoticon(Character character) {
        if (character.actorSlot.shown) {
            boolean flip = character.isAlive
                ? rules.unitTable.rows[character.y].flipped
                : !rules.unitTable.rows[character.y].flipped;
            Rect info = renderer.getPoseBox(
                rules.unitTable.rows[character.y], 0, 0, flip);
            int screenX = character.moveState.x + info.x + (info.width >> 1)
                - camera.map.scrollX * camera.map.tileWidth - camera.map.originX
                + camera.map.padX;
            int screenY = character.moveState.y + info.y
                - camera.map.scrollY * camera.map.tileHeight - camera.map.originY
                + camera.map.padY + character.direction;
            boolean flipSprite = (character.actorSlot.kind == 3 || character.actorSlot.kind == 4)
                ? true
                : (flip ? false : true);
            renderer.drawFrameOrMarker(rules.unitTable.sprite, character.actorSlot.sprite, screenX
                + ((character.isAlive ? 1 : -1) * 20), screenY, !flipSprite);
        }
    }
}
