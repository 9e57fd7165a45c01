package velmevio;

final class ActorSlot {
	boolean active;
	byte kind;
	Frame stats = new Frame();
}
