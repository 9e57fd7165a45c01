package velmevio;

final class Shot extends BaseRecord {
    Rect target = new Rect();
    int startX;
    int startY;
}
