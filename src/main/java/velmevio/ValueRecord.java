/*
 * BaseRecord holding a short angle and an integer base Y.
 */
package velmevio;

final class ValueRecord extends BaseRecord {

    short angle;
    int baseY;
}
