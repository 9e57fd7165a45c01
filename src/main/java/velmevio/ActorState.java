package velmevio;

final class ActorState extends BaseRecord {
    boolean visible;
    boolean enabled;
    boolean paused;
    boolean dead;
    Buffer frontTrack = new Buffer();
    Buffer backTrack = new Buffer();
    StateCodec frontPoint = new StateCodec();
    StateCodec backPoint = new StateCodec();
    short health;
    byte state;
    byte frame;
    byte tick;
    boolean done;
}
