/*
 * BaseRecord carrying a last turn Y coordinate and a stuck-turn counter.
 */
package velmevio;

final class CounterRecord extends BaseRecord {

    int lastTurnY;
    short stuckTurns;
}
