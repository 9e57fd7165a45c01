/*
 * BaseRecord adding a three-component velocity, a lifetime and a pierce flag.
 */
package velmevio;

final class ProjectileData extends BaseRecord {
	int[] velocity = new int[3];
	byte lifetime;
	boolean pierces;
}
