/*
 * Record adding a byte timer to the shared base record type.
 */
package velmevio;

final class CounterState extends BaseRecord {
    byte timer;
}
