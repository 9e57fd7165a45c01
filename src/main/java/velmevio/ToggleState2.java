/*
 * Holds a direction flag and a byte distance on top of BaseState.
 */
package velmevio;

final class ToggleState2 extends BaseState {
    boolean right;
    byte distance;
}
