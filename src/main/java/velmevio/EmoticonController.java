/*
 * Arms and draws a small emoticon animation beside a character. showEmoticon sets the kind and
 * restarts the animation, loading the shared sprite the first time. drawEmoticon then places it on
 * screen each frame while it is active. bindDependencies must run before either method, because
 * the collaborator fields stay null until then.
 */
package velmevio;

public final class EmoticonController {
    private GameState app = GameState.instance;
    private SpriteManager sprites;
    private StageController stage;
    private MapController mapController;

    public final void bindDependencies() {
        sprites = app.sprites;
        stage = app.stage;
        mapController = app.mapController;
    }

    public final void showEmoticon(Character character, byte kind) {
        character.emoticon.active = true;
        character.emoticon.kind = kind;
        SpriteManager.resetState(character.emoticon.animation);
        character.emoticon.animation.frame = kind;
        // The sprite is loaded only once per unit table, and the flag stops later calls from
        // reloading it. The kind also serves as the starting frame.
        if (!stage.unitTable.emoticonLoaded) {
            sprites.loadSprite("emoticon", 0, stage.unitTable.emoticonSprite);
            stage.unitTable.emoticonLoaded = true;
        }
    }

    public final void drawEmoticon(Character character) {
        if (character.emoticon.active) {
            // flip is true when the art's native direction differs from the way the character
            // faces, for example facing right with art that faces left.
            boolean flip = character.facingRight
                ? stage.unitTable.spriteSets[character.type].facesLeft
                : !stage.unitTable.spriteSets[character.type].facesLeft;
            Rect box = sprites.getPoseBox(
                stage.unitTable.spriteSets[character.type], 0, 0, flip);
            // Example: x 100, box.x -10, width 40, first column 2 of 16 px, scrollX 4 and viewLeft
            // 0 give 100-10+20-32-4 = 74. The draw call then shifts this 20 px toward the facing
            // side.
            int screenX = character.position.x + box.x + (box.width >> 1)
                - mapController.map.firstColumn * mapController.map.tileWidth - mapController.map.scrollX
                + mapController.map.viewLeft;
            int screenY = character.position.y + box.y
                - mapController.map.firstRow * mapController.map.tileHeight - mapController.map.scrollY
                + mapController.map.viewTop + character.offsetY;
            // The final draw argument is always false for kinds 3 and 4, and equals flip for every
            // other kind.
            boolean flipSprite = (character.emoticon.kind == 3 || character.emoticon.kind == 4)
                ? true
                : (flip ? false : true);
            sprites.drawFrameOrMarker(stage.unitTable.emoticonSprite, character.emoticon.animation, screenX
                + ((character.facingRight ? 1 : -1) * 20), screenY, !flipSprite);
        }
    }
}
