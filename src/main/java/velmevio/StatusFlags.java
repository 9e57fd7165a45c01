/*
 * Plain holder for movement flags, direction, position, speed and tuning values.
 */
package velmevio;

final class StatusFlags {
	boolean moving;
	boolean locked;
	boolean airborne;
	byte direction;
	int x;
	int y;
	int speed;
	int drag;
	int weight;
	int maxFallSpeed;
	int bounce;
	boolean gravityEnabled;
}
