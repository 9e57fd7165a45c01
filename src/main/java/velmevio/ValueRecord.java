package velmevio;

final class ValueRecord extends BaseRecord {

    short key;
    int amount;
}
