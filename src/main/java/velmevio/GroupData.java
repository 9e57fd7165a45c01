package velmevio;

final class GroupData {

    short id;
    short type;
    int flags;
    BulletSlot[] slots;
    Rect area = new Rect();
    Rect innerArea = new Rect();
    Camera[] cameras;
}
