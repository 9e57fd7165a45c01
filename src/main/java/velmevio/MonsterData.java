package velmevio;

final class MonsterData extends BaseRecord {

    byte kind;
    byte level;
    byte rank;
    byte group;
    byte slot;
    int hp;
    int exp;
}
