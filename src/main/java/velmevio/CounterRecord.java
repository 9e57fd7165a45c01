package velmevio;

final class CounterRecord extends BaseRecord {

    int count;
    short limit;
}
