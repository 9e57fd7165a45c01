/*
 * BaseRecord subclass holding a single byte timer field.
 */
package velmevio;

final class StateByte extends BaseRecord {

    byte timer;
}
