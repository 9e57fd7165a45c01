package velmevio;

final class Unit2 {
    short x;
    short y;
    byte kind;
    byte hp;
    byte attack;
    byte defense;
    byte speed;
    byte level;
    boolean alive;
    String name;
}
