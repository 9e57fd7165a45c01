/*
 * BaseRecord subtype adding one int field, elapsed, which starts at zero.
 */
package velmevio;

final class TickState extends BaseRecord {
    int elapsed;
}
