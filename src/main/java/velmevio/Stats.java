/*
 * Plain data holder for a kind, a damage amount and knockback x, y and speed values.
 */
package velmevio;

final class Stats extends BaseState {
    short kind;
    int damage;
    int knockbackX;
    int knockbackY;
    int knockbackSpeed;
}
