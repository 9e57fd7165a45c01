package velmevio;

final class ActorAnim {

    Character target;
    short x;
    short y;
    short slot;
}
