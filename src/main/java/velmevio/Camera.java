package velmevio;

final class Camera {
    short offsetX;
    short offsetY;
    boolean locked;
    ImageFilter queue = new ImageFilter();
    Buffer pool = new Buffer();
}
