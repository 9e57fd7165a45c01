/*
 * Empty subclass of BaseRecord that adds no fields or behavior.
 */
package velmevio;

final class Viewport extends BaseRecord {
}
