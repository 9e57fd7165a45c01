/*
 * Links a Character source, an int kind and a BaseState payload, all unset initially.
 */
package velmevio;

final class Cursor {
    Character source;
    int kind;
    BaseState payload;
}
