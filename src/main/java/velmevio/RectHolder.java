/*
 * BaseRecord subtype whose constructor creates a new Rect on each construction.
 */
package velmevio;

final class RectHolder extends BaseRecord {

    RectHolder() {
        new Rect();
    }
}
