package velmevio;

final class ActorSlot {
	boolean active;
	byte kind;
	StateCodec stats = new StateCodec();
}
