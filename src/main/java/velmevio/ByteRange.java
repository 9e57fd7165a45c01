package velmevio;

final class ByteRange extends BaseRecord {
   int minValue;
   byte maxValue;
}
