/*
 * Holds box and part arrays with their counts, a duration, and plain and mirrored bounds
 * rectangles.
 */
package velmevio;

final class GroupData {

    short boxCount;
    short partCount;
    int duration;
    BulletSlot[] boxes;
    Rect bounds = new Rect();
    Rect mirroredBounds = new Rect();
    Camera[] parts;
}
