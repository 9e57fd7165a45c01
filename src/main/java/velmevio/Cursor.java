package velmevio;

final class Cursor {
    GameCharacter source;
    int offset;
    BaseState reader;
}
