package velmevio;

final class Player2 {
    int id;
    int xp;
    short hp;
    short mp;
    short atk;
    short def;
    short spd;
    short agi;
    short luck;
    short level;
    int time;
    int timeMax;
    short w;
    short h;
    short sx;
    short sy;
    short sz;
    short dx;
    int score;
    short mpMax;
    short hpMax;
    short atkBonus;
    short defBonus;
    byte flags;
    ListNode inventory;
    MapCell[] items;
    short[] stats;
    Vec3[] positions;
    Equipment equip = new Equipment();

}
