package velmevio;

final class Stats extends BaseState {
    short code;
    int hp;
    int mp;
    int attack;
    int defense;
}
