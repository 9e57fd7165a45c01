/*
 * Holds a SoundPlayer with its track, duration, flags, start time and priority.
 */
package velmevio;

final class MenuItem {

    SoundPlayer player = new SoundPlayer();
    int track;
    int durationMillis;
    boolean active;
    boolean looping;
    long startTime;
    int priority;
}
