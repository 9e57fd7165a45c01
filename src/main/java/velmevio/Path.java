/*
 * Groups short coordinates, byte counters, an int and arrays of 5 MoveTarget and 39 StateCodec
 * objects.
 */
package velmevio;

final class Path {
    short originX, originY, panX, panY, depth;
    MoveTarget[] list = new MoveTarget[5];
    StateCodec[] points = new StateCodec[39];
    StateCodec start = new StateCodec();
    StateCodec end = new StateCodec();
    byte pendingKey, revealTick, fade;
    int answer;

    /**
     * Loop bounds are literals, so they must match the declared sizes 5 and 39.
     */
    Path() {
        for (int i = 0; i < 5; i++) list[i] = new MoveTarget();
        for (int i = 0; i < 39; i++) points[i] = new StateCodec();
    }
}
