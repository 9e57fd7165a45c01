package velmevio;

final class SpriteInfo extends BaseScene {
	int width;
	int height;
	short offsetX;
	short offsetY;
	short frameCount;
}
