/*
 * BaseRecord subtype holding an int value, a short extra and a ready flag.
 */
package velmevio;

final class ValueState extends BaseRecord {
    int value;
    short extra;
    boolean ready;
}
