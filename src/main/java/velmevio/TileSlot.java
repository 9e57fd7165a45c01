/*
 * Pairs an ImageSprite with an index and a visibility flag.
 */
package velmevio;

final class TileSlot {
	ImageSprite image = new ImageSprite();
	int index;
	boolean visible;
}
