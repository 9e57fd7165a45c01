package velmevio;

final class Timer {

    long startMillis;
    long lastMillis;
    int state;
}
