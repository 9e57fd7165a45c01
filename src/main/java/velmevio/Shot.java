/*
 * BaseRecord subtype owning a per-instance Rect hit box and two int counters.
 */
package velmevio;

final class Shot extends BaseRecord {
    Rect hitBox = new Rect();
    int stepX;
    int ticks;
}
