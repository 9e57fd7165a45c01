/*
 * BaseRecord adding a single byte timer.
 */
package velmevio;

final class ModifierData extends BaseRecord {
	byte timer;
}
