/*
 * Byte column and row pair with an active flag, layered on BaseRecord.
 */
package velmevio;

final class Cursor2 extends BaseRecord {
    byte col;
    byte row;
    boolean active;
}
