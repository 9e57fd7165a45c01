/*
 * BaseRecord subtype combining one boolean flag with a byte tick counter.
 */
package velmevio;

final class ToggleState extends BaseRecord {
    boolean touchingHero;
    byte ticks;
}
