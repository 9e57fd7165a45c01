/*
 * Holds a Character reference with current, previous and global short state codes.
 */
package velmevio;

final class ActorAnim {

    Character unit;
    short state;
    short previousState;
    short globalState;
}
