/*
 * Per-unit record of hit points, score, speed, team, range bounds, facing and a name.
 */
package velmevio;

final class Unit2 {
    short maxHp;
    short score;
    byte kind;
    byte hp;
    byte moveSpeed;
    byte team;
    byte maxRange;
    byte minRange;
    boolean facesLeft;
    String name;
}
