/*
 * BaseRecord with a byte value, a short step and an int elapsed count.
 */
package velmevio;

final class TimedRecord extends BaseRecord {

    byte value;
    short step;
    int elapsed;
}
