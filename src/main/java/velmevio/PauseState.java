/*
 * BaseRecord subclass holding a single byte timer.
 */
package velmevio;

final class PauseState extends BaseRecord {

    byte timer;
}
