/*
 * Mutable record extending BaseRecord with five boolean flags, byte counters, a short repeat
 * count, and two Point and two StateCodec objects allocated per instance.
 */
package velmevio;

final class ActorState extends BaseRecord {
    boolean firstPhase;
    boolean hitFlash;
    boolean backEffectOn;
    boolean dead;
    Point beamEnd = new Point();
    Point beamStart = new Point();
    StateCodec beamTip = new StateCodec();
    StateCodec backEffect = new StateCodec();
    short repeats;
    byte pattern;
    byte frame;
    byte patternStep;
    boolean done;
}
