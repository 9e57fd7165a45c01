package velmevio;

final class NamedRecord extends BaseScene {
    int id;
    int level;
    int[] list;
    String label;
}
