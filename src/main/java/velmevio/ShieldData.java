package velmevio;

final class ShieldData extends BaseState {
	boolean active;
	byte strength;
}
