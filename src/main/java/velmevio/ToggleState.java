package velmevio;

final class ToggleState extends BaseRecord {
    boolean active;
    byte mode;
}
