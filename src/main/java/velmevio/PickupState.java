package velmevio;

final class PickupState extends BaseRecord {
    byte kind;
    short amount;
}
