/*
 * Integer array paired with a separate size counter, extending BaseRecord.
 */
package velmevio;

final class IntListHolder extends BaseRecord {
    int[] values;
    int size;
}
