package velmevio;

final class MapCell {
	int[] layer0 = new int[3];
	int[] layer1 = new int[3];
	int attribute;
	boolean[] visited = new boolean[3];
}
