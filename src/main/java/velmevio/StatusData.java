/*
 * BaseRecord adding a hidden flag, a repeat count and its own Timer.
 */
package velmevio;

final class StatusData extends BaseRecord {
	boolean hidden;
	byte repeats;
	Timer timer = new Timer();
}
