package velmevio;

final class Region {
    int left;
    int top;
    int right;
    int bottom;
    boolean visible;
}
