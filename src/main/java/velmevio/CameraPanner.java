/*
 * Moves a StatusFlags motion record along an eased path. start or reset seed the record. delta
 * gives each frame's offset from the shared drag and speed. step shrinks or mirrors the offsets
 * and stops the motion once both are small.
 */
package velmevio;

public final class CameraPanner {

    private GameState game;

    public CameraPanner() {
        this.game = GameState.instance;
    }

    public static void start(StatusFlags motion, int x, int y, int speed) {
        motion.x = x;
        motion.y = y;
        motion.speed = speed;
        motion.drag = -256;
        motion.moving = true;
        motion.direction = 1;
    }

    public static void reset(StatusFlags motion) {
        motion.drag = 64;
        motion.locked = true;
        motion.moving = true;
        motion.speed = 64;
        motion.y = 64;
    }

    public static void stop(StatusFlags motion) {
        motion.moving = false;
        motion.x = 0;
        motion.drag = 0;
    }

    public final boolean step(StatusFlags motion, int phase) {
        switch (phase) {
            case 0:
                // Phase 0 restarts at a third of both offsets with doubled speed: x 9, y 9, speed
                // 32 becomes 3, 3, 64, and the check below then stops it.
                start(motion, motion.x / 3, motion.y / 3, motion.speed << 1);
                break;
            case 1:
                motion.x = -motion.x;
                break;
        }
        // Both offsets must be under 4 in size to stop. Any phase other than 0 or 1 goes straight
        // to this check.
        if (GameState.abs(motion.x) < 4 && GameState.abs(motion.y) < 4) {
            motion.moving = false;
            motion.x = 0;
            motion.drag = 0;
            return true;
        }
        motion.moving = true;
        return false;
    }

    public static int delta(StatusFlags motion) {
        int result = 0 + motion.y;
        // The offset follows drag squared times y over 65536. With y 64, drag -256 and speed 64,
        // drag moves to -192 and the step is 36 - 64 = -28. Steps shrink as drag nears zero.
        int dragBefore = motion.drag * motion.drag;
        motion.drag += motion.speed;
        int dragAfter = motion.drag * motion.drag;
        int offsetBefore = dragBefore * result / 65536;
        int offsetAfter = dragAfter * result / 65536;
        result = offsetAfter - offsetBefore;
        return result;
    }

}
