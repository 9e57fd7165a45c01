package velmevio;

public final class TextPanel {
	private boolean loaded;
	private MoveTarget strings = new MoveTarget();
	private StateCodec fontCache = new StateCodec();
	private int selected;
	private String[] labels = new String[20];

	private GameState app = GameState.instance;
	private SpriteManager renderer;
	private Dialog textureCache;
	private ScreenPainter colors;
	private GameSaveManager painter;
	private ResourceLoader decoder;

	public final void bindDependencies() {
		renderer = app.sprites;
		textureCache = app.dialog;
		colors = app.screen;
		painter = app.saveManager;
		decoder = app.loader;
	}

	public final void loadLabels() {
		if (!loaded) {
			renderer.loadSprite("entity", 28, strings);
			SpriteManager.resetState(fontCache);
			textureCache.getImage(284, false);
			loaded = true;
			selected = app.randomRange(0, 19);
			byte[] data = decoder.readDatEntry(7);
			int offset = 2;
			for (int i = 0; i < 20; i++) {
				int length = ResourceLoader.readIntLE(data, offset, 1);
				offset++;
				labels[i] = ResourceLoader.readString(data, offset, length);
				offset += length;
			}
		}
	}

	public final void drawLabels() {
		if (loaded) {
			colors.clearBlack();
			renderer.drawFrameOrMarker(strings, fontCache, painter.x, painter.y, false);
			ImageSprite image = textureCache.getImage(284, true);
			painter.drawSpriteAnchored(painter.x, painter.y - 20, image.width, image.height, image, 0, 0, 0, 0, 0, 4);
			renderer.advanceFrame(strings, fontCache);
			String text = labels[selected];
			painter.drawWrappedText(text, painter.x, painter.y + 30, 18, 22, null, colors.toRgb565(255, 255, 255), 0, 16, 1, false);
			app.flushBackBuffer();
		}
	}

}
