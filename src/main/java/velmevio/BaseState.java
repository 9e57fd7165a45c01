/*
 * Empty base type that Stats and ToggleState2 extend, with no fields or behavior.
 */
package velmevio;

class BaseState {
}
