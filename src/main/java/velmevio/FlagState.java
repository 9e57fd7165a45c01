/*
 * Record adding a short power value and knockback flag to base.
 */
package velmevio;

final class FlagState extends BaseRecord {
    short power;
    boolean knockedBack;
}
