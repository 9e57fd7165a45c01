/*
 * loadTipPanel runs its work only once: it loads an animated sprite and image 284, reads twenty
 * tip strings and picks one at random. drawTipPanel does nothing until that has happened. After
 * that, each call clears the screen, draws and advances the sprite, draws the image 20 px above
 * and the wrapped tip 30 px below, then flushes.
 */
package velmevio;

public final class TextPanel {
	private boolean loaded;
	private MoveTarget sprite = new MoveTarget();
	private StateCodec spriteState = new StateCodec();
	private int tipIndex;
	private String[] tips = new String[20];

	private GameState app = GameState.instance;
	private SpriteManager sprites;
	private Dialog dialog;
	private ScreenPainter screen;
	private GameSaveManager saveManager;
	private ResourceLoader loader;

	public final void bindDependencies() {
		sprites = app.sprites;
		dialog = app.dialog;
		screen = app.screen;
		saveManager = app.saveManager;
		loader = app.loader;
	}

	public final void loadTipPanel() {
		if (!loaded) {
			sprites.loadSprite("entity", 28, sprite);
			SpriteManager.resetState(spriteState);
			dialog.getImage(284, false);
			loaded = true;
			tipIndex = app.randomRange(0, 19);
			// Entry 7 is parsed from offset 2 as twenty records, each a one-byte length followed
			// by that many string bytes. For example, length 5 at offset 2 reads bytes 3 to 7, and
			// the next record starts at 8.
			byte[] data = loader.readDatEntry(7);
			int offset = 2;
			for (int i = 0; i < 20; i++) {
				int length = ResourceLoader.readIntLE(data, offset, 1);
				offset++;
				tips[i] = ResourceLoader.readString(data, offset, length);
				offset += length;
			}
		}
	}

	public final void drawTipPanel() {
		if (loaded) {
			screen.clearBlack();
			sprites.drawFrameOrMarker(sprite, spriteState, saveManager.x, saveManager.y, false);
			ImageSprite image = dialog.getImage(284, true);
			saveManager.drawSpriteAnchored(saveManager.x, saveManager.y - 20, image.width, image.height, image, 0, 0, 0, 0, 0, 4);
			sprites.advanceFrame(sprite, spriteState);
			String text = tips[tipIndex];
			saveManager.drawWrappedText(text, saveManager.x, saveManager.y + 30, 18, 22, null, screen.toRgb565(255, 255, 255), 0, 16, 1, false);
			app.flushBackBuffer();
		}
	}

}
