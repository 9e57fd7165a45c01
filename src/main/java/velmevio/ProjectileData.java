package velmevio;

final class ProjectileData extends DataBase {
	int[] velocity = new int[3];
	byte lifetime;
	boolean pierces;
}
