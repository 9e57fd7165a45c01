/*
 * BaseRecord subtype adding a single short field, power, with no behaviour.
 */
package velmevio;

final class AngleState extends BaseRecord {
    short power;
}
