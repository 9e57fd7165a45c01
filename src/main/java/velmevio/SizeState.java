/*
 * BaseRecord subtype with a two-slot int array, column and row ints, and a cooldown.
 */
package velmevio;

final class SizeState extends BaseRecord {
    int[] summonIds = new int[2];
    int targetColumn;
    int targetRow;
    byte cooldown;
}
