package velmevio;

final class ActorState extends BaseRecord {
    boolean visible;
    boolean enabled;
    boolean paused;
    boolean dead;
    Point frontTrack = new Point();
    Point backTrack = new Point();
    StateCodec frontPoint = new StateCodec();
    StateCodec backPoint = new StateCodec();
    short health;
    byte state;
    byte frame;
    byte tick;
    boolean done;
}
