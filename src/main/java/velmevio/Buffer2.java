/*
 * Holds fixed-size arrays of 50, 50, 3 and 5 entries plus an int play time.
 */
package velmevio;

final class Buffer2 {
    boolean[] completed = new boolean[50];
    byte[] counters = new byte[50];
    byte[] enemyCounters = new byte[3];
    byte[] parts = new byte[5];
    int playTime;
}
