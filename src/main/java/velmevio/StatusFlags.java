package velmevio;

final class StatusFlags {
	boolean visible;
	boolean locked;
	boolean dirty;
	byte direction;
	int x;
	int y;
	int width;
	int height;
}
