/*
 * Mutable bundle of image index, alpha, mirror flag, a source rectangle and an offset point.
 */
package velmevio;

final class Camera {
    short imageIndex;
    short alpha;
    boolean mirrored;
    Rect source = new Rect();
    Point offset = new Point();
}
