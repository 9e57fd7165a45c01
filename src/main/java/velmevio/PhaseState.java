package velmevio;

final class PhaseState extends BaseRecord {
    byte mode;
}
