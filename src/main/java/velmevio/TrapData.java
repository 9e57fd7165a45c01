/*
 * BaseRecord adding x and y steps and a power value.
 */
package velmevio;

final class TrapData extends BaseRecord {
	byte stepX;
	byte stepY;
	short power;
}
