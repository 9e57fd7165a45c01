/*
 * Mutable int holder, so a callee can overwrite a passed value.
 */
package velmevio;

final class BoxedInt extends BaseState {
	public int value;

	public BoxedInt(int value) {
		this.value = value;
	}
}
