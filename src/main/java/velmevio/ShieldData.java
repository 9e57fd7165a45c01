/*
 * BaseState adding a facing flag and a horizontal step.
 */
package velmevio;

final class ShieldData extends BaseState {
	boolean right;
	byte stepX;
}
