/*
 * BaseRecord adding an owner id, x and y steps and power.
 */
package velmevio;

final class ItemData extends BaseRecord {
	int ownerId;
	byte stepX;
	byte stepY;
	short power;
}
