package velmevio;

final class UnitSlot {
	boolean active;
	byte team;
	byte row;
	byte column;
	short health;
	StateCodec stats = new StateCodec();
}
