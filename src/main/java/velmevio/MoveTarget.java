package velmevio;

final class MoveTarget {

    short x;
    short y;
    boolean visible;
    boolean locked = false;
    short[] indices;
    ActionSet[] sets;
}
