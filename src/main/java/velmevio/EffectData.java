/*
 * BaseRecord subclass holding one byte-sized timer value.
 */
package velmevio;

final class EffectData extends BaseRecord {

    byte timer;
}
