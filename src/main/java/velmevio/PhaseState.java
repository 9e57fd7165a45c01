/*
 * BaseRecord subtype with one byte field, passes, and no behaviour.
 */
package velmevio;

final class PhaseState extends BaseRecord {
    byte passes;
}
