package velmevio;

public final class CameraPanner {

    private GameState game;

    public CameraPanner() {
        this.game = GameState.instance;
    }

    public static void start(StatusFlags state, int x, int y, int speed) {
        state.x = x;
        state.y = y;
        state.speed = speed;
        state.drag = -256;
        state.moving = true;
        state.direction = 1;
    }

    public static void reset(StatusFlags state) {
        state.drag = 64;
        state.locked = true;
        state.moving = true;
        state.speed = 64;
        state.y = 64;
    }

    public static void stop(StatusFlags state) {
        state.moving = false;
        state.x = 0;
        state.drag = 0;
    }

    public final boolean step(StatusFlags state, int phase) {
        switch (phase) {
            case 0:
                start(state, state.x / 3, state.y / 3, state.speed << 1);
                break;
            case 1:
                state.x = -state.x;
                break;
        }
        if (GameState.abs(state.x) < 4 && GameState.abs(state.y) < 4) {
            state.moving = false;
            state.x = 0;
            state.drag = 0;
            return true;
        }
        state.moving = true;
        return false;
    }

    public static int delta(StatusFlags state) {
        int result = 0 + state.y;
        int dragBefore = state.drag * state.drag;
        state.drag += state.speed;
        int dragAfter = state.drag * state.drag;
        int offsetBefore = dragBefore * result / 65536;
        int offsetAfter = dragAfter * result / 65536;
        result = offsetAfter - offsetBefore;
        return result;
    }

}
