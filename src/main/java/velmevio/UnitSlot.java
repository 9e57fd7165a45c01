/*
 * Slot with an active flag, tick, row, kind and timer fields and its own animation state.
 */
package velmevio;

final class UnitSlot {
	boolean active;
	byte ticksLeft;
	byte row;
	byte kind;
	short timer;
	StateCodec animation = new StateCodec();
}
