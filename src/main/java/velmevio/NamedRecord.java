package velmevio;

final class NamedRecord extends Record {
    int id;
    int level;
    int[] list;
    String label;
}
