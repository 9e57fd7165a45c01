package velmevio;

final class SpriteInfo extends Record {
	int width;
	int height;
	short offsetX;
	short offsetY;
	short frameCount;
}
