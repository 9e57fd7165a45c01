/*
 * BaseRecord adding one byte of flags.
 */
package velmevio;

final class FlagData extends BaseRecord {
	byte flags;
}
