/*
 * BaseRecord subtype holding a three-slot int array, a byte wait counter and a flag.
 */
package velmevio;

final class Collider extends BaseRecord {
    int[] minionIds = new int[3];
    byte waitTicks;
    boolean triggerOwner;
}
