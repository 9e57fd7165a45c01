package velmevio;

final class ToggleState2 extends BaseState {
    boolean enabled;
    byte mode;
}
