/*
 * BaseRecord subclass holding a single byte timer.
 */
package velmevio;

final class FadeState extends BaseRecord {

    byte timer;
}
