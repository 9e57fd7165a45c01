package velmevio;

final class ShieldData extends BaseState {
	boolean rightward;
	byte stepX;
}
