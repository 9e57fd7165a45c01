package velmevio;

final class TrapData extends DataBase {
	byte damage;
	byte radius;
	short duration;
}
