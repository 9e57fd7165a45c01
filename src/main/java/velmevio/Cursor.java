package velmevio;

final class Cursor {
    Character source;
    int offset;
    BaseState reader;
}
