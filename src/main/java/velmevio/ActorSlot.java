/*
 * Slot with an active flag, a kind byte and its own animation state.
 */
package velmevio;

final class ActorSlot {
	boolean active;
	byte kind;
	StateCodec animation = new StateCodec();
}
