/*
 * One map cell: a tile value and sheet index for each of three layers, an attribute and three
 * visited flags.
 */
package velmevio;

final class MapCell {
	int[] tiles = new int[3];
	int[] sheets = new int[3];
	int attribute;
	boolean[] visited = new boolean[3];
}
