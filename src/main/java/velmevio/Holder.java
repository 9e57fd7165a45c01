/*
 * Wraps a Record reference that starts null; the constructor ignores its argument.
 */
package velmevio;

final class Holder {
    Record source = null;

    public Holder(Record scene) {
    }
}
