package velmevio;

final class TrapData extends BaseRecord {
	byte damage;
	byte radius;
	short duration;
}
