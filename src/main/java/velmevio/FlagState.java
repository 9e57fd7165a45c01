package velmevio;

final class FlagState extends BaseRecord {
    short value;
    boolean enabled;
}
