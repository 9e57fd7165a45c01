package velmevio;

final class Session {
    boolean ready;
    byte phase;
    boolean paused;
    int timer;
    int score;
    Point buffer = new Point();
    StateCodec state = new StateCodec();

    Session() {
        reset();
    }

    final void reset() {
        ready = false;
        phase = 0;
        paused = false;
        timer = 0;
        score = 0;
        buffer.reset();
        state.reset();
    }
}
