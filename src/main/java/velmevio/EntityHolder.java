package velmevio;

final class EntityHolder {
    Rect body = new Rect();
}
