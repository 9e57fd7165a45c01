/*
 * BaseRecord subtype adding a single int timer field that starts at zero.
 */
package velmevio;

final class TimerState2 extends BaseRecord {
    int timer;
}
