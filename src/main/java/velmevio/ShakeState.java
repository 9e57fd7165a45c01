/*
 * BaseRecord subtype holding one signed byte timer, ranging from -128 to 127.
 */
package velmevio;

final class ShakeState extends BaseRecord {

    byte timer;
}
