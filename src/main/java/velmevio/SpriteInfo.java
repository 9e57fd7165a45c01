/*
 * Record adding a grid column and row, portal and entry numbers and a frame count.
 */
package velmevio;

final class SpriteInfo extends Record {
	int column;
	int row;
	short portalId;
	short entryIndex;
	short frameCount;
}
