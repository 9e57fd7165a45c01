/*
 * Three short fields, type, column and row, not extending BaseRecord.
 */
package velmevio;

final class Vec3 {
    short type;
    short column;
    short row;
}
