/*
 * Pairs a short kind with its own Rect box.
 */
package velmevio;

final class BulletSlot {
	short kind;
	Rect box = new Rect();
}
