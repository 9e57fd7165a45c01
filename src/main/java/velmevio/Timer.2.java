package velmevio;

final class Timer extends BaseRecord {
    int ticks;
    byte phase;
    short delay;
}
