/*
 * Integer array paired with a separate count field, extending BaseRecord.
 */
package velmevio;

final class ItemList extends BaseRecord {
    int[] values;
    int count;
}
