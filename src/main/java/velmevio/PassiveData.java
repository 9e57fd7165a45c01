/*
 * BaseRecord subclass that adds no fields of its own.
 */
package velmevio;

final class PassiveData extends BaseRecord {
}
