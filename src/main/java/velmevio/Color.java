package velmevio;

final class Color extends BaseRecord {
    byte red;
    byte green;
    byte blue;
    byte alpha;
    byte spare;
}
