/*
 * Data record holding a byte lifetime and a short power value.
 */
package velmevio;

final class ActorAttributes extends BaseRecord {
	byte lifetime;
	short power;
}
