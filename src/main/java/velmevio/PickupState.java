/*
 * BaseRecord subtype pairing a byte item id with a short amount.
 */
package velmevio;

final class PickupState extends BaseRecord {
    byte itemId;
    short amount;
}
