package velmevio;

final class Camera {
    short offsetX;
    short offsetY;
    boolean locked;
    Rect queue = new Rect();
    Point pool = new Point();
}
