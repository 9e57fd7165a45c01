/*
 * Millisecond timer record that GameState.checkTimer arms, reads and resets, with tick, phase and
 * delay fields.
 */
package velmevio;

final class Timer extends BaseRecord {

    long startMillis;
    long lastMillis;
    int duration;
    int ticks;
    byte phase;
    short delay;
}
