package velmevio;

final class SizeState extends BaseRecord {
    int[] pair = new int[2];
    int posX;
    int posY;
    byte dir;
}
