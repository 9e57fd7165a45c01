/*
 * BaseRecord subtype owning one Rect, created with each instance so it starts non-null.
 */
package velmevio;

final class EntityHolder extends BaseRecord {
    Rect body = new Rect();
}
