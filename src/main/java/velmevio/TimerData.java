/*
 * BaseRecord adding an elapsed count and a phase byte.
 */
package velmevio;

final class TimerData extends BaseRecord {
	int elapsed;
	byte phase;
}
