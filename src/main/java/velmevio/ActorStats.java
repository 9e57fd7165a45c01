/*
 * Data record holding an int horizontal step and a short power value.
 */
package velmevio;

final class ActorStats extends BaseRecord {
	int stepX;
	short power;
}
