/*
 * BaseRecord subtype with int id, short hp and maxHp, byte kind, xp and gold.
 */
package velmevio;

final class Unit extends BaseRecord {
    int id;
    short hp;
    short maxHp;
    byte kind;
    int xp;
    int gold;
}
