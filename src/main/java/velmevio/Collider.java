package velmevio;

final class Collider extends BaseRecord {
    int[] coords = new int[3];
    byte face;
    boolean solid;
}
