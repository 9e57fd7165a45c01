package velmevio;

final class Timer extends BaseRecord {

    long startMillis;
    long lastMillis;
    int state;
    int ticks;
    byte phase;
    short delay;
}
