/*
 * Reusable slot holding a flag, phase, critical marker, kind, amount, position and animation
 * state.
 */
package velmevio;

final class Session {
    boolean active;
    byte phase;
    boolean critical;
    int kind;
    int amount;
    Point position = new Point();
    StateCodec animation = new StateCodec();

    /**
     * The constructor uses reset, so new and recycled sessions start in the same state.
     */
    Session() {
        reset();
    }

    final void reset() {
        active = false;
        phase = 0;
        critical = false;
        kind = 0;
        amount = 0;
        position.reset();
        animation.reset();
    }
}
