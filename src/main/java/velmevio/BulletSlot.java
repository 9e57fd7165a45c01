package velmevio;

final class BulletSlot {
	short kind;
	Rect state = new Rect();
}
