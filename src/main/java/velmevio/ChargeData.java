/*
 * BaseRecord adding a beam Rect and a tick counter.
 */
package velmevio;

final class ChargeData extends BaseRecord {
	Rect beamBox = new Rect();
	int ticks;
}
